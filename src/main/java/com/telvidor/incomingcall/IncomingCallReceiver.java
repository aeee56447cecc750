/*
 * Listens for phone-state broadcasts and turns a ringing or answered call into a start intent for
 * IncomingCallPopupService. onReceive drops broadcasts that have no number, that arrive under one
 * company code, that arrive while the incoming-call setting is off, or that repeat the last state
 * seen. On Marshmallow and later without the overlay permission, it posts a notification that
 * opens ConfigIncomingCallActivity instead. Otherwise it formats the number; on RINGING it looks
 * the caller up in the local database first and asks the server only if that finds nothing,
 * storing the server's answer locally. The details it finds go into the service's extras.
 */
package com.telvidor.incomingcall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.telvidor.sing.ConfigIncomingCallActivity;
import com.telvidor.sing.R;
import com.telvidor.sqlite.MODatabase;
import com.telvidor.sqlite.OrgPerson;
import com.telvidor.utils.MOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import static com.telvidor.utils.MOUtils.GetCompanyCode;
import static com.telvidor.utils.MOUtils.WriteLog;

public class IncomingCallReceiver extends BroadcastReceiver {
    private final static String TAG = "IncomingCallReceiver";
    /**
     * Static, so the last state survives across receiver instances within the process; the
     * duplicate check below depends on this.
     */
    private static String mLastState;
    /**
     * Both are filled again on every call and used only within it.
     */
    SharedPreferences sharedPreferences = null;
    SharedPreferences sharedPreferences_config = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE); // 수신상태
        String incomingNumber = "";
        String phone_number = "";

        WriteLog(TAG, "onReceive-state: " + state);

        // 전화번호
        incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Broadcasts without a number are dropped before mLastState is touched, so they never
        // count toward the repeat check.
        if (incomingNumber == null) {
            return;
        }
        // 유브로드는 사용안함
        else if (GetCompanyCode(context).equalsIgnoreCase("YBROAD")) {
            return;
        }
        // 환경설정 불러오기
        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences_config.getBoolean("config_ul_incomingcall", false)) {
            WriteLog(TAG, "onReceive-알림창 사용안함");
            return;
        }

        // Repeated states pass only once: RINGING, RINGING starts the service once, while RINGING,
        // OFFHOOK, IDLE each pass. IDLE updates mLastState but then matches neither branch below.
        if (state.equals(mLastState)) {
            return;
        } else {
            mLastState = state;
        }

        // 마시멜로(M)버전부터 다른앱위에 표시 권한설정이 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sharedPreferences_config.getBoolean("config_ul_incomingcall", false) && !Settings.canDrawOverlays(context)) {
            // mLastState is already updated at this point, so the same state is not handled again
            // after the permission is granted; only a state change is.
            CallNoti(context);
        } else {
            // 전화왔거나 받았을때
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                WriteLog(TAG, "onReceive-incomingNumber: " + incomingNumber);

                // 전화번호 포멧터
                phone_number = PhoneNumberUtils.formatNumber(incomingNumber); // for below API Lv.20
                // On API 21 and later the number is formatted again with Korean rules, replacing
                // the one-argument result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    phone_number = PhoneNumberUtils.formatNumber(incomingNumber, Locale.KOREA.getCountry()); // for API Lv.21 or higher
                }
                String person_info = "";
                WriteLog(TAG, "onReceive-phone_number: " + phone_number);

                String info = "";
                Bundle bundle = new Bundle();

                // The bundle always carries the state and the formatted number; caller details are
                // added only on RINGING when a lookup finds someone. Both states then reach
                // CallPopupService, and for OFFHOOK the number alone lets the service find the
                // popup to close.
                bundle.putString("MO_IncomingCall_State", state);
                bundle.putString("MO_IncomingCall_Number", phone_number);

                // 전화왔을때
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    // 사용자검색 in 모바일DB
                    OrgPerson searchDB = SearchUserInfoFromMODatabase(context, incomingNumber);
                    // A pipe-joined dump for the log; it is non-empty exactly when the local
                    // lookup found someone, and that is also the test used below.
                    String searchDB_txt = "";
                    if (searchDB != null) {
                        searchDB_txt += searchDB.getUserID() + "|"
                                + searchDB.getUserCode() + "|"
                                + searchDB.getDisplayName() + "|"
                                + searchDB.getJobPositionName() + "|"
                                + searchDB.getJobTitleName() + "|"
                                + searchDB.getJobLevelName() + "|"
                                + searchDB.getDeptName() + "|"
                                + searchDB.getCompanyName() + "|"
                                + searchDB.getPhoneNumberSearch() + "|"
                                + searchDB.getMobileSearch() + "|"
                                + searchDB.getChargeBusiness() + "|"
                                + searchDB.getPhotoPath() + "|";
                    }
                    WriteLog(TAG, "onReceive-searchDB: " + searchDB_txt);

                    // 사용자검색 in 서버
                    OrgPerson searchServer = null;
                    String searchServer_txt = "";
                    // The server is asked only when the local lookup missed, so at most one of the
                    // two texts is non-empty and the two blocks below never both fill the bundle.
                    if (searchDB == null) {
                        searchServer = SearchUserInfoFromServer(context, incomingNumber);
                        if (searchServer != null) {
                            searchServer_txt += searchServer.getUserID() + "|"
                                    + searchServer.getUserCode() + "|"
                                    + searchServer.getDisplayName() + "|"
                                    + searchServer.getJobPositionName() + "|"
                                    + searchServer.getJobTitleName() + "|"
                                    + searchServer.getJobLevelName() + "|"
                                    + searchServer.getDeptName() + "|"
                                    + searchServer.getCompanyName() + "|"
                                    + searchServer.getPhoneNumberSearch() + "|"
                                    + searchServer.getMobileSearch() + "|"
                                    + searchServer.getChargeBusiness() + "|"
                                    + searchServer.getPhotoPath() + "|";
                        }
                    }
                    WriteLog(TAG, "onReceive-searchServer: " + searchServer_txt);

                    // 정보값 있는경우에만..
                    if (!searchDB_txt.isEmpty()) {
                        info = "DB> " + searchDB_txt;
                        // Ordered name/title/position/department/company; used only for the toast.
                        person_info = searchDB.getDisplayName() + "/" + searchDB.getJobTitleName() + "/" + searchDB.getJobPositionName() + "/" + searchDB.getDeptName() + "/" + searchDB.getCompanyName();
                        bundle.putString("MO_IncomingCall_Info_DisplayName", searchDB.getDisplayName());
                        bundle.putString("MO_IncomingCall_Info_JobPositionName", searchDB.getJobPositionName());
                        bundle.putString("MO_IncomingCall_Info_CompanyName", searchDB.getCompanyName());
                        bundle.putString("MO_IncomingCall_Info_DeptName", searchDB.getDeptName());
                        bundle.putString("MO_IncomingCall_JobTitleName", searchDB.getJobTitleName());
                        bundle.putString("MO_IncomingCall_PhotoPath", searchDB.getPhotoPath());
                    }
                    if (!searchServer_txt.isEmpty()) {
                        info = "Server> " + searchServer_txt;
                        person_info = searchServer.getDisplayName() + "/" + searchServer.getJobTitleName() + "/" + searchServer.getJobPositionName() + "/" + searchServer.getDeptName() + "/" + searchServer.getCompanyName();
                        bundle.putString("MO_IncomingCall_Info_DisplayName", searchServer.getDisplayName());
                        bundle.putString("MO_IncomingCall_Info_JobPositionName", searchServer.getJobPositionName());
                        bundle.putString("MO_IncomingCall_Info_CompanyName", searchServer.getCompanyName());
                        bundle.putString("MO_IncomingCall_Info_DeptName", searchServer.getDeptName());
                        bundle.putString("MO_IncomingCall_JobTitleName", searchServer.getJobTitleName());
                        bundle.putString("MO_IncomingCall_PhotoPath", searchServer.getPhotoPath());
                    }
                    WriteLog(TAG, "onReceive-info: " + info);

                    // Below Marshmallow the overlay permission check is skipped, and a long toast
                    // is shown as well as starting the popup service.
                    if (!TextUtils.isEmpty(phone_number) && !person_info.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Toast.makeText(context, phone_number + "\n" + person_info, Toast.LENGTH_LONG).show();
                    }
                }
                // 전화받았을때
                else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

                }

                // 알림창(서비스) 호출
                CallPopupService(context, bundle);
            }
        }
    }

    // 알림창(서비스) 호출
    private void CallPopupService(Context context, Bundle bundle_sub) {
        // Each call delivers a new onStartCommand to the same running service, which handles the
        // state in these extras.
        Intent incomingcallService = new Intent(context, IncomingCallPopupService.class);
        incomingcallService.putExtras(bundle_sub);

        context.startService(incomingcallService);
    }

    // 알림전송
    private void CallNoti(Context context) {
        // 알림내용
        String notiTitle = context.getString(R.string.app_name);
        String notiContent = context.getString(R.string.popup_permission_msg_noti);

        // 알림영역 터치시 설정페이지 출력
        Intent intent = new Intent(context, ConfigIncomingCallActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context; NO_HISTORY keeps the
        // settings screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated notices reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelID = "Channel_" + context.getString(R.string.app_fcmchannel);
        String notificationChannelTitle = context.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Channels are required from Oreo on; creating a channel whose ID already exists does not
        // duplicate it. The fixed notification ID used below makes each new notice replace the
        // previous one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelID, notificationChannelTitle, importance);
            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, notificationChannelID);
        }
        else {
            builder = new NotificationCompat.Builder(context);
        }
        // 노티옵션 만들기
        builder.setSmallIcon(R.mipmap.icon_noti)
                .setContentTitle(notiTitle)
                .setContentText(notiContent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        // 노티객체 생성 & NotificationNo 부여
        int NotificationNo = 54321;
        // 노티 발동
        notificationManager.notify(NotificationNo, builder.build());
    }

    // 사용자검색 in 모바일DB
    private OrgPerson SearchUserInfoFromMODatabase(Context context, String number) {
        // Returns null both when no person matches and when the database access throws; the error
        // is only logged.
        OrgPerson result = null;

        try {
            MODatabase mDB = MODatabase.getInstance(context);
            // Searches by the raw incoming number, not by the formatted one.
            result = mDB.orgPersonDao().searchnumber(number);
        } catch (Exception e) {
            WriteLog(TAG, "SearchUserInfoFromMODatabase-catch: " + e.toString());
        }

        return result;
    }

    // 사용자검색 in 서버
    private OrgPerson SearchUserInfoFromServer(Context context, String number) {
        // Returns null when push_server is unset or when the request or its parsing fails before a
        // person is built.
        OrgPerson result = null;
        String url = "";

        // SharedPreferences 객체
        sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        url = sharedPreferences.getString("push_server", "NA");
        // "NA" is the default that marks push_server as unset.
        if (url.equals("NA")) {
            WriteLog(TAG, "모바일오피스 URL 없음");

            return result;
        } else {
            // The endpoint is push_server followed by the resource path, joined by plain
            // concatenation.
            url += context.getString(R.string.url_phonenumber_search);
        }

        try {
            String SearchNumber = "";
            String sendJson = "";

            try {
                // 서버에서 사용자검색
                SearchNumber = number;
                String LInfo = MOUtils.GetUserInfoNew(context);
                sendJson = "{";
                // The body has two fields: LInfo from MOUtils.GetUserInfoNew and SearchNumber, the
                // raw incoming number.
                sendJson = "{LInfo:\"" + LInfo + "\",";
                sendJson += "SearchNumber:\"" + SearchNumber + "\"";
                sendJson += "}";
            } catch (Exception e2) {
                WriteLog(TAG, "SearchUserInfoFromServer-catch1: " + e2.toString());
            }

            String returnJson = MOUtils.HttpPostRequestEnc(url, sendJson);
            WriteLog(TAG, "SearchUserInfoFromServer-" + returnJson);

            List<OrgPerson> orgPersons = new ArrayList<>();

            // JSONObjects로 리스트 뽑아내기
            try {
                JSONObject allJsonObj = new JSONObject(returnJson);
                String Result = "";
                String Message = "";
                // Message holds a JSON string of its own, parsed a second time below as one
                // person's object.
                Result = allJsonObj.get("Result").toString();
                Message = allJsonObj.get("Message").toString();
                WriteLog(TAG, "SearchUserInfoFromServer-" + Result);
                WriteLog(TAG, "SearchUserInfoFromServer-" + Message);

                JSONObject itemJsonObj = new JSONObject(Message);
                // result is set before the save, so a failure in the insert is logged and the
                // parsed person is still returned.
                result = new OrgPerson(itemJsonObj);
                orgPersons.add(result);

                // SQLite - 저장
                MODatabase mDB = MODatabase.getInstance(context);
                // Storing the person lets the next call from that number be found by the local
                // lookup, so the server is not asked again.
                mDB.orgPersonDao().insertall(orgPersons);

                WriteLog(TAG, "SearchUserInfoFromServer-됐을거야");
            } catch (Exception e2) {
                WriteLog(TAG, "SearchUserInfoFromServer-Exception: " + e2.toString());
            }
        } catch (Exception e) {
            result = null;
            WriteLog(TAG, "SearchUserInfoFromServer-catch: " + e.toString());
        }

        return result;
    }
}
