/*
 * First screen, which decides where the gateway and push servers are before login. When the string
 * resource url_editable_domain is "N", built-in URLs are written to the preferences and the user
 * goes straight to LoginActivity. When it is "Y" and no servers are stored, a form lets the user
 * pick a protocol and type the push server; registServer then asks that server for the gateway URL
 * and stores it. checkRegistServer gates the choice by requiring both gw_server and push_server to
 * be present.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telvidor.utils.MOUtils;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private boolean skipInitView = false;

    /**
     * Static, so it keeps the last "widget" extra across instances and is not cleared when a later
     * intent lacks one.
     */
    public static String widgetValue = "";

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.regurl_title);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //TabActivity 종료하기
        CloseActivity(TabActivity.class.getSimpleName());

        if(getString(R.string.url_editable_domain).equals("N")) {
            // Fixed-domain mode: writing both URLs here makes checkRegistServer return true, so
            // this path always continues to login.
            sharedPreferences.edit().putString("gw_server", getString(R.string.url_gw)).commit();
            sharedPreferences.edit().putString("push_server", getString(R.string.url_push)).commit();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("widget")) {
                widgetValue = bundle.getString("widget");
            }
        } else {
            MOUtils.WriteLog(TAG, "Widget Bundle is null");
        }
        if (!checkRegistServer()) {
            // An incomplete registration wipes every stored preference before the form is shown,
            // not just the two server keys.
            sharedPreferences.edit().clear().commit();
            // The InitView call just below only resets this flag to false; onResume, which follows
            // onCreate, then finds it false and builds the form, so the setup runs once instead of
            // twice.
            skipInitView = true;
            InitView();
        } else {
            GoLoginAcvitity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitView();
    }

    private void InitView() {
        WriteLog("InitView-skipInitView: " + skipInitView);
        if (skipInitView) {
            skipInitView = false;
        } else {
            if(getString(R.string.url_editable_domain).equals("Y")) {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.select_protocol, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner protocol = (Spinner) findViewById(R.id.reg_push_select);
                protocol.setAdapter(adapter);
                protocol.setSelection(1);

                final EditText serverurl = (EditText) findViewById(R.id.reg_push_url);

                String pushServer = sharedPreferences.getString("push_server", "NA");
                if (!pushServer.equals("NA")) {
                    if (pushServer.contains("http://")) {
                        protocol.setSelection(0);
                        serverurl.setText(pushServer.replace("http://", ""));
                    } else {
                        serverurl.setText(pushServer.replace("https://", ""));
                    }
                }

                Button btn = (Button) findViewById(R.id.reg_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spinner item text is prefixed verbatim to the typed URL, both for
                        // the stored push_server and for the registration request.
                        final String strProtocol = protocol.getSelectedItem().toString();
                        final String strUrl = serverurl.getText().toString();
                        if (strUrl.trim().isEmpty()) {
                            SnackbarShow(getString(R.string.regurl_msg_needurl));
                            return;
                        }

                        // ClearApp is called before push_server is written, so this write comes
                        // after whatever ClearApp changes.
                        MOUtils.ClearApp(getBaseContext());
                        sharedPreferences.edit().putString("push_server", strProtocol + "" + strUrl).commit();
                        ProgressCircleON();
                        // Handler() posts to this thread's looper, so registServer runs on the
                        // same thread 500 ms later, after the progress circle has been shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registServer(strProtocol + strUrl);
                            }
                        }, 500);
                    }
                });

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout);
                linearLayout.setVisibility(View.VISIBLE);
            }else{
                // Non-editable mode rewrites the built-in URLs instead of showing the form,
                // keeping the preferences in step with the resources.
                sharedPreferences.edit().putString("gw_server", getString(R.string.url_gw)).commit();
                sharedPreferences.edit().putString("push_server", getString(R.string.url_push)).commit();
            }
        }
    }

    private boolean checkRegistServer() {
        boolean bResult = false;
        try {
            // True only when both keys hold something other than the "NA" default; a stored value
            // of exactly "NA" counts as missing.
            if (!sharedPreferences.getString("gw_server", "NA").equals("NA") && !sharedPreferences.getString("push_server", "NA").equals("NA"))
                bResult = true;
        } catch (Exception e) {
            WriteLog("checkRegistServer-CATCH: " + e.toString());
        }
        WriteLog("checkRegistServer(서버등록 여부 확인 gw): " + sharedPreferences.getString("gw_server", "NA"));
        WriteLog("checkRegistServer(서버등록 여부 확인 push): " + sharedPreferences.getString("push_server", "NA"));
        WriteLog("checkRegistServer(서버등록 여부 확인): " + bResult);
        return bResult;
    }

    private void registServer(final String strUrl) {
        try {
            String url = strUrl;
            // Removes a single trailing slash, e.g. "x/" becomes "x", before the url_getgwurl path
            // is appended; a double slash keeps one.
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);

            String response = MOUtils.HttpPostRequestEnc(url + getString(R.string.url_getgwurl), "{}");
            WriteLog("registServer-" + response);

            JSONObject json = new JSONObject(response);
            String Result = json.getString("Result").toString();
            String Message = json.getString("Message").toString();
            // The server must answer with JSON whose Result is "OK" and whose Message URLUtil
            // accepts as a URL; that Message becomes gw_server. A missing key throws into the
            // catch, which shows the same retry message.
            if (Result.equals("OK") && URLUtil.isValidUrl(Message)) {
                sharedPreferences.edit().putString("gw_server", Message).commit();
                GoLoginAcvitity();
            } else {
                ProgressCircleOFF();
                SnackbarShow(getString(R.string.regurl_msg_doretry));
            }
        } catch (Exception e) {
            WriteLog("registServer-CATCH: " + e.toString());
            ProgressCircleOFF();
            SnackbarShow(getString(R.string.regurl_msg_doretry));
        } finally {
            WriteLog("registServer(서버등록) GW: " + sharedPreferences.getString("gw_server", "NA"));
            WriteLog("registServer(서버등록) PUSH: " + sharedPreferences.getString("push_server", "NA"));
        }
    }

    private void GoLoginAcvitity() {
        WriteLog("GoLoginAcvitity");
        //GW서버등록창이 더이상 필요없으니 종료 (단, 무조건 고정도메인 모드일때만 닫음)
        ProgressCircleOFF();
        if(getString(R.string.url_editable_domain).equals("N")) {
            CloseActivity(MainActivity.class.getSimpleName());        }
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
    }
}
