package com.telvidor.utils;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvidor.sing.BaseActivity;
import com.telvidor.sing.R;
import com.telvidor.sing.TabFragmentNotice;
import com.telvidor.sing.TabFragmentOrg;
import com.telvidor.sing.TabFragmentPortal;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationUtils {

    private static final String TAG = "LocationUtils";

    public static final String LocationGoogleApi_class = "com.telvidor.location.LocationGoogleApi";
    public static final String LocationAndroidApi_class = "com.telvidor.location.LocationAndroidApi";

    // 구글 플레이 서비스 가능 여부
    private static int isGooglePlayServicesAvailable(Context context) {
        int status = -1;

        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {

            if (googleApiAvailability.isUserResolvableError(status)) {
                String errorString = String.valueOf(status);
                MOUtils.WriteLog(TAG, errorString);
            }

            MOUtils.WriteLog(TAG,"GOOGLE PLAY SERVICE ERROR, STATUS: " + status);

            return status;
        }

        return status;
    }

    public static void StartLocation(String mod, Context context)
    {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ComponentName component = null;
        Intent intent = new Intent();
        // 전달 보따리
        Bundle bundle = new Bundle();
        // 구글 플레이 서비스 사용가능 확인
        if (isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            MOUtils.WriteLog(TAG, "구글 플레이 서비스 시작");
            component = new ComponentName(context.getPackageName(), LocationGoogleApi_class);
            MOUtils.WriteLog(TAG, "isGooglePlayServicesAvailable / ComponentName = " + component);
        }
        else {
            MOUtils.WriteLog(TAG, "일반 서비스 시작");
            component = new ComponentName(context.getPackageName(), LocationAndroidApi_class);
            MOUtils.WriteLog(TAG, "isGooglePlayServicesUnavailable / ComponentName = " + component);
        }

        bundle.putString("Mod",mod);
        intent.setComponent(component);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public static String SendLocation(String mod, String cood, String time, Context context)
    {
        MOUtils.WriteLog(TAG, "SendLocation-mod: " + mod +",cood: " + cood +",time: " + time);

        String result = "";

        int nLocationModule = -1;

        String serverurl = "";

        if(BaseActivity.sharedPreferences == null)
            BaseActivity.sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);

        serverurl = BaseActivity.sharedPreferences.getString("push_server", "NA");

        try {
            switch (mod){
                case "GET":
                    nLocationModule = 0;
                    break;
                case "CHKMANAGE":
                    nLocationModule = 1;
                    break;
                case "LOST":
                    nLocationModule = 2;
                    break;
                case "WIPEEXECUTE":
                    nLocationModule = 3;
                    break;
                case "PORTAL":
                    nLocationModule = 4;
                    break;
                case "ORG":
                    nLocationModule = 5;
                    break;
                case "NOTICE":
                    nLocationModule = 6;
                    break;
            }

            switch (nLocationModule) {
                case 0:
                {
                    serverurl = serverurl + context.getResources().getString(R.string.location_get);

                    if (cood.equals("0.0_0.0_0.0")) {
                        cood = BaseActivity.sharedPreferences.getString("lastLocation_location", "0.0_0.0_0.0");
                        time = BaseActivity.sharedPreferences.getString("lastLocation_time", "");
                    }

                    MOUtils.WriteLog(TAG, "SendLocation|(cood): " + cood);

                    String reqeustData = "";
                    reqeustData += "{";
                    reqeustData += "DvcId:\"" + MOUtils.getDeviceID(context) + "\",";
                    reqeustData += "Cood:\"" + cood + "\",";
                    reqeustData += "Time:\"" + time + "\"";
                    reqeustData += "}";

                    result = MOUtils.HttpPostRequestEnc(serverurl, reqeustData);

                    if (result.contains("OK"))
                        result = "SUCCESS";
                    else
                        result = "FAIL";

                    MOUtils.WriteLog(TAG, "SendLocation|(GET): " + reqeustData);
                    MOUtils.WriteLog(TAG, "SendLocation|(GET): " + result);

                    break;
                }
                case 1:
                {
                    serverurl = serverurl + context.getResources().getString(R.string.url_chkmanage);

                    if (cood.equals("0.0_0.0_0.0")) {
                        cood = BaseActivity.sharedPreferences.getString("lastLocation_location", "0.0_0.0_0.0");
                        time = BaseActivity.sharedPreferences.getString("lastLocation_time", "");
                    }

                    MOUtils.WriteLog(TAG, "SendLocation|(cood): " + cood);

                    String reqeustData = "";
                    reqeustData += "{";
                    reqeustData += "DvcId:\"" + MOUtils.getDeviceID(context) + "\",";
                    reqeustData += "Cood:\"" + cood + "\",";
                    reqeustData += "Time:\"" + time + "\"";
                    reqeustData += "}";

                    // 단말 정보를 포함한 요청 데이터로 대체
                    reqeustData = "";
                    reqeustData += "{";
                    reqeustData += "DeviceID:\"" + MOUtils.getDeviceID(context) + "\",";
                    reqeustData += "OSVer:\"" + android.os.Build.VERSION.RELEASE + "\",";
                    reqeustData += "AppVer:\"" + MOUtils.InstalledAppVersion(context) + "\",";
                    reqeustData += "Cood:\"" + cood + "\",";
                    reqeustData += "Time:\"" + time + "\"";
                    reqeustData += "}";

                    result = MOUtils.HttpPostRequestEnc(serverurl, reqeustData);

                    if (result.contains("OK"))
                        result = "SUCCESS";
                    else
                        result = "FAIL";

                    MOUtils.WriteLog(TAG ,"SendLocation|(CHKMANAGE): " + reqeustData);
                    MOUtils.WriteLog(TAG ,"SendLocation|(CHKMANAGE): " + result);

                    break;
                }
                case 2:
                {
                    serverurl = serverurl + context.getResources().getString(R.string.location_loss);

                    String reqeustData = "";
                    reqeustData += "{";
                    reqeustData += "DvcId:\"" + MOUtils.getDeviceID(context) + "\",";
                    reqeustData += "Cood:\"" + cood + "\",";
                    reqeustData += "Time:\"" + time + "\"";
                    reqeustData += "}";

                    result = MOUtils.HttpPostRequestEnc(serverurl, reqeustData);

                    if (result.contains("OK"))
                        result = "SUCCESS";
                    else
                        result = "FAIL";

                    MOUtils.WriteLog(TAG ,"SendLocation|(LOST): " + reqeustData);
                    MOUtils.WriteLog(TAG, "SendLocation|(LOST): " + result);

                    break;
                }
                case 3:
                {
                    JSONObject Jobject = new JSONObject();
                    Jobject.put("lat", cood.split("_")[1]);
                    Jobject.put("lng", cood.split("_")[0]);
                    Jobject.put("alt", "0.0");
                    Jobject.put("time", time);

                    serverurl = serverurl + context.getResources().getString(R.string.location_wipeexecute);

                    String reqeustData = "";
                    reqeustData += "{";
                    reqeustData += "DvcId:\"" + MOUtils.getDeviceID(context) + "\",";
                    reqeustData += "Cood:" + Jobject.toString().replaceAll("\"", "\\\"") + ",";
                    reqeustData += "Note:\"" + time + "\"";
                    reqeustData += "}";

                    result = MOUtils.HttpPostRequestEnc(serverurl, reqeustData);

                    if (result.contains("OK"))
                        result = "SUCCESS";
                    else
                        result = "FAIL";

                    MOUtils.WriteLog(TAG ,"SendLocation|(WIPEEXECUTE): " + reqeustData);
                    MOUtils.WriteLog(TAG, "SendLocation|(WIPEEXECUTE): " + result);

                    // 결과값이 성공 일경우 디바이스 초기화 처리
                    if (result.equals("SUCCESS")) {
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                    }

                    break;
                }
                case 4:
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("lat", cood.split("_")[1]);
                    jObject.put("lon", cood.split("_")[0]);
                    jObject.put("time", time);

                    try {
                        jObject.put("loginid", BaseActivity.sharedPreferences.getString("user_id", "NA"));
                        jObject.put("logintime", BaseActivity.sharedPreferences.getString("user_logintime", "NA"));
                        jObject.put("deviceid", MOUtils.getDeviceID(context));
                        jObject.put("isprimary", BaseActivity.sharedPreferences.getString("IsPrimary", "N"));
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| etcinfo("+ mod +"): " + e.toString());
                    }

                    MOUtils.WriteLog(TAG, String.valueOf(jObject));

                    result = jObject.toString();

                    try {
                        // 자바스크립트 문자열 리터럴에 넣기 위해 역슬래시와 작은따옴표 이스케이프
                        final String sWebRet = result.replace("\\", "\\\\").replace("'", "\\'");
                        TabFragmentPortal.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                TabFragmentPortal.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + sWebRet + "');");
                            }
                        });
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| catch("+ mod +"): " + e.toString());
                    }

                    break;
                }

                case 5:
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("lat", cood.split("_")[1]);
                    jObject.put("lon", cood.split("_")[0]);
                    jObject.put("time", time);

                    try {
                        jObject.put("loginid", BaseActivity.sharedPreferences.getString("user_id", "NA"));
                        jObject.put("logintime", BaseActivity.sharedPreferences.getString("user_logintime", "NA"));
                        jObject.put("deviceid", MOUtils.getDeviceID(context));
                        jObject.put("isprimary", BaseActivity.sharedPreferences.getString("IsPrimary", "N"));
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| etcinfo("+ mod +"): " + e.toString());
                    }

                    MOUtils.WriteLog(TAG, String.valueOf(jObject));

                    result = jObject.toString();

                    try {
                        // 자바스크립트 문자열 리터럴에 넣기 위해 역슬래시와 작은따옴표 이스케이프
                        final String sWebRet = result.replace("\\", "\\\\").replace("'", "\\'");
                        TabFragmentOrg.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                TabFragmentOrg.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + sWebRet + "');");
                            }
                        });
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| catch("+ mod +"): " + e.toString());
                    }

                    break;

                }
                case 6:
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("lat", cood.split("_")[1]);
                    jObject.put("lon", cood.split("_")[0]);
                    jObject.put("time", time);

                    try {
                        jObject.put("loginid", BaseActivity.sharedPreferences.getString("user_id", "NA"));
                        jObject.put("logintime", BaseActivity.sharedPreferences.getString("user_logintime", "NA"));
                        jObject.put("deviceid", MOUtils.getDeviceID(context));
                        jObject.put("isprimary", BaseActivity.sharedPreferences.getString("IsPrimary", "N"));
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| etcinfo("+ mod +"): " + e.toString());
                    }

                    MOUtils.WriteLog(TAG, String.valueOf(jObject));

                    result = jObject.toString();

                    try {
                        // 자바스크립트 문자열 리터럴에 넣기 위해 역슬래시와 작은따옴표 이스케이프
                        final String sWebRet = result.replace("\\", "\\\\").replace("'", "\\'");
                        TabFragmentNotice.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                TabFragmentNotice.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + sWebRet + "');");
                            }
                        });
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "SendLocation| catch("+ mod +"): " + e.toString());
                    }

                    break;
                }
            }
        } catch (Exception e){
            MOUtils.WriteLog(TAG, "SendLocation| catch("+ mod +"): " + e.toString());
        }

        return result;
    }

    public String GetLocationAddress(Context context, double latitude, double longitude) {
        String strAddress = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> address;

        try {
            //세번째 파라미터는 좌표에 대해 주소를 리턴 받는 갯수로
            //한좌표에 대해 두개이상의 이름이 존재할수 있기에 주소 배열을 리턴받기 위해 최대갯수 설정
            address = geocoder.getFromLocation(latitude, longitude, 7);
        } catch (IOException e) {
            MOUtils.WriteLog(TAG, "GEOCODER 서비스 사용불가(네트워크 오류)");
            return "지오코더 서비스 사용불가";
        } catch (IllegalArgumentException e) {
            MOUtils.WriteLog(TAG, "잘못된 GPS 좌표");
            return "잘못된 GPS 좌표";
        }

        if (address != null && address.size() != 0) {
            // 주소 받아오기
            Address currentLocationAddress = address.get(0);
            strAddress = currentLocationAddress.getAddressLine(0).toString();
            strAddress += "\n";

            return strAddress;
        }

        MOUtils.WriteLog(TAG, "주소 미발견");
        return "주소 미발견";
    }
}
