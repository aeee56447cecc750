/*
 * Builds the settings tab. Each row's title and summary come from shared preferences and helper
 * utilities, and tapping a row opens a configuration activity, a language picker or a logout
 * confirmation. InitView runs from both onCreateView and onResume, so summaries pick up changes
 * made in the opened screens and every listener is attached again each time. A language change and
 * a successful logout both clear caches, show a progress indicator and start MainActivity one
 * second later. Logout posts the device ID to the stored push server and branches on the Result
 * field of the reply.
 */
package com.telvidor.sing;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.FingerprintUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

import org.json.JSONObject;

public class TabFragmentConfig extends Fragment {
    private final String TAG = "TabFragmentConfig";

    private ViewGroup rootView = null;
    /**
     * Reused for each row in turn, so they only hold the most recently looked-up view.
     */
    TextView title = null;
    TextView summary = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MOUtils.WriteLog(TAG, "onCreateView");

        // Kept in a field so onResume can rebuild the same view tree.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_config, container, false);

        InitView(rootView);
        return  rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display onResume follows onCreateView, so InitView runs twice then. On each
        // later return from a settings screen it runs again and refreshes the summaries.
        InitView(rootView);

        MOUtils.WriteLog(TAG, "onResume");
    }

    private void InitView(ViewGroup root) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTextBlack));
        toolbar.setTitle(getString(R.string.config));

        // 정책필터링 - 앱잠금
        LinearLayout ly_unlock = root.findViewById(R.id.ly_unlock);
        ly_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ConfigUnlockActivity.class);
                getActivity().startActivity(intent);
            }
        });
        title = root.findViewById(R.id.config_unlock_title);
        title.setText(getString(R.string.config_lock_title));
        String unlock_summary = "";
        summary = root.findViewById(R.id.config_unlock_summary);
        // The pin code takes precedence over the pattern when both flags are set. On API 23 and
        // above, fingerprint is appended when the device can use it and its flag is on. For
        // example, pin code plus fingerprint shows the pin text, a comma and a space, then the
        // fingerprint text.
        if (BaseActivity.sharedPreferences_config.getBoolean("config_ul_pincode", false)) {
            unlock_summary = getString(R.string.config_lock_pincode);
        } else if (BaseActivity.sharedPreferences_config.getBoolean("config_ul_pattern", false)) {
            unlock_summary = getString(R.string.config_lock_pattern);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FingerprintUtils.checkCanUseFingerprint(getActivity())) {
                if (BaseActivity.sharedPreferences_config.getBoolean("config_ul_fingerprint", false)) {
                    unlock_summary = unlock_summary + ", " + getString(R.string.config_lock_fingerprint);
                }
            }
        }
        summary.setText(unlock_summary);
        // Once the AppLock policy hides this row, nothing in InitView makes it visible again for
        // the life of this view.
        if (!MOUtils.GetPolicy("AppLock", getActivity())) {
            ly_unlock.setVisibility(View.GONE);
        }

        // 푸시알림 설정
        title = root.findViewById(R.id.config_push_title);
        title.setText("푸시알림 설정");

        // 언어설정
        LinearLayout ly_language = root.findViewById(R.id.ly_language);
        ly_language.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabActivity) getActivity()).ResetNousedtimeTab();
                // Titles and codes come from two parallel lists matched by index, so the dialog's
                // which value also indexes lang_code.
                final String[] lang_title = MOUtils.InitialLanguageTitleList(getContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(lang_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MOUtils.WriteLog(TAG, "언어설정-which: " + which);

                        ((TabActivity) getActivity()).ResetNousedtimeTab();
                        final String[] lang_code = MOUtils.InitialLanguageCodeList(getContext());

                        // Picking the language already in use closes the dialog with no cache
                        // clearing or restart.
                        if (MOUtils.GetAppLanguageCode(getActivity()).equals(lang_code[which]))
                            return;

                        // Only the first entry copies the stored VoiceRecognition value, default
                        // N, into use_voicerecognition. Any other choice writes N, which also
                        // hides the voice row on the next InitView.
                        if (which == 0) {
                            String voicerecognition = BaseActivity.sharedPreferences.getString("VoiceRecognition", "N");
                            BaseActivity.sharedPreferences.edit().putString("use_voicerecognition", voicerecognition).commit();
                        } else {
                            BaseActivity.sharedPreferences.edit().putString("use_voicerecognition", "N").commit();
                        }
                        // The progress indicator is turned on here and nothing in this path turns
                        // it off before MainActivity starts.
                        BaseApplication.getInstance().ProgressCircleON(getActivity());

                        MOUtils.SetAppLanguageCode(getActivity(), lang_code[which]);
                        TabActivity.ClearCacheAndCookies();

                        // The language code is saved and caches are cleared before this one-second
                        // delay. MainActivity is then started from this fragment.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                startActivity(intent);
                            }
                        }, 1000);
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MOUtils.WriteLog(TAG, "언어설정-팝업종료(취소)");
                        ((TabActivity) getActivity()).ResetNousedtimeTab();
                    }
                }).setCancelable(true).create().show();
            }
        });
        title = root.findViewById(R.id.config_lang_title);
        title.setText(getString(R.string.config_lang));
        summary = root.findViewById(R.id.config_lang_summary);
        summary.setText(MOUtils.GetAppLanguageName(getActivity()));

        // 간편인증
        LinearLayout ly_fido = root.findViewById(R.id.ly_fido);
        ly_fido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigFidoActivity.class);
                startActivity(intent);
            }
        });
        title = root.findViewById(R.id.config_fido_title);
        title.setText(getString(R.string.config_fido));
        String fido_type = AuthUtils.GetFidoTypeforDisplay(getActivity());
        // When the display text says no easy authentication is in use, both fido flags and their
        // stored pin code and pattern values are cleared. This runs on every InitView, so the
        // cleanup repeats each time the tab is shown.
        if (fido_type.equals(getString(R.string.config_fido_notuse))) {
            // (pin/pt)핀코드 끄기
            BaseActivity.sharedPreferences_config.edit().putBoolean("config_fido_pincode", false).commit();
            PinCodeLockUtils.clearPinCode(getActivity(), "pref_key_pincode_fido_sha1");
            // (pin/pt)패턴 끄기
            BaseActivity.sharedPreferences_config.edit().putBoolean("config_fido_pattern", false).commit();
            PatternLockUtils.clearPattern(getActivity(), "pref_key_pattern_fido_sha1");
        }
        summary = root.findViewById(R.id.config_fido_summary);
        summary.setText(fido_type);

        // 저장소 설정
        title = root.findViewById(R.id.config_storage_title);
        title.setText(getString(R.string.config_storage));
        LinearLayout ly_storage = root.findViewById(R.id.ly_storage);
        ly_storage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigStorageActivity.class);
                startActivity(intent);
            }
        });

        // 발신자 정보 표시
        title = root.findViewById(R.id.config_incomingcall_title);
        title.setText(getString(R.string.config_incomingcall));
        LinearLayout ly_incomingcall = root.findViewById(R.id.ly_incomingcall);
        ly_incomingcall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfigIncomingCallActivity.class);
                startActivity(intent);
            }
        });

        // (개인정보)음성정보
        title = root.findViewById(R.id.config_voice_title);
        title.setText(getString(R.string.config_voice));
        SwitchCompat switchCompat_voice = root.findViewById(R.id.config_ul_voice);
        // A missing config_ul_voice value counts as on.
        switchCompat_voice.setChecked(BaseActivity.sharedPreferences_config.getBoolean("config_ul_voice", true));
        // On the first pass setChecked runs before any listener exists, so it writes nothing. On
        // later passes the earlier listener fires and writes back the same stored value.
        switchCompat_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseActivity.sharedPreferences_config.edit().putBoolean("config_ul_voice", isChecked).commit();
            }
        });
        LinearLayout ly_voice = root.findViewById(R.id.ly_voice);
        // The voice row stays only when use_voicerecognition is Y and the app language code is ko,
        // both compared ignoring case. Failing either hides it.
        if(!BaseActivity.sharedPreferences.getString("use_voicerecognition", "").equalsIgnoreCase("Y")||
            !MOUtils.GetAppLanguageCode(getContext()).equalsIgnoreCase("ko")) {
            ly_voice.setVisibility(View.GONE);
        }

        // (개인정보)푸시알림이력
        title = root.findViewById(R.id.config_pushhistory_title);
        title.setText(getString(R.string.config_pushhistory));
        LinearLayout ly_pushhistory = root.findViewById(R.id.ly_pushhistory);
        ly_pushhistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PushHistoryActivity.class);
                startActivity(intent);
            }
        });
        // Always shown, unlike the lock and voice rows, which can be hidden.
        ly_pushhistory.setVisibility(View.VISIBLE);

        // 로그아웃
        title = root.findViewById(R.id.config_logout_title);
        title.setText(getString(R.string.config_logout));
        LinearLayout ly_logout = root.findViewById(R.id.ly_logout);
        ly_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabActivity) getActivity()).ResetNousedtimeTab();
                DialogUtils.Confirm(getActivity()
                        , getString(R.string.config_logout_msg_confirm)
                        , new DialogInterface.OnClickListener() {
                            // Confirming shows progress, then waits 500 ms before sending the
                            // logout request.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    ((TabActivity) getActivity()).ResetNousedtimeTab();
                                    BaseApplication.getInstance().ProgressCircleON(getActivity());
                                    // The runnable is posted to the current thread's looper, so
                                    // the request and everything after it run there. The
                                    // surrounding try only covers scheduling. Failures inside the
                                    // runnable reach its own catch.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                JSONObject json = null;
                                                String push_server = "NA";

                                                push_server = BaseActivity.sharedPreferences.getString("push_server", "NA");

                                                // With no push server saved, the indicator is closed
                                                // and logout ends without any message.
                                                if (push_server.equals("NA")) {
                                                    BaseApplication.getInstance().ProgressCircleOFF();
                                                    return;
                                                }

                                                // A single trailing slash is dropped before
                                                // url_logout is appended. A server ending in one
                                                // slash loses it, while one ending in two keeps one.
                                                if (push_server.endsWith("/"))
                                                    push_server = push_server.substring(0, push_server.length()-1);

                                                String gw_server_url = push_server + getString(R.string.url_logout);

                                                String param = "";
                                                // The body carries only the device ID, written as
                                                // {DeviceID:"<id>"}.
                                                param += "{DeviceID:\"" + MOUtils.getDeviceID(getActivity()) + "\"";
                                                param += "}";
                                                String resultData = MOUtils.HttpPostRequestEnc(gw_server_url, param);
                                                MOUtils.WriteLog(TAG, "로그아웃> " + resultData);

                                                // Failures in the request, in parsing, or a missing
                                                // Result key all end in the catch below, which closes
                                                // the progress indicator and tells the user.
                                                json = new JSONObject(resultData);

                                                // Closed before reading Result so every reply branch
                                                // leaves the indicator off. The catch closes it
                                                // again for failures.
                                                BaseApplication.getInstance().ProgressCircleOFF();
                                                String requestResult = json.getString("Result");
                                                if (requestResult.equals("OK")) {
                                                    //기기관리자 자가 해제
                                                    String mdmyn = BaseActivity.sharedPreferences.getString("mdmuse", "N");
                                                    // Here the mdmuse flag is compared ignoring case. A
                                                    // failed device-admin removal is only logged, and
                                                    // logout continues.
                                                    if (mdmyn.equalsIgnoreCase("Y")) {//MDM 사용시
                                                        try {
                                                            DevicePolicyManager policyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                                                            policyManager.removeActiveAdmin(new ComponentName(getActivity(), MDMActivity.MDMDeviceAdminReceiver.class));
                                                        } catch (Exception e) {
                                                            MOUtils.WriteLog(TAG, "로그아웃(기기관리자해제)> catch: " + e.toString());
                                                        }
                                                    }
                                                    // Both widget providers' static flags are reset so
                                                    // they no longer report user info.
                                                    WidgetProvider_white.hasUserInfo = false;
                                                    WidgetProvider_black.hasUserInfo = false;
                                                    MOUtils.ClearAppFilesDir(getActivity());
                                                    TabActivity.ClearCacheAndCookies();

                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            Intent intent = new Intent(getActivity(), MainActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    }, 1000);
                                                } else if (requestResult.equals("MDM")) {
                                                    DialogUtils.Alert(getActivity(), "", getString(R.string.config_logout_msg_mdm));
                                                } else {
                                                    // The server's Message fills the error format. If
                                                    // Message is absent, getString throws and the catch
                                                    // shows the same format with an empty message.
                                                    DialogUtils.Alert(getActivity(), "", String.format(getString(R.string.config_logout_msg_error), json.getString("Message")));
                                                }
                                            } catch (Exception e) {
                                                MOUtils.WriteLog(TAG, "로그아웃> catch: " + e.toString());
                                                BaseApplication.getInstance().ProgressCircleOFF();
                                                DialogUtils.Alert(getActivity(), "", String.format(getString(R.string.config_logout_msg_error), ""));
                                            }
                                        }
                                    }, 500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            // Cancelling only resets the idle tracking through ResetNousedtimeTab
                            // and dismisses the dialog. No request is made.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((TabActivity) getActivity()).ResetNousedtimeTab();
                                dialog.dismiss();
                            }
                        });
            }
        });
        ly_logout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The check is case-sensitive, unlike the one at logout. Opening the settings
                // consumes the long press, so the logout click does not also fire on release.
                if("Y".equals(BaseActivity.sharedPreferences.getString("mdmuse", "N"))){
                    // Opens the system device-administrator settings screen by its explicit
                    // component name.
                    startActivity(new Intent()
                            .setComponent(new ComponentName("com.android.settings",
                                    "com.android.settings.DeviceAdminSettings")));
                    return true;
                }
                return false;
            }
        });

        // 앱버전
        title = root.findViewById(R.id.config_version_title);
        title.setText(getString(R.string.config_version));
        summary = root.findViewById(R.id.config_version_summary);
        // The summary shows the installed version, read again on each InitView.
        summary.setText(MOUtils.InstalledAppVersion(getActivity()));
    }
}
