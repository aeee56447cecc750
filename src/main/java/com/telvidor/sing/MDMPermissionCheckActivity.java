/*
 * Checks whether the app can read the device location and reports the outcome to the launching
 * activity as its result. onCreate builds a Google Play services client and a one-shot,
 * high-accuracy request. When the client connects, onConnected reads the last known fix and stores
 * it in the shared preferences unless it is all zeros, then asks for location updates as a probe.
 * Any exception on that path counts as no permission. The client is then torn down and
 * ReturnResult finishes the activity with RESULT_OK or 444, while a connection failure finishes it
 * with 444 directly.
 */
package com.telvidor.sing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.telvidor.utils.MOUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MDMPermissionCheckActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static String TAG = "MDMPermissionCheckActivity";
    private LocationRequest mLocationRequest = null; // 갱신될 정보를 수신하기 위한 LocationRequest
    private GoogleApiClient mGoogleApiClient = null;
    private Location mCurrentLocation = null;
    /**
     * Shared by the log lines and the stored lastLocation_time value, so both show a fix time in
     * one pattern; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private SimpleDateFormat dtNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * LocationServices API에 접속하기 위한  GoogleApiClient 클래스의 인스턴스를 생성한다.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();     // LocationServices API에 접속합니다.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MOUtils.WriteLog(TAG, "onCreate");

        buildGoogleApiClient();

        // Only onConnected reads this request; it asks for a single fix and stops listening after
        // the expiry below even if none arrives.
        mLocationRequest = LocationRequest.create()     // 높은 정확도로 위치를 한번 수신
                .setInterval(0)
                .setFastestInterval(0)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)   // 1번만 받겠다는 의미
                .setExpirationDuration(10000); // 해당 시간을 넘기면 자동으로 로케이션 수신 종료
        //10초 =10000

        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            // buildGoogleApiClient already called connect(); this second call happens only while
            // the client still reports itself as not connected.
            MOUtils.WriteLog(TAG, "onCreate| mGoogleApiClient is not Connected > mGoogleApiClient.connect() 실행");
            mGoogleApiClient.connect();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        MOUtils.WriteLog(TAG, "onConnected");
        // Stays true unless an exception is thrown below, so a missing last location alone still
        // counts as success.
        boolean bCheckGPSPermission = true;
        try {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            MOUtils.WriteLog(TAG, "onConnected| mCurrentLocation : " + mCurrentLocation);
            if (mCurrentLocation != null) {
                MOUtils.WriteLog(TAG, "onConnected| " + mCurrentLocation);
                MOUtils.WriteLog(TAG, "onConnected| time: " + dtNow.format(mCurrentLocation.getTime()));
                MOUtils.WriteLog(TAG, "onConnected| provider: " + mCurrentLocation.getProvider());

                String sTmpLoc = "";
                // Joins longitude, latitude and altitude with underscores, e.g. 126.9, 37.5 and
                // 12.0 give "126.9_37.5_12.0"; a fix with all three at zero gives "0.0_0.0_0.0"
                // and is not stored.
                sTmpLoc = mCurrentLocation.getLongitude() + "_" + mCurrentLocation.getLatitude() + "_" + mCurrentLocation.getAltitude();
                MOUtils.WriteLog(TAG, "onConnected| sTmpLoc: " + sTmpLoc);
                if (!sTmpLoc.equals("0.0_0.0_0.0")) {
                    // 위치조회권한 확인하기 위한 lastLocation 테스트
                    if (BaseActivity.sharedPreferences == null)
                        BaseActivity.sharedPreferences = MDMPermissionCheckActivity.this.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
                    // The preferences are opened here when BaseActivity has not set its static
                    // field yet, so both keys land in that same shared store.
                    BaseActivity.sharedPreferences.edit().putString("lastLocation_location", sTmpLoc).apply();
                    BaseActivity.sharedPreferences.edit().putString("lastLocation_time", dtNow.format(mCurrentLocation.getTime())).apply();
                }
            }

            // Requesting updates is the permission probe: if it throws, the catch below marks the
            // check failed.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            bCheckGPSPermission = false;
            MOUtils.WriteLog(TAG, "onConnected-catch: (위치조회 권한 없음)" + e.toString());
        } finally {
            // Runs on success and failure alike: updates and callbacks are removed, the client is
            // disconnected and nulled, and then one ReturnResult call finishes the activity.
            if (mGoogleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                mGoogleApiClient.unregisterConnectionFailedListener(this);
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
            ReturnResult(bCheckGPSPermission);
        }
    }

    private void ReturnResult(boolean bSuccess) {
        MOUtils.WriteLog(TAG, "ReturnResult-bSuccess: " + bSuccess);
        if (bSuccess) {
            setResult(Activity.RESULT_OK);
            MDMPermissionCheckActivity.this.finish();
        } else {
            // 444 is the failure result code the caller receives; both branches finish the
            // activity after setting it.
            setResult(444);
            MDMPermissionCheckActivity.this.finish();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        MOUtils.WriteLog(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        MOUtils.WriteLog(TAG, "onConnectionFailed");
        ReturnResult(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        MOUtils.WriteLog(TAG, "onLocationChanged");
        ReturnResult(true);
    }
}
