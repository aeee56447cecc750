/*
 * Settings screen for incoming-call display. It shows when the person list was last synced, lets
 * the user download that list from the server into the local database or clear it, and toggles the
 * config_ul_incomingcall preference. Each action runs through a confirm dialog, turns on the
 * progress circle and posts its work with a 500 ms delay. Sync fetches, parses and inserts
 * OrgPerson rows, and both sync and delete then refresh the displayed date. The
 * config_incomingcall_syncdate preference is their shared state: sync writes a timestamp, delete
 * writes "-", and UpdateSyncDateTime reads it.
 */
package com.telvidor.sing;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvidor.sqlite.MODatabase;
import com.telvidor.sqlite.OrgPerson;
import com.telvidor.sqlite.OrgPersonDao;
import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses members not declared in this class, such as sharedPreferences, sharedPreferences_config,
 * WriteLog, SnackbarShow, ProgressCircleON/OFF and TAG, which come from BaseActivity or above.
 */
public class ConfigIncomingCallActivity extends BaseActivity {
    /**
     * Reused for every row in InitView and reassigned again by UpdateSyncDateTime, so each use
     * looks the view up first instead of relying on what the field last held.
     */
    private TextView title = null;
    private TextView summary = null;
    private String app_directory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked before the views are built; the answer arrives later in onRequestPermissionsResult
        // and does not hold up InitView.
        checkCallPermission();
        InitView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // InitView runs again on each resume so the sync date and switch reflect preferences
        // changed elsewhere; it also replaces the click listeners set during onCreate.
        InitView();
    }

    private void InitView()
    {
        title = findViewById(R.id.config_incomingcall_datetime_title);
        title.setText(getString(R.string.config_incomingcall_syncdatetime));
        summary = findViewById(R.id.config_incomingcall_datetime);
        // Sets the date summary to "-" now and fills in the stored date 500 ms later.
        UpdateSyncDateTime();

        title = findViewById(R.id.config_incomingcall_get_title);
        title.setText(getString(R.string.config_incomingcall_sync));
        summary = findViewById(R.id.config_incomingcall_get_summary);
        summary.setText(getString(R.string.config_incomingcall_sync_desc));
        findViewById(R.id.ly_getphonenumlist).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Confirm takes the message plus an OK listener and a cancel listener; nothing is
                // synced unless the OK listener runs.
                DialogUtils.Confirm(ConfigIncomingCallActivity.this, getString(R.string.config_incomingcall_sync_msg_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("전화번호 동기화-OK");
                        ProgressCircleON();
                        // The handler is created on the main thread here, so the runnable runs
                        // there after this dialog callback returns; GetUserInfoFromServer posts
                        // with another 500 ms, so the request starts about one second after OK.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                GetUserInfoFromServer();
                            }
                        }, 500);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("전화번호 동기화-CANCEL");
                    }
                });
                return;
            }
        });
        title = findViewById(R.id.config_incomingcall_clear_title);
        title.setText(getString(R.string.config_incomingcall_delsyncdata));
        summary = findViewById(R.id.config_incomingcall_clear_summary);
        summary.setText(getString(R.string.config_incomingcall_delsyncdata_desc));
        findViewById(R.id.ly_clearphonenumlist).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DialogUtils.Confirm(ConfigIncomingCallActivity.this, getString(R.string.config_incomingcall_delsyncdata_msg_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("전화번호 동기화 삭제-OK");
                        ProgressCircleON();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                DeleteUserInfoSyncData();
                            }
                        }, 500);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("전화번호 동기화 삭제-CANCEL");
                    }
                });
                return;
            }
        });

        // 착신전화 표시 설정 여부에 따라 스위치 버튼 설정
        SwitchCompat incomingCallSwitch = findViewById(R.id.config_ul_incomingcall);
        // 값 읽어오기
        if(sharedPreferences_config.getBoolean("config_ul_incomingcall", false)){
            // The state is set before this call attaches its listener; on later calls a listener
            // from an earlier InitView is still attached, but setChecked only fires it on a
            // change, and it would write back the same value just read.
            incomingCallSwitch.setChecked(true);
        }else{
            incomingCallSwitch.setChecked(false);
        }
        // 스위치 버튼 클릭 이벤트 처리
        incomingCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // commit writes the preference synchronously, so the value is stored before this
            // callback returns.
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // P:착신화면 표시 설정  V:버튼값
                sharedPreferences_config.edit().putBoolean("config_ul_incomingcall", isChecked).commit();
            }
        });
    }

    // 서버로부터 사용자 정보를 가져온다.
    private void GetUserInfoFromServer()
    {
        // "NA" is the fallback when no push_server has been stored; in that case nothing is
        // requested and the progress circle is turned off.
        String Server_URL = sharedPreferences.getString("push_server", "NA");
        if(!Server_URL.equals("NA")){
            final String url = Server_URL + getString(R.string.url_phonenumberlist);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The body is built by concatenation: with user info abc the result is
                    // {LInfo:"abc"}, with the key unquoted and the value inserted as
                    // GetUserInfoNew returns it.
                    String Request = "{LInfo:\""+MOUtils.GetUserInfoNew(getBaseContext())+"\"";
                    Request = Request+"}";
                    // The returned string is parsed below, so a reply that is not JSON with a
                    // Message field ends in the catch block.
                    String http_response = MOUtils.HttpPostRequestEnc(url, Request);
                    WriteLog("GetUserInfoFromServer-"+http_response);

                    // Rows are collected first and inserted in one call, so if any array element
                    // fails to parse, nothing from this response is inserted.
                    List<OrgPerson> orgPersonList = new ArrayList<OrgPerson>();

                    try
                    {
                        // JSON형태 응답데이터 처리
                        JSONObject jObject = new JSONObject(http_response);
                        // response message를 JSON객체에서 추출
                        String ResultValue = jObject.get("Message").toString();
                        WriteLog("GetUserInfoFromServer-"+ResultValue);

                        // Message may be a string holding the array or the array itself; toString
                        // gives array text either way, which is parsed here, e.g. a Message of
                        // [{...},{...}] yields two OrgPerson rows.
                        JSONArray ja = new JSONArray(ResultValue);
                        for(int i=0;i<ja.length();i++)
                        {
                            WriteLog("GetUserInfoFromServer-("+i+")"+ja.get(i));
                            orgPersonList.add(new OrgPerson(ja.getJSONObject(i)));
                        }
                        // The whole list goes to insertall in one call; how existing rows are
                        // treated is decided by OrgPersonDao.
                        MODatabase.getInstance(getBaseContext()).orgPersonDao().insertall(orgPersonList);
                        WriteLog("GetUserInfoFromServer-됐을거야");
                        // 동기화일시를 저장하기 위해, 응답에 성공후 현재시간을 저장함
                        sharedPreferences_config.edit().putString("config_incomingcall_syncdate",
                                MOUtils.GetFormatedDateTime("yyyy-MM-dd HH:mm", new Date(System.currentTimeMillis()))).commit();
                    }
                    catch (Exception e)
                    {
                        WriteLog("GetUserInfoFromServer-Exception: "+e.toString());
                        SnackbarShow(getString(R.string.login_regstatus_error));
                    }
                    // Both the success path and the catch block reach these two calls, so the
                    // circle is cleared and the label reloads; after a failure the previously
                    // stored date is shown again.
                    ProgressCircleOFF();
                    UpdateSyncDateTime();
                }
            }, 500);
        }
        else{
            // Only this log line and the progress-off call happen; the user sees no message.
            WriteLog("모바일오피스 URL 없음");
            ProgressCircleOFF();
        }
    }

    /**
     * Shows "-" at once, then 500 ms later the stored sync date, or "-" when none is stored. The
     * runnable looks the view up again because InitView reassigns summary to other rows before it
     * fires.
     */
    private void UpdateSyncDateTime() {
        // 동기화 부분 업데이트
        summary = findViewById(R.id.config_incomingcall_datetime);
        summary.setText("-");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                summary = findViewById(R.id.config_incomingcall_datetime);
                summary.setText(sharedPreferences_config.getString("config_incomingcall_syncdate", "-"));
            }
        }, 500);
    }

    // 동기화된 전화번호 정보 삭제
    private void DeleteUserInfoSyncData() {
        MOUtils.WriteLog(TAG, "DeleteUserInfoSyncData");
        try {
            OrgPersonDao orgPersonDao = MODatabase.getInstance(ConfigIncomingCallActivity.this).orgPersonDao();
            // After deleteall the count is queried twice, once for the log line and once for the
            // check below.
            orgPersonDao.deleteall();
            MOUtils.WriteLog(TAG, "DeleteUserInfoSyncData-selectcount: "+orgPersonDao.selectcount());
            // The date reset, progress-off and label refresh happen only when the table reports
            // fewer than one row; if rows remain or an exception is thrown, only a log line is
            // written.
            if(orgPersonDao.selectcount()<1){
                sharedPreferences_config.edit().putString("config_incomingcall_syncdate", "-").commit();
                ProgressCircleOFF();
                UpdateSyncDateTime();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "DeleteUserInfoSyncData-Exception: "+e.toString());
        }
    }

    /**
     * When any one of the three permissions is missing, the request names all three.
     */
    public void checkCallPermission(){
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[] {  Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE }, CALL_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int CALL_PERMISSIONS_REQUEST = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CALL_PERMISSIONS_REQUEST) {
            // Only the first result is checked, which belongs to READ_CALL_LOG as the first
            // permission requested; an empty array, as when the request is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MOUtils.WriteLog(TAG,"Permission granted ");
            } else {
                MOUtils.WriteLog(TAG,"Permission denied");
                Toast.makeText(getBaseContext(), getString(R.string.call_permission_deny_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * BaseActivity hooks giving the toolbar title, layout and toolbar id for this screen.
     */
    @Override protected String getToolbarTitle() { return getString(R.string.config_incomingcall); }
    @Override protected int getLayoutResourceId() { return R.layout.activity_config_incomingcall; }
    @Override protected int getToolbarResourceId() { return R.id.toolbar; }
}
