/*
 * Hosts four web-page fragments (Portal, Notice, Organization, Configuration) behind a bottom tab
 * bar, and links native device features to the page of the selected tab. Tab switches show one
 * fragment and hide the others. Battery-exemption and permission prompts, speech recognition,
 * receipt capture for OCR and location results all report back by loading `javascript:` calls into
 * the static WebView of the matching fragment. The static selectedTabTag is the shared routing
 * state: the tab listener writes it, and every later callback switches on its upper-cased value at
 * the moment it fires, so Configuration usually receives nothing. On startup, onCreate asks once
 * for the battery exemption, which ends in a one-time storage permission request. It then adds or
 * recovers the fragments, builds the tabs and attaches listeners. Voice runs
 * checkRecordAudioPermission → voiceRecognition → MORecognizer → onResults/onError, and
 * stopVoiceRecognition sends a stop marker.
 */
package com.telvidor.sing;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvidor.OCR.ReceiptOCR;
import com.telvidor.handler.FileDownloadHandler;
import com.telvidor.utils.AES256CipherUtils;
import com.telvidor.utils.LocationUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PermissionSupport;
import com.telvidor.utils.PermissionUtils;
import com.telvidor.utils.TripleDesUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The main tabbed screen after login. Static members (tabs, selectedTabTag) let other classes
 * reach the latest created instance, so only one live instance is expected at a time.
 */
public class TabActivity extends BaseActivity {
    /**
     * The camera writes to this single file in the app's external Pictures directory, so each
     * capture overwrites the last. getCameraFile builds the same path for the camera intent and
     * for the OCR upload.
     */
    public static final String FILE_NAME = "receipt.jpg";
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult.
     * The battery-exemption screen uses the literal 400, so these values must stay distinct from
     * it and from each other.
     */
    public static final int CAMERA_IMAGE_REQUEST = 3;
    public static final int CAMERA_PERMISSIONS_REQUEST = 2;
    public static final int RECORD_AUDIO_PERMISSIONS_REQUEST = 5;
    public static final int LOCATION_PERMISSIONS_REQUEST = 6;
    /**
     * The fragment currently visible. Each tab switch hides this one and shows the target in one
     * transaction, so it must always point at one of the four fragments actually added to the
     * container.
     */
    Fragment active; /*active fragment view*/
    private static final String TAG = "TabActivity";
    /**
     * Static so that GoLinkinApp can select a tab without an instance. It holds the tab bar of the
     * most recently created activity.
     */
    static TabLayout tabs;
    /**
     * Only ever holds the tag of a content tab (Portal, Notice, Organization, Configuration),
     * never "MobileOffice". Readers upper-case it before comparing, so case does not matter.
     */
    public static String selectedTabTag = "Portal";

    /**
     * These initializers are replaced straight away in onCreate, and again by the restored
     * instances when the activity is recreated.
     */
    Fragment fragmentPortal = new TabFragmentPortal();
    Fragment fragmentNotice = new TabFragmentNotice();
    Fragment fragmentOrg = new TabFragmentOrg();
    Fragment fragmentConfig = new TabFragmentConfig();
    /**
     * The tab bar's first child, cast to a LinearLayout. Its child 0 is the view of the menu tab,
     * which gets a custom touch handler.
     */
    LinearLayout tabStrip = null;

    public FileDownloadHandler fileDownloadHandler = null;


    /**
     * Created afresh by each extractReceiptInfo call and used when the camera result arrives in
     * onActivityResult.
     */
    private ReceiptOCR ocr;
    private PermissionSupport permission;
    /**
     * Formats the current device-local time with US digits for the location-denied payload, e.g.
     * "2x2x-0x-0x 13:05:09" style "yyyy-MM-dd HH:mm:ss".
     */
    private SimpleDateFormat dtNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Order matters here. The vector flag is set before super.onCreate so views inflated later can
     * load vector drawables. Tabs are added in a fixed order: index 0 is the menu tab with no
     * fragment, and indexes 1–4 are Portal, Notice, Organization and Configuration. GoLinkinApp
     * and the select() of index 1 depend on this order. The first addTab auto-selects the menu
     * tab, and select() then moves the selection to Portal before any listener is attached. So no
     * fragment transaction runs for it, which is why the Portal "on" image is set by hand.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Support Vector Graphic Right!!!!
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        // Runs its prompt only on the first launch, because it stores a flag before asking. Every
        // path out of it ends in checkPermissionAll.
        RequestWhiteListRegistration();
        // Delayed 500 ms on the main thread, then finishes the leftover entry, login and unlock
        // activities by simple class name through BaseActivity.CloseActivity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 잔류 액티비티 종료
                CloseActivity(MainActivity.class.getSimpleName());
                CloseActivity(LoginActivity.class.getSimpleName());
                CloseActivity(ConfigUnlockActivity.class.getSimpleName());
            }
        }, 500);

        // instantiating Fragments
        fragmentPortal = new TabFragmentPortal();
        fragmentNotice = new TabFragmentNotice();
        fragmentOrg = new TabFragmentOrg();
        fragmentConfig = new TabFragmentConfig();

        // Setting the active(visible) fragment
        active = fragmentPortal;
        // Kept in step with the select() of tab index 1 further down, which is made before the
        // listener exists and so does not set this itself.
        selectedTabTag = "Portal";

        // Adding fragments
        if (savedInstanceState == null) {
            // On first creation the four fragments are added in separate transactions under the
            // tags that the restore branch looks up later. All but Portal are hidden at once, so
            // only Portal is visible. Renaming a tag here requires the same change in
            // findFragmentByTag below and in presentActiveView.
            getSupportFragmentManager().beginTransaction().add(R.id.container, this.fragmentPortal, "Portal").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.container, this.fragmentNotice, "Notice").hide(fragmentNotice).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.container, this.fragmentOrg, "Organization").hide(fragmentOrg).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.container, this.fragmentConfig, "Configuration").hide(fragmentConfig).commit();
        } else {
            // Recreated (rotation, process restore): the fragment manager has restored the four
            // under their tags. They are used, and as the tabs start on Portal again, only Portal
            // is shown.
            fragmentPortal = getSupportFragmentManager().findFragmentByTag("Portal");
            // The lookups depend on the tags given in the add transactions above. If a tag were
            // missing, the following show/hide would receive null.
            fragmentNotice = getSupportFragmentManager().findFragmentByTag("Notice");
            fragmentOrg = getSupportFragmentManager().findFragmentByTag("Organization");
            fragmentConfig = getSupportFragmentManager().findFragmentByTag("Configuration");
            active = fragmentPortal;
            getSupportFragmentManager().beginTransaction().show(fragmentPortal).hide(fragmentNotice).hide(fragmentOrg).hide(fragmentConfig).commit();
        }

        //// tab
        tabs = findViewById(R.id.tabs);
        // Each tab gets its own inflated layout, which must contain an ImageView with id tab_img,
        // because the listeners swap its drawable between on and off.
        View contentMenu = LayoutInflater.from(getBaseContext()).inflate(R.layout.customtab_mo, null);
        final TabLayout.Tab tabMO = tabs.newTab().setCustomView(contentMenu);
        tabMO.setTag("MobileOffice");
        tabs.addTab(tabMO);
        // 선택 이미지 변경
        ImageView tab_img = tabMO.getCustomView().findViewById(R.id.tab_img);
        // Starting images: the menu icon is in its normal state, Portal is on, and the other three
        // content tabs are off.
        tab_img.setImageResource(R.drawable.icon_tab1_menu_off);

        View contentPortal = LayoutInflater.from(getBaseContext()).inflate(R.layout.customtab_portal, null);
        TabLayout.Tab tabPortal = tabs.newTab().setCustomView(contentPortal);
        tabPortal.setTag("Portal");
        tabs.addTab(tabPortal);

        // 선택 이미지 변경
        tab_img = tabPortal.getCustomView().findViewById(R.id.tab_img);
        tab_img.setImageResource(R.drawable.icon_tab2_portal_on);

        View contentNotice = LayoutInflater.from(getBaseContext()).inflate(R.layout.customtab_notice, null);
        TabLayout.Tab tabNotice = tabs.newTab().setCustomView(contentNotice);
        tabNotice.setTag("Notice");
        tabs.addTab(tabNotice);
        // 선택 이미지 변경
        tab_img = tabNotice.getCustomView().findViewById(R.id.tab_img);
        tab_img.setImageResource(R.drawable.icon_tab3_notice_off);

        View contentOrg = LayoutInflater.from(getBaseContext()).inflate(R.layout.customtab_org, null);
        TabLayout.Tab tabOrg = tabs.newTab().setCustomView(contentOrg);
        tabOrg.setTag("Organization");
        tabs.addTab(tabOrg);
        // 선택 이미지 변경
        tab_img = tabOrg.getCustomView().findViewById(R.id.tab_img);
        tab_img.setImageResource(R.drawable.icon_tab4_org_off);

        View contentConfig = LayoutInflater.from(getBaseContext()).inflate(R.layout.customtab_config, null);
        TabLayout.Tab tabConfig = tabs.newTab().setCustomView(contentConfig);
        tabConfig.setTag("Configuration");
        tabs.addTab(tabConfig);
        // 선택 이미지 변경
        tab_img = tabConfig.getCustomView().findViewById(R.id.tab_img);
        tab_img.setImageResource(R.drawable.icon_tab5_config_off);

        // 선택 탭 설정
        tabs.getTabAt(1).select();

        // The menu tab's view is reached through the tab strip because its touch listener replaces
        // normal tab selection for it.
        tabStrip = (LinearLayout) tabs.getChildAt(0);
        // Returning true consumes every touch on the menu tab, so tapping it never selects it.
        // Instead, ACTION_DOWN asks the page of the current content tab to open its left menu. On
        // Configuration the touch does nothing, which matches the disabled menu icon set by
        // changeMenuDrawable("N").
        tabStrip.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WriteLog("onTouch-" + v.getId() + ", " + event.getAction());

                // 왼쪽 메뉴 열림
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (selectedTabTag.toUpperCase().equals("PORTAL")) {
                        TabFragmentPortal.WVOpenLeftMenu();

                    } else if(selectedTabTag.toUpperCase().equals("NOTICE")) {
                        TabFragmentNotice.WVOpenLeftMenu();

                    } else if (selectedTabTag.toUpperCase().equals("ORGANIZATION")) {
                        TabFragmentOrg.WVOpenLeftMenu();

                    }
                }

                return true;
            }
        });

        // The three callbacks drive fragment visibility, the tab images, voice-stop and page
        // reloads. TabLayout calls onTabUnselected for the old tab before onTabSelected for the
        // new one.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                WriteLog("onTabSelected-" + tab.getTag());
                ImageView tab_img;

                // The menu tab keeps the previously selected tab
                String tag = tab.getTag().toString();
                // If the menu tab ever became selected, selectedTabTag would keep the previous
                // content tab, so the switch below would re-run that tab's case.
                if (!tag.equalsIgnoreCase("MobileOffice")) {
                    selectedTabTag = tag;
                }

                // Example: going from Notice to Configuration runs
                // hide(fragmentNotice).show(fragmentConfig), then active becomes fragmentConfig.
                // active must be reassigned only after the transaction is built with the old
                // value.
                switch (selectedTabTag.toUpperCase()) {
                    case "PORTAL":
                        getSupportFragmentManager().beginTransaction().hide(active).show(fragmentPortal).commit();
                        active = fragmentPortal;

                        // 탭 이미지 설정
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab2_portal_on);

                        // 메뉴 버튼 이미지 설정
                        changeMenuDrawable("Y", tab);

                        break;
                    case "NOTICE":
                        getSupportFragmentManager().beginTransaction().hide(active).show(fragmentNotice).commit();
                        active = fragmentNotice;

                        // 탭 이미지 설정
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab3_notice_on);

                        // 메뉴 버튼 이미지 설정
                        changeMenuDrawable("Y", tab);

                        break;
                    case "ORGANIZATION":
                        getSupportFragmentManager().beginTransaction().hide(active).show(fragmentOrg).commit();
                        active = fragmentOrg;

                        // 탭 이미지 설정
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab4_org_on);

                        // 메뉴 버튼 이미지 설정
                        changeMenuDrawable("Y", tab);

                        break;
                    case "CONFIGURATION":
                        getSupportFragmentManager().beginTransaction().hide(active).show(fragmentConfig).commit();
                        active = fragmentConfig;

                        // 탭 이미지 설정
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab5_config_on);

                        // 메뉴 버튼 이미지 설정
                        changeMenuDrawable("N", tab);

                        // Log all stored preferences
                        Map<String, ?> allEntries = sharedPreferences.getAll();
                        // Writes every entry of both preference stores to the log whenever the
                        // Configuration tab is opened.
                        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                            WriteLog("map values> " + entry.getKey() + ": " + entry.getValue().toString());
                        }

                        allEntries = sharedPreferences_config.getAll();
                        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                            WriteLog("map values(config)> " + entry.getKey() + ": " + entry.getValue().toString());
                        }

                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The image reset is keyed on the tag of the tab being left, not on
                // selectedTabTag. Voice recognition is stopped here because this runs on the UI
                // thread before onTabSelected: runOnUiThread inside stopVoiceRecognition runs at
                // once, while selectedTabTag still names the tab being left, so the stop marker
                // goes to that page.
                String tag = tab.getTag().toString();
                WriteLog("onTabUnselected-tag:" + tag);
                WriteLog("onTabUnselected-SelectedTabTag:" + selectedTabTag);

                // 선택해제 이미지로 변경
                ImageView tab_img;

                switch (tag.toUpperCase()) {
                    case "PORTAL":
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab2_portal_off);
                        break;
                    case "NOTICE":
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab3_notice_off);
                        break;
                    case "ORGANIZATION":
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab4_org_off);
                        break;
                    case "CONFIGURATION":
                        tab_img = tab.getCustomView().findViewById(R.id.tab_img);
                        tab_img.setImageResource(R.drawable.icon_tab5_config_off);
                        break;
                }

                // 음성인식 중지
                stopVoiceRecognition();

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again sends its page back to its home page.
                // Configuration has no web page and does nothing.
                WriteLog("onTabReselected-" + tab.getTag());

                switch (tab.getTag().toString().toUpperCase()) {
                    case "PORTAL":
                        TabFragmentPortal.WVGoGWPortal();
                        break;
                    case "NOTICE":
                        TabFragmentNotice.WVGoGWNotice();
                        break;
                    case "ORGANIZATION":
                        TabFragmentOrg.WVGoGWOrg();
                        break;
                }
            }
        });

        ////
        // 파일 다운로드 Handler 초기화
        fileDownloadHandler = new FileDownloadHandler(this, "TabActivity");



    } //onCreate

    /**
     * Handles two results: 400 from the battery-optimization settings screen, and
     * CAMERA_IMAGE_REQUEST from receipt capture. Any exception inside is caught and only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MOUtils.WriteLog(TAG, "onActivityResult| code:" + requestCode + ", result:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if(requestCode == 400) {
                // isIgnoringBatteryOptimizations exists from API 23. Whether or not the user
                // granted the exemption, checkPermissionAll runs in the end, directly or after a
                // notice dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean isWhiteListing = false;
                    isWhiteListing = pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
                    if (isWhiteListing)
                        checkPermissionAll();
                    else {
                        AlertDialog ad = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.msg_whitelist_option_off))
                                .setMessage(getString(R.string.msg_whitelist_guide_deny))
                                .setPositiveButton(getString(R.string.common_dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPermissionAll();
                                    }
                                }).create();
                        ad.show();
                    }
                }
            } else if(requestCode == CAMERA_IMAGE_REQUEST) {
                // The URI is built with the same "<package>.provider" authority and file used when
                // launching the camera, so the OCR upload reads the image the camera just wrote.
                if (resultCode == RESULT_OK) {
                    Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getCameraFile());
                    ocr.uploadImage(path);

                } else {
                    // For a cancelled or failed capture, the page of the current tab is told to
                    // hide its loading indicator. Configuration, or any other tag, leaves page as
                    // "NA" and reaches the default branch, which only logs.
                    String page = "NA";

                    switch (selectedTabTag.toUpperCase()) {
                        case "PORTAL":
                            page = "Portal";
                            break;
                        case "NOTICE":
                            page = "Notice";
                            break;
                        case "ORGANIZATION":
                            page = "Org";
                            break;
                    }

                    switch (page) {
                        case "Portal":
                            // loadUrl is posted to the WebView's own thread. The inner try is
                            // needed because the outer try does not cover code that runs later
                            // from the post.
                            TabFragmentPortal.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentPortal.webView.loadUrl("javascript: mobile_comm_hideload();");
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                            });
                            break;
                        case "Notice":
                            TabFragmentNotice.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentNotice.webView.loadUrl("javascript: mobile_comm_hideload();");
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                            });
                            break;
                        case "Org":
                            TabFragmentOrg.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TabFragmentOrg.webView.loadUrl("javascript: mobile_comm_hideload();");
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                            });
                            break;
                        default:
                            MOUtils.WriteLog(TAG, "extractReceiptInfo is canceled");
                            break;
                    }
                }

            } //-requestCode
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "onActivityResult| (" + requestCode + ")| catch: " + e.toString());
        }

    } //onActivityResult

    /*
     * Called when physical back button is pressed
     *
     * Back presses are only passed on while the Portal tab is selected
     */
    @Override
    public void onBackPressed() {
        // The comparison ignores case, and because the menu tab never changes selectedTabTag,
        // opening its menu does not alter this rule.
        WriteLog("onBackPressed> tab: " + selectedTabTag);

        if(!selectedTabTag.equalsIgnoreCase("Portal"))
            return;

        super.onBackPressed();

    }

    /*
     * method for external call
     * selects the Portal tab of this Activity
     */
    public static void GoLinkinApp() {
        // Works on the tab bar of the latest created TabActivity. Index 1 is the Portal tab given
        // the build order in onCreate, and selecting it fires onTabSelected, which performs the
        // fragment switch. Before any TabActivity exists, nothing happens.
        MOUtils.WriteLog("TabActivity", "GoLinkinApp");

        if (tabs != null)
            tabs.getTabAt(1).select();
    }

    // 배터리 사용 최적화 제외: DOZE 모드에서 일정 수준의 백그라운드 동작 보증
    private void RequestWhiteListRegistration() {
        // 최초 한번만
        if (!sharedPreferences.getBoolean("IS_REQUEST_WHITELIST", false)) {
            // 최초 한번만
            sharedPreferences.edit().putBoolean("IS_REQUEST_WHITELIST", true).commit();

            // The IS_REQUEST_WHITELIST flag is already committed at this point, so the prompt
            // never repeats even if this dialog is dismissed. Below API 28 no prompt is shown.
            // Choosing OK opens the system exemption screen with request code 400, whose result is
            // handled in onActivityResult. Choosing Cancel shows a notice whose OK starts
            // checkPermissionAll.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9 Pie 이상
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isWhiteListing = false;
                isWhiteListing = pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
                MOUtils.WriteLog(TAG, "isWhiteListing : " + isWhiteListing);
                if (!isWhiteListing) {
                    // DOZE 모드 예외 대상 추가
                    AlertDialog ad = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.msg_whitelist_title))
                            .setMessage(getString(R.string.msg_whitelist_guide))
                            .setPositiveButton(getString(R.string.common_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 400);
                                }
                            })
                            .setNegativeButton(getString(R.string.common_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog ad = new AlertDialog.Builder(TabActivity.this)
                                            .setTitle(getString(R.string.msg_whitelist_option_off))
                                            .setMessage(getString(R.string.msg_whitelist_guide_deny))
                                            .setPositiveButton(getString(R.string.common_dialog_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    checkPermissionAll();
                                                }
                                            }).create();
                                    ad.show();
                                }
                            }).create();
                    ad.show();
                } else
                    checkPermissionAll();
            }
            else // Android 8 Oreo 이하
                checkPermissionAll();
        }
    } //RequestWhiteListRegistration

    //// 함수
    // 1. 토큰 생성
    public String GetMobileToken() {
        // Builds a pipe-delimited plain text and encrypts it with the algorithm chosen by the
        // app_platform resource. Any failure, or an unknown platform, yields "".
        String tk_main = "";
        String tk_text = "";

        try {
            String gwAesKey = "";
            String gwIv = "";
            String gwPk = "";

            String userinfo = MOUtils.GetUserInfoNew(getBaseContext());


            // The time is taken in the fixed GMT+09:00 zone, not the device zone. MONTH is
            // zero-based, hence the +1. DigitFill pads to two digits, so 9:05:02 becomes
            // "_090502".
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
            // |언어코드|Device_ID|현재시간|패키지명|사용자정보|
            tk_text = "||" + MOUtils.GetAppLanguageCode(getBaseContext()) + "|" + sharedPreferences.getString("device_id", "NA") + "|"
                    + cal.get(Calendar.YEAR) + "-" + MOUtils.DigitFill(cal.get(Calendar.MONTH) + 1, 2) + "-" + MOUtils.DigitFill(cal.get(Calendar.DATE), 2) + "_" + MOUtils.DigitFill(cal.get(Calendar.HOUR_OF_DAY), 2) + MOUtils.DigitFill(cal.get(Calendar.MINUTE), 2) + MOUtils.DigitFill(cal.get(Calendar.SECOND), 2) + "|" + getApplicationContext().getPackageName() + "|" + userinfo + "|";
            WriteLog("GetMobileToken> " + tk_text);
            // The three values read from GetGWInfo at indexes 0, 1 and 2 serve as the AES key, the
            // IV and the TripleDES key respectively.
            gwAesKey = MOUtils.GetGWInfo(getBaseContext(), 0);
            gwIv = MOUtils.GetGWInfo(getBaseContext(), 1);
            gwPk = MOUtils.GetGWInfo(getBaseContext(), 2);

            switch (getString(R.string.app_platform)) {
            case "MP": // CP: AES256,  MP: TripleDES
                tk_main = new TripleDesUtils(gwPk, gwIv).encryptText(tk_text);
                break;
            case "CP":
                // Line separators are removed from the encoded output so the token is a single
                // line.
                tk_main = AES256CipherUtils.AES_Encode(tk_text, gwAesKey, gwIv).replaceAll(System.getProperty("line.separator"), "");
                break;
            default:
                break;
            }

            WriteLog("GetMobileToken> token created");

        } catch(Exception ex) {
            WriteLog("GetMobileToken-CATCH: " + ex.toString());
            tk_main = "";
        }

        return tk_main;

    } //GetMobileToken

    /**
     * Keeps the WebView's existing user agent and appends a fixed suffix. Calling it twice on the
     * same WebView appends the suffix twice.
     */
    public void AddUserAgent(WebView g_web) {
        g_web.getSettings().setUserAgentString(g_web.getSettings().getUserAgentString() + " com.covision.moapp(android) /COVI_HYBRID(ANDROID)");
    } //AddUserAgent

    /**
     * Static, and clears only the three web fragments. Configuration has no WebView here.
     */
    public static void ClearCacheAndCookies() {
        MOUtils.WriteLog("TabActivity", "ClearCacheAndCookies");
        TabFragmentPortal.ClearCacheAndCookies();
        TabFragmentNotice.ClearCacheAndCookies();
        TabFragmentOrg.ClearCacheAndCookies();
    } //ClearCacheAndCookies

    // 5. Reset Nousedtime
    /*
     * 해당 액티비티의 Nousedtime 리셋
     *
     */
    public void ResetNousedtimeTab() {
        // Public entry point that logs and then delegates to BaseActivity.ResetNousedtime.
        WriteLog("ResetNousedtimeTab");
        ResetNousedtime();
    } //ResetNousedtimeTab

    // 6. 앱 종료
    /*
     * 앱 종료
     *
     */
    public void CloseAppTab() {
        // Public entry point that logs and then delegates to BaseActivity.CloseApp.
        WriteLog("CloseApp");
        CloseApp();
    } //CloseAppTab

    /*
     * 게이트웨이 페이지 이동 로그 남기기
     *
     */
    public void PageMoveLog(String pageurl) {
        WriteLog("PageMoveLog| pageurl: " + pageurl);

        try {
            // Nothing is sent unless the GWStatus policy is on. Any exception is caught and only
            // logged.
            boolean useLog = MOUtils.GetPolicy("GWStatus", TabActivity.this);
            if (useLog) {
                String postData = "";

                // Builds an object-literal-style text with unquoted keys and double-quoted values.
                // The device id and the URL are inserted as they are, without escaping.
                postData = "{";
                postData += "DvcId:\"" + MOUtils.getDeviceID(getBaseContext()) + "\",";
                postData += "FullURL:\"" + pageurl + "\"";
                postData += "}";

                String url = sharedPreferences.getString("push_server", "NA");
                if (url.equals("NA")) {
                    WriteLog("PageMoveLog| push_server invalid!!");
                    return;
                }

                // Removes one trailing slash from push_server before appending the url_log_gwurl
                // resource, so a base ending in "/" and a path starting with "/" do not double the
                // slash.
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);

                url += getString(R.string.url_log_gwurl);

                // The server's reply is only logged, and the method returns nothing either way.
                String result = MOUtils.HttpPostRequestEnc(url, postData);
                WriteLog("PageMoveLog| response: " + result);
            }
        } catch (Exception e) {
            WriteLog("PageMoveLog| CATCH: " + e.toString());
        }
    }

    // 전자결재 서버 Url인지 체크
    // 연결 서버 url과 입력 받은 url과 비교
    public static boolean CheckGWServer(String url) {
        // Returns true when the gateway host stored in gw_server appears anywhere in the URL text.
        // If gw_server is unset, "NA" parses to a URI with no host, indexOf(null) throws, and the
        // catch returns false. A null url ends the same way.
        boolean isGWSrv = false;

        try {
            // SharedPreferences에 저장되어 있는 gw_server 값 받기
            Uri cur_gw_uri = Uri.parse(BaseActivity.sharedPreferences.getString("gw_server", "NA"));
            String gw_host = cur_gw_uri.getHost();

            // Java Script인 경우 페이지 링크를 return 받기 위해서 필요
            url = (url.toLowerCase().indexOf("#") > -1 && !url.toLowerCase().endsWith("=dialog")) ?
                    url.split("#")[url.split("#").length - 1] : url;

            // Before this test, a URL containing '#' that does not end in "=dialog" is cut to the
            // text after its last '#'. For example, "a#b#c" is checked as "c". Trailing empty
            // parts are dropped by split, so "abc#" is checked as "abc".
            if (url.indexOf(gw_host) > -1)
                isGWSrv = true;

        } catch (Exception e) {
            MOUtils.WriteLog("TabActivity", "CheckGWServer-catch: " + e.toString());
        }

        return isGWSrv;
    } // CheckGWServer(String)

    /**
     * Changes the icon of tab 0 (the menu tab) through the TabLayout that owns the given tab.
     * Below Lollipop the icon is left unchanged. A layout whose root is not a RelativeLayout with
     * an ImageView first child throws, and the catch only logs it.
     */
    private void changeMenuDrawable(String type, TabLayout.Tab tab) {

        try {
            RelativeLayout layout = (RelativeLayout) tab.parent.getTabAt(0).getCustomView();
            ImageView imageView = (ImageView) layout.getChildAt(0);

            if(type.equalsIgnoreCase("Y")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView.setImageResource(R.drawable.icon_tab1_menu_off);
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView.setImageResource(R.drawable.icon_tab1_menu_disabled);
                }
            }

        } catch (Exception e) {
            WriteLog("changeMenuDrawable| catch: " + e.toString());
        }
    }

    /**
     * Derives the name from the active fragment's toString: it splits on spaces, takes the fourth
     * token, and maps known tag tokens to lower-case names. Configuration, or any token not
     * listed, gives "".
     */
    public String presentActiveView() {
        String result = "";
        String activeView = active.toString().split(" ")[3];

        switch (activeView) {
            case "Portal}":
                result = "portal";
                break;
            case "Notice}":
                result = "notice";
                break;
            case "Organization}":
                result = "organization";
                break;
        }

        MOUtils.WriteLog("TabActivity", "getPresentActiveView called | activeTab = " + result);
        return result;

    } //presentActiveView

    /**
     * Two conditions must both hold. The server flag use_voicerecognition must equal "Y" exactly,
     * case-sensitive. Then the user setting config_ul_voice must be true, and it defaults to true
     * when never saved.
     */
    public boolean GetVoiceRecognitionUse() {
        boolean result = false;

        try {
            String useVoiceRecognition = sharedPreferences.getString("use_voicerecognition", "NA");

            if (useVoiceRecognition.equals("Y")) { // 음성인식-1단계 조건 만족
                result = sharedPreferences_config.getBoolean("config_ul_voice", true);

            }
        } catch (Exception e) {
            MOUtils.WriteLog("TabActivity", "GetVoiceRecognitionUse|catch : " + e);
        }

        return result;
    } //GetVoiceRecognitionUse

    public void checkRecordAudioPermission() {
        // If the microphone is already granted, recognition starts immediately. Otherwise the
        // current session is stopped, so the page gets the stop marker, and the permission
        // request's result arrives in onRequestPermissionsResult, which starts recognition on
        // grant.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceRecognition();

        } else {
            stopVoiceRecognition();

            ActivityCompat.requestPermissions(TabActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSIONS_REQUEST);
        }
    }//checkRecordAudioPermission

    public int checkCameraPermission() {
        // Returns the status as it was before any request, so callers see DENIED while the dialog
        // is showing. A later grant is only logged in onRequestPermissionsResult and does not
        // resume the caller's action.
        int permission = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(TabActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
        }

        return permission;
    }//checkCameraPermission

    public void checkLocationPermission(String callFrom) {
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // On a later grant, onRequestPermissionsResult rebuilds the caller name from
            // selectedTabTag instead of using this callFrom.
            LocationUtils.StartLocation(callFrom, getBaseContext());

        } else {
            ActivityCompat.requestPermissions(TabActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        }
    }//checkLocationPermission

    /**
     * Cancels the current recognizer but keeps the object, since voiceRecognition destroys it
     * before creating the next one. It then sends the "**stop" marker to the current tab's page.
     * Configuration receives no callback.
     */
    public void stopVoiceRecognition() {
        MOUtils.WriteLog(TAG, "Stop VoiceRecognition Listening");

        try {
            runOnUiThread(new Runnable() {
                // The page receives this through the same callback as the "**no_speech" and
                // "**no_match" markers from onError, and tells them apart by value.
                String stopMessage = "**stop";
                public void run() {
                    try {
                        if (moRecognizer != null)
                            moRecognizer.speechRecognizer.cancel();

                        String page = "NA";

                        switch (selectedTabTag.toUpperCase()) {
                            case "PORTAL":
                                page = "Portal";
                                break;
                            case "NOTICE":
                                page = "Notice";
                                break;
                            case "ORGANIZATION":
                                page = "Org";
                                break;
                        }

                        switch (page) {
                            case "Portal":
                                TabFragmentPortal.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MOUtils.WriteLog(TAG, " PORTAL : voicerecognitionstop_callback('" + stopMessage + "');");
                                        TabFragmentPortal.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + stopMessage + "');");
                                    }
                                });
                                break;
                            case "Notice":
                                TabFragmentNotice.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MOUtils.WriteLog(TAG, "NOTICE : voicerecognitionstop_callback('" + stopMessage + "');");
                                        TabFragmentNotice.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + stopMessage + "');");
                                    }
                                });
                                break;
                            case "Org":
                                TabFragmentOrg.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MOUtils.WriteLog(TAG, "ORGANIZATION : voicerecognitionstop_callback('" + stopMessage + "');");
                                        TabFragmentOrg.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + stopMessage + "');");
                                    }
                                });
                                break;
                        }

                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "VoiceRecognition Stop| catch: " + e.toString());
                    }
                }
            });

        } catch(Exception e) {
            MOUtils.WriteLog(TAG, "VoiceRecognition Stop-catch: " + e.toString());
        }

    } //stopVoiceRecognition

    /**
     * The target page name is worked out from selectedTabTag on the calling thread, before
     * switching to the UI thread. The recognizer itself is created on the UI thread. If another
     * app is in front, recognition is stopped instead of started.
     */
    public void voiceRecognition() {
        MOUtils.WriteLog(TAG, "voiceRecognition");

        String page = "";

        // Configuration, or any other tag, leaves page as "".
        switch (selectedTabTag.toUpperCase()) {
            case "PORTAL":
                page = "Portal";
                break;
            case "NOTICE":
                page = "Notice";
                break;
            case "ORGANIZATION":
                page = "Org";
                break;
        }

        try {
            final String finalPage = page;

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if(isApplicationSentToBackground(getApplicationContext()))
                            stopVoiceRecognition();
                        else {
                            // The previous recognizer is destroyed first, releasing its service.
                            if (moRecognizer != null && moRecognizer.speechRecognizer != null)
                                moRecognizer.speechRecognizer.destroy();
                            moRecognizer = new MORecognizer(finalPage);
                        }

                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "voiceRecognition| catch: " + e.toString());
                    }
                }
            });
        } catch(Exception e) {
            MOUtils.WriteLog(TAG, "voiceRecognition-catch: " + e.toString());
        }

    } //voiceRecognition()

    /**
     * The current recognition session. It is null until the first start and is replaced on every
     * start.
     */
    MORecognizer moRecognizer;

    /**
     * Starts listening as soon as it is constructed and reports back to the pages. Its callbacks
     * choose the page by selectedTabTag at callback time, not by from.
     */
    private class MORecognizer implements RecognitionListener {
        private String TAGREC = "RecognizerHandler";

        private SpeechRecognizer speechRecognizer = null;

        // from: (Portal, Notice, Org)
        String from = "";

        /**
         * SpeechRecognizer must be created on the main thread, which voiceRecognition ensures. Any
         * failure during setup is caught and only logged, so no callback reaches the page in that
         * case.
         */
        public MORecognizer(String _from) {
            MOUtils.WriteLog(TAGREC, "MORecognizer-from: " + _from);

            // from: (Portal, Notice, Org)
            from = _from;

            try {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(TabActivity.this);
                speechRecognizer.setRecognitionListener(this);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Requests Korean with the web-search language model and up to five candidate
                // phrases.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR");
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                MOUtils.WriteLog(TAGREC, "MORecognizer-intent");

                speechRecognizer.startListening(intent);
                MOUtils.WriteLog(TAGREC, "MORecognizer-startListening");

            } catch(Exception e) {
                MOUtils.WriteLog(TAGREC, "MORecognizer-catch: " + e.toString());
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            MOUtils.WriteLog(TAGREC, "onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            MOUtils.WriteLog(TAGREC, "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            MOUtils.WriteLog(TAGREC, "onRmsChanged");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            MOUtils.WriteLog(TAGREC, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            MOUtils.WriteLog(TAGREC, "onEndOfSpeech");
        }

        /**
         * Every error code is mapped to a message, but only speech timeout and no match are
         * forwarded to the page. Other errors are only logged.
         */
        @Override
        public void onError(int error) {
            MOUtils.WriteLog(TAGREC, "onError| error: " + error);
            String message = "";

            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO: //3
                    message = "audio_error";
                    break;
                case SpeechRecognizer.ERROR_CLIENT: //5
                    message = "client_error";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: //6
                    message = "**no_speech";
                    break;
                case SpeechRecognizer.ERROR_NETWORK: //2
                    message = "network_error";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: //1
                    message = "network_timeout";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH: //7
                    message = "**no_match";
                    break;
                case SpeechRecognizer.ERROR_SERVER: //4
                    message = "error_server";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: //8
                    message = "busy_service";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: //9
                    message = "permission_error";
                    break;
                default:
                    message = "etc";
                    break;
            }

            if(error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) { // 무응답/불일치 오류만 콜백 호출
                // 6, 7
                MOUtils.WriteLog("TabActivity", "Callback errorMessage : " + message);

                switch (selectedTabTag.toUpperCase()) {
                    case "PORTAL":
                        // A separate final copy per case is needed because the anonymous Runnable
                        // can only capture effectively final locals.
                        final String errorMessage = message;
                        TabFragmentPortal.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                MOUtils.WriteLog("TabActivity", "errorvoicerecognition_callback('" + errorMessage + "');");
                                TabFragmentPortal.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + errorMessage + "');");
                            }
                        });
                        break;
                    case "NOTICE":
                        final String errorMessage1 = message;
                        TabFragmentNotice.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                MOUtils.WriteLog("TabActivity", "errorvoicerecognition_callback('" + errorMessage1 + "');");
                                TabFragmentNotice.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + errorMessage1 + "');");
                            }
                        });
                        break;
                    case "ORGANIZATION":
                        final String errorMessage2 = message;
                        TabFragmentOrg.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                MOUtils.WriteLog("TabActivity", "errorvoicerecognition_callback('" + errorMessage2 + "');");
                                TabFragmentOrg.webView.loadUrl("javascript: mobile_comm_voicerecognition_callback('" + errorMessage2 + "');");
                            }
                        });
                        break;
                }
            }
        }

        /**
         * Logs every bundle entry, then sends all recognized candidates to the current tab's page
         * through its WVVoiceReturn.
         */
        @Override
        public void onResults(Bundle results) {
            MOUtils.WriteLog(TAGREC, "onResults");

            Set keySet = results.keySet();
            final int resultIndex = 0;

            for (int i = 0; i < keySet.size(); i++) {
                MOUtils.WriteLog(TAGREC, "onResults| results: " + results.get(keySet.toArray()[i].toString()));
            }

            // Index 0 here is the first key in the bundle's key set, whatever it is, and serves
            // logging only. The text sent to the page comes from RESULTS_RECOGNITION below.
            MOUtils.WriteLog(TAGREC, "onResults| results[0]: " + results.get(keySet.toArray()[resultIndex].toString()));
            MOUtils.WriteLog(TAGREC, "onResults| result: " + String.valueOf((results.get(keySet.toArray()[resultIndex].toString()))));
            // The recognised candidates (RESULTS_RECOGNITION) are turned into text with
            // String.valueOf. A list prints as "[hello, hallo]", so after the brackets are cut the
            // page receives "hello, hallo", which is every candidate joined by ", ".
            String result = String.valueOf(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));

            // Removes the list's enclosing brackets, so an empty list "[]" becomes "".
            result = result.substring(1,result.length()-1); //[] 제거
            MOUtils.WriteLog(TAGREC, "onResults| result: " + result);

            switch (selectedTabTag.toUpperCase()) {
                case "PORTAL":
                    TabFragmentPortal.WVVoiceReturn(result);
                    break;
                case "NOTICE":
                    TabFragmentNotice.WVVoiceReturn(result);
                    break;
                case "ORGANIZATION":
                    TabFragmentOrg.WVVoiceReturn(result);
                    break;
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            MOUtils.WriteLog(TAGREC, "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            MOUtils.WriteLog(TAGREC, "onEvent");
        }
    }   //MORecognizer class

    //Interface 정의 스스로 초기설정 여부 결정
    public boolean checkVoiceRecognitionUsageStatus() {
        // Same two-stage check as GetVoiceRecognitionUse, except the server flag is compared
        // ignoring case. For example, "y" passes here but fails there.
        boolean useStatus = false;

        try {
            String stage1status = sharedPreferences.getString("use_voicerecognition", "NA");

            if (stage1status.equalsIgnoreCase("Y")) {
                useStatus = sharedPreferences_config.getBoolean("config_ul_voice", true);
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "checkVoiceRecognitionUsageStatus - catch : " + e);
        }

        return useStatus;
    } //checkVoiceRecognitionUsageStatus

    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top task. The result is true only when a top task exists and its top
        // activity belongs to another package. An empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;

            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    } //isApplicationSentToBackground

    /**
     * Flags BaseActivity that a file picker/camera is in use, creates a new OCR helper, and
     * launches the camera only when PermissionUtils reports that storage-read and camera are
     * available. Otherwise, a denial comes back under CAMERA_PERMISSIONS_REQUEST and hides the
     * page loader, while a grant is only logged, so the capture must be started again.
     */
    public void extractReceiptInfo() {
        FromFileSelector = true;

        ocr = new ReceiptOCR(getApplicationContext());

        if (PermissionUtils.requestPermission(this, CAMERA_PERMISSIONS_REQUEST, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes through a FileProvider content URI for getCameraFile, and the
            // read-grant flag lets the camera app access that URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getCameraFile()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(intent, CAMERA_IMAGE_REQUEST);

        }
    } //extractReceiptInfo

    /**
     * Both the camera launch and the result handler call this, so they resolve the same file.
     */
    public File getCameraFile() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return new File(dir, FILE_NAME);
    } //getCameraFile

    /**
     * Marshals BaseActivity.ProgressCircleON to the UI thread, so callers on any thread can use
     * it. Errors are logged, not rethrown.
     */
    public void LodingProgressCircleON() {
        MOUtils.WriteLog(TAG, "LodingProgressCircleON");

        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ProgressCircleON();

                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "LodingProgressCircleON| catch: " + e.toString());
                    }
                }
            });
        } catch(Exception e) {
            MOUtils.WriteLog(TAG, "LodingProgressCircleON-catch: " + e.toString());
        }
    } //LodingProgressCircleON

    /**
     * Marshals BaseActivity.ProgressCircleOFF to the UI thread in the same way as the ON variant.
     */
    public void LodingProgressCircleOFF() {
        MOUtils.WriteLog(TAG, "LodingProgressCircleON");

        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ProgressCircleOFF();

                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "LodingProgressCircleON| catch: " + e.toString());
                    }
                }
            });
        } catch(Exception e) {
            MOUtils.WriteLog(TAG, "LodingProgressCircleON-catch: " + e.toString());
        }

    } //LodingProgressCircleOFF

    /**
     * Runs permissionCheck only once per install. The IS_REQUEST_PERMISSON flag is committed
     * first, so later calls from the battery-exemption paths do nothing.
     */
    public void checkPermissionAll() {
        // 최초 한번만
        if (!sharedPreferences.getBoolean("IS_REQUEST_PERMISSON", false)) {

            sharedPreferences.edit().putBoolean("IS_REQUEST_PERMISSON", true).commit();

            permissionCheck();
        }
    }

    private void permissionCheck() {
        // Only storage write is requested here. Microphone, camera and location are requested when
        // their features are used.
        String[] PERMISSIONS = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        permission = new PermissionSupport(this, this, PERMISSIONS);

        if (!permission.checkPermission()) {
            permission.requestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch looks only at grantResults[0], and an empty array (cancelled request) counts
        // as denied.
        switch (requestCode) {
        case RECORD_AUDIO_PERMISSIONS_REQUEST:
            // On a microphone grant, the recognition that checkRecordAudioPermission could not
            // start is started now. A denial shows a toast and nothing else.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MOUtils.WriteLog(TAG, "Permission granted ");
                voiceRecognition();
            } else {
                MOUtils.WriteLog(TAG, "Permission denied");
                Toast.makeText(getBaseContext(), getString(R.string.voice_permission_deny_msg), Toast.LENGTH_SHORT).show();
            }
            break;
        case CAMERA_PERMISSIONS_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MOUtils.WriteLog(TAG, "Permission granted ");
                // 권한 획득 실패
            } else {
                // A camera denial tells the current tab's page to hide its loading indicator, the
                // same as a cancelled capture. Configuration gets nothing.
                MOUtils.WriteLog(TAG, "Permission denied");

                String page = "NA";

                switch (selectedTabTag.toUpperCase()) {
                    case "PORTAL":
                        page = "Portal";
                        break;
                    case "NOTICE":
                        page = "Notice";
                        break;
                    case "ORGANIZATION":
                        page = "Org";
                        break;
                }

                switch (page) {
                    case "Portal":
                        TabFragmentPortal.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TabFragmentPortal.webView.loadUrl("javascript: mobile_comm_hideload();");
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }
                        });
                        break;
                    case "Notice":
                        TabFragmentNotice.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TabFragmentNotice.webView.loadUrl("javascript: mobile_comm_hideload();");
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }
                        });
                        break;
                    case "Org":
                        TabFragmentOrg.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TabFragmentOrg.webView.loadUrl("javascript: mobile_comm_hideload();");
                                } catch (Exception er) {
                                    er.printStackTrace();
                                }
                            }
                        });
                        break;
                }
            }
            break;
        case LOCATION_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MOUtils.WriteLog(TAG, "Permission granted ");
                // LocationUtils receives "ORG" for the Organization tab and the upper-case tag
                // otherwise. The first assignment is always overwritten.
                String callFrom = selectedTabTag.toUpperCase();

                if(selectedTabTag.toUpperCase().equals("ORGANIZATION"))
                    callFrom = "ORG";
                else
                    callFrom = selectedTabTag.toUpperCase();

                LocationUtils.StartLocation(callFrom, getBaseContext());
            } else {
                // On denial the page still gets a reply, with coordinates 0.0/0.0 and the current
                // time. On "CP" it receives {lat:"0.0",lon:"0.0",time:"…"}, and otherwise
                // "0.0||0.0 ||" followed by the time. On Configuration, callFrom matches no case
                // and nothing is sent.
                MOUtils.WriteLog(TAG, "Permission denied");
                String callFrom = selectedTabTag.toUpperCase();

                String jsondata = "";
                String latlng = "";
                String param = "";

                String mylat = "0.0";
                String mylon = "0.0";
                latlng = mylat + "||" + mylon + " ||";

                jsondata = "";
                jsondata += "{";
                jsondata += "lat:\"" + mylat + "\",";
                jsondata += "lon:\"" + mylon + "\",";
                jsondata += "time:\"" + dtNow.format(System.currentTimeMillis()) + "\"";
                jsondata += "}";

                param = latlng + dtNow.format(System.currentTimeMillis());

            switch (callFrom) {
                case "PORTAL":
                case "NOTICE":
                case "ORGANIZATION":
                    Context context = getBaseContext();

                    try {

                        // Unlike the other page calls, these loadUrl calls run directly rather
                        // than being posted to the WebView, so they rely on this callback running
                        // on the UI thread.
                        if (context.getString(R.string.app_platform).equals("CP")) { //CP
                            if(selectedTabTag.toUpperCase().equals("PORTAL"))
                                TabFragmentPortal.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + jsondata + "');");
                            else if(selectedTabTag.toUpperCase().equals("NOTICE"))
                                TabFragmentNotice.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + jsondata + "');");
                            else if(selectedTabTag.toUpperCase().equals("ORGANIZATION"))
                                TabFragmentOrg.webView.loadUrl("javascript: mobile_attendance_callapplocation_callback('" + jsondata + "');");


                        } else {
                            if(selectedTabTag.toUpperCase().equals("PORTAL"))
                                TabFragmentPortal.webView.loadUrl("javascript: CallLocationCallback('" + param + "');");
                            else if(selectedTabTag.toUpperCase().equals("NOTICE"))
                                TabFragmentNotice.webView.loadUrl("javascript: CallLocationCallback('" + param + "');");
                            else if(selectedTabTag.toUpperCase().equals("ORGANIZATION"))
                                TabFragmentOrg.webView.loadUrl("javascript: CallLocationCallback('" + param + "');");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                } //switch-call_from-end
            } // else-end
        } //switch-requestCode-end
    } //onRequestPermissionsResult

    /**
     * BaseActivity hook: the layout to inflate for this screen.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_tab;
    }

    /**
     * BaseActivity hook: no toolbar title is supplied.
     */
    @Override
    protected String getToolbarTitle() {
        return null;
    }

    /**
     * BaseActivity hook: 0 is given as the toolbar resource id.
     */
    @Override
    protected int getToolbarResourceId() {
        return 0;
    }


}
