/*
 * Runs as a started service that gets one device location from the fused location provider and
 * reports it through LocationUtils.SendLocation, tagged with the "Mod" extra of the start intent.
 * onStartCommand resets the per-start state and connects the Play Services client. onConnected
 * then either sends a last-known fix under a minute old, or requests one high-accuracy update and
 * starts a watchdog thread. onLocationChanged or the watchdog's timeout sends a fix and calls
 * RequestRemoveLocationInfo, which, like onDestroy and a failed connection, sends "0.0_0.0_0.0" if
 * nothing was sent yet. The flags, mCurrentLocation and sMod are shared between the callbacks and
 * the watchdog thread.
 */
package com.telvidor.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.telvidor.sing.BaseActivity;
import com.telvidor.utils.LocationUtils;
import com.telvidor.utils.MOUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationGoogleApi extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    private String TAG = "LocationGoogleApi";
    /**
     * Formats millisecond times both for logs and for the timestamp passed to SendLocation;
     * Locale.US keeps the digits and layout independent of the device locale.
     */
    private SimpleDateFormat dtNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private GoogleApiClient mGoogleApiClient = null;
    private LocationRequest mLocationRequest = null;
    /**
     * Latest fix, written by getLastLocation in onConnected and in the watchdog, and by
     * onLocationChanged.
     */
    private Location mCurrentLocation = null;
    private SharedPreferences sharedPref = null;

    /**
     * True once a report, real or placeholder, has gone out for the current start; every send path
     * checks it first so a start is not reported twice, and onStartCommand resets it.
     */
    private boolean bIsSendLocation = false;
    /**
     * Loop condition of the watchdog: set when an update arrives or the watchdog times out, and
     * reset to false by RequestRemoveLocationInfo.
     */
    private boolean bLocationHistory = false;
    /**
     * Mode from the "Mod" extra, passed as the first SendLocation argument; teardown empties it,
     * which lets onStartCommand tell a finished start from one still waiting.
     */
    private String sMod = "";
    /**
     * Reset on each start; the watchdog measures its 10-second timeout from this value.
     */
    private long lServiceStartTime = System.currentTimeMillis();

    /**
     * Google Play API Client를 생성한다.  & 서버연결
     */
    protected synchronized void buildGoogleApiClient() {
        // This service receives both the connection and failure callbacks; connect() returns at
        // once and the outcome arrives later in onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * 위치정보 요청 제거처리시 호출됨
     */
    private void RequestRemoveLocationInfo() {
        // Ends one request: stops updates, drops the client, sends the placeholder if needed,
        // stops the watchdog and clears per-start state. It can run twice per start (from
        // onLocationChanged and then from the watchdog); the second call finds the client null and
        // the flag set, so it only interrupts and resets.
        MOUtils.WriteLog(TAG, "RequestRemoveLocationInfo");

        if (mGoogleApiClient != null) {
            // Updates can only be removed through a connected client (not after onConnectionFailed).
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            // Unregistering before disconnect keeps late callbacks from the dropped client away
            // from this service.
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        if (!bIsSendLocation) {
            String sResult = LocationUtils.SendLocation(sMod, "0.0_0.0_0.0", dtNow.format(System.currentTimeMillis()), getBaseContext());
            // Setting the flag stops onDestroy or a later teardown from sending a second
            // placeholder.
            bIsSendLocation = true;
            MOUtils.WriteLog(TAG, "RequestRemoveLocationInfo| 서비스 실행 후, 위치 전송이 되지 않았다면 : " + sResult);
        }

        // 위치 확인 스레드 중지
        if( thread != null ) {
            // Wakes the watchdog from its sleep so it reaches its checks, sees bIsSendLocation set
            // and returns.
            thread.interrupt();
            MOUtils.WriteLog( TAG, "RequestRemoveLocationInfo| Result : " + thread.getState() );
        }

        bLocationHistory = false;
        // With sMod empty, the next onStartCommand skips its pending-start placeholder send.
        sMod = "";
        mGoogleApiClient = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MOUtils.WriteLog(TAG, "onCreate");

        // Built once per service instance here; onStartCommand rebuilds it after a teardown has
        // set it to null.
        if (mGoogleApiClient == null) {
            MOUtils.WriteLog(TAG, "onCreate| mGoogleApiClient is null > buildGoogleApiClient() 실행");
            buildGoogleApiClient();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An earlier start still waiting for its fix gets the placeholder before its mode is
        // replaced, so every start sends once; its pending request or connection serves this one.
        if (!bIsSendLocation && !sMod.isEmpty()) {
            LocationUtils.SendLocation(sMod, "0.0_0.0_0.0", dtNow.format(System.currentTimeMillis()), getBaseContext());
        }
        // The extra is read unconditionally; its value, such as "PORTAL", also selects the
        // watchdog's age rule.
        sMod = intent.getExtras().getString("Mod");
        MOUtils.WriteLog(TAG, "onStartCommand| mod: " + sMod);

        super.onStartCommand(intent, flags, startId);

        if (BaseActivity.sharedPreferences == null) {
            // Preferences are cached in a static field on BaseActivity and created here if nothing
            // has done so yet, so both share one instance.
            BaseActivity.sharedPreferences = getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        }
        sharedPref = BaseActivity.sharedPreferences;

        bIsSendLocation = false;
        // Zero intervals ask for a fix at once, a single update ends the request after the first
        // fix, and the 10000 ms expiry matches the watchdog timeout.
        mLocationRequest = LocationRequest.create()
                .setInterval(0)
                .setFastestInterval(0)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setExpirationDuration(10000);
        lServiceStartTime = System.currentTimeMillis();

        // Drops the reference to any earlier watchdog without interrupting it; onConnected starts
        // a new one.
        thread = null;

        if (mGoogleApiClient == null) {
            MOUtils.WriteLog(TAG, "onCreate| mGoogleApiClient is null > buildGoogleApiClient() 실행");
            buildGoogleApiClient();
        }

        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            MOUtils.WriteLog(TAG, "onStartCommand| mGoogleApiClient is not Connected > mGoogleApiClient.connect() 실행");
            mGoogleApiClient.connect();
        }

        return START_NOT_STICKY; // 서비스가 종료되면 startCommand를 무시하고 실행시키지 않는다. 즉, 종료된 서비스를 다시 시작하지않는다.
    }


    @Override
    public void onDestroy() {
        MOUtils.WriteLog(TAG, "onDestroy");

        // Teardown also runs while the client is still connecting. It removes updates before
        // disconnecting, and only when connected, because removal needs the connected client.
        if( mGoogleApiClient != null ) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // A service destroyed before any report still sends the placeholder once.
        if (!bIsSendLocation) {
            String sResult = LocationUtils.SendLocation(sMod, "0.0_0.0_0.0", dtNow.format(System.currentTimeMillis()), getBaseContext());
            MOUtils.WriteLog(TAG, "onDestroy| SendLocation: " + sResult);
            bIsSendLocation = true;
        }
        super.onDestroy();
    }

    /**
     * Google Play Services(Google API)에 접속되었을때 콜백된다.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reached after connect(), and again after a suspended connection is restored, so the
        // last-location check repeats on reconnect.
        MOUtils.WriteLog(TAG, "onConnected");

        // Google Play Services에 재접속 시도 & 연결 - 연결실패시
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }


        // Google Play Services에 접속 성공시
        if (mGoogleApiClient.isConnected()) {
            // 마지막 위치정보 구하기
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // getLastLocation returns null when no fix is cached, which falls through to a fresh
            // request.
            if (mCurrentLocation != null) {
                MOUtils.WriteLog(TAG, "onConnected| " + mCurrentLocation);
                MOUtils.WriteLog(TAG, "onConnected| time: " + dtNow.format(mCurrentLocation.getTime()));
                MOUtils.WriteLog(TAG, "onConnected| provider: " + mCurrentLocation.getProvider());

                // Joined as longitude_latitude_altitude, e.g. longitude 127.0, latitude 37.5,
                // altitude 12.0 give "127.0_37.5_12.0".
                String sTmpLoc = mCurrentLocation.getLongitude() + "_" + mCurrentLocation.getLatitude() + "_" + mCurrentLocation.getAltitude();
                MOUtils.WriteLog(TAG, "onConnected| sTmpLoc: " + sTmpLoc);
                // An all-zero fix is not stored, so the saved last location keeps the previous
                // real value.
                if (!sTmpLoc.equals("0.0_0.0_0.0")) {
                    sharedPref.edit().putString("lastLocation_location", sTmpLoc).apply();
                    sharedPref.edit().putString("lastLocation_time", dtNow.format(mCurrentLocation.getTime())).apply();
                }

                long locationAge = System.currentTimeMillis() - mCurrentLocation.getTime();
                // A fix taken 45000 ms ago is sent at once and no update is requested; one taken
                // 90000 ms ago falls through to a new request.
                if( locationAge < 60000 ) {
                    MOUtils.WriteLog(TAG, "onConnected| 1분 이내 위치정보 서버로 전송");
                    String sResult = LocationUtils.SendLocation(sMod, sTmpLoc, dtNow.format(mCurrentLocation.getTime()), getBaseContext());
                    MOUtils.WriteLog(TAG, "onConnected| SendLocation: " + sResult);
                    bIsSendLocation = true;
                    RequestRemoveLocationInfo();
                    return ;
                }
            }
        }
        // 신규 위치요청 시작
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        // Started only on the request path; it ends the wait if no update arrives.
        thread = new GoogleLocationThread();
        thread.start();
    }


    /**
     * Google Play Services(Google API)에 접속이 끊겼을때 콜백된다.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        MOUtils.WriteLog(TAG, "onConnectionSuspended| " + cause);
        // Reconnects; onConnected then runs again and repeats the request flow.
        mGoogleApiClient.connect();
    }

    /**
     * Google Play Services(Google API)에 접속 실패했을때 콜백된다.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        MOUtils.WriteLog(TAG, "onConnectionFailed (" + connectionResult.getErrorCode() + ")| 서비스 종료");


        // No fix was obtained, so teardown sends the placeholder for this start.
        RequestRemoveLocationInfo();
    }

    /**
     * 위치 정보가 갱신되었을 때 콜백된다.
     */
    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored: nothing is sent and the watchdog keeps waiting.
        if (location != null) {
            bLocationHistory = true;
            mCurrentLocation = location;

            MOUtils.WriteLog(TAG, "onLocationChanged| " + mCurrentLocation);
            MOUtils.WriteLog(TAG, "onLocationChanged| time : " + dtNow.format(mCurrentLocation.getTime()));
            MOUtils.WriteLog(TAG, "onLocationChanged| provider : " + mCurrentLocation.getProvider());
            MOUtils.WriteLog(TAG, "onLocationChanged| 위치전송 여부 : " + bIsSendLocation);


            String sTmpLoc = mCurrentLocation.getLongitude() + "_" + mCurrentLocation.getLatitude() + "_" + mCurrentLocation.getAltitude();
            if (!sTmpLoc.equals("0.0_0.0_0.0")) {
                sharedPref.edit().putString("lastLocation_location", sTmpLoc).apply();
                sharedPref.edit().putString("lastLocation_time", dtNow.format(mCurrentLocation.getTime())).apply();
            }

            if (!bIsSendLocation) {
                MOUtils.WriteLog(TAG, "onLocationChanged| 위치정보 전송");
                bIsSendLocation = true;

                String sResult = LocationUtils.SendLocation(sMod, sTmpLoc, dtNow.format(mCurrentLocation.getTime()), getBaseContext());
                MOUtils.WriteLog(TAG, "onLocationChanged| 위치전송 => " + sResult);
            }

            // Teardown runs even when the watchdog already sent, because the request allows only
            // one update.
            RequestRemoveLocationInfo();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * Current watchdog, kept so teardown can interrupt it.
     */
    GoogleLocationThread thread = null;
    class GoogleLocationThread extends Thread {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            MOUtils.WriteLog( TAG, "GoogleLocationThread| " + !bLocationHistory );
            // Polls every 2 s until an update arrives, a report is sent or the timeout passes.
            while( !bLocationHistory ) {
                try {
                    Thread.sleep( 2000 );
                } catch( InterruptedException e ) {
                    // Restores the interrupt status and carries on to the checks below instead of
                    // leaving the loop.
                    Thread.currentThread().interrupt();
                }

                MOUtils.WriteLog(TAG, "GoogleLocationThread| 위치정보 전송 여부 : " + bIsSendLocation);

                // A callback has already reported for this start, so the watchdog only tears down.
                if( bIsSendLocation ) {
                    MOUtils.WriteLog( TAG, "GoogleLocationThread| 위치정보 전송 성공 - 서비스 종료" );

                    interrupt();
                    RequestRemoveLocationInfo();
                    return ;
                }

                long currentTime = System.currentTimeMillis();
                MOUtils.WriteLog( TAG, "GoogleLocationThread| 시간차이: " + ((currentTime - lServiceStartTime) / 1000) );
                // With 2 s sleeps the first pass past 10000 ms since onStartCommand takes this
                // branch, so the wait lasts up to roughly 12 s.
                if( (currentTime - lServiceStartTime) > 10 * 1000 ) {
                    // Makes this the last pass of the loop, whatever the checks below decide.
                    bLocationHistory = true;
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                    if (mCurrentLocation == null) {
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| TimeOut - 위치정보 없음  (서비스 종료)");

                        interrupt();
                        RequestRemoveLocationInfo();
                        return ;
                    } else {
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| " + mCurrentLocation);
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| time: " + dtNow.format(mCurrentLocation.getTime()));
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| provider: " + mCurrentLocation.getProvider());
                    }

                    boolean bResult = false;
                    // These three modes accept any cached fix regardless of age; every other mode
                    // needs a fix under 60000 ms old.
                    if( sMod.equals("PORTAL") || sMod.equals("ORG") || sMod.equals("NOTICE") ) {
                        bResult = true;
                    } else {
                        if ((currentTime - mCurrentLocation.getTime()) < 60000) {
                            bResult = true;
                        }
                    }

                    if( bResult ) {
                        bIsSendLocation = true;

                        String sTmpLoc = mCurrentLocation.getLongitude() + "_" + mCurrentLocation.getLatitude() + "_" + mCurrentLocation.getAltitude();
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| 1분 이내 위치정보 서버로 전송 함.");
                        String sResult = LocationUtils.SendLocation(sMod, sTmpLoc, dtNow.format(mCurrentLocation.getTime()), getBaseContext());
                        MOUtils.WriteLog(TAG, "GoogleLocationThread| SendLocation: " + sResult);
                    }
                }
            }

            // Reached after a timeout pass; if no fix qualified, bIsSendLocation is still false
            // and teardown sends the placeholder.
            interrupt();
            RequestRemoveLocationInfo();
        }
    }
}
