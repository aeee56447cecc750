/*
 * Runs the sign-in screen. On start it either sends the user through an MDM permission check or
 * goes straight to a status check with the push server, which decides whether to show the login
 * form or complete logon. The login button posts the credentials in registDevice; an OK reply goes
 * to LogonOK, which copies the server's settings into shared preferences and then either asks for
 * an app update or applies policy and opens the next screen. State passes between these steps
 * through sharedPreferences keys such as user_status, push_server, mdmuse and IsManage. Results
 * from MDMActivity and MDMPermissionCheckActivity come back through onActivityResult.
 */
package com.telvidor.sing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telvidor.FCM.FCMIDService;
import com.telvidor.GlideApp;
import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell results apart: 200 marks MDMActivity
     * launched from LogonOK, and 500 marks the permission check launched from IsUseMDMCheck.
     */
    final int REQUEST_MDMACTIVITY = 200;
    final int REQUEST_MDMPERMISSIONACTIVITY = 500;

    /**
     * The login form container; showLayout makes it visible once the status check decides the form
     * is needed.
     */
    LinearLayout linearLayout = null;
    EditText userid = null;
    EditText userpw = null;

    /**
     * Set by CacheDataInitialize and read later by its delayed deletion task.
     */
    private String app_directory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned off again by showLayout or by the error paths once the status check or permission
        // check finishes.
        ProgressCircleON();
        // Runs before the views below are looked up. This works because the status check is posted
        // with a delay or waits for an activity result, so it only runs after onCreate has
        // assigned linearLayout and userid.
        IsUseMDMCheck();

        linearLayout = (LinearLayout) findViewById(R.id.layout);
        userid = (EditText) findViewById(R.id.login_id);
        userpw = (EditText) findViewById(R.id.login_pw);
        Button login_btn = (Button) findViewById(R.id.login_btn);

        login_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " is rejected by the
                // check below.
                final String strID = userid.getText().toString().trim();
                final String strPW = userpw.getText().toString().trim();

                if (strID.isEmpty() || strPW.isEmpty()) {
                    SnackbarShow(getString(R.string.login_msg_needidpw));
                    return;
                }
                // A click is ignored while a snackbar is still showing, so an earlier message must
                // be dismissed before another attempt is sent.
                if (SnackbarIsShow()) { WriteLog("SnackbarIsShow"); return; }

                ProgressCircleON();

                // The Handler is created on the UI thread, so registDevice runs there 500 ms
                // later. The delay lets the progress circle draw before the request blocks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registDevice(strID, strPW);
                    }
                }, 500);

            }
        });
    }

    /**
     * Both flags are written by LogonOK after an earlier login: IsManage from the server's
     * IsManage and mdmuse from its MDM field. Missing keys default to "N", so on a first run the
     * code always goes straight to startLogin. In the MDM case startLogin is deferred until
     * onActivityResult gets RESULT_OK for code 500.
     */
    private void IsUseMDMCheck() {
        try {
            String mdmuse = sharedPreferences.getString("mdmuse", "N");
            String IsManage = sharedPreferences.getString("IsManage", "N");
            if ("Y".equals(mdmuse) && "Y".equals(IsManage)){
                Intent intent = new Intent(this, MDMPermissionCheckActivity.class);
                startActivityForResult(intent, REQUEST_MDMPERMISSIONACTIVITY);
            } else {
                startLogin();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "aaa" + "-CATCH: " + e.toString());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_loginnew;
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.login_title);
    }

    /**
     * After 500 ms on the UI thread, reads user_status, defaulting to UNREGISTERED and uppercased.
     * An unregistered device only gets the login form. Otherwise the code posts a status request
     * to the push server and branches on the reply's Status: show the form, log on through
     * LogonOK, or show the message and close the app.
     */
    private void startLogin() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String user_status = sharedPreferences.getString("user_status", "UNREGISTERED").toUpperCase();
                WriteLog("2. 기기등록(로그인) 확인-status > " + user_status);
                WriteLog("2. 기기등록(로그인) 확인-info   > " + MOUtils.GetUserInfoNew(getBaseContext()));

                if (user_status.equals("UNREGISTERED")) {
                    showLayout(user_status);
                    ProgressCircleOFF();
                } else {
                    String UserInfo = MOUtils.GetUserInfoNew(getBaseContext());

                    String push_server = sharedPreferences.getString("push_server", "NA");
                    // With no push server saved, the activity finishes at once without any
                    // message.
                    if (push_server.equals("NA")) { LoginActivity.this.finish(); return; }

                    // Only one trailing slash is removed, so "host/" becomes "host" and "host//"
                    // becomes "host/".
                    String push_server_tmp = push_server.endsWith("/") ? push_server.substring(0, push_server.length() - 1) : push_server;

                    String userinfo = MOUtils.GetUserInfoNew(getBaseContext());

                    String HttpPostResult = "NA";
                    // A saved user info that is empty or "NA" counts as having no token, so the
                    // plain status endpoint is used instead of the token endpoint.
                    if (UserInfo.isEmpty() || UserInfo.equals("NA")) {
                        String url = push_server_tmp + getString(R.string.url_checkstatus);
                        // The body is a hand-built string with unquoted keys, passed as text to
                        // HttpPostRequestEnc. By contrast, registDevice sends a JSONObject.
                        String json = "{DeviceID:\"" + MOUtils.getDeviceID(getBaseContext()) + "\","
                                + "OSVer:\"" + Build.VERSION.RELEASE + "\","
                                + "AppVer:\"" + MOUtils.InstalledAppVersion(getBaseContext()) + "\"" +
                                "}";
                        HttpPostResult = MOUtils.HttpPostRequestEnc(url, json);
                        WriteLog("기기상태 체크(url_checkstatus)> " + HttpPostResult);
                    } else {
                        String url = push_server_tmp + getString(R.string.url_checkstatuswithtoken);
                        String json = "{DeviceID:\"" + MOUtils.getDeviceID(getBaseContext()) + "\","
                                + "UserInfo:\"" + userinfo + "\","
                                + "OSVer:\"" + Build.VERSION.RELEASE + "\","
                                + "AppVer:\"" + MOUtils.InstalledAppVersion(getBaseContext()) + "\","
                                + "PhoneNumber:\"" + "NA" + "\"" +
                                "}";
                        HttpPostResult = MOUtils.HttpPostRequestEnc(url, json);
                        WriteLog("기기상태 체크(url_checkstatuswithtoken)> " + HttpPostResult);
                    }

                    try {
                        // If the reply is not JSON or lacks Status or Message, control jumps to
                        // the catch below, which shows a connection error whose OK button closes
                        // the app.
                        final JSONObject jsonObject = new JSONObject(HttpPostResult);
                        final String ret_status = jsonObject.getString("Status");
                        final String ret_message = jsonObject.getString("Message");

                        // With no token, ERROR closes the app. Any other status is saved as
                        // user_status. OK and UNREGISTERED both only show the form, because there
                        // is no user info to log on with. Any other status shows the message and
                        // closes the app on OK.
                        if (UserInfo.isEmpty() || UserInfo.equals("NA")) {
                            if (ret_status.toUpperCase().equals("ERROR")) {
                                SnackbarShowWithAction(ret_message, getString(android.R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        WriteLog("ERROR click OK");
                                        CloseApp();
                                    }
                                });
                            } else {
                                // The raw reply status is saved uppercased here, but showLayout is
                                // passed it unconverted; showLayout uppercases it before
                                // comparing.
                                sharedPreferences.edit().putString("user_status", ret_status.toUpperCase()).commit();
                                if (ret_status.toUpperCase().equals("OK") || (ret_status.toUpperCase().equals("UNREGISTERED"))) {
                                    showLayout(ret_status);
                                } else {
                                    SnackbarShowWithAction(ret_message, getString(android.R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WriteLog("ERROR click OK");
                                            CloseApp();
                                        }
                                    });
                                }
                            }
                        } else {
                            // With a token, ERROR closes the app. Statuses other than INVALID and
                            // UNREGISTERED are saved, and OK continues to LogonOK while any other
                            // status closes the app after its message. INVALID and UNREGISTERED
                            // are not saved, so user_status keeps its old value; pressing OK shows
                            // the form, where INVALID also pre-fills the saved user ID.
                            if (ret_status.toUpperCase().equals("ERROR")) {
                                SnackbarShowWithAction(ret_message, getString(android.R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        WriteLog("ERROR click OK");
                                        CloseApp();
                                    }
                                });
                            } else if (!ret_status.toUpperCase().equals("INVALID") && !ret_status.toUpperCase().equals("UNREGISTERED")) {
                                sharedPreferences.edit().putString("user_status", ret_status.toUpperCase()).commit();
                                if (ret_status.toUpperCase().equals("OK")) {
                                    LogonOK(jsonObject);
                                } else {
                                    SnackbarShowWithAction(ret_message, getString(android.R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WriteLog("ERROR click OK");
                                            CloseApp();
                                        }
                                    });
                                }
                            } else {
                                SnackbarShowWithAction(ret_message, getString(android.R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        WriteLog("ERROR click OK");
                                        showLayout(ret_status);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        WriteLog("기기상태 체크(url_checkstatus)-CATCH: " + e.toString());
                        View.OnClickListener onclick = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WriteLog("ERROR click OK");
                                CloseApp();
                            }
                        };
                        ProgressCircleOFF();
                        SnackbarShowWithAction(getString(R.string.login_msg_error_connectserver), getString(android.R.string.ok), onclick);
                    }
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        WriteLog("onDestroy");
        super.onDestroy();
        ProgressCircleOFF();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WriteLog("onActivityResult| requestCode:"+ requestCode + ", resultCode:" + resultCode);

        // When MDMActivity returns OK, this repeats the ending of LogonOK's non-MDM path: apply
        // policy, schedule this activity to close, and open the next screen. Any other result from
        // MDMActivity leaves this activity as it is.
        if (requestCode == REQUEST_MDMACTIVITY && resultCode == RESULT_OK) {
            ApplyPolicy();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    CloseActivity(LoginActivity.class.getSimpleName());
                }
            }, 500);
            // GoConfigActivity runs at once, while the posted CloseActivity runs 500 ms later, so
            // the next screen starts before this one is closed.
            GoConfigActivity();
        }

        // RESULT_OK continues to the status check. Result code 444 is handled as missing
        // permission: it shows mdm_nopermission_desc and closes the app on OK. Any other result
        // code does nothing further.
        if (requestCode == REQUEST_MDMPERMISSIONACTIVITY) {
            if (resultCode == RESULT_OK) {
                startLogin();
            } else if (resultCode == 444) {
                final String msg = getString(R.string.mdm_nopermission_desc);
                SnackbarShowWithAction(msg, getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WriteLog(msg + "click OK");
                        CloseApp();
                    }
                });
            }
        }
    }

    /**
     * Registers the device and logs in by posting device, OS, app, language and push token details
     * together with the credentials. OK and CANDIDATED save the status, the returned UserInfo and
     * the user ID. OK then continues to LogonOK, while CANDIDATED shows the message and closes the
     * app on OK. Other statuses only show the message, so the form stays open for another attempt.
     */
    private void registDevice(final String user_id, final String user_pw) {
        String	BRAND, VENDOR, PUSHID;

        try {

            BRAND = android.os.Build.BRAND;
            // Uppercases the first letter of the brand using Locale.US, so "samsung" becomes
            // "Samsung". An empty brand would throw here and end in the outer catch.
            VENDOR  = BRAND.substring(0,1).toUpperCase(Locale.US) + BRAND.substring(1);
            String DEVICEID = MOUtils.getDeviceID(getBaseContext());

            String FirebaseID = FirebaseInstanceId.getInstance().getToken();
            // A missing FCM token is sent as the literal string "null", not as a JSON null.
            PUSHID =  (FirebaseID == null)?"null":FirebaseID;

            JSONObject object = new JSONObject();
            object.put("DeviceID",	DEVICEID);
            object.put("UserID",	user_id);
            object.put("UserPW",	user_pw);
            object.put("OS",		"Android");
            object.put("OSVer",		Build.VERSION.RELEASE);
            // The Brand key carries Build.MODEL, while the brand itself goes under Vendor.
            object.put("Brand",		Build.MODEL);
            object.put("Vendor",	VENDOR);
            object.put("PushID",	PUSHID);
            object.put("AppVer", MOUtils.InstalledAppVersion(getBaseContext()));
            object.put("Lang",		Locale.getDefault().getLanguage());
            object.put("PhoneNumber", "NA");
            object.put("Note",		"");

            // Log a copy with the password masked
            JSONObject logObject = new JSONObject(object.toString());
            logObject.put("UserPW", "****");
            MOUtils.WriteLog(TAG, logObject.toString());

            String push_server = sharedPreferences.getString("push_server", "NA");
            // Like startLogin, this finishes the activity without a message when no push server is
            // saved.
            if (push_server.equals("NA")) { LoginActivity.this.finish(); return; }

            String push_server_tmp = push_server.endsWith("/") ? push_server.substring(0, push_server.length() - 1) : push_server;
            String url = push_server_tmp + getString(R.string.url_login);
            String HttpPostResult = MOUtils.HttpPostRequestEncForLoginNew(url, object);
            WriteLog("기기등록>" + HttpPostResult);

            // The circle is turned off before the reply is parsed, so every branch below,
            // including the inner catch, starts with it hidden.
            ProgressCircleOFF();

            try{
                JSONObject jsonObject = new JSONObject(HttpPostResult);
                final String reg_status = jsonObject.getString("Status");
                final String message = jsonObject.getString("Message");
                ProgressCircleOFF();
                if (reg_status.toUpperCase().equals("OK") ||(reg_status.toUpperCase().equals("CANDIDATED"))){
                    MOUtils.SetUserLogin(getBaseContext(), null);
                    // Saving a non-UNREGISTERED status makes the next startLogin skip the form and
                    // check status, using the token path once UserInfo is stored.
                    sharedPreferences.edit().putString("user_status", reg_status.toUpperCase()).commit();
                    MOUtils.SetUserInfoNew(getBaseContext(), jsonObject.getString("UserInfo"));
                    MOUtils.SetUserID(getBaseContext(), user_id);
                    MOUtils.SetUserLogin(getBaseContext(), null);
                    if (reg_status.toUpperCase().equals("OK"))
                        LogonOK(jsonObject);
                    else{
                        SnackbarShowWithAction (message, getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WriteLog(reg_status + " click OK");
                                CloseApp();
                            }
                        });
                    }
                }
                else{
                    // OK here only logs, so a rejected login leaves the form open for a retry.
                    SnackbarShowWithAction (message, getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WriteLog(reg_status + " click OK");
                        }
                    });
                }

            }catch(Exception e){
                WriteLog("registDevice-CATCH inner: " + e.toString());
                // An unparsable reply resets user_status to UNREGISTERED, so the next start shows
                // the form again.
                sharedPreferences.edit().putString("user_status", enmgLogin.UNREGISTERED.toString()).commit();
                View.OnClickListener onclick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WriteLog("ERROR click OK");
                    }
                };
                SnackbarShowWithAction(getString(R.string.login_regstatus_error), getString(android.R.string.ok), onclick);
            }
        } catch (Exception e) {
            // Failures before the reply is parsed, such as building the request or sending it, are
            // only logged and hide the circle; the user sees no message.
            WriteLog("registDevice-CATCH: " + e.toString());
            ProgressCircleOFF();
        }
    }

    /**
     * Copies the logon reply's settings into shared preferences one key at a time, committing each
     * immediately. If a required key such as IsPrimary, IsManage, Policy, MDM, GWUrl, GWDocUrl,
     * FidoAuthType, AppVer or PushID is missing, getString or getBoolean throws into the catch,
     * which shows a connection error and closes the app. Settings committed before the missing key
     * stay saved.
     */
    private void LogonOK(JSONObject jsonObject){
        try {
            MOUtils.SetUserInfoNew(getBaseContext(),		jsonObject.getString("UserInfo"));
            // Booleans are stored as "Y" or "N" strings; IsManage is read back by IsUseMDMCheck
            // together with mdmuse on the next start.
            sharedPreferences.edit().putString("IsPrimary", jsonObject.getBoolean("IsPrimary") ? "Y" : "N").commit();
            sharedPreferences.edit().putString("IsManage", jsonObject.getBoolean("IsManage") ? "Y" : "N").commit();
            sharedPreferences.edit().putString("policy",	jsonObject.getString("Policy")).commit();
            sharedPreferences.edit().putString("policy_saved_time", MOUtils.GetFormatedDateTime("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()))).commit();
            // saveGWEncKeyIV and saveFidoAuthType catch their own errors, so missing gateway keys
            // or a malformed FidoAuthType do not abort logon.
            saveGWEncKeyIV(jsonObject);
            sharedPreferences.edit().putString("mdmuse", jsonObject.getString("MDM")).commit();
            sharedPreferences.edit().putString("gw_server",	jsonObject.getString("GWUrl")).commit();
            sharedPreferences.edit().putString("docconverter_server", jsonObject.getString("GWDocUrl")).commit();
            saveFidoAuthType(jsonObject.getString("FidoAuthType"));
            if(jsonObject.has("VoiceRecognition")) sharedPreferences.edit().putString("VoiceRecognition", jsonObject.getString("VoiceRecognition")).commit();
            // use_voicerecognition takes the server value only when the app language is "ko";
            // otherwise it is forced to "N", even though the raw VoiceRecognition value is still
            // saved above.
            if(jsonObject.has("VoiceRecognition") && MOUtils.GetAppLanguageCode(getApplicationContext()).equalsIgnoreCase("ko")){
                sharedPreferences.edit().putString("use_voicerecognition", jsonObject.getString("VoiceRecognition")).commit();
            } else {
                sharedPreferences.edit().putString("use_voicerecognition","N").commit();
            }
            // A ModifiedTime that differs from the saved one clears the cache and stores the new
            // time. Because the saved default is "", the first logon that includes ModifiedTime
            // always clears the cache. The deletion itself is posted 500 ms later, after the new
            // time has been committed.
            if(jsonObject.has("ModifiedTime")) {
                String mobile_MU_time = jsonObject.getString("ModifiedTime");
                String saved_mobile_MU_time = sharedPreferences.getString("mobile_modified_time", "");
                if(!mobile_MU_time.equals(saved_mobile_MU_time)){
                    CacheDataInitialize();
                    sharedPreferences.edit().putString("mobile_modified_time", jsonObject.getString("ModifiedTime")).commit();
                }
            }

            // AppVer is itself a JSON string, holding versions keyed by the app_version resource
            // string.
            JSONObject appvjsonObject = new JSONObject(jsonObject.getString("AppVer"));
            String	mdp_app_ver;
            try{
                mdp_app_ver = appvjsonObject.getString(getString(R.string.app_version));
            } catch (Exception e) {
                // If the reply has no entry for this app, the version becomes "", and the outcome
                // then depends on how CompareVer treats that value.
                mdp_app_ver = "";
            }
            String installed_app_ver = MOUtils.InstalledAppVersion(LoginActivity.this);

            // When CompareVer returns false for the server and installed versions, the user must
            // update: OK starts the permission request and download, and Cancel closes the app.
            // Neither choice continues the logon.
            if (!MOUtils.CompareVer(mdp_app_ver, installed_app_ver)) {
                DialogUtils.Confirm(LoginActivity.this, getString(R.string.login_msg_confirm_update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MOUtils.WriteLog(TAG, "버전(업데이트)-OK");
                                AppUpdatePermission();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MOUtils.WriteLog(TAG, "버전(업데이트)-CANCEL");
                                CloseApp();
                            }
                        }
                );
            } else {

                // The local FCM token is registered again when the server holds "NA" or a
                // different token. A null local token registers nothing.
                String myPushID = FirebaseInstanceId.getInstance().getToken();

                String serverPushID = jsonObject.getString("PushID").toString();
                if (serverPushID.equals("NA")) {
                    if (myPushID != null) FCMIDService.IdRegHandler(getBaseContext(), myPushID);
                } else if (myPushID != null && (myPushID == null || !serverPushID.equals(myPushID))) {
                    FCMIDService.IdRegHandler(getBaseContext(), myPushID);
                }

                // mdmuse was just committed from the reply's MDM field. "Y" hands off to
                // MDMActivity, and the remaining steps run in onActivityResult on RESULT_OK.
                String mdmuse = sharedPreferences.getString("mdmuse", "N");
                if("Y".equals(mdmuse)) {
                    Intent intent = new Intent(LoginActivity.this, MDMActivity.class);
                    startActivityForResult(intent, REQUEST_MDMACTIVITY);
                    return;
                }
                ApplyPolicy();
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CloseActivity(LoginActivity.class.getSimpleName());
                    }
                }, 500);
                GoConfigActivity();
            }
        } catch(Exception e){
            ProgressCircleOFF();
            WriteLog("LogonOK| catch: " + e.toString());
            SnackbarShowWithAction(getString(R.string.login_msg_error_connectserver), getString(android.R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WriteLog("ERROR click OK");
                    CloseApp();
                }
            });
        }
    }

    /**
     * The rooting check runs only when the Rooting policy returns false. A rooted device gets a
     * message that closes the app on OK, and the method returns before the logout timer is
     * touched. Otherwise the LogOutAuto policy decides whether the timer is started or stopped.
     */
    private void ApplyPolicy(){
        try {
            // Rooting Check
            if(!MOUtils.GetPolicy("Rooting", this)){
                final boolean rooting = MOUtils.Rooted(getBaseContext());
                WriteLog("LogonOK| Rooted: " + rooting);
                if (rooting){
                    SnackbarShowWithAction (getString(R.string.msg_rooting_fail), getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WriteLog("루팅 click OK");
                            CloseApp();
                        }
                    });
                    return;
                }
            }

            // Timeout Check
            if(MOUtils.GetPolicy("LogOutAuto", this)){
                TimerStart();
            } else {
                TimerStop();
            }
        }catch (Exception e) {
            MOUtils.WriteLog(TAG, "showLoading-CATCH: " + e.toString());
        }
    }

    /**
     * Stores four gateway values in SetGWInfo slots 0 to 3 in order. If any key is missing, the
     * catch writes fallback key and IV values, chosen by company code, into slots 0 and 1 only.
     * Calls that already succeeded stay in place: if GWEncPK is missing, slots 0 and 1 first get
     * the server values and are then overwritten by the fallback. An unknown company code writes
     * empty strings to slots 0 and 1.
     */
    private void saveGWEncKeyIV(JSONObject jsonObject){
        try {
            MOUtils.SetGWInfo(getBaseContext(), jsonObject.getString("GWEncAESKey"), 0);
            MOUtils.SetGWInfo(getBaseContext(), jsonObject.getString("GWEncIV"),	 1);
            MOUtils.SetGWInfo(getBaseContext(), jsonObject.getString("GWEncPK"),	 2);
            MOUtils.SetGWInfo(getBaseContext(), jsonObject.getString("GWEncXK"),	 3);

        } catch (Exception e) {
            WriteLog("saveGWEncKeyIV-CATCH: " + e.toString());
            String AESKEY = "";
            String AESIV = "";
            switch (MOUtils.GetCompanyCode(getBaseContext())) {
                case "DEV":
                case "COVISION": {
                    AESKEY = "DEV_AES_KEY_PLACEHOLDER";
                    AESIV = "DEV_AES_IV_PLACEHOLDER";
                    break;
                }
                case "YBROAD":
                case "BORYUNG": {
                    AESKEY = "PROD_AES_KEY_PLACEHOLDER";
                    AESIV = "PROD_AES_IV_PLACEHOLDER";
                    break;
                }
            }
            MOUtils.SetGWInfo(getBaseContext(), AESKEY, 0);
            MOUtils.SetGWInfo(getBaseContext(), AESIV, 1);
        }
    }

    /**
     * Each flag is "Y" when the uppercased Android entry contains that method's name. For example,
     * "fingerprint,pincode" sets fingerprint and pincode to "Y" and the rest to "N". If parsing
     * fails, the finally block still saves all five flags as "N".
     */
    private void saveFidoAuthType(String FidoAuthType){
        // FidoAuthType: {"Android":"FINGERPRINT,IRIS,FACE,PATTERN,PINCODE", ...}
        WriteLog("saveFidoAuthType-" + FidoAuthType);

        String use_fingerprint = "N";
        String use_iris = "N";
        String use_face = "N";
        String use_pattern = "N";
        String use_pincode = "N";

        try {
            JSONObject jsonObject = new JSONObject(FidoAuthType);
            String fidoauthtype_android = jsonObject.getString("Android");

            use_fingerprint = (fidoauthtype_android.toUpperCase().contains("FINGERPRINT")) ? "Y" : "N";
            use_iris = (fidoauthtype_android.toUpperCase().contains("IRIS")) ? "Y" : "N";
            use_face = (fidoauthtype_android.toUpperCase().contains("FACE")) ? "Y" : "N";
            use_pincode = (fidoauthtype_android.toUpperCase().contains("PINCODE")) ? "Y" : "N";
            use_pattern = (fidoauthtype_android.toUpperCase().contains("PATTERN")) ? "Y" : "N";

        } catch (Exception e) {
            WriteLog("saveFidoAuthType-CATCH: " + e.toString());
        } finally {
            sharedPreferences.edit().putString("fido_use_fingerprint", use_fingerprint).commit();
            sharedPreferences.edit().putString("fido_use_iris", use_iris).commit();
            sharedPreferences.edit().putString("fido_use_face", use_face).commit();
            sharedPreferences.edit().putString("fido_use_pincode", use_pincode).commit();
            sharedPreferences.edit().putString("fido_use_pattern", use_pattern).commit();
        }
    }

    /**
     * With the AppLock policy on, a user who already has a pattern or PIN goes to TabActivity, and
     * one without goes to ConfigUnlockActivity to set one. With the policy off, the stored
     * pattern, PIN and fingerprint settings are cleared before TabActivity opens, so re-enabling
     * the policy later starts from no lock.
     */
    private void GoConfigActivity(){
        if (MOUtils.GetPolicy("AppLock", this)){
            if (sharedPreferences_config.getBoolean("config_ul_pattern", false) || sharedPreferences_config.getBoolean("config_ul_pincode", false)) {
                Intent intent = new Intent(this, TabActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ConfigUnlockActivity.class);
                intent.putExtra("ConfigTo", "config_unlock");
                startActivity(intent);
            }
        } else {
            sharedPreferences_config.edit().remove("config_ul_pattern").commit();
            PatternLockUtils.clearPattern(getBaseContext(), "pref_key_pattern_sha1");
            sharedPreferences_config.edit().remove("config_ul_pincode").commit();
            PinCodeLockUtils.clearPinCode(getBaseContext(), "pref_key_pincode_sha1");
            sharedPreferences_config.edit().remove("config_ul_fingerprint").commit();
            Intent intent = new Intent(this, TabActivity.class);
            startActivity(intent);
        }
    }

    public void AppUpdatePermission() {
        // Request code 1000 is matched in onRequestPermissionsResult, which calls AppUpdate once
        // the permission is granted.
        if ((ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        } else {
            AppUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == 1000 ) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial:
            // the user sees a message and the app closes on OK.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MOUtils.WriteLog(TAG, "Permission granted ");
                AppUpdate();
            } else{
                MOUtils.WriteLog(TAG, "Permission denied");
                SnackbarShowWithAction(getString(R.string.external_write_permission_deny_msg), getString(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WriteLog("ERROR click OK");
                        CloseApp();
                    }
                });
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void AppUpdate() {
        String apk_url = "", apk_savedpath = "";
        try {
            String push_server = sharedPreferences.getString("push_server", "NA");
            // Setting apk_url lets the finally block log "NA". The early return shows no message
            // and leaves the circle as it was.
            if (push_server.equals("NA")) { apk_url = push_server; return; }
            String push_server_tmp = push_server.endsWith("/")? push_server.substring(0, push_server.length() - 1) : push_server;

            apk_url = push_server_tmp + getString(R.string.url_apk);
            apk_savedpath = MOUtils.GetFolder() + MOUtils.GetFileNameAndExtension(apk_url);

            ProgressCircleON();

            URL myFileUrl = new URL(apk_url);
            byte[] apkBytes;
            // Read to the end: a chunked reply has no content length.
            try (DataInputStream dataInputStream = new DataInputStream(myFileUrl.openStream())) {
                // The whole body is read into memory before the file is opened, so a download that
                // fails part-way throws before anything is written to disk.
                apkBytes = IOUtils.toByteArray(dataInputStream);
            }
            File chk_file = new File(apk_savedpath);
            try (FileOutputStream fos = new FileOutputStream(chk_file)) {
                fos.write(apkBytes);
            }

            ProgressCircleOFF();

            // SDK_INT greater than P means Android 10 or later.
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent intent_update = new Intent(this, com.telvidor.update.MainActivity.class);
                intent_update.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_update.putExtra("APKURL", apk_url);
                intent_update.putExtra("APKPATH", "file://"+apk_savedpath);
                startActivity(intent_update);
            } else {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[] {chk_file.getAbsolutePath()}, null, new   MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                });
            }

            // The close is scheduled right after starting the update screen or the scan. Since the
            // scan callback is asynchronous, on older versions these activities may close before
            // the installer intent starts.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    CloseActivity(MainActivity.class.getSimpleName());
                    CloseActivity(LoginActivity.class.getSimpleName());
                }
            }, 500);

        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "AppUpdate-CATCH: " + e.toString());
            ProgressCircleOFF();
            SnackbarShowWithAction (getString(R.string.login_msg_error), getString(android.R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WriteLog("ERROR click OK");
                    CloseApp();
                }
            });
        } finally {
            MOUtils.WriteLog(TAG, "AppUpdate(apk_url) " + apk_url);
            MOUtils.WriteLog(TAG, "AppUpdate(apk_savedpath) " + apk_savedpath);
        }
    }

    /**
     * Removes the last 6 characters of getFilesDir(), the "/files" suffix, to get the app's data
     * directory; for example, "/data/user/0/pkg/files" becomes "/data/user/0/pkg". The recursive
     * delete and the toast run 500 ms later on the UI thread.
     */
    private void CacheDataInitialize() {
        app_directory = getFilesDir().toString();
        app_directory = app_directory.substring(0, app_directory.length()-6);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                boolean deleted_sub = MOUtils.DeleteFolderRecursive(new File(app_directory), LoginActivity.this);
                MOUtils.WriteLog(TAG, "캐시 데이터 자동 삭제-OK-" + deleted_sub);
                Toast.makeText(getApplicationContext(), getString(R.string.cache_initialize_notice), Toast.LENGTH_SHORT).show();
            }
        }, 500);
    }

    /**
     * Shows the form and loads the background image from gw_server plus a path chosen by
     * app_platform, with memory and disk caching off so each display fetches it again. On INVALID
     * with a saved user ID, the ID is filled in and locked; in all other cases the field is
     * cleared and editable.
     */
    private void showLayout(String status){
        ProgressCircleOFF();
        linearLayout.setVisibility(View.VISIBLE);

        try {
            ImageView iv = (ImageView) findViewById(R.id.login_background);
            String strURL = "";
            if (getString(R.string.app_platform).equals("CP")){
                strURL = sharedPreferences.getString("gw_server", "NA") + getString(R.string.url_login_background_cp);
            } else {
                strURL = sharedPreferences.getString("gw_server", "NA") + getString(R.string.url_login_background_mp);
            }
            GlideApp.with(this)
                    .load(strURL)
                    .fitCenter()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv);

            String userid_saved = MOUtils.GetUserID(this);
            // Removing "NA" makes the default "NA" count as no saved ID; "NANA" would also reduce
            // to "" and be treated as none.
            if (status.toUpperCase().equals("INVALID") && !userid_saved.replace("NA", "").isEmpty()) {
                userid.setText(userid_saved);
                userid.setEnabled(false);
            } else {
                userid.setText("");
                userid.setEnabled(true);
            }
        } catch (Exception e) {
            WriteLog("showLayout| catch:" + e.toString());
        }
    }

    private void hideLayout(){
        linearLayout.setVisibility(View.INVISIBLE);
    }
}
