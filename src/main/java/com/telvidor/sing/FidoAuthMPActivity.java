/*
 * Runs one device-side authentication step for a request carried in the launching intent. It
 * decrypts the incoming token with Triple DES, builds a fresh timestamped copy, and packs both
 * into one bundle that every later step shares. Depending on the configured local method, it opens
 * a fingerprint dialog or launches a PIN or pattern screen for a result. Every outcome ends in
 * ShowSucc or ShowFail, which switch the visible panel and report to the gateway server with an
 * HTTP GET built from that bundle. Init must run first, because it binds the views and sets
 * g_auth_bundle, which results, callbacks and the back key all rely on.
 */
package com.telvidor.sing;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvidor.fingerprint.FingerprintAuthDialogFragment;
import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.TripleDesUtils;

import org.json.JSONObject;

/**
 * Implements SecretAuthorize so the fingerprint dialog can report back through success and fail.
 */
public class FidoAuthMPActivity extends AppCompatActivity implements FingerprintAuthDialogFragment.SecretAuthorize{

    final String TAG = FidoAuthMPActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; they are distinct so onActivityResult can tell the
     * setup, PIN and pattern screens apart.
     */
    final int REQ_CONFIG_FIDO = 9999;
    final int REQ_FIDO_PINCODE = 1111;
    final int REQ_FIDO_PATTERN = 2222;

    private Toolbar toolbar;
    private LinearLayout ly_button, ly_auth_nosetting, ly_auth_compsetting, ly_auth_pincode,
            ly_auth_pattern, ly_auth_fingerprint, ly_auth_succ, ly_auth_fail;
    private TextView auth_button, txt_auth_fail_msg;
    private ImageView img_nosetting, img_compsetting, img_pincode, img_pattern;

    /**
     * The fingerprint dialog currently shown, kept so that opening another one first dismisses it.
     */
    private FingerprintAuthDialogFragment mFragment;

    private boolean bCallService = false;
    /**
     * The token bundle built by Init; onActivityResult falls back to it when a child returns no
     * data, and onBackPressed reports with it.
     */
    private Bundle g_auth_bundle = null;
    /**
     * Set to true once ShowSucc or ShowFail has sent its GET to the server; until then the back
     * key reports a cancellation instead of closing.
     */
    private boolean bResponse = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_mp);

        Init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MOUtils.WriteLog(TAG, "onNewIntent");

        // A new request replaces the token bundle and rebinds the views without recreating the
        // activity.
        Init(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MOUtils.WriteLog(TAG, "onActivityResult-requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);

        // The PIN and pattern screens return their own launching intent, so their extras are the
        // same token bundle; when data is null the stored bundle is used.
        Bundle bundle = g_auth_bundle;
        if (data != null) {
            bundle = data.getExtras();
        }

        try {
            switch (requestCode) {
                // A successful setup shows the completed panel and a close button; no server call
                // is made, and a cancelled setup changes nothing.
                case REQ_CONFIG_FIDO:
                    // 온박편 사용설정창에서 돌아온 경우
                    if (resultCode == RESULT_OK) {
                        ly_auth_nosetting.setVisibility(View.GONE);
                        ly_auth_compsetting.setVisibility(View.GONE);
                        ly_auth_pincode.setVisibility(View.GONE);
                        ly_auth_pattern.setVisibility(View.GONE);
                        ly_auth_fingerprint.setVisibility(View.GONE);

                        img_compsetting.setImageResource(R.drawable.img_fido_compsetting);
                        ly_auth_compsetting.setVisibility(View.VISIBLE);

                        auth_button.setText("종료");
                        auth_button.setVisibility(View.VISIBLE);

                        ly_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });

                        ly_button.setVisibility(View.VISIBLE);

                    }
                    break;
                case REQ_FIDO_PINCODE:
                    // 온박편 핀코드 입력창에서 돌아온 경우
                    if (resultCode == RESULT_OK) {
                        // 백서비스 요청
                        ShowSucc(bundle);
                    } else {
                        // Any result other than RESULT_OK counts as a user cancel, including the
                        // child's back key, which returns RESULT_CANCELED.
                        ShowFail(bundle, "F", "사용자 취소");
                    }
                    break;
                case REQ_FIDO_PATTERN:
                    // 온박편 패턴 입력창에서 돌아온 경우
                    if (resultCode == RESULT_OK) {
                        // 백서비스 요청
                        ShowSucc(bundle);
                    } else {
                        ShowFail(bundle, "F", "사용자 취소");
                    }
                    break;
            }

        } catch (Exception ee) {
            MOUtils.WriteLog(TAG, "onActivityResult|catch: " + ee.toString());
        }

    }

    @Override
    public void onBackPressed() {
        MOUtils.WriteLog(TAG, "onBackPressed-bResponse: " + bResponse);
        // Before any server report, the back key sends a failure report and keeps the activity
        // open on the failure panel; after a report it closes normally.
        if (bResponse) {
            super.onBackPressed();
        } else {
            ShowFail(g_auth_bundle, "F", "사용자 취소");
        }
    }

    @Override
    protected void onDestroy() {
        // The authentication notification is cleared however the screen is left.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(AuthUtils.FidoNotificationID);

        super.onDestroy();

        MOUtils.WriteLog(TAG, "onDestroy");
    }

    private void OpenFingerprintAuthDialog(Bundle bundle) {
        try {
            // Dismissing the earlier dialog keeps repeated button taps from stacking dialogs.
            if (mFragment != null) {
                mFragment.dismiss();
            }

            mFragment = new FingerprintAuthDialogFragment();
            // With this activity as callback, the dialog's outcome arrives in success or fail with
            // the bundle given as arguments.
            mFragment.setCallback(FidoAuthMPActivity.this);
            mFragment.setArguments(bundle);
            mFragment.show(getFragmentManager(), "fido_auth_fragment");
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "OpenFingerprintAuthDialog| catch: " + e.toString());
        }

    }

    private void Init(Intent intent) {
        // Views are looked up again on every Init call, both from onCreate and from onNewIntent.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorBase));
        toolbar.setTitle(getString(R.string.auth_title));

        ly_button = (LinearLayout) findViewById(R.id.ly_button);
        auth_button = (TextView) findViewById(R.id.auth_button);

        ly_auth_nosetting = (LinearLayout) findViewById(R.id.ly_auth_nosetting);
        ly_auth_compsetting = (LinearLayout) findViewById(R.id.ly_auth_compsetting);
        ly_auth_pincode = (LinearLayout) findViewById(R.id.ly_auth_pincode);
        ly_auth_pattern = (LinearLayout) findViewById(R.id.ly_auth_pattern);
        ly_auth_fingerprint = (LinearLayout) findViewById(R.id.ly_auth_fingerprint);
        ly_auth_succ = (LinearLayout) findViewById(R.id.ly_auth_succ);
        ly_auth_fail = (LinearLayout) findViewById(R.id.ly_auth_fail);

        txt_auth_fail_msg = (TextView) findViewById(R.id.txt_auth_fail_msg);

        img_nosetting = (ImageView) findViewById(R.id.img_nosetting);
        img_compsetting = (ImageView) findViewById(R.id.img_compsetting);
        img_pincode = (ImageView) findViewById(R.id.img_pincode);
        img_pattern = (ImageView) findViewById(R.id.img_pattern);

        // The request body and an optional explicit token both come from intent extras.
        String bundle_msg = intent.getStringExtra("reqbody");
        String authtoken = intent.getStringExtra("authtoken");

        // Without an explicit token, it follows the 8-character prefix of the request body
        if ((authtoken == null || authtoken.isEmpty()) && bundle_msg != null && bundle_msg.length() > 8) {
            authtoken = bundle_msg.substring(8);
        }

        // Only lengths are logged for the body and token.
        MOUtils.WriteLog(TAG, "onCreate-bundle_msg: (" + (bundle_msg == null ? 0 : bundle_msg.length()) + " chars),bundle_authtoken: (" + (authtoken == null ? 0 : authtoken.length()) + " chars)");

        String authtoken_dec = "";

        // The gateway info at index 3 is passed as the first key part and the info at index 1 as
        // the second.
        String gw_passwd2 = MOUtils.GetGWInfo(getBaseContext(), 1);
        String gw_passwd1 = MOUtils.GetGWInfo(getBaseContext(), 3);

        TripleDesUtils des = new TripleDesUtils(gw_passwd1, gw_passwd2);
        try {
            // If decryption throws, authtoken_dec stays empty. Splitting "" yields one field, so
            // the check below finishes the activity.
            authtoken_dec = des.decryptText(authtoken);

        } catch (Exception e1) {
            MOUtils.WriteLog(TAG, "onCreate|catch1: " + e1.toString());
        }

        MOUtils.WriteLog(TAG, "authtoken: (" + (authtoken == null ? 0 : authtoken.length()) + " chars)");
        MOUtils.WriteLog(TAG, "authtoken_dec: (" + authtoken_dec.length() + " chars)");

        // Decrypted token layout: logonid|service|authkey|authtype
        String[] arr = authtoken_dec.split("\\|");
        // At least four fields are required. For example, "a|b|c" and "a|b|c|" both give 3 fields,
        // because split drops trailing empty strings, and the activity finishes without any server
        // report. Fields past index 3 are ignored.
        if (arr.length < 4) {
            MOUtils.WriteLog(TAG, "onCreate-invalid authtoken: " + arr.length + " fields");
            finish();
            return;
        }
        String mlogonid = arr[0];
        String mservice = arr[1];
        String mauthkey = arr[2];
        String mauthtype = arr[3];

        String fmt = "%s|%s|%s|%s|%s";

        // The rebuilt token repeats the four decrypted fields and adds the current UTC time from
        // GetUTCNow as a fifth field.
        String mauthtoken = String.format(fmt, mlogonid, mservice, mauthkey, mauthtype, MOUtils.GetUTCNow());
        String mauthtoken_enc = "";

        // If encryption throws, mauthtoken_enc stays "" and MAuthToken is sent empty.
        try {
            mauthtoken_enc = des.encryptText(mauthtoken);

        } catch (Exception e1) {
            MOUtils.WriteLog(TAG, "onCreate|catch1: " + e1.toString());
        }

        MOUtils.WriteLog(TAG, "mauthtoken: (" + mauthtoken.length() + " chars)");
        MOUtils.WriteLog(TAG, "mauthtoken_enc: (" + mauthtoken_enc.length() + " chars)");

        AuthUtils.FidoType authType = AuthUtils.GetFidoType(this);
        // FidoType NA means no local authentication method is configured, which leads to the setup
        // path below.
        boolean bFidoSetting = !(authType == AuthUtils.FidoType.NA);

        final Bundle token = new Bundle();
        // 서비스결과에 따른 처리 및 화면 표시처리를 위해
        token.putString("AuthKey", mauthkey);
        token.putString("LogonID", mlogonid);
        token.putString("AuthType", mauthtype);
        // 데이타를 전송하기 위해(%2F%2B%3D 때문에)
        token.putString("AuthToken", MOUtils.encodeURIComponent(authtoken));
        // The rebuilt token is encoded the same way as the original, so both can be appended to
        // the GET URL unchanged.
        token.putString("MAuthToken", MOUtils.encodeURIComponent(mauthtoken_enc));
        token.putString("EQ_AuthKind", MOUtils.encodeURIComponent(authType.toString()));
        token.putString("AuthEQ_Info", AuthUtils.GetFidoDeviceInfo(this));
        token.putString("Description", "");   // 실패사유
        // GET 방식으로 호출시 필요
        token.putString("callback", "JsonObjectResult");

        // Published before any UI is shown, so the back key and activity results always have a
        // bundle to report with.
        g_auth_bundle = token;

        if (bFidoSetting) {
            try {
                switch (authType) {
                    case FINGERPRINT:
                        ly_auth_fingerprint.setVisibility(View.VISIBLE);
                        auth_button.setText("인증받기");
                        auth_button.setVisibility(View.VISIBLE);

                        ly_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                OpenFingerprintAuthDialog(token);
                            }
                        });

                        ly_button.setVisibility(View.VISIBLE);

                        // The fingerprint dialog opens immediately; the button only reopens it
                        // after it has been dismissed.
                        OpenFingerprintAuthDialog(token);
                        break;

                    case PINCODE:
                        img_pincode.setImageResource(R.drawable.img_fido_pincode);
                        ly_auth_pincode.setVisibility(View.VISIBLE);
                        auth_button.setText("인증받기");
                        auth_button.setVisibility(View.VISIBLE);

                        ly_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FidoAuthMPActivity.this, FidoPinCodeActivity.class);
                                intent.putExtras(token);
                                // The token bundle travels as extras and returns in
                                // onActivityResult under REQ_FIDO_PINCODE.
                                startActivityForResult(intent, REQ_FIDO_PINCODE);
                            }
                        });

                        ly_button.setVisibility(View.VISIBLE);

                        break;

                    case PATTERN:
                        img_pattern.setImageResource(R.drawable.img_fido_pattern);
                        ly_auth_pattern.setVisibility(View.VISIBLE);
                        auth_button.setText("인증받기");
                        auth_button.setVisibility(View.VISIBLE);

                        ly_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(FidoAuthMPActivity.this, FidoPatternActivity.class);
                                intent.putExtras(token);
                                // The pattern screen's answer returns under REQ_FIDO_PATTERN.
                                startActivityForResult(intent, REQ_FIDO_PATTERN);
                            }
                        });

                        ly_button.setVisibility(View.VISIBLE);

                        break;
                }

            } catch (Exception e) {
                MOUtils.WriteLog(TAG, "onCreate(설정별 화면처리)|catch: " + e.toString());
            }

        } else {
            img_nosetting.setImageResource(R.drawable.img_fido_nosetting);
            ly_auth_nosetting.setVisibility(View.VISIBLE);
            // The stored Description overrides the empty message in ShowFail, which decodes it,
            // shows the setup button and sends a MobileFail report carrying this reason.
            token.putString("Description", MOUtils.encodeURIComponent("생체인증 설정이 안되어 있음."));
            ShowFail(token, "S", "");
        }
    }

    /**
     * Builds a GET URL with ReqMode MobileSucc from the bundle values. Those values are already
     * URI-encoded, so they are appended as they are; it then shows the success panel only when the
     * server answers resCode "00" and resMessage "OK".
     */
    private void ShowSucc(Bundle bundle) {
        String url = MOUtils.GetGWServer(getBaseContext());
        // With no gateway server, it returns before any UI change and before bResponse is set.
        if (url.equals("NA")) {
            return;
        }

        if (url.endsWith("/")) {
            // Drops one trailing slash so the path from mp_url_fido joins cleanly; for example
            // "host/" becomes "host".
            url = url.substring(0, url.length() - 1);
        }

        url += getString(R.string.mp_url_fido);
        url += "SiteKey=" + "";
        url += "&AuthKey=" + bundle.getString("AuthKey");
        url += "&LogonID=" + bundle.getString("LogonID");
        url += "&ReqMode=" + "MobileSucc";
        url += "&AuthType=" + bundle.getString("AuthType");
        url += "&AuthToken=" + bundle.getString("AuthToken");
        url += "&MAuthToken=" + bundle.getString("MAuthToken");
        url += "&EQ_AuthKind=" + bundle.getString("EQ_AuthKind");
        url += "&AuthEQ_Info=" + bundle.getString("AuthEQ_Info");
        url += "&Description=" + bundle.getString("Description");
        // GET 방식으로 호출시 필요
        url += "&callback=" + "JsonObjectResult";

        String response = MOUtils.HttpGetRequest(url);

        MOUtils.WriteLog(TAG, "response: " + response);

        // Set whatever the server answered, so the back key now closes the screen.
        bResponse = true;

        ly_auth_nosetting.setVisibility(View.GONE);
        ly_auth_pincode.setVisibility(View.GONE);
        ly_auth_pattern.setVisibility(View.GONE);
        ly_auth_fingerprint.setVisibility(View.GONE);

        try {
            // An "ERROR" reply is treated as a failed call; ShowFail then shows the failure panel
            // and sends a second, MobileFail, request.
            if (response.equals("ERROR")) {
                ShowFail(bundle, "F", "인증결과 서버호출 실패");

            } else {
                JSONObject jObj = new JSONObject(response);

                // JSONObject.get throws when a key is missing; the catch below then shows a toast
                // while the method panels stay hidden.
                if (jObj.get("resCode").equals("00") && jObj.get("resMessage").equals("OK")) {
                    ly_auth_succ.setVisibility(View.VISIBLE);

                    auth_button.setText("종료");
                    auth_button.setVisibility(View.VISIBLE);

                    ly_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                    ly_button.setVisibility(View.VISIBLE);

                    // Closes the screen automatically after 2000 ms; tapping the button closes it
                    // sooner.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);

                } else {
                    // The server's resMessage becomes the failure text, unless the bundle's
                    // Description is non-empty and overrides it.
                    ShowFail(bundle, "F", jObj.get("resMessage").toString() + " 다시 시도하시기 바랍니다.");
                }
            }

        } catch (Exception e) {
            Toast.makeText(this, "인증성공-서버호출-실패(catch)", Toast.LENGTH_LONG).show();
            MOUtils.WriteLog(TAG, "ShowSucc| catch(인증성공 응답 보내기): " + e.toString());
        }
    }

    /**
     * Hides the method panels, chooses the message, shows either the setup path for status "S" or
     * the failure panel for "F", and then always reports MobileFail to the server; status is
     * compared case-insensitively.
     */
    private void ShowFail(Bundle bundle, String status, String msg) {
        ly_auth_nosetting.setVisibility(View.GONE);
        ly_auth_pincode.setVisibility(View.GONE);
        ly_auth_pattern.setVisibility(View.GONE);
        ly_auth_fingerprint.setVisibility(View.GONE);

        // A non-empty Description in the bundle replaces msg after URI decoding. The cancel paths
        // carry Description "", so their own message is kept.
        if (bundle.containsKey("Description")) {
            String errMsg = bundle.getString("Description");
            if (!errMsg.equals("")) {
                msg = MOUtils.decodeURIComponent(bundle.getString("Description"));
            }
        }

        // auth_button keeps its current text here. The button opens ConfigFidoActivity, whose
        // result returns under REQ_CONFIG_FIDO.
        if (status.toUpperCase().equals("S")) {
            img_nosetting.setImageResource(R.drawable.img_fido_nosetting);
            ly_auth_nosetting.setVisibility(View.VISIBLE);

            ly_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(FidoAuthMPActivity.this, ConfigFidoActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQ_CONFIG_FIDO);
                }
            });

            ly_button.setVisibility(View.VISIBLE);

        } else if (status.toUpperCase().equals("F")) {
            txt_auth_fail_msg.setText(msg);
            txt_auth_fail_msg.setVisibility(View.VISIBLE);

            ly_auth_fail.setVisibility(View.VISIBLE);

            auth_button.setText("종료");
            auth_button.setVisibility(View.VISIBLE);

            ly_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            ly_button.setVisibility(View.VISIBLE);

        }

        // The failure panel is already shown, so a missing gateway server skips only the report.
        String url = MOUtils.GetGWServer(getBaseContext());
        if (url.equals("NA")) {
            return;
        }

        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        url += getString(R.string.mp_url_fido);
        url += "SiteKey=" + "";
        url += "&AuthKey=" + bundle.getString("AuthKey");
        url += "&LogonID=" + bundle.getString("LogonID");
        url += "&ReqMode=" + "MobileFail";
        url += "&AuthType=" + bundle.getString("AuthType");
        url += "&AuthToken=" + bundle.getString("AuthToken");
        url += "&MAuthToken=" + bundle.getString("MAuthToken");
        url += "&EQ_AuthKind=" + bundle.getString("EQ_AuthKind");
        url += "&AuthEQ_Info=" + bundle.getString("AuthEQ_Info");
        // msg is plain text here, so it is encoded before it goes into the URL.
        url += "&Description=" + MOUtils.encodeURIComponent(msg);
        // GET 방식으로 호출시 필요
        url += "&callback=" + "JsonObjectResult";

        String response = MOUtils.HttpGetRequest(url);

        MOUtils.WriteLog(TAG, "response: " + response);

        // Set before the reply is checked, so the back key closes the screen even when the report
        // failed.
        bResponse = true;

        String errMsg = "";

        try {
            if (response.equals("ERROR")) {
                errMsg = "인증실패 응답 중 오류가 발생했습니다.(1)";
            } else {
                JSONObject jObj = new JSONObject(response);

                if (!(jObj.get("resCode").equals("00") && jObj.get("resMessage").equals("OK"))) {
                    // The toast text includes whether resCode equalled "00" (true or false) and
                    // the raw resMessage.
                    errMsg = "인증실패 응답 중 오류가 발생했습니다.(2-" + jObj.get("resCode").equals("00") + "," + jObj.get("resMessage") + ")";
                }
            }

        } catch (Exception e) {
            errMsg = "인증실패 응답 중 오류가 발생했습니다.(3-" + e.toString() + ")";
            MOUtils.WriteLog(TAG, "ShowFail| catch(인증실패 응답 보내기): " + e.toString());
        } finally {
            // A toast appears only when the report failed; a confirmed report adds nothing to the
            // failure panel.
            if (!errMsg.isEmpty()) {
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void success(Bundle bundle) {
        MOUtils.WriteLog(TAG, "fingerprint-success");
        // The bundle is the one the fingerprint dialog hands back, which carries the token fields
        // it was given as arguments.
        ShowSucc(bundle);
    }

    @Override
    public void fail(Bundle bundle) {
        MOUtils.WriteLog(TAG, "fingerprint-fail");
        // "onfail" is shown only when the bundle's Description is empty.
        ShowFail(bundle, "F", "onfail");
    }
}
