package com.telvidor.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;

import com.telvidor.sing.BaseActivity;
import com.telvidor.utils.LocationUtils;
import com.telvidor.utils.MOUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Started service that sends one location per start through LocationUtils.SendLocation as
 * "longitude_latitude_altitude" with the caller's mod. It sends a last-known fix younger than one
 * minute at once, otherwise the first onLocationChanged update, otherwise the newest last-known
 * fix after about ten seconds. If none is sent, the text "0.0_0.0_0.0" is sent with the current
 * time.
 */
public class LocationAndroidApi extends Service implements LocationListener {

    private String TAG = "LocationAndroidApi";

    //날짜 형식
    private SimpleDateFormat dtNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    //LocationManager
    private LocationManager mLocationManager_GPS;
    private LocationManager mLocationManager_NETWORK;
    private LocationManager mLocationManager_PASSIVE;

    //가지고오는 위치정보
    private Location mLocation_GPS;
    private Location mLocation_NETWORK;
    private Location mLocation_PASSIVE;

    //최근 위치정보(원하는 위치정보)
    private Location selectedLocation = null;

    //공유 프리퍼런스
    private SharedPreferences sharedPref = null;

    //위치정보를 서버로 전송했는지 여부
    private volatile boolean bIsSendLocation = false;

    //위치정보를 가지고왔는지 여부
    private volatile boolean bLocation = false;

    //어떤 상황에서 요청이 왔는지
    private String sMod = "";

    //서비스 시작시간
    private long lServiceStartTime = System.currentTimeMillis();

    //주기적으로 위치가지고 오기위해서 요청한 쓰레드
    LocationThread thread = null;


    //위치정보 수신을 일정 시간 기다리는 쓰레드
    class LocationThread extends Thread {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            MOUtils.WriteLog(TAG, "LocationThread| " + !bLocation);

            //위치정보가 세팅되지 않으면 무한루프
            while (!bLocation) {
                try {
                    // bLocation is set by onLocationChanged or by the timeout branch below, and
                    // either one ends this loop.
                    Thread.sleep(2000L);
                }catch (InterruptedException e){
                    // Restores the interrupt flag. The loop still continues because its condition
                    // only looks at bLocation.
                    Thread.currentThread().interrupt();
                }

                MOUtils.WriteLog(TAG, "LocationThread| 위치정보 전송 여부 : " + bIsSendLocation);

                //위치정보를 전송했다면 쓰레드 종료
                if(bIsSendLocation){
                    MOUtils.WriteLog(TAG, "LocationThread| 위치정보 전송 성공 - 서비스 종료");
                    interrupt();
                    //서비스 종료
                    RequestRemoveLocationInfo();
                    return;
                }

                //현재 시간(밀리세컨드 단위)
                long currentTime = System.currentTimeMillis();
                // The loop wakes every 2 s and the fallback needs more than 10 000 ms since
                // lServiceStartTime, so it runs at the fifth or sixth wake-up, roughly 10 to 12
                // seconds after start.
                MOUtils.WriteLog(TAG, "LocationThread| 시간차이: " + (currentTime-lServiceStartTime)/1000);

                //서비스 시작시간이 10초가 넘은 경우
                if(currentTime - lServiceStartTime > 1000*10){

                    /*location 정보 가져오기*/
                    bLocation = true;

                    //위치정보 요청
                    mLocation_GPS = mLocationManager_GPS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // The cached fixes are read again here because the ones read in onStartCommand
                    // were missing or older than one minute, and the providers may have cached a
                    // newer one since.
                    mLocation_NETWORK = mLocationManager_NETWORK.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    mLocation_PASSIVE = mLocationManager_PASSIVE.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                    //수신받은 위치가지고오기
                    Location location = GetLatestLocation(mLocation_GPS, mLocation_NETWORK, mLocation_PASSIVE);

                    //수신데이터가 없는경우
                    if (location == null) {
                        MOUtils.WriteLog(TAG, "LocationThread| TimeOut - 위치정보 없음  (서비스 종료 > LocationManager 실행)");
                        //서비스 종료
                        interrupt();
                        RequestRemoveLocationInfo();
                        return;
                    }

                    MOUtils.WriteLog(TAG, "LocationThread| 시간초과 - 가장 최근위치 서버로 전송하고 종료");
                            MOUtils.WriteLog(TAG, "LocationThread| " + location);
                            MOUtils.WriteLog(TAG, "LocationThread| time: " + dtNow.format(location.getTime()));
                            // With longitude 126.9, latitude 37.5 and altitude 38.0, locationInfo
                            // becomes "126.9_37.5_38.0".
                            selectedLocation = location;

                    //선택된 위치정보
                    String locationInfo = selectedLocation.getLongitude() + "_" + selectedLocation.getLatitude() + "_" + selectedLocation.getAltitude();

                    //위치전송
                    if(!bIsSendLocation){
                        // Set before the send so that RequestRemoveLocationInfo does not also send
                        // the placeholder.
                        bIsSendLocation = true;

                        //서버로 위치전송
                        LocationUtils.SendLocation(sMod, locationInfo, dtNow.format(selectedLocation.getTime()), getBaseContext());
                    }
                }
            }

            //서비스 종료
            interrupt();
            // Reached when onLocationChanged set bLocation before the timeout.
            RequestRemoveLocationInfo();
        }
    }


    //NMEA 수신 리스너 (처리 없음)
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MOUtils.WriteLog(TAG, "onCreate");
    }




    //서비스가 시작되었다면 실행되는 함수!
    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //요청한 곳에서 전달한 mod 값
        sMod = intent.getExtras().getString("Mod");
        // The intent must carry extras with a "Mod" entry, because getExtras() is dereferenced
        // directly.
        MOUtils.WriteLog(TAG, "onStartCommand| mod: " + sMod);

        super.onStartCommand(intent, flags, startId);


        // The preferences object is shared through BaseActivity and is created here when the
        // service starts before any activity has set it.
        if(BaseActivity.sharedPreferences == null) {
            BaseActivity.sharedPreferences = getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        }
        sharedPref = BaseActivity.sharedPreferences;

        // The start time is reset on every start command, so the ten-second timeout counts from
        // this request.
        lServiceStartTime = System.currentTimeMillis();

        //LocationManager 생성
        mLocationManager_GPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //위치가 바뀌었을때 사용하기 위해서 등록
        mLocationManager_GPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        //NETWORK
        mLocationManager_NETWORK = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // All three fields hold the same system LocationManager. minTime and minDistance of 0
        // request every update, and onLocationChanged stops the service after the first one.
        mLocationManager_NETWORK.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        //PASSIVE
        mLocationManager_PASSIVE = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationManager_PASSIVE.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);

        //위치정보 요청
        mLocation_GPS = mLocationManager_GPS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        mLocation_NETWORK = mLocationManager_NETWORK.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        mLocation_PASSIVE = mLocationManager_PASSIVE.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        MOUtils.WriteLog(TAG, "onStartCommand| GPS: " + mLocation_GPS);
        if (mLocation_GPS != null) {
            MOUtils.WriteLog(TAG, "onStartCommand| GPS time: " + dtNow.format(mLocation_GPS.getTime()));
        }

        MOUtils.WriteLog(TAG, "onStartCommand| NETWORK: " + mLocation_NETWORK);
        if (mLocation_NETWORK != null) {
            MOUtils.WriteLog(TAG, "onStartCommand| NETWORK time: " + dtNow.format(mLocation_NETWORK.getTime()));
        }

        MOUtils.WriteLog(TAG, "onStartCommand| PASSIVE: " + mLocation_PASSIVE);
        if (mLocation_PASSIVE != null) {
            MOUtils.WriteLog(TAG, "onStartCommand| PASSIVE time: " + dtNow.format(mLocation_PASSIVE.getTime()));
        }

        //위치정보를 가지고오는 방식이 모두 disable인 경우
        if (!mLocationManager_GPS.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager_NETWORK.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !mLocationManager_PASSIVE.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) ){
            // When no provider is enabled no update can arrive, so the service is stopped.
            MOUtils.WriteLog(TAG, "onStartCommand| 위치 정보를 가져오는 방식이 모두 disable인 경우 > 서비스 종료");
            //서비스 종료
            RequestRemoveLocationInfo();
            return Service.START_NOT_STICKY;
        }

        //위치정보 존재여부 판단 (1분 이내 정보)
        if (mLocation_GPS != null && (System.currentTimeMillis() - mLocation_GPS.getTime()) < (1000 * 60)) {

            //최근 위치정보를 서버로 전송
            String locationInfo = mLocation_GPS.getLongitude() + "_" + mLocation_GPS.getLatitude() + "_" + mLocation_GPS.getAltitude();
            // The branches test GPS, then NETWORK, then PASSIVE, and the first fix younger than 60
            // 000 ms is sent even when a later provider holds a newer one.
            MOUtils.WriteLog(TAG, "onStartCommand| 최근 위치정보를 서버로 전송");

            String RS = LocationUtils.SendLocation(sMod, locationInfo, dtNow.format(mLocation_GPS.getTime()), getBaseContext());
            MOUtils.WriteLog(TAG, "onStartCommand| SendLocation: " + RS);

            // Marked as sent so that the following RequestRemoveLocationInfo skips the
            // placeholder.
            bIsSendLocation = true;

            // 서비스 종료 (1분 이내의 위치정보라면 따로 위치정보를 가지고 오지 않음)
            RequestRemoveLocationInfo();
        } else if (mLocation_NETWORK != null && (System.currentTimeMillis() - mLocation_NETWORK.getTime()) < (1000 * 60)) {

            //최근 위치정보를 서버로 전송
            String locationInfo = mLocation_NETWORK.getLongitude() + "_" + mLocation_NETWORK.getLatitude() + "_" + mLocation_NETWORK.getAltitude();
            MOUtils.WriteLog(TAG, "onStartCommand| 최근 위치정보를 서버로 전송");

            String RS = LocationUtils.SendLocation(sMod, locationInfo, dtNow.format(mLocation_NETWORK.getTime()), getBaseContext());
            MOUtils.WriteLog(TAG, "onStartCommand| SendLocation: " + RS);

            bIsSendLocation = true;

            // 서비스 종료 (1분 이내의 위치정보라면 따로 위치정보를 가지고 오지 않음)
            RequestRemoveLocationInfo();
        } else if (mLocation_PASSIVE != null && (System.currentTimeMillis() - mLocation_PASSIVE.getTime()) < (1000 * 60)) {

            //최근 위치정보를 서버로 전송
            String locationInfo = mLocation_PASSIVE.getLongitude() + "_" + mLocation_PASSIVE.getLatitude() + "_" + mLocation_PASSIVE.getAltitude();
            MOUtils.WriteLog(TAG, "onStartCommand| 최근 위치정보 서버로 전송");

            String RS = LocationUtils.SendLocation(sMod, locationInfo, dtNow.format(mLocation_PASSIVE.getTime()), getBaseContext());
            MOUtils.WriteLog(TAG, "onStartCommand| SendLocation: " + RS);

            bIsSendLocation = true;

            // 서비스 종료 (1분 이내의 위치정보라면 따로 위치정보를 가지고 오지 않음)
            RequestRemoveLocationInfo();
        } else {
            // 최근 위치정보가 없으면 쓰레드에서 위치 수신을 기다림
            thread = new LocationThread();
            // The thread is started only when no fresh cached fix was sent.
            thread.start();
        }

        // Not sticky: the system does not restart the service after killing it, so onStartCommand
        // never receives a null redelivered intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * 서비스가 종료될때 실행됩니다.
     * 위치정보요청을 해제합니다.
     */
    @Override
    public void onDestroy() {
        MOUtils.WriteLog(TAG, "onDestroy");

        // Listener removal is repeated here for a stop that does not go through
        // RequestRemoveLocationInfo.
        mLocationManager_GPS.removeUpdates(this);
        mLocationManager_NETWORK.removeUpdates(this);
        mLocationManager_PASSIVE.removeUpdates(this);

        //위치를 전송한적이 없으면 0_0_0으로 세팅
        if (!bIsSendLocation) {

            //서버로 위치전송
            String RS = LocationUtils.SendLocation(sMod, "0.0_0.0_0.0", dtNow.format(System.currentTimeMillis()), getBaseContext());
            MOUtils.WriteLog(TAG, "onDestroy| SendLocation: " + RS);

            bIsSendLocation = true;
        }

        super.onDestroy();
    }

    /**
     * 해당 함수를 직접 호출하여 위치정보요청을 종료한다.
     */
    private void RequestRemoveLocationInfo() {
        // Called from the thread, the callbacks and onStartCommand. It removes the listener from
        // all providers, sends the placeholder if nothing was sent, clears the state and stops the
        // service.
        MOUtils.WriteLog(TAG, "RequestRemoveLocationInfo");

        // gps, network, passive 위치요청 종료
        mLocationManager_GPS.removeUpdates(this);
        mLocationManager_NETWORK.removeUpdates(this);
        mLocationManager_PASSIVE.removeUpdates(this);

        //위치를 전송한적이 없으면
        if (!bIsSendLocation) {

            //위치 0_0_0으로 세팅
            String RS = LocationUtils.SendLocation(sMod, "0.0_0.0_0.0", dtNow.format(System.currentTimeMillis()), getBaseContext());
            MOUtils.WriteLog(TAG, "RequestRemoveLocationInfo| SendLocation: " + RS);

            bIsSendLocation = true;
        }

        //서비스 종료 처리
        bIsSendLocation = false;
        // The state is cleared before stopService, so a later start begins with no send recorded
        // and an empty mod.
        bLocation = false;
        sMod = "";

        //stop service
        Intent intent = new Intent(this, LocationAndroidApi.class);
        // The explicit intent names this class, so stopService ends this service and onDestroy
        // follows.
        stopService(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * 위치정보가 수신될시 호출되는 콜백
     */
    @Override
    public void onLocationChanged(Location location) {

        //위치정보를 수신받았다고 처리
        bLocation = true;

        //위치저장
        selectedLocation = location;
        // The first update from any of the three providers is accepted, with no accuracy or
        // provider check.
        MOUtils.WriteLog(TAG, "onLocationChanged| " + location);
        MOUtils.WriteLog(TAG, "onLocationChanged| time: " + dtNow.format(selectedLocation.getTime()));
        MOUtils.WriteLog(TAG, "onLocationChanged| provider: " + selectedLocation.getProvider());

        //선택된 위치정보를 공유 프리퍼런스에 저장
        String locationInfo = selectedLocation.getLongitude() + "_" + selectedLocation.getLatitude() + "_" + selectedLocation.getAltitude();
        // The last location and its time are stored before sending, under the keys
        // "lastLocation_location" and "lastLocation_time".
        sharedPref.edit().putString("lastLocation_location", locationInfo).apply();
        sharedPref.edit().putString("lastLocation_time", dtNow.format(selectedLocation.getTime())).apply();

        //위치전송
        if (!bIsSendLocation) {
            MOUtils.WriteLog(TAG, "onLocationChanged| 위치 전송");

            bIsSendLocation = true;
            LocationUtils.SendLocation(sMod, locationInfo, dtNow.format(selectedLocation.getTime()), getBaseContext());

        }

        //서비스 종료
        RequestRemoveLocationInfo();
    }


    /**
     * 수신한 위치정보 중 가장 최근값을 반환한다. (시간이 같으면 뒤의 값을 우선)
     */
    private Location GetLatestLocation(Location location1, Location location2, Location location3) {

        //수신한 위치 로그 (수신되지 않았다면 null)
        long location1_ElapsedTime = location1 == null ? 0 : location1.getTime();
        long location2_ElapsedTime = location2 == null ? 0 : location2.getTime();
        long location3_ElapsedTime = location3 == null ? 0 : location3.getTime();

        //모든 위치이벤트가 수신되지 않음
        if (location1_ElapsedTime == 0 && location2_ElapsedTime == 0 && location3_ElapsedTime == 0) {
            MOUtils.WriteLog(TAG, "GetLatestLocation| return: null");
            return null;
        }

        // A location counts as absent when it is null or its time is 0, and among the rest the
        // newest wins, with ties going to the later argument. Times 1000, 2000, 2000 return
        // location3; 5000, 0, 0 return location1; all three null return null.
        Location latestLocation = location1;

        //location1이 가장 최근값이 아닌 경우
        if (location1_ElapsedTime < location2_ElapsedTime || location1_ElapsedTime < location3_ElapsedTime) {
            latestLocation = null;
        }
        //location2이 가장 최근값인 경우
        if (location2_ElapsedTime >= location1_ElapsedTime && location2_ElapsedTime >= location3_ElapsedTime) {
            latestLocation = location2;
        }
        //location3이 가장 최근값인 경우
        if (location3_ElapsedTime >= location1_ElapsedTime && location3_ElapsedTime >= location2_ElapsedTime) {
            latestLocation = location3;
        }

        MOUtils.WriteLog(TAG, "GetLatestLocation| return: " + latestLocation);
        return latestLocation;
    }

    @Override
    public void onProviderEnabled(String provider) {
        //위치 제공자가 활성화된 경우
        MOUtils.WriteLog(TAG, "onProviderEnabled| provider: " + provider);
    }

    /**
     * The service stops only when GPS, network and passive are all disabled, and one disabled
     * provider alone is only logged.
     */
    @Override
    public void onProviderDisabled(String provider) {
        //위치 제공자가 비활성화된 경우
        MOUtils.WriteLog(TAG, "onProviderDisabled| provider: " + provider);

        //위치정보를 가지고오는 방식이 모두 disable인 경우
        if (!mLocationManager_GPS.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager_NETWORK.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !mLocationManager_PASSIVE.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) ){
            MOUtils.WriteLog(TAG, "onProviderDisabled| 위치 정보를 가져오는 방식이 모두 disable인 경우 > 서비스 종료");
            //서비스 종료
            RequestRemoveLocationInfo();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //provider의 상태가 변경되는 경우 > ex. out of service, temporarily unavailable
        MOUtils.WriteLog(TAG, "onStatusChanged| provider: " + provider);
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                MOUtils.WriteLog(TAG, "onStatusChanged | OUT_OF_SERVICE");
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                MOUtils.WriteLog(TAG, "onStatusChanged | TEMPORARILY_UNAVAILABLE");
                break;

            case LocationProvider.AVAILABLE:
                MOUtils.WriteLog(TAG, "onStatusChanged | AVAILABLE");
                break;

            default:
                MOUtils.WriteLog(TAG, "onStatusChanged | AVAILABLE");
                break;
        }
    }
}
