/*
 * Hosts a WebView tab that loads a groupware web portal, answers JavaScript calls from its pages
 * with native actions, and returns captured photos, videos, recordings or picked files to HTML
 * file inputs. onCreateView configures the WebView and builds the start URL from the stored
 * gw_server plus a platform- and widget-dependent path; a pending push link overrides that URL.
 * WVLoadURL adds a mobiletoken header only when IsGWHost matches the remembered groupware host.
 * WVClient sends dial, mail, SMS and non-groupware http links outside the WebView, while
 * WVChromeClient handles alerts, progress and the file chooser that onActivityResult completes.
 * The WebView, context, URL, host and left-menu flag are static, so the static helpers act on
 * whichever instance last ran onCreateView.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.telvidor.handler.FileDownloadHandler;
import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted by TabActivity: many calls cast getActivity() to TabActivity, and attaching it to
 * another activity makes those casts throw ClassCastException.
 */
public class TabFragmentPortal extends Fragment {
    private  static final String TAG = "TabFragmentPortal";
    /**
     * Shared by every static helper below; it is assigned in onCreateView, and the static helpers
     * check it for null before use.
     */
    public static WebView webView;
    private  ViewGroup rootView = null;
    /**
     * Pending HTML file-input callback for the pre-Lollipop openFileChooser path; it is set when
     * the chooser opens and consumed once in onActivityResult.
     */
    private ValueCallback<Uri> filePathCallbackNormal = null;
    /**
     * Pending callback for onShowFileChooser on API 21+; onActivityResult delivers the chosen URIs
     * to it and then nulls it.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop = null;
    /**
     * Ties the chooser's result back to onActivityResult; any other request code is passed
     * straight to super.
     */
    private static final int ACT_RESULT_INPUT_FILE_REQUEST_CODE = 100;
    /**
     * FileProvider URIs of the capture target files; onShowFileChooser sets them and
     * onActivityResult rebuilds them from the stored paths.
     */
    private Uri mCapturedImageURI;
    private Uri mCapturedMoveURI;
    private Uri mCapturedRecURI;
    /**
     * Absolute paths of the temp files created before the chooser opens; onActivityResult checks
     * which one is non-empty to learn what was captured.
     */
    String currentPhotoPath;
    String currentMovPath;
    String currentRecPath;
    /**
     * Holds "NA" until onCreateView finds a stored gw_server; _mo_url_host is the host that
     * IsGWHost compares every URL against.
     */
    private static String _mo_url = "NA";
    private static String _mo_url_host = "NA";
    /**
     * Set by the page through SetOpenLeftMenu or by WVOpenLeftMenu and WVCloseLeftMenu; BackEvent
     * reads it to close the menu instead of navigating back.
     */
    private static boolean _bOpenLeftMenu = false;
    /**
     * Captured in onCreateView so static helpers can read string resources, and cast to
     * TabActivity in WVLoadURL2.
     */
    private static Context context_mo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reading and then removing the push link consumes it once; commit writes synchronously,
        // so onResume right after creation finds it gone and does not load it a second time.
        String fcm_url = BaseActivity.sharedPreferences.getString("FCM_ShouldBeGoingto", "");
        BaseActivity.sharedPreferences.edit().remove("FCM_ShouldBeGoingto").commit();

        MOUtils.WriteLog(TAG, "onCreateView-link:" + fcm_url);

        // Stored before anything else, because the static helpers and the bridge read it for the
        // app_platform resource.
        context_mo = getContext();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_portal, container, false);
        webView = rootView.findViewById(R.id.wv_portal);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // MIXED_CONTENT_COMPATIBILITY_MODE exists only from Lollipop, hence the version guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(false);
        // Fixing text zoom at 100 keeps page text size independent of the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        // Every non-DOWN event returns true, so the key-up of BACK is also swallowed; BACK on DOWN
        // goes to BackEvent, and every other key returns false so the WebView still receives it.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    BackEvent();
                    return true;
                } else {
                    return false;
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch restarts TabActivity's idle timer through ResetNousedtime.
                if (event.getPointerCount() > 0) {
                    ((TabActivity) getActivity()).ResetNousedtime();
                }

                // Taking focus on down and up lets the WebView receive key events, which the BACK
                // listener above depends on; returning false leaves the touch itself to the
                // WebView.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        }) ;

        // Downloads go to the activity's fileDownloadHandler, whose receiver onDestroyView stops.
        webView.setDownloadListener(((TabActivity)getActivity()).fileDownloadHandler);
        // The same bridge class is registered under two JavaScript names, so pages using either
        // name reach the same methods; the two instances share only the static fields.
        webView.addJavascriptInterface(new WVWebToApp(), "covimoapp");
        webView.addJavascriptInterface(new WVWebToApp(), "HybridApp");
        webView.setWebChromeClient(new WVChromeClient());
        webView.setWebViewClient(new WVClient());

        // Before Lollipop, CookieSyncManager must exist before onPageFinished and
        // ClearCacheAndCookies call its getInstance and sync.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getActivity());
        }

        ((TabActivity)getActivity()).AddUserAgent(webView);
        //로컬 디버깅 (디버그 빌드에서만)
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Stays empty when there is no gw_server and no push link, and WVLoadURL is then called
        // with "".
        String covi_url = "";
        String gw_server = BaseActivity.sharedPreferences.getString("gw_server", "NA");
        // The CP portal path is the default; the MP branch replaces it before its own widget
        // switch.
        String url = getString(R.string.cp_url_gw_portal);
        MOUtils.WriteLog(TAG, "페이지 이동-mobileUrl:" + gw_server);
        if (!gw_server.equals( "NA")) {
            //현재 어플리케이션 플랫폼 상태 CP인 경우
            if (getString(R.string.app_platform).equals("CP")) {
                // A widget value of mail, approval or schedule picks a deeper path, while notice,
                // org and config select tabs 2, 3 and 4 and keep the portal path; for example,
                // "mail" on CP gives gw_server followed by the cp_url_gw_mail string.
                if(!MainActivity.widgetValue.equals("")){
                    switch(MainActivity.widgetValue){
                        case "mail":
                            url = getString(R.string.cp_url_gw_mail);
                            break;
                        case "approval":
                            url = getString(R.string.cp_url_gw_approval);
                            break;
                        case "schedule":
                            url = getString(R.string.cp_url_gw_schedule);
                            break;
                        case "notice":
                            TabActivity.tabs.getTabAt(2).select();
                            break;
                        case "org":
                            TabActivity.tabs.getTabAt(3).select();
                            break;
                        case "config":
                            TabActivity.tabs.getTabAt(4).select();
                            break;
                    }
                    MOUtils.WriteLog(TAG, "페이지 이동 - widgetValue:" + MainActivity.widgetValue);
                }
            } else {
                // Mirrors the CP branch with the mp_ resources; any other widget value leaves the
                // portal path.
                url = getString(R.string.mp_url_gw_portal);
                if(!MainActivity.widgetValue.equals("")){
                    switch(MainActivity.widgetValue){
                        case "mail":
                            url = getString(R.string.mp_url_gw_mail);
                            break;
                        case "approval":
                            url = getString(R.string.mp_url_gw_approval);
                            break;
                        case "schedule":
                            url = getString(R.string.mp_url_gw_schedule);
                            break;
                        case "notice":
                            TabActivity.tabs.getTabAt(2).select();
                            break;
                        case "org":
                            TabActivity.tabs.getTabAt(3).select();
                            break;
                        case "config":
                            TabActivity.tabs.getTabAt(4).select();
                            break;
                    }
                    MOUtils.WriteLog(TAG, "페이지 이동 - widgetValue:" + MainActivity.widgetValue);
                }
            }

            // Cleared so that a later recreation of this fragment does not repeat the same widget
            // jump.
            MainActivity.widgetValue = "";
            covi_url = gw_server + url;
            MOUtils.WriteLog(TAG, "페이지 이동-url:" + covi_url);

            //전역 변수에 현재 url 저장한다
            _mo_url = covi_url;
            // The host of the composed URL becomes the reference for IsGWHost, which decides where
            // the token header and the mobilepcview token go.
            _mo_url_host = Uri.parse(covi_url).getHost();
        }

        //푸시 받아서 바로 가는 주소가 있으면
        if(fcm_url != null && !fcm_url.isEmpty()){
            // The push link replaces the URL, but _mo_url_host keeps the groupware host, so the
            // token header is sent only if the push link's host matches it.
            covi_url = fcm_url;
        }

        //포탈 페이지 호출
        WVLoadURL(covi_url);

        return rootView;
    }

    //fragment 변경시 호출
    @Override
    public void onDestroyView(){
        // Stops the download receiver, resets the idle timer, halts loading and clears cache and
        // cookies before super, so a recreated tab does not reuse this session's cache or cookies.
        FileDownloadHandler.stopReceiver();
        ((TabActivity) getActivity()).ResetNousedtime();
        webView.stopLoading();
        ClearCacheAndCookies();
        super.onDestroyView();
    }

    //다시 시작될 때 호출함
    @Override
    public void onResume() {
        // Handles a push link that arrives while the fragment is still alive; the same
        // read-then-remove step as onCreateView keeps it from loading twice.
        super.onResume();

        String fcm_ShouldBeGoingto = BaseActivity.sharedPreferences.getString("FCM_ShouldBeGoingto", "");
        BaseActivity.sharedPreferences.edit().remove("FCM_ShouldBeGoingto").commit();

        MOUtils.WriteLog(TAG, "onResume-link:" + fcm_ShouldBeGoingto);
        if(!fcm_ShouldBeGoingto.isEmpty()){
            WVLoadURL(fcm_ShouldBeGoingto);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super is called here for every request code; only the file chooser code gets further
        // handling.
        MOUtils.WriteLog(TAG, "onActivityResult| requestCode:" + requestCode + ", resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACT_RESULT_INPUT_FILE_REQUEST_CODE){
            // Set whenever the chooser result arrives, whichever outcome follows.
            BaseActivity.FromFileSelector = true;

            //촬영용 임시 파일이 준비되지 않았으면(화면 재생성 등) 빈 경로로 처리
            File File_currentPhotoPath = new File(currentPhotoPath != null ? currentPhotoPath : "");
            // A null path becomes File(""), whose exists() is false, so a capture path lost with a
            // recreated fragment counts as nothing captured.
            boolean isExistPhotoFile = File_currentPhotoPath.exists();
            File File_currentMovPath = new File(currentMovPath != null ? currentMovPath : "");
            boolean isExistMovFile = File_currentMovPath.exists();
            File File_currentRecPath = new File(currentRecPath != null ? currentRecPath : "");
            boolean isExistRecFile = File_currentRecPath.exists();


            //Lollipop 이상 버젼
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With no pending callback there is nobody to answer, so the result is ignored.
                if (filePathCallbackLollipop == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                // The empty array is what the callback receives when nothing usable came back,
                // such as a cancelled chooser or a capture that wrote no bytes.
                Uri[] results = new Uri[]{};

                // All three temp files already exist as zero-length files, so the length check
                // picks the one the capture app actually wrote, tried in the order photo, video,
                // recording; for example, after recording a video the photo file is 0 bytes and
                // the video file is not, so results holds only the video URI.
                if (resultCode == Activity.RESULT_OK) {
                    //카메라/동영상/녹음은 결과 intent 가 없거나 비어서 돌아온다
                    if (data == null || (data.getClipData() == null && data.getData() == null)) {
                        //촬영한 이미지가 있다면,
                        if ( isExistPhotoFile && File_currentPhotoPath.length() != 0) {
                            // The URI is rebuilt from the file instead of reusing the one handed
                            // to the camera, since the fields could have been reset.
                            mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", File_currentPhotoPath);
                            results = new Uri[]{mCapturedImageURI};
                        }
                        //촬영한 동영상이 있다면,
                        else if (isExistMovFile && File_currentMovPath.length() != 0){
                            mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", File_currentMovPath);
                            results = new Uri[]{mCapturedMoveURI};
                        }
                        //녹음 파일이 있으면,
                        else if (isExistRecFile && File_currentRecPath.length() != 0) {
                            mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", File_currentRecPath);
                            results = new Uri[]{mCapturedRecURI};
                        }

                        filePathCallbackLollipop.onReceiveValue(results);
                        filePathCallbackLollipop = null;
                    } else {
                        // 여러 파일 업로드
                        if (data.getClipData() != null) {
                            // ClipData carries a multi-selection from the document picker; three
                            // picked files give a results array of length 3, in picker order.
                            int numOfFile = data.getClipData().getItemCount();
                            results = new Uri[numOfFile];
                            for (int i = 0; i < numOfFile; i++) {
                                results[i] =  data.getClipData().getItemAt(i).getUri();
                            }

                            filePathCallbackLollipop.onReceiveValue(results);
                            filePathCallbackLollipop = null;
                        }
                        //파일 한개 업로드
                        else if (data.getData() != null) {
                            // A single selection comes back through getData only.
                            results = new Uri[]{data.getData()};
                            filePathCallbackLollipop.onReceiveValue(results);
                            filePathCallbackLollipop = null;
                        }
                    }
                }
                else if(resultCode == Activity.RESULT_CANCELED){
                    //에러나 강제 종료일 경우
                    filePathCallbackLollipop.onReceiveValue(results);
                }
            } else {   //Lollipop 미만 버젼
                // Before Lollipop one URI or null is delivered; null is used when the result is
                // not OK or carries no intent.
                if (filePathCallbackNormal == null) return;

                Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();

                filePathCallbackNormal.onReceiveValue(result);
                filePathCallbackNormal = null;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Methods marked with JavascriptInterface are called by page scripts on a WebView background
     * thread, so anything that touches the WebView is posted to it with webView.post.
     */
    private class WVWebToApp{
        //서버에서 변환
        @JavascriptInterface
        public void callDocConverter(String pUUID, String pFilename){
            // Hands the document UUID and file name to MOUtils.GoDocConverter with the current
            // activity.
            MOUtils.GoDocConverter(getActivity(), pUUID, pFilename);
        }

        /**
         * Only logs the requested value; no refresh state is changed.
         */
        @JavascriptInterface
        public void SetPullToRefresh(boolean allow)
        {
            MOUtils.WriteLog(TAG, "SetPullToRefresh-allow: " + allow);
        }

        @JavascriptInterface
        public void callAddContact(final String pInfo)
        {
            MOUtils.WriteLog(TAG, "callAddContact-info: " + pInfo);
            try{
                String s_name = "";
                String s_office_number = "";
                String s_homephone = "";     //지금 안쓰는 값
                String s_mobile = "";
                String s_mail = "";
                String s_company = "";
                String s_department = "";
                // split takes a regex, so the pipe is escaped to split on a literal '|'; the
                // fields are positional (name, office, home, mobile, mail, company, department),
                // and a missing index throws, which the per-field catch turns into "", so "A|111"
                // gives name "A", office "111" and every other field empty.
                String[] item = pInfo.split("\\|");

                try{s_name = item[0];}catch(Exception e){}
                try{s_office_number = item[1];}catch(Exception e){}
                try{s_homephone = item[2];}catch(Exception e){}
                try{s_mobile = item[3];}catch(Exception e){}
                try{s_mail = item[4];}catch(Exception e){}
                try{s_company = item[5];}catch(Exception e){}
                try{s_department = item[6];}catch(Exception e){}

                MOUtils.AddContact(getActivity(), s_name, s_department, s_mobile, s_mail, s_office_number, s_company);
            }catch(Exception e){
                MOUtils.WriteLog(TAG, "callAddContact-catch: " + e.toString());
            }
        }

        @JavascriptInterface
        public void onJQMShow(final String pParam)
        {
            MOUtils.WriteLog(TAG, "onJQMShow-page: " + pParam);
            try {
                // MP pages skip this; on CP the call is posted to the WebView's thread, and the
                // page's show-back function runs only when there is history to go back to.
                if(TabFragmentPortal.context_mo.getString(R.string.app_platform).equals("MP")){
                    return;
                }

                webView.post(new Runnable() {
                    public void run() {
                        if(webView.canGoBack()){
                            webView.loadUrl("javascript: mobile_comm_showback();");
                        }
                    }
                });
            }catch(Exception e){
                MOUtils.WriteLog(TAG, "onJQMShow-catch: " + e.toString());
            }
        }

        @JavascriptInterface
        public void SetOpenLeftMenu(boolean pParam)
        {
            // Records the page's own report of the menu state so that the BACK key closes the menu
            // first.
            _bOpenLeftMenu = pParam;
        }

        @JavascriptInterface
        public void LogoutGW(){
        }

        //인증서 해쉬값을 구해서 리턴해준다
        @JavascriptInterface
        public String GetAndroidHash()
        {
            // Returns "" when MOUtils.GetAPKHash throws, so the page always receives a string.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash");
            String sRet = "";
            try {
                sRet = MOUtils.GetAPKHash(getActivity());
            }catch (Exception e){
                MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash| catch:" + e.toString());
            }

            return sRet;
        }

        @JavascriptInterface
        public String GetAppLang()
        {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAppLang");
            return MOUtils.GetAppLanguageCode(getActivity());
        }

        @JavascriptInterface
        public void SetLoginIDLanguage(String sLoginID, String sLang)
        {
            MOUtils.WriteLog(TAG, "WVWebToApp| SetLoginIDLanguage | sLoginID: " + sLoginID + ", sLang: " + sLang);

            // Stores the language first, then LocaleSet applies the stored code to the activity;
            // sLoginID is only logged.
            MOUtils.SetAppLanguageCode(getActivity(), sLang);
            MOUtils.LocaleSet(getActivity());
        }

        @JavascriptInterface
        public void callBrowser(String url)
        {
            // Opens the URL through MOUtils.GoBrowser without the host check used for links.
            MOUtils.GoBrowser(getActivity(), url);
        }

        @JavascriptInterface
        public void GetLocationInfo()
        {
            // Passes "PORTAL" to TabActivity's location permission check.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetLocationInfo");
            ((TabActivity)getActivity()).checkLocationPermission("PORTAL");
        }

        //입력받은 유저명과 그룹명을 기준으로 주소록에 사용자 등록 및 업데이트를 해주는 함수
        @JavascriptInterface
        public void SyncUserPhoneNumber(String pUserCodes, String pGroupCodes)
        {
            // The work runs on a delayed handler, so this call returns before the server is
            // contacted.
            GetUserNumberInfoFromServer(pUserCodes, pGroupCodes);
            MOUtils.WriteLog(TAG, "SyncUserPhoneNumber() 호출됨");
        }

        /**
         * Does nothing but log when no push_server is stored; otherwise it posts the request 500
         * ms later, and the result is only logged and turned into contacts, never returned to the
         * page.
         */
        private void GetUserNumberInfoFromServer(final String pUserCodes, final String pGroupCodes) {
            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer() 호출됨");

            String pushServer = BaseActivity.sharedPreferences.getString("push_server", "NA");
            if(!pushServer.equals("NA")){
                final String url = pushServer + getString(R.string.url_syncphonenumberinfo);
                MOUtils.WriteLog(TAG, "getUrl : " + url);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String sPost = "{LInfo:\""+MOUtils.GetUserInfoNew(getContext())+"\",";
                        sPost += "UserCodes:\""+pUserCodes+"\",";
                        sPost += "GroupCodes:\""+pGroupCodes+"\"";
                        sPost += "}";

                        MOUtils.WriteLog(TAG, "sPost : " + sPost);

                        String data = MOUtils.HttpPostRequestEnc(url, sPost);

                        MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + data);

                        try {
                            JSONObject jo = new JSONObject(data);
                            String sMessage = jo.get("Message").toString();
                            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + sMessage);

                            JSONArray jArray = new JSONArray(sMessage);
                            for(int i = 0; i < jArray.length(); i++){
                                MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-(" + i + ")" + jArray.get(i));
                            }

                            ((TabActivity) getActivity()).LodingProgressCircleON();
                            // The response's Message field is itself a JSON array string; every
                            // element goes to MOUtils.AddContactList between the progress circle
                            // being shown and hidden, and any parse or network failure ends in the
                            // catch with only a log line.
                            MOUtils.AddContactList(getActivity(), jArray);
                            ((TabActivity) getActivity()).LodingProgressCircleOFF();

                        } catch (Exception e) {
                            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-Exception: " + e.toString());
                        }
                    }
                }, 500);

            } else {
                MOUtils.WriteLog(TAG, "모바일오피스 URL 없음");
            }
        }

        //앱을 종료하는 함수
        @JavascriptInterface
        public void CloseMDM(){
            // Order: post a stop of loading, stop TabActivity's timer, close the tab, then end the
            // process with exit status -1.
            MOUtils.WriteLog(TAG, "WVWebToApp|CloseMDM");

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                }
            });

            //1.서비스 종료 관련
            ((TabActivity)getActivity()).TimerStop();
            ((TabActivity)getActivity()).CloseAppTab();

            //2.해당 어플 종료
            System.exit(-1);
        }

        //UID 바인딩 확인 (항상 true 반환)
        @JavascriptInterface
        public boolean GetUidBindChk(String sUserId)
        {
            // sUserId is only logged, and the result does not depend on it.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetUidBindChk | sUserId:" + sUserId);

            return true;
        }

        //전자결재 닫기 버튼 관련 처리
        @JavascriptInterface
        public void CloseApproval(){
            MOUtils.WriteLog(TAG, "WVWebToApp| CloseApproval");

            ((TabActivity)getActivity()).ResetNousedtime();
            // Posting BackEvent to the WebView's thread makes the page's close button behave
            // exactly like the BACK key.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    BackEvent();
                }
            });
        }

        //PC뷰로 보일 때 외부 브라워저로 연결하다.
        @JavascriptInterface
        public void PCViewOpen(String pURL){
            // Any failure, including no app to handle ACTION_VIEW, is caught and logged.
            MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| pURL-" + pURL);
            try {
                Intent URLIntent = new Intent();
                URLIntent.setAction(Intent.ACTION_VIEW);

                //토큰은 그룹웨어 서버 주소에만 붙인다. 기존 URL이 ?를 포함하고 있으면 &띄우고 붙이고 아닌 경우 ?를 붙인다
                if(!IsGWHost(pURL)){
                    //다른 호스트는 주소 그대로 연다
                } else if(pURL.contains("?")){
                    pURL += "&mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity)getActivity()).GetMobileToken());
                } else {
                    pURL += "?mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity)getActivity()).GetMobileToken());
                }

                URLIntent.setData(Uri.parse(pURL));
                startActivity(URLIntent);
            } catch (Exception e){
                MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| catch: " + e.toString());
            }
        }
        /**
         * The boolean from TabActivity is returned to the calling script.
         */
        @JavascriptInterface
        public boolean RequestVoiceRecognitionUsageStatus(){
            return ((TabActivity)getActivity()).checkVoiceRecognitionUsageStatus();
        }

        /**
         * Only TabActivity's record-audio permission check runs here; the recognized text comes
         * back later through WVVoiceReturn.
         */
        @JavascriptInterface
        public void RequestVoiceRecognition(){
            ((TabActivity)getActivity()).checkRecordAudioPermission();

        }

        /**
         * Returns TabActivity.presentActiveView() to the script as a string.
         */
        @JavascriptInterface
        public String RequestActiveFragment(){
            return ((TabActivity)getActivity()).presentActiveView();
        }
        /**
         * Delegates to TabActivity.stopVoiceRecognition.
         */
        @JavascriptInterface
        public void RequestStopVoiceRecognition(){
            ((TabActivity)getActivity()).stopVoiceRecognition();
        }

        /**
         * Delegates to TabActivity.extractReceiptInfo; nothing is returned to the page.
         */
        @JavascriptInterface
        public void RequestExtractReceiptInfo(){
            ((TabActivity)getActivity()).extractReceiptInfo();
        }
    }

    /**
     * Loads any URL, but the token header rides along only for the groupware host; a non-groupware
     * URL is loaded with an empty header map.
     */
    private void WVLoadURL(String pLoadURL)
    {
        try {

            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            // A detached fragment makes getActivity() null, which throws here and is only logged.
            if(IsGWHost(pLoadURL)) extraHeaders.put("mobiletoken", ((TabActivity)getActivity()).GetMobileToken());

            webView.loadUrl(pLoadURL, extraHeaders);

        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    //저장된 그룹웨어 서버(gw_server)와 호스트가 같은 주소인지 확인
    private static boolean IsGWHost(String pURL)
    {
        String sHost = Uri.parse(pURL).getHost();
        return sHost != null && sHost.equalsIgnoreCase(_mo_url_host);
    }

    //static 메서드에서 WebView를 로드하기 위한 함수
    private static void WVLoadURL2(String pLoadURL)
    {
        // Always adds the token header without a host check; in this class it is called only by
        // WVGoGWPortal, which always passes a gw_server URL.
        try {

            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            // context_mo must be the TabActivity; otherwise the cast throws and the load is
            // skipped and logged.
            extraHeaders.put("mobiletoken", ((TabActivity)context_mo).GetMobileToken());

            webView.loadUrl(pLoadURL, extraHeaders);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    /**
     * Keeps groupware pages inside the WebView and hands other link types to outside apps.
     */
    private class WVClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading; tel: opens the dialer, mailto: and
            // sms: use ACTION_SENDTO, and because the check is "http" the external-browser case
            // covers https too.
            if(url.startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("mailto:") || url.startsWith("sms:"))
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(url.startsWith("http") && !IsGWHost(url))
            {
                //그룹웨어 서버가 아닌 페이지는 앱 연동(토큰, 인터페이스) 없이 브라우저로 연다
                MOUtils.GoBrowser(getActivity(), url);
                return true;
            }

            // Groupware pages and all other schemes fall through to the default, which loads them
            // in the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            MOUtils.WriteLog(TAG, "onPageStarted| " + url );

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            MOUtils.WriteLog(TAG, "onPageFinished| " + url );

            // A page can finish after the fragment is detached, so the activity is checked before
            // each cast.
            if (getActivity() != null) {
                ((TabActivity)getActivity()).ResetNousedtime();
            }

            super.onPageFinished(view, url);

            //쿠키 저장
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Persists cookies after every page: CookieSyncManager before Lollipop,
                // CookieManager.flush after.
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

            //CP인 경우, 페이지 이동 중에는 돌아가기 버튼을 표시하지 않고
            // 페이지 이동이 종료하면서 로딩이 되었을 때 돌아가기 버튼을 노출해 준다
            if(TabFragmentPortal.context_mo.getString(R.string.app_platform).equals("CP")){
                // On CP, the back button is shown only once loading ends and only when there is
                // history.
                if(webView.canGoBack()){
                    try {
                        webView.loadUrl("javascript: mobile_comm_showback();");
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "onPageFinished-showback-catch: " + e.toString());
                    }
                }
            }

            // Gives TabActivity the finished URL through PageMoveLog.
            if (getActivity() != null) {
                ((TabActivity)getActivity()).PageMoveLog(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Errors are only logged; the WebView shows its default error page.
            MOUtils.WriteLog(TAG, "onReceivedError| " + failingUrl + ", " + description );
        }

        /**
         * Both dialog buttons call handler.cancel(), so the failed load is always aborted and the
         * dialog only tells the user the primary error code.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
            MOUtils.WriteLog(TAG, "onReceivedSslError| " + e.toString() + ",getPrimaryError: " + e.getPrimaryError() );
            {
                // msg_confirm_ssl is used as a format string with the SslError primary error code.
                String s_msg = String.format(getString(R.string.msg_confirm_ssl), e.getPrimaryError());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(s_msg).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), new  DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        handler.cancel();
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Shows alerts and confirms natively, drives the progress bar, and opens the file chooser for
     * HTML file inputs.
     */
    private class WVChromeClient extends WebChromeClient
    {
        /**
         * Looked up once when the client is built, which is after rootView was inflated in
         * onCreateView.
         */
        ProgressBar progressBar = rootView.findViewById(R.id.progress);

        /**
         * Alerts become toasts and are confirmed at once so page script continues; returning true
         * tells the WebView the alert was handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            //콜백 호출
            result.confirm();

            return true;
        }

        /**
         * The JsResult must be confirmed or cancelled once, since the page's confirm() waits for
         * it; the two listeners map the dialog buttons onto those calls.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            DialogUtils.Confirm(getActivity(), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Shown on every progress step and hidden at 100.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);

            if (newProgress == 100)
            {
                progressBar.setVisibility(View.GONE);
            }
        }

        // For 3.0+ Devices
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        {
            // Not an override: older WebViews call this method by name; the accept type is ignored
            // and every type is offered.
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 3.0+" );

            filePathCallbackNormal = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), ACT_RESULT_INPUT_FILE_REQUEST_CODE);
        }

        // For 4.1+ devices
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            // The capture hint is ignored and the 3.0 variant is reused.
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 4.1+" );
            openFileChooser(uploadMsg, acceptType);
        }

        //웹뷰에서 카메라/파일 업로드 요청이 왔을 때
        // For Android 5.0+ Devices
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // Builds a chooser that offers photo, video and audio capture next to a multi-select
            // document picker; returning true promises that onActivityResult will answer the
            // callback.
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 5.0+" );

            //카메라 권한 체크 루틴
            if(((TabActivity)getActivity()).checkCameraPermission() != PackageManager.PERMISSION_GRANTED){
                // Without camera permission false is returned and this code never answers the
                // callback.
                return false;
            }



            // Callback 초기화 (이전 작업)
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop = null;
            }
            // Any earlier pending callback is dropped, and only the newest is answered in
            // onActivityResult.
            filePathCallbackLollipop = filePathCallback;

            //이미지 생성전에 폴더유무 확인 후 생성해줌
            MOUtils.CreateFolder(getActivity());

            // All three temp files are created up front, because the user picks the capture type
            // only after the chooser opens; a failure in any of them returns false.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                return false;
            }

            mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", photoFile);
            Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            File moveFile = null;

            try {
                moveFile = createMovFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                return false;
            }
            mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", moveFile);
            Intent movRecIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            movRecIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedMoveURI);

            File recFile = null;
            try {
                recFile = createRecFile();
            }catch(IOException ex){
                ex.printStackTrace();
                return false;
            }

            mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", recFile);
            Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            audioIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedRecURI);

            Intent[] intentArray;

            // The capture intents are shown as extra choices inside the document chooser.
            intentArray = new Intent[]{ imageIntent, movRecIntent, audioIntent};

            Intent contentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Allowing multiple selection is what makes the ClipData branch of onActivityResult
            // reachable.
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);          // 멀티 파일 업로드 처리
            contentIntent.setType("*/*");

            Intent chooserIntent = Intent.createChooser(contentIntent, "Select File");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, ACT_RESULT_INPUT_FILE_REQUEST_CODE);

            return true;
        }

        /**
         * The timestamp makes names readable and createTempFile adds random digits, so two files
         * in the same second do not collide; the stored path is what onActivityResult checks.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "IMG_" + timeStamp;
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Images, videos and recordings all go to the app's external Pictures directory.
            File imageFile = File.createTempFile( imageFileName, /* prefix */ ".jpg",         /* suffix */ storageDir       /* directory */
            );
            currentPhotoPath = imageFile.getAbsolutePath();
            return imageFile;
        }

        private File createMovFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String movFileName = "MOV_" + timeStamp;
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File movFile = File.createTempFile( movFileName, /* prefix */ ".mp4",         /* suffix */ storageDir       /* directory */
            );
            currentMovPath = movFile.getAbsolutePath();
            return movFile;
        }

        private File createRecFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String recFileName = "REC_" + timeStamp;
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File recFile = File.createTempFile( recFileName, /* prefix */ ".m4a",         /* suffix */ storageDir       /* directory */
            );
            currentRecPath = recFile.getAbsolutePath();
            return recFile;
        }

    }

    /**
     * Reloads the portal home with the token header via WVLoadURL2; it does nothing when the
     * WebView does not exist yet or no gw_server is stored.
     */
    public static void WVGoGWPortal(){
        if(webView != null){
            String gw_server = BaseActivity.sharedPreferences.getString("gw_server", "NA");

            //전역 변수로 모바일 URL이 없으면
            if (gw_server.equals( "NA")) {
                MOUtils.WriteLog(TAG,"모바일오피스 URL 없음");
            } else {
                // Picks the CP or MP portal path by the app_platform resource, the same rule
                // onCreateView uses.
                if (TabFragmentPortal.context_mo.getString(R.string.app_platform).equals("CP")) {
                    WVLoadURL2(gw_server + TabFragmentPortal.context_mo.getString(R.string.cp_url_gw_portal));
                } else {
                    WVLoadURL2(gw_server + TabFragmentPortal.context_mo.getString(R.string.mp_url_gw_portal));
                }
            }
        }
    }

    /**
     * Acts only when TabActivity.CheckGWServer accepts the current URL; it calls the page's toggle
     * function yet always sets the flag to true.
     */
    public static void WVOpenLeftMenu(){

        if(webView != null){

            if(TabActivity.CheckGWServer(webView.getUrl())){
                if(TabFragmentPortal.context_mo.getString(R.string.app_platform).equals("CP")) {
                    webView.loadUrl("javascript: mobile_comm_openorcloseleftmenu();");
                    _bOpenLeftMenu = true;
                } else {
                    webView.loadUrl("javascript: OpenOrCloseSlidingMenu();");
                    _bOpenLeftMenu = true;
                }
            }
        }
    }

    /**
     * Calls the platform's close-menu function and clears the flag, so the next BACK navigates.
     */
    private  static void WVCloseLeftMenu(){

        if(webView != null){

            if(TabFragmentPortal.context_mo.getString(R.string.app_platform).equals("CP")){
                webView.loadUrl("javascript: mobile_comm_closeleftmenu();");
                _bOpenLeftMenu = false;
            } else {
                webView.loadUrl("javascript: CloseSlidingMenu();");
                _bOpenLeftMenu = false;
            }
        }
    }

    /**
     * Static, so it can run without a fragment instance; every step is inside one try, and a
     * failure is only logged.
     */
    public static void ClearCacheAndCookies(){
        MOUtils.WriteLog(TAG, "ClearCacheAndCookies" );
        try {
            //web cache 제거
            if(webView != null) {
                // Passing true also deletes the disk cache files, not just memory.
                webView.clearCache(true);
            }

            //web cookie 제거
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, removal is wrapped in start, stop and sync of CookieSyncManager
                // so the change is written to storage.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(TabFragmentPortal.context_mo);
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                // Removal is asynchronous on newer APIs; the callback only logs whether any cookie
                // was removed.
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        MOUtils.WriteLog(TAG,"onReceiveValue-"+value.toString());
                    }
                });
                cookieManager.flush();
            }
        } catch(Exception e){
            MOUtils.WriteLog(TAG,"ClearCacheAndCookies-catch: "+e.toString());
        }
	}

    //PHONE의 BACK 버튼을 눌렀을 때
    private void BackEvent()
    {
        // Priority: close an open left menu, else go back in WebView history, else hand BACK to
        // the activity.
        try {

            if(_bOpenLeftMenu){
                WVCloseLeftMenu();
            } else {
                //뒤로 갈 경우가 있으면
                if (webView.canGoBack() == true) {
                    webView.goBack();
                } else {
                    //뒤로갈 경우가 없으면 액티비티의 뒤로가기 처리
                    getActivity().onBackPressed();
                }
            }
        } catch(Exception e) {
            MOUtils.WriteLog(TAG,"temp_backevent-catch: "+e.toString());
        }
    }

    /**
     * Pushes recognized speech into the page; it does nothing when the WebView does not exist.
     */
    public static void WVVoiceReturn(final String finalVoiceResult) {
        if(webView != null) {
            MOUtils.WriteLog(TAG, "onActivityResult text : " + finalVoiceResult);
            webView.post(() -> {
                        // JSONObject.quote wraps the text in double quotes and escapes it, so He
                        // said "hi" becomes "He said \"hi\"" inside the JavaScript call.
                        MOUtils.WriteLog(TAG,"voicerecognition_callback()");
                        // 인식 결과를 JS 문자열 리터럴로 안전하게 전달
                        webView.loadUrl("javascript: mobile_comm_voicerecognition_callback(" + JSONObject.quote(finalVoiceResult) + ");");
                    }
            );
        }
    }

}
