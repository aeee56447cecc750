/*
 * Runs one mobile authentication request. It decrypts the token from the launching intent with the
 * gateway key and IV and splits it into fields. It then re-encrypts those fields with the current
 * UTC time as a mobile token and shows the fingerprint, PIN code or pattern screen that matches
 * the device's FIDO type. The result comes back through the fingerprint dialog's success/fail
 * callbacks or through onActivityResult, and ShowSucc or ShowFail posts it to the gateway server
 * and shows the outcome panel. Init must run first, because it binds every view and sets
 * g_auth_bundle, which the failure and back-press paths fall back on.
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
import com.telvidor.utils.AES256CipherUtils;
import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.MOUtils;

import org.json.JSONObject;

/***************************************************************************************************
 * FidoAuthActivity

 1. 인증수단 판단 및 실행
 	(1) AuthUtils.GetFidoType()
 	(2) 지문, PINCODE, PATTERN 중 정해지면 해당 단말에 대한 UI 및 기능 실행
 	(3) 실행 가능한 지문, PINCODE, PATTERN 이 없는 경우 등록유도 처리
 2. 인증토큰을 복호화/재조합하여 모바일용 인증토큰(MAuthToken) 생성
 3. 인증 결과(성공/실패)를 서버로 전달

 - 전달 Data 항목
 bundle.putString("AuthKey", ""); // 인증구분코드
 bundle.putString("LogonID", ""); // 로그인ID
 bundle.putString("AuthType", ""); // 인증타입
 bundle.putString("AuthToken", ""); // 인증토큰값
 bundle.putString("MAuthToken", ""); // 모바일용 인증토큰
 bundle.putString("EQ_AuthKind", ""); // 인증종류(FINGERPRINT, PINCODE, PATTERN)
 bundle.putString("AuthEQ_Info", ""); // 단말정보
 bundle.putString("Description", ""); //
 */

public class FidoAuthActivity extends AppCompatActivity implements FingerprintAuthDialogFragment.SecretAuthorize {

	final String TAG = "FidoAuthActivity";

	private Toolbar toolbar;
	private FingerprintAuthDialogFragment mFragment;

	private LinearLayout ly_button;
	private TextView auth_button;

	private LinearLayout ly_auth_nosetting;
	private LinearLayout ly_auth_compsetting;
	private LinearLayout ly_auth_pincode;
	private LinearLayout ly_auth_pattern;
	private LinearLayout ly_auth_fingerprint;
	private LinearLayout ly_auth_succ;
	private LinearLayout ly_auth_fail;

	private ImageView img_nosetting;
	private ImageView img_compsetting;
	private ImageView img_pincode;
	private ImageView img_pattern;

	private TextView txt_auth_fail_msg;

	/**
	 * Request codes that onActivityResult matches; they only need to differ from each other.
	 */
	final int REQ_CONFIG_FIDO = 9999;
	final int REQ_FIDO_PINCODE = 1111;
	final int REQ_FIDO_PATTERN = 2222;


	private boolean bCallService = false;

	/**
	 * Bundle for the request in progress. Each Init call replaces it, so a new intent supersedes
	 * the old request. It is the fallback when a child screen returns no extras and when back is
	 * pressed.
	 */
	private Bundle g_auth_bundle = null;


	/**
	 * Set only after ShowSucc or ShowFail has attempted the server post, whether or not that post
	 * succeeded. A gateway value of "NA" returns before this point and leaves it false.
	 */
	private boolean bResponse = false; // response 했는지 체크하는 플래그

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_auth);

		// onNewIntent calls Init again with the new intent, which rebinds the views and rebuilds
		// the request bundle.
		Init(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MOUtils.WriteLog(TAG, "onNewIntent");

		Init(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MOUtils.WriteLog(TAG, "onActivityResult-requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);

		Bundle bundle = g_auth_bundle;

		// A null result intent (the screen closed without a result) keeps the current request's
		// bundle, so a cancel is still reported.
		if(data != null) {
			bundle = data.getExtras();
		}

		try {
			switch (requestCode) {
				// After setup succeeds this only shows the completion panel with a close button
				// and does not start authentication. Any other result leaves the screen unchanged.
				case REQ_CONFIG_FIDO:
					if (resultCode == RESULT_OK) {
						// 지문 설정 후 처리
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
							public void onClick(View v) {
								finish();
							}
						});
						ly_button.setVisibility(View.VISIBLE);
					}
					break;
				// Any result other than RESULT_OK, including leaving the child screen with back,
				// is reported to the server as a user cancel.
				case REQ_FIDO_PINCODE:
					if (resultCode == RESULT_OK) {
						ShowSucc(bundle);
					} else {
						ShowFail(bundle, "F", "사용자 취소");
					}
					break;
				case REQ_FIDO_PATTERN:
					if (resultCode == RESULT_OK) {
						ShowSucc(bundle);
					} else {
						ShowFail(bundle, "F", "사용자 취소");
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			MOUtils.WriteLog(TAG, "onActivityResult|catch: " + e.toString());
		}

	}


	@Override
	public void onBackPressed() {
		MOUtils.WriteLog(TAG, "onBackPressed-bResponse: " + bResponse);

		// Before any result has been reported, back does not close the screen; it reports a cancel
		// and shows the failure panel with a close button instead.
		if(bResponse) {
			super.onBackPressed();
		} else {
			ShowFail(g_auth_bundle, "F", "사용자 취소");
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the notification with AuthUtils.FidoNotificationID whenever this screen is
		// destroyed, whatever the outcome.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(AuthUtils.FidoNotificationID);

		super.onDestroy();
		MOUtils.WriteLog(TAG, "onDestroy");
	}

	private void OpenFingerprintAuthDialog(Bundle bundle) {
		try {
			// Dismisses the previous dialog so repeated button taps do not stack dialogs; each
			// dialog reports back through success or fail.
			if (mFragment != null) {
				mFragment.dismiss();
			}

			mFragment = new FingerprintAuthDialogFragment();
			mFragment.setCallback(this);
			mFragment.setArguments(bundle);

			mFragment.show(getFragmentManager(), "fido_auth_fragment");
		} catch (Exception e) {
			MOUtils.WriteLog(TAG, "OpenFingerprintAuthDialog| catch: " + e.toString());
		}
	}

	/**
	 * Rebinds all views and then either shows the authentication UI or reports a failure. It does
	 * not hide panels left visible by an earlier request.
	 */
	private void Init(Intent intent) {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.colorBase));
		toolbar.setTitle(getString(R.string.auth_title));

		ly_button = (LinearLayout) findViewById(R.id.ly_button);
		auth_button = (TextView) findViewById(R.id.auth_button);

		ly_auth_nosetting = (LinearLayout) findViewById(R.id.ly_auth_nosetting);
		ly_auth_compsetting= (LinearLayout) findViewById(R.id.ly_auth_compsetting);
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


		// 인증토큰으로 복호화하여 인증구분코드, 로그온아이디, 인증타입 획득
		final String bundle_msg = intent.getStringExtra("reqbody");
		String bundle_authtoken = intent.getStringExtra("authtoken");

		// When the authtoken extra is missing or empty, the token is taken from reqbody after its
		// "reqbody=" prefix, so "reqbody=ABC" yields "ABC". One of the two extras must therefore
		// be present.
		if (bundle_authtoken == null || bundle_authtoken.isEmpty()) {
			bundle_authtoken = bundle_msg.substring("reqbody=".length());
		}

		MOUtils.WriteLog(TAG, "onCreate");

		// The same key and IV pair is used to decode the incoming token and to encode the mobile
		// token.
		String gwKey = MOUtils.GetGWInfo(getBaseContext(), 0);
		String gwIv = MOUtils.GetGWInfo(getBaseContext(), 1);
		String authToken_mac = "";
		try {
			// If decoding throws, authToken_mac stays "". Splitting "" gives one element, which
			// fails the length check below.
			authToken_mac = AES256CipherUtils.AES_Decode(bundle_authtoken, gwKey, gwIv);
		} catch (Exception e) {
			MOUtils.WriteLog(TAG, "onCreate|catch1: " + e.toString());
		}

		// AES_Decode되어 나온 authToken_mac은 구분자 | 로 구성됨
		String[] arrAuthToken = authToken_mac.split("\\|");
		// At least four pipe-separated fields are required, and any fields after the fourth are
		// ignored.
		if (arrAuthToken.length < 4) {
			// 복호화 실패: 인증실패를 화면에 표시하고 서버로 전달
			g_auth_bundle = new Bundle();
			g_auth_bundle.putString("AuthToken", MOUtils.encodeURIComponent(bundle_authtoken));
			ShowFail(g_auth_bundle, "F", "인증토큰 복호화 실패");
			return;
		}
		String sLogonID = arrAuthToken[0];  // 로그온ID
		String sExtra = arrAuthToken[1];
		String sAuthKey = arrAuthToken[2];  // 인증구분코드
		String sAuthType = arrAuthToken[3]; // 인증타입

		// 복호화된 파라미터 재조합 후 mAuthToken 생성
		String mAuthToken = String.format("%s|%s|%s|%s|%s", sLogonID, sExtra, sAuthKey, sAuthType, MOUtils.GetUTCNow());

		String mauthToken_enc = "";

		try {
			mauthToken_enc = AES256CipherUtils.AES_Encode(mAuthToken, gwKey, gwIv);
			// Removes platform line separators from the encoded text so the token is a single
			// line. If encoding failed, the value stays "".
			mauthToken_enc = mauthToken_enc.replaceAll(System.getProperty("line.separator"), "");

		} catch(Exception e) {
			MOUtils.WriteLog(TAG, "onCreate|catch1: " + e.toString());
		}

		// NA means no usable method, so the setup prompt and a failure report follow. A type the
		// switch does not list falls to default and shows no panel.
		AuthUtils.FidoType fidoType = AuthUtils.GetFidoType(this);
		boolean bSupport = true;

		if(fidoType == AuthUtils.FidoType.NA) {
			bSupport = false;
		}

		final Bundle bundle = new Bundle();
		bundle.putString("AuthKey", sAuthKey);
		bundle.putString("LogonID", sLogonID);
		bundle.putString("AuthType", sAuthType);
		// The token fields and EQ_AuthKind are URL-encoded here, while AuthKey, LogonID and
		// AuthType are stored as decoded.
		bundle.putString("AuthToken", MOUtils.encodeURIComponent(bundle_authtoken));
		bundle.putString("MAuthToken", MOUtils.encodeURIComponent(mauthToken_enc));
		bundle.putString("EQ_AuthKind", MOUtils.encodeURIComponent(fidoType.toString()));
		bundle.putString("AuthEQ_Info", AuthUtils.GetFidoDeviceInfo(this));
		bundle.putString("Description", "");

		// Travels with the bundle to the child screens and the fingerprint dialog; this class
		// never reads it.
		bundle.putString("callback", "JsonObjectResult");

		g_auth_bundle = bundle;


		if (bSupport) {
			try {
				switch (fidoType) {
					case FINGERPRINT:

						ly_auth_fingerprint.setVisibility(View.VISIBLE);

						auth_button.setText("인증받기");
						auth_button.setVisibility(View.VISIBLE);
						ly_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OpenFingerprintAuthDialog(bundle);
							}
						});
						ly_button.setVisibility(View.VISIBLE);

						// Fingerprint starts at once and the button reopens the dialog, whereas
						// PIN code and pattern wait for a tap.
						OpenFingerprintAuthDialog(bundle);

						break;

					case PINCODE:

						img_pincode.setImageResource(R.drawable.img_fido_pincode);
						ly_auth_pincode.setVisibility(View.VISIBLE);

						auth_button.setText("인증받기");
						auth_button.setVisibility(View.VISIBLE);
						ly_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The child screen gets the whole bundle, and onActivityResult
								// prefers the extras it returns.
								Intent intent = new Intent(FidoAuthActivity.this, FidoPinCodeActivity.class);
								intent.putExtras(bundle);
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
							public void onClick(View v) {
								Intent intent = new Intent(FidoAuthActivity.this, FidoPatternActivity.class);
								intent.putExtras(bundle);
								startActivityForResult(intent, REQ_FIDO_PATTERN);
							}
						});

						ly_button.setVisibility(View.VISIBLE);
						break;

					default:
						break;
				}
			} catch (Exception e) {
				MOUtils.WriteLog(TAG, "onCreate(설정별 화면처리)|catch: " + e.toString());
			}
		} else {
			img_nosetting.setImageResource(R.drawable.img_fido_nosetting);
			ly_auth_nosetting.setVisibility(View.VISIBLE);

			// This Description becomes the failure message, because ShowFail uses a non-empty
			// Description in place of its title.
			bundle.putString("Description", MOUtils.encodeURIComponent("생체인증 설정이 안되어 있음."));

			// 인증실패 서버 전송
			ShowFail(bundle, "S", "");
		}

	}

	/**
	 * Reports success to the server and shows the panel that matches the server's reply. A gateway
	 * value of "NA" returns at once, leaving the UI unchanged and bResponse false.
	 */
	private void ShowSucc(final Bundle bundle) {

		String gwServer = MOUtils.GetGWServer(getBaseContext());
		if(gwServer.equals("NA")) {
			return;
		}

		// Trims one trailing slash before the cp_url_fido path is appended.
		if(gwServer.endsWith("/")) {
			gwServer = gwServer.substring(0, gwServer.length()-1);
		}

		// 인증성공-서버 호출 후 화면처리
		String param = "";
		param += "{authKey:" + jsonValue(bundle.getString("AuthKey")) + ",";
		param += "authType:" + jsonValue(bundle.getString("AuthType")) + ",";
		param += "authToken:" + jsonValue(bundle.getString("AuthToken")) + ",";
		param += "mauthToken:" + jsonValue(bundle.getString("MAuthToken")) + ",";
		param += "logonID:" + jsonValue(bundle.getString("LogonID")) + ",";
		param += "reqMode:\"MobileSucc\",";
		param += "eq_AuthKind:" + jsonValue(bundle.getString("EQ_AuthKind")) + ",";
		param += "authEQ_Info:" + jsonValue(bundle.getString("AuthEQ_Info")) + ",";
		param += "description:" + jsonValue(bundle.getString("Description"));
		param += "}";

		String response = MOUtils.HttpPostRequest((gwServer + getString(R.string.cp_url_fido)), param);

		MOUtils.WriteLog(TAG, "response-" + response);

		bResponse = true;

		ly_auth_nosetting.setVisibility(View.GONE);
		ly_auth_pincode.setVisibility(View.GONE);
		ly_auth_pattern.setVisibility(View.GONE);
		ly_auth_fingerprint.setVisibility(View.GONE);

		try {
			// "ERROR" is the marker for a failed post. A reply whose status is not SUCCESS goes to
			// ShowFail, which sends a second, MobileFail report carrying the server's resMessage.
			if(!response.equals("ERROR")) {
				JSONObject jsonRes = new JSONObject(response);

				if(jsonRes.get("status").equals("SUCCESS")) {
					ly_auth_succ.setVisibility(View.VISIBLE);

					auth_button.setText("종료");
					auth_button.setVisibility(View.VISIBLE);
					ly_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					ly_button.setVisibility(View.VISIBLE);

					// The Handler binds to the calling thread's looper and closes the screen after
					// 2000 ms unless the close button is tapped first.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 2000);
				} else {
					ShowFail(bundle, "F", jsonRes.get("resMessage").toString() + " 다시 시도하시기 바랍니다.");
				}
			} else {
				ShowFail(bundle, "F", "인증결과 서버호출 실패");
			}
		} catch (Exception e) {
			// An unparsable reply or a missing field only shows a toast, leaving the
			// authentication panels hidden and no result panel shown.
			Toast.makeText(this, "인증성공-서버호출-실패(catch)", Toast.LENGTH_LONG).show();
			MOUtils.WriteLog(TAG, "ShowSucc| catch(인증성공 응답 보내기): " + e.toString());
		}
	}

	/**
	 * Mode "S" shows the setup prompt and mode "F" shows the message with a close button; in both
	 * cases the method then posts a MobileFail report. Other modes only hide the panels before
	 * posting.
	 */
	private void ShowFail(final Bundle bundle, String mode, String title) {
		ly_auth_nosetting.setVisibility(View.GONE);
		ly_auth_pincode.setVisibility(View.GONE);
		ly_auth_pattern.setVisibility(View.GONE);
		ly_auth_fingerprint.setVisibility(View.GONE);

		String message = title;

		// Description is stored URL-encoded, so it is decoded before display. A non-empty
		// Description always overrides title.
		if(bundle.containsKey("Description") && !bundle.getString("Description").equals("")) {
			message = MOUtils.decodeURIComponent(bundle.getString("Description"));
		}

		if(mode.toUpperCase().equals("S")){
			img_nosetting.setImageResource(R.drawable.img_fido_nosetting);
			ly_auth_nosetting.setVisibility(View.VISIBLE);

			ly_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FidoAuthActivity.this, ConfigFidoActivity.class);
					intent.putExtras(bundle);
					// Setup finishes in onActivityResult under REQ_CONFIG_FIDO.
					startActivityForResult(intent, REQ_CONFIG_FIDO);
				}
			});

			ly_button.setVisibility(View.VISIBLE);
		} else if(mode.toUpperCase().equals("F")) {
			txt_auth_fail_msg.setText(message);
			txt_auth_fail_msg.setVisibility(View.VISIBLE);
			ly_auth_fail.setVisibility(View.VISIBLE);

			auth_button.setText("종료");
			auth_button.setVisibility(View.VISIBLE);
			ly_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			ly_button.setVisibility(View.VISIBLE);
		}




		// The UI is updated before this check, so with gateway "NA" the panel is shown but nothing
		// is sent and bResponse stays false.
		String gwServer = MOUtils.GetGWServer(getBaseContext());
		if(gwServer.equals("NA")) {
			return;
		}

		if(gwServer.endsWith("/")) {
			gwServer = gwServer.substring(0, gwServer.length()-1);
		}

		// 인증실패-서버 전송
		String param = "";
		param += "{authKey:" + jsonValue(bundle.getString("AuthKey")) + ",";
		param += "authType:" + jsonValue(bundle.getString("AuthType")) + ",";
		param += "authToken:" + jsonValue(bundle.getString("AuthToken")) + ",";
		param += "mauthToken:" + jsonValue(bundle.getString("MAuthToken")) + ",";
		param += "logonID:" + jsonValue(bundle.getString("LogonID")) + ",";
		param += "reqMode:\"MobileFail\",";
		param += "eq_AuthKind:" + jsonValue(bundle.getString("EQ_AuthKind")) + ",";
		param += "authEQ_Info:" + jsonValue(bundle.getString("AuthEQ_Info")) + ",";
		param += "description:" + jsonValue(message);
		param += "}";

		String response = MOUtils.HttpPostRequest((gwServer + getString(R.string.cp_url_fido)), param);

		MOUtils.WriteLog(TAG, "response-" + response);

		bResponse = true;

		String error = "";

		try {
			if(!response.equals("ERROR")) {
				JSONObject jsonRes = new JSONObject(response);

				// The reply must have status SUCCESS and resMessage OK. Otherwise the error text
				// is tagged 2, a failed post is tagged 1 and an exception is tagged 3.
				if(!jsonRes.get("status").equals("SUCCESS") || !jsonRes.get("resMessage").equals("OK")) {
					error = "인증실패 응답 중 오류가 발생했습니다.(2-" + jsonRes.get("resMessage") + ")";
				}
			} else {
				error = "인증실패 응답 중 오류가 발생했습니다.(1)";
			}

		} catch (Exception e) {
			error = "인증실패 응답 중 오류가 발생했습니다.(3-" + e.toString() + ")";
			MOUtils.WriteLog(TAG, "ShowFail| catch(인증실패 응답 보내기): " + e.toString());
		} finally {
			// The toast appears only when one of those errors was set; a clean reply shows nothing
			// extra.
			if(!error.isEmpty()) {
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * String.valueOf turns a null into "null" before quoting, so a missing key is sent as "null"
	 * rather than as a JSON null. JSONObject.quote escapes quotes and backslashes.
	 */
	private static String jsonValue(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	@Override
	public void success(Bundle bundle) {
		MOUtils.WriteLog(TAG, "fingerprint-success");
		ShowSucc(bundle);
	}

	@Override
	public void fail(Bundle bundle) {
		MOUtils.WriteLog(TAG, "fingerprint-fail");
		// The fixed text "onfail" is shown and sent only when the bundle has no non-empty
		// Description.
		ShowFail(bundle, "F", "onfail");
	}
}
