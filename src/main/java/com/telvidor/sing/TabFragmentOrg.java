/*
 * Hosts an organization-chart web page in a WebView and bridges it to the hosting TabActivity.
 * onCreateView builds the start URL from the stored gw_server address or a pending push link,
 * configures the WebView, and loads it with a mobiletoken header when the host matches the
 * groupware server. WVClient routes tel, mail, SMS and foreign-host links to other apps,
 * WVChromeClient handles dialogs, progress and file uploads, and WVWebToApp exposes native calls
 * to page JavaScript. Static fields hold the WebView, context and menu state so static helpers
 * called from elsewhere can drive the page, which requires onCreateView to have run first.
 */
package com.telvidor.sing;

import android.annotation.SuppressLint;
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

@SuppressLint("SetJavaScriptEnabled")
public class TabFragmentOrg extends Fragment
{
    private static final String TAG = "TabFragmentOrg";
    /**
     * Set in onCreateView and used by the static helpers for string resources and the TabActivity
     * cast; static helpers must not run before the first onCreateView or this is null.
     */
    private static Context context_mo;
    /**
     * Static so TabActivity-level code can call WVGoGWOrg, WVOpenLeftMenu or WVVoiceReturn without
     * a fragment reference; each helper null-checks it before use.
     */
    public static WebView webView;
    private ViewGroup rootView = null;
    /**
     * True while the page's left menu is open, so BackEvent closes the menu instead of navigating;
     * set by WVOpenLeftMenu, cleared by WVCloseLeftMenu, and overridable by the page through
     * SetOpenLeftMenu.
     */
    private static boolean _bOpenLeftMenu = false;
    /**
     * Shared by both the Lollipop and the older file chooser paths, so onActivityResult tells them
     * apart by SDK level, not by request code.
     */
    private static final int ACT_RESULT_INPUT_FILE_REQUEST_CODE = 100;

    /**
     * Only one of these two callbacks is used, depending on SDK level; each must receive exactly
     * one value per chooser request or the page's file input keeps waiting.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * Content URIs handed to the camera, video and recorder intents as EXTRA_OUTPUT; rebuilt in
     * onActivityResult for whichever temp file was filled.
     */
    private Uri mCapturedImageURI;
    private Uri mCapturedMoveURI;
    private Uri mCapturedRecURI;
    /**
     * Absolute paths of the temp files made by the create*File methods; onActivityResult checks
     * them to find out which capture app wrote data.
     */
    String currentPhotoPath;
    String currentMovPath;
    String currentRecPath;
    
    /**
     * Stays "NA" unless gw_server is stored; _mo_url_host is what IsGWHost compares against when
     * deciding whether to send the token.
     */
    private static String _mo_url = "NA";           //URL 플래그 저장
    private static String _mo_url_host = "NA";      //URL 호스트 플래그 저장

    @Override
    /**
     * Fragment 시작 부분
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Push 수신받은 URL값이 있다면 여기다 넣어줌.
        String sHybridTotalAppURL = BaseActivity.sharedPreferences.getString("FCM_ShouldBeGoingto", "");
        // Removed right after reading so a push link opens only once and a later recreate of the
        // view falls back to the groupware URL.
        BaseActivity.sharedPreferences.edit().remove("FCM_ShouldBeGoingto").commit();
        MOUtils.WriteLog(TAG, "onCreateView-link:" + sHybridTotalAppURL);

        String link = "";
        // Keep the context in the static field before any static helper or WVClient callback needs
        // it.
        context_mo = getContext();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_org, container, false);
        webView = rootView.findViewById(R.id.wv_organization);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true); //Zoom 을 가능하게 할것인지
        webView.getSettings().setDisplayZoomControls(false); //화면에 확대 축소 컨트롤을 표시할것인지
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(false);
        // Fixed at 100 percent so the device's font-size setting does not rescale the page layout.
        webView.getSettings().setTextZoom(100);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Events other than key-down are consumed, so a back press runs BackEvent once, on
                // the down event, and the matching key-up does nothing.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;

                // 백버튼 처리
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    BackEvent();
                    return true;
                }
                return false;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Any touch counts as user activity and restarts the activity's idle timer.
                if (ev.getPointerCount() > 0 ) {
                    ((TabActivity)getActivity()).ResetNousedtime();
                }

                if (ev.getAction() == MotionEvent.ACTION_DOWN || (ev.getAction() == MotionEvent.ACTION_UP)) {
                    // Taking focus on touch lets the WebView receive key events such as Back
                    // afterward.
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                // Returning false leaves the touch to the WebView for scrolling and clicks.
                return false;
            }
        });
        //파일 다운로드
        webView.setDownloadListener(((TabActivity)getActivity()).fileDownloadHandler);
        //javascript 와 소통하는 함수 추가(웹에서 호출하는 함수임)
        webView.addJavascriptInterface(new WVWebToApp(), "covimoapp");
        // The same bridge is registered under two names so pages may call it as either covimoapp
        // or HybridApp; each name gets its own WVWebToApp instance, but they share this fragment's
        // state.
        webView.addJavascriptInterface(new WVWebToApp(), "HybridApp");
        //웹뷰 핸들러와 클라이언트 세팅
        webView.setWebChromeClient(new WVChromeClient());
        // Both clients must be set before the first load so link routing and upload handling apply
        // from the first page.
        webView.setWebViewClient(new WVClient());
        //쿠키 관련 처리
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Before Lollipop cookie syncing needs this singleton created once;
            // ClearCacheAndCookies and onPageFinished rely on it.
            CookieSyncManager.createInstance(getActivity());
        }
        //웹뷰에 유저에이전트 정보 추가
        ((TabActivity)getActivity()).AddUserAgent(webView);

        //디버그 빌드에서만 웹뷰 디버깅 허용
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The start URL is the groupware server plus a platform path: a CP build appends
        // cp_url_gw_org, any other value appends mp_url_gw_org.
        String sGWURL = BaseActivity.sharedPreferences.getString("gw_server", "NA");
        if(!sGWURL.equals("NA")){
            if(getActivity().getString(R.string.app_platform).equals("CP")){
                link = sGWURL + getActivity().getString(R.string.cp_url_gw_org);
            }
            else{
                link = sGWURL + getActivity().getString(R.string.mp_url_gw_org);
            }

            _mo_url = link;
            // Only the host is kept, so IsGWHost matches any path on the same server.
            _mo_url_host = Uri.parse(_mo_url).getHost();
        }

        // A pending push link replaces the groupware URL; with neither present link stays empty
        // and an empty URL is loaded.
        if(sHybridTotalAppURL != null && !sHybridTotalAppURL.isEmpty())
        {
            // 여기 들어오면 invoke 해달라는 것임.
            link = sHybridTotalAppURL;
        }
        // Going through WVLoadURL attaches the mobiletoken header only when link points at the
        // groupware host.
        WVLoadURL(link);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Teardown order: stop the download receiver, restart the idle timer, stop page loading,
        // then wipe cache and cookies so the next view starts with no session.
        FileDownloadHandler.stopReceiver();
        ((TabActivity)getActivity()).ResetNousedtime();
        webView.stopLoading();
        ClearCacheAndCookies();
        super.onDestroyView();
    }

    /**
     * 캘럴 등 스마트폰 파일 선택 후 처리 핸들러
     * @param requestCode Activitiy 요청사항 코드
     * @param resultCode Activity 결과 코드 (-1 OK, 0 canceled)
     * @param intent Activity 결과 파일 Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Called for the chooser launched in onShowFileChooser or openFileChooser; the result is
        // turned into URIs and passed to the stored page callback.
        MOUtils.WriteLog(TAG, "onActivityResult| requestCode:" + requestCode + ", resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == ACT_RESULT_INPUT_FILE_REQUEST_CODE){

            //선택파일 업로드 후 서비스 선택 시 오동작 방지용
            BaseActivity.FromFileSelector = true;

            // 촬영용 임시 파일이 준비되지 않았으면 빈 경로로 처리
            File fileImg = new File(currentPhotoPath != null ? currentPhotoPath : "");
            boolean bFileImg = fileImg.exists();
            File fileMov = new File(currentMovPath != null ? currentMovPath : "");
            boolean bFileMov = fileMov.exists();
            File fileRec = new File(currentRecPath != null ? currentRecPath : "");
            boolean bFileRec = fileRec.exists();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // No pending page callback means there is nothing to answer, so the result is
                // dropped.
                if (filePathCallbackLollipop == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                // Starts as an empty array so the page receives zero files when nothing usable
                // came back.
                Uri[] resultArray = new Uri[0];
                if(resultCode == Activity.RESULT_OK)
                {
                    // Capture apps write to EXTRA_OUTPUT and return no data, so an empty result
                    // means a capture, not a picked document.
                    if(intent == null || (intent.getClipData() == null && intent.getData() == null))
                    {
                        //카메라/동영상/녹음으로 만든 파일은 intent 가 null 이거나 비어서 돌아오므로
                        //임시 파일에 내용이 저장되었는지(file.length()) 확인 후 업로드함.
                        if (bFileImg && fileImg.length() != 0)
                        {
                            mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", fileImg);
                            resultArray = new Uri[]{ mCapturedImageURI };
                        }
                        else if(bFileMov && fileMov.length() != 0)
                        {
                            mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", fileMov);
                            resultArray = new Uri[]{ mCapturedMoveURI };
                        }
                        else if(bFileRec && fileRec.length() != 0)
                        {
                            mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", fileRec);
                            resultArray = new Uri[]{ mCapturedRecURI };
                        }
                        filePathCallbackLollipop.onReceiveValue(resultArray);
                        filePathCallbackLollipop = null;
                    }
                    else
                    {
                        // ClipData is present when the picker allowed multiple selection; each
                        // item's URI is copied, e.g. two picked files give a two-element array.
                        if (intent.getClipData() != null)
                        {
                            int nCount = intent.getClipData().getItemCount();
                            resultArray = new Uri[nCount];
                            for(int i=0; i<nCount; i++)
                                resultArray[i]=intent.getClipData().getItemAt(i).getUri();

                            filePathCallbackLollipop.onReceiveValue(resultArray);
                            filePathCallbackLollipop = null;
                        }
                        else if(intent.getData() != null)
                        {
                            // A single picked document arrives as getData and is wrapped in a
                            // one-element array.
                            resultArray = new Uri[]{ intent.getData() };
                            filePathCallbackLollipop.onReceiveValue(resultArray);
                            filePathCallbackLollipop = null;
                        }
                    }
                }
                else if(resultCode == Activity.RESULT_CANCELED)
                {
                    // On cancel the empty array is delivered so the page's file input is released
                    // with no files.
                    filePathCallbackLollipop.onReceiveValue(resultArray);
                }
            }
            else
            {
                if (filePathCallbackNormal == null) return;

                // The older callback takes one URI, or null when the user canceled or no intent
                // came back.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                filePathCallbackNormal.onReceiveValue(result);
                filePathCallbackNormal = null;
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * mobiletoken 헤더를 붙여 WebView 에 URL 로드
     * @param sURL 로드할 URL
     */
    @SuppressLint("JavascriptInterface")
    private void WVLoadURL(String sURL) {

        try {
            //URL 호출부분
            HashMap<String, String> extraHeaders = new HashMap<>();
            // The token header is added only for the groupware host, so pages on other servers
            // loaded this way never receive it.
            if(IsGWHost(sURL)) extraHeaders.put("mobiletoken", ((TabActivity)getActivity()).GetMobileToken());

            webView.loadUrl(sURL, extraHeaders);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    /**
     * 저장된 그룹웨어 서버(gw_server)와 호스트가 같은 주소인지 확인
     */
    private static boolean IsGWHost(String sURL) {
        // getHost returns null for URLs without an authority, such as javascript: or relative
        // ones, which therefore never count as the groupware host; the comparison ignores case.
        String sHost = Uri.parse(sURL).getHost();
        return sHost != null && sHost.equalsIgnoreCase(_mo_url_host);
    }

    /**
     * Static counterpart of WVLoadURL for static callers; it always attaches the token and needs
     * context_mo to be a TabActivity.
     */
    private static void WVLoadURL2(String sURL) {
        try {
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("mobiletoken", ((TabActivity)context_mo).GetMobileToken());
            webView.loadUrl(sURL, extraHeaders);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    /**
     * 카메라 실행 시 임시로 저장할 파일 준비 작업
     */
    private File createImageFile() throws IOException {
        // createTempFile adds random digits after the timestamp prefix, so two captures in the
        // same second still get distinct names.
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // All three temp files go into the app's own external Pictures directory, which the
        // FileProvider URIs in onShowFileChooser must cover.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(imageFileName, ".jpg", storageDir );
        // Stored so onActivityResult can later check whether the camera wrote into this file.
        currentPhotoPath = imgFile.getAbsolutePath();

        return imgFile;
    }

    private File createMovFile() throws IOException {
        String movFileName = "MOV_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File movFile = File.createTempFile(movFileName, ".mp4", storageDir );
        // Read back in onActivityResult to detect a recorded video.
        currentMovPath = movFile.getAbsolutePath();

        return movFile;
    }

    private File createRecFile() throws IOException {
        String recFileName = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File recFile = File.createTempFile(recFileName, ".m4a", storageDir);
        // Read back in onActivityResult to detect a sound recording.
        currentRecPath = recFile.getAbsolutePath();

        return recFile;
    }

    /**
     * Reloads the groupware organization page from outside the fragment, building the same
     * platform-specific URL as onCreateView; with no stored server only a log line is written.
     */
    public static void WVGoGWOrg() {
        if(webView != null)
        {
            String sGWURL = BaseActivity.sharedPreferences.getString("gw_server", "NA");
            if(!sGWURL.equals("NA")){
                if(context_mo.getString(R.string.app_platform).equals("CP")){
                    WVLoadURL2(sGWURL + context_mo.getString(R.string.cp_url_gw_org));
                }
                else{
                    WVLoadURL2(sGWURL + context_mo.getString(R.string.mp_url_gw_org));
                }
            }
            else{
                MOUtils.WriteLog("TabFragmentOrg", "모바일오피스 URL 없음");
            }
        }
    }

    public static void WVOpenLeftMenu() {

        if(webView != null){
            //경로 체크 필요
            if(TabActivity.CheckGWServer(webView.getUrl()))
            {
                if(context_mo.getString(R.string.app_platform).equals("CP")){
                    // The JavaScript function name differs by platform, CP or otherwise; the flag
                    // is set so the next Back closes the menu.
                    webView.loadUrl("javascript: mobile_comm_openorcloseleftmenu();");
                    _bOpenLeftMenu = true;
                }
                else{
                    webView.loadUrl("javascript: OpenOrCloseSlidingMenu();");
                    _bOpenLeftMenu = true;
                }
            }
        }
    }

    /**
     * Called only from BackEvent when the menu flag is set; runs the platform's close function and
     * clears the flag.
     */
    private static void WVCloseLeftMenu() {
        if(webView != null){
            if(context_mo.getString(R.string.app_platform).equals("CP")){
                webView.loadUrl("javascript: mobile_comm_closeleftmenu();");
                _bOpenLeftMenu = false;
            }
            else{
                webView.loadUrl("javascript: CloseSlidingMenu();");
                _bOpenLeftMenu = false;
            }
        }
    }

    /**
     * Static so it can be called without a fragment; clearCache(true) also removes disk files, and
     * cookies are removed with the API that matches the SDK level.
     */
    public static void ClearCacheAndCookies()
    {
        MOUtils.WriteLog(TAG, "ClearCacheAndCookies");

        try{
            //캐시 클리어
            if(webView != null) webView.clearCache(true);
            //쿠기 클리어
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Before Lollipop, cookie removal goes through CookieSyncManager, and the final
                // sync writes the empty cookie store to storage.
                CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context_mo);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
            else{
                // Removal is asynchronous and the callback only logs whether anything was removed;
                // flush then persists the cookie store.
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        MOUtils.WriteLog(TAG, "onReceiveValue-" + aBoolean.toString());
                    }
                });
                CookieManager.getInstance().flush();
            }

        }catch(Exception e){
            MOUtils.WriteLog(TAG, "ClearCacheAndCookies-catch: " + e.toString());
        }
    }

    /**
     * Back priority: close the open left menu, else go back in WebView history, else let the
     * activity handle Back.
     */
    private void BackEvent() {
        //BACK.. 버튼처리
        try{
            if(_bOpenLeftMenu){
                WVCloseLeftMenu();
                return;
            }

            if(webView.canGoBack()){
                webView.goBack();
            }
            else{
                getActivity().onBackPressed();
            }
        }catch (Exception e){
            MOUtils.WriteLog(TAG, "temp_backevent-catch: " + e.toString());
        }
    }

    /**
     * Sends a speech-recognition result to the page; posting to the WebView runs loadUrl on its
     * own thread whatever thread calls this method.
     */
    public static void WVVoiceReturn(final String finalVoiceResult) {
        if(webView != null){
            MOUtils.WriteLog(TAG, "onActivityResult text : "+finalVoiceResult);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    MOUtils.WriteLog(TAG, "voicerecognition_callback()");
                    // 인식 결과를 자바스크립트 문자열 리터럴로 이스케이프하여 전달
                    webView.loadUrl("javascript: mobile_comm_voicerecognition_callback("+JSONObject.quote(finalVoiceResult)+");");
                }
            });
        }
    }

    /**
     * Web Client 설정 부분
     */
    private class WVClient extends WebViewClient {

        /**
         * Returning true stops the WebView from loading the URL itself; returning the super value
         * lets it load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Phone links open the dialer with the number filled in rather than calling directly.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:") || url.startsWith("sms:")) {

                // Mail and SMS links are sent to a compose app with ACTION_SENDTO.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("http") && !IsGWHost(url)) {
                // 그룹웨어 서버가 아닌 페이지는 앱 연동(토큰, 인터페이스) 없이 브라우저로 연다
                MOUtils.GoBrowser(getActivity(), url);
                // The prefix test covers both http and https; only groupware-host pages stay
                // inside the WebView, where the bridge and token apply.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MOUtils.WriteLog(TAG, "onPageStarted| " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MOUtils.WriteLog(TAG, "onPageFinished| " + url);
            // The activity can be gone by the time the page finishes, so its idle timer and
            // logging calls are guarded.
            if(getActivity() != null)
                ((TabActivity)getActivity()).ResetNousedtime();

            super.onPageFinished(view, url);

            //쿠키 저장 처리
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Cookies are persisted after every page so a login survives a process restart;
                // the pre-Lollipop path relies on the sync manager created in onCreateView.
                CookieSyncManager.getInstance().sync();
            }
            else{
                CookieManager.getInstance().flush();
            }

            // 뒤로 갈 페이지가 있으면 웹에 뒤로가기 표시 요청
            if(context_mo.getString(R.string.app_platform).equals("CP") && webView.canGoBack()){
                try{
                    webView.loadUrl("javascript: mobile_comm_showback();");
                }catch(Exception e){
                    MOUtils.WriteLog(TAG, "onPageFinished-showback-catch: " + e.toString());
                }
            }
            if(getActivity() != null)
                ((TabActivity)getActivity()).PageMoveLog(url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the WebView keeps its default error display.
            MOUtils.WriteLog(TAG, "onReceivedError| " + failingUrl + ", " + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            MOUtils.WriteLog(TAG, "onReceivedSslError| " + error.toString()+",getPrimaryError: "+error.getPrimaryError());


            // With webview_sslerrorpass set to "Y" the request is canceled without asking;
            // otherwise a non-cancelable dialog shows the primary error code.
            String sErrorPass = BaseActivity.sharedPreferences.getString("webview_sslerrorpass", "N");
            if(sErrorPass.equals("Y")) {
                handler.cancel();
            }else{
                String message = String.format(getString(R.string.msg_confirm_ssl), error.getPrimaryError());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both dialog buttons cancel the request; the dialog only informs
                                // the user before the load stops.
                                handler.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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
     * Web Chrome Client 설정 부분
     */
    private class WVChromeClient extends WebChromeClient {

        /**
         * Looked up once when the client is created in onCreateView, after rootView has been
         * inflated.
         */
        ProgressBar progressBar = rootView.findViewById(R.id.progress);

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Page alerts become toasts instead of modal dialogs; confirm is called at once so the
            // page's script continues without waiting.
            if(getActivity() != null)
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            result.confirm();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){

            // Returning true tells the WebView the confirm is handled here; the page's script
            // waits until one of the dialog buttons resolves result.
            DialogUtils.Confirm(getActivity(), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.confirm();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.cancel();
                }
            });

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is shown on every update and hidden at 100, so each new load shows it again.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);

            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // For Lollipop 5.0+ Devices
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 5.0+");
            if(((TabActivity)getActivity()).checkCameraPermission() != PackageManager.PERMISSION_GRANTED)
                return false;

            // Replacing any earlier callback leaves only the newest request to be answered in
            // onActivityResult.
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop = null;
            }
            filePathCallbackLollipop = filePathCallback;

            // Helper that prepares the app's storage folder before the temp files are created.
            MOUtils.CreateFolder(getActivity());

            File mFile = null;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                mFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                mFile = null;
                return false;
            }
            // The provider authority is the package name plus ".provider" and must match the
            // manifest's FileProvider entry for these URIs to resolve.
            mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent takeMoveIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            try {
                mFile = createMovFile();
            } catch (IOException e) {
                e.printStackTrace();
                mFile = null;
                return false;
            }
            mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mFile);
            takeMoveIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedMoveURI);


            Intent takeRecordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            try {
                mFile = createRecFile();
            } catch (IOException e) {
                e.printStackTrace();
                mFile = null;
                return false;
            }
            mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mFile);
            takeRecordIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedRecURI);

            // Camera, video and recorder intents are offered next to the document picker; each
            // writes into its own empty temp file prepared above.
            Intent[] intentArray = {takePictureIntent, takeMoveIntent, takeRecordIntent};

            Intent contentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is why onActivityResult must handle ClipData as well as getData.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            contentSelectionIntent.setType("*/*");

            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Select File");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The result comes back to this fragment's onActivityResult with
            // ACT_RESULT_INPUT_FILE_REQUEST_CODE.
            startActivityForResult(chooserIntent, ACT_RESULT_INPUT_FILE_REQUEST_CODE);

            return true;
        }

        // For Android 3.0+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        {
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 3.0+");
            filePathCallbackNormal = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), ACT_RESULT_INPUT_FILE_REQUEST_CODE);
        }

        // For Android 4.1+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            MOUtils.WriteLog(TAG, "openFileChooser-For Android 4.1+");
            openFileChooser(uploadMsg, acceptType);
        }

    }

    /**
     * javascript 에서 호출할 수 있는 함수를 적은 부분
     */
    private class WVWebToApp {

        @JavascriptInterface
        public void callDocConverter(String pFileID, String pFileName) {
            MOUtils.GoDocConverter(getActivity(), pFileID, pFileName);
        }

        @JavascriptInterface
        public void SetPullToRefresh(boolean pAllow) {
            MOUtils.WriteLog(TAG, "SetPullToRefresh-allow: " + pAllow);
        }

        @JavascriptInterface
        public void callAddContact(String pInfo) {
            MOUtils.WriteLog(TAG, "callAddContact-info: " + pInfo);
            try{
                // The contact arrives as pipe-separated fields in the order name, job, company
                // phone, mobile, home phone, mail, image.
                String[] sInfo = pInfo.split("\\|");
                String sName="", sJobName="", sTelC="", sTelP="", sTelH="", sMail = "", sImg="";
                try{
                    sName = sInfo[0];
                    sJobName = sInfo[1];
                    sTelC = sInfo[2];
                    sTelP = sInfo[3];
                    sTelH = sInfo[4];
                    sMail = sInfo[5];
                    sImg = sInfo[6];
                }catch (Exception e){ }

                MOUtils.AddContact(getActivity(), sName, sJobName, sTelP, sMail, sTelH, sImg);
            }catch (Exception e){
                MOUtils.WriteLog(TAG,"callAddContact-catch: " + e.toString());
            }
        }


        @JavascriptInterface
        public void onJQMShow(String pPage) {
            MOUtils.WriteLog(TAG, "onJQMShow-page: " + pPage);
            try{
                // Only non-MP platforms ask the page to show its back button after a jQuery Mobile
                // page change.
                if(context_mo.getString(R.string.app_platform).equals("MP"))
                    return;

                // WebView methods must run on its UI thread, so the history check and script call
                // are posted.
                webView.post(new Runnable() {
                    @Override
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
        public void SetOpenLeftMenu(boolean pOpen) {
            // Lets the page report menu state it changed itself, keeping Back handling in step
            // with what is shown.
            _bOpenLeftMenu = pOpen;
        }


        @JavascriptInterface
        public void LogoutGW() {
        }


        @JavascriptInterface
        public String GetAndroidHash() {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash");
            String sResult = "";
            try{
                // Returns an empty string to the page when the hash cannot be computed.
                sResult = MOUtils.GetAPKHash(getActivity());
            }catch (Exception e){
                MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash| catch:" + e.toString());
            }
            return sResult;
        }

        @JavascriptInterface
        public String GetAppLang() {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAppLang");
            return MOUtils.GetAppLanguageCode(getActivity());
        }

        @JavascriptInterface
        public void SetLoginIDLanguage(String sLoginID, String sLang) {
            MOUtils.WriteLog(TAG, "WVWebToApp| SetLoginIDLanguage | sLoginID: "+sLoginID+", sLang: "+sLang);
            // The language is first stored, then applied to the running app's locale.
            MOUtils.SetAppLanguageCode(getActivity(), sLang);        //캐시에 언어 세팅
            MOUtils.LocaleSet(getActivity());                 //런타임 언어 변경
        }


        @JavascriptInterface
        public void callBrowser(String pURL) {
            MOUtils.GoBrowser(getActivity(), pURL);
        }

        @JavascriptInterface
        public void GetLocationInfo() {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetLocationInfo");
            //권한체크 여부 신청
            ((TabActivity)getActivity()).checkLocationPermission("ORG");
        }

        @JavascriptInterface
        public void SyncUserPhoneNumber(String pUserCodes, String pGroupCodes) {
            GetUserNumberInfoFromServer(pUserCodes, pGroupCodes);
            MOUtils.WriteLog(TAG, "SyncUserPhoneNumber() 호출됨");
        }


        @JavascriptInterface
        public boolean GetUidBindChk(String sUserId) {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetUidBindChk | sUserId:" + sUserId);
            // Always answers true; the user id is only logged.
            return true;
        }

        @JavascriptInterface
        public void CloseApproval() {
            MOUtils.WriteLog(TAG, "WVWebToApp| CloseApproval");
            ((TabActivity)getActivity()).ResetNousedtime();
            // Posted so BackEvent's WebView calls run on the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    BackEvent();
                }
            });
        }

        @JavascriptInterface
        public void PCViewOpen(String pURL) {
            MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| pURL-" + pURL);
            try{
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                String sURL = "";
                // Only groupware-host URLs get the token, URL-encoded as mobilepcview; a URL
                // already holding "?" gets "&" before it, e.g. a page with ?a=1 becomes
                // ?a=1&mobilepcview= plus the token.
                if(!IsGWHost(pURL))
                    sURL = pURL;    // 토큰은 그룹웨어 서버 주소에만 붙임
                else if(pURL.contains("?"))
                    sURL = pURL + "&mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity)getActivity()).GetMobileToken());
                else
                    sURL = pURL + "?mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity)getActivity()).GetMobileToken());

                browserIntent.setData(Uri.parse(sURL));
                startActivity(browserIntent);
            }catch (Exception e){
                MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| catch: "+e.toString());
            }
        }
        
        //음성 인식 요청
        @JavascriptInterface
        public void RequestVoiceRecognition() {
            ((TabActivity) getActivity()).checkRecordAudioPermission();
        }
        
        // 현재 활성화된 화면 요청
        @JavascriptInterface
        public String RequestActiveFragment() {
            // Returns the activity's description of which view is currently active.
            return ((TabActivity) getActivity()).presentActiveView();
        }

        // 음성 인식 신청 후 중간에 멈춰야 할 경우 요청
        @JavascriptInterface
        public void RequestStopVoiceRecognition() {
            ((TabActivity) getActivity()).stopVoiceRecognition();
        }

        // 현재 음성 인식기능 사용중인지 체크
        @JavascriptInterface
        public boolean RequestVoiceRecognitionUsageStatus() {
            return ((TabActivity) getActivity()).checkVoiceRecognitionUsageStatus();
        }

        // 요청한 영수증 인식기능 수행
        @JavascriptInterface
        public void RequestExtractReceiptInfo() {
            ((TabActivity) getActivity()).extractReceiptInfo();
        }

        /**
         * 서버에서 사용자/그룹 코드에 해당하는 전화번호 정보를 받아 연락처에 추가
         * @param pUserCodes 사용자 코드
         * @param pGroupCodes 그룹 코드
         */
        private void GetUserNumberInfoFromServer(final  String pUserCodes, final  String pGroupCodes) {
            // Asks the push server for phone numbers of the given users and groups and adds them
            // to the device contacts; nothing is requested when push_server is missing.
            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer() 호출됨");
            String sPushURL = BaseActivity.sharedPreferences.getString("push_server", "NA");
            if(!sPushURL.equals("NA")) {
                final String url = sPushURL + getString(R.string.url_syncphonenumberinfo);

                MOUtils.WriteLog(TAG, "getUrl : "+url);

                Handler handler = new Handler();
                // The request runs half a second later through a Handler bound to the calling
                // thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The body is built by string concatenation with unquoted keys, so codes
                        // containing quotes would change its shape.
                        String sPost = "{LInfo:\"" + MOUtils.GetUserInfoNew(getContext()) +"\",";
                        sPost += "UserCodes:\"" + pUserCodes +"\",";
                        sPost += "GroupCodes:\"" + pGroupCodes +"\"";
                        sPost += "}";

                        MOUtils.WriteLog(TAG, "sPost : "+sPost);

                        final String sResult = MOUtils.HttpPostRequestEnc(url, sPost);
                        MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + sResult);

                        try{
                            // The reply's Message field is itself a JSON array in text form and is
                            // parsed a second time before contacts are added.
                            JSONObject jsonObject = new JSONObject(sResult);
                            final String sListNumbers = jsonObject.get("Message").toString();
                            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + sListNumbers);

                            final JSONArray aryJson = new JSONArray(sListNumbers);
                            for(int i=0; i<aryJson.length(); i++){
                                MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-("+i+")" + aryJson.get(i));
                            }

                            ((TabActivity) getActivity()).LodingProgressCircleON();
                            MOUtils.AddContactList(getActivity(), aryJson);
                            ((TabActivity) getActivity()).LodingProgressCircleOFF();
                        }catch (Exception e){
                            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-Exception: " + e.toString());
                        }
                    }
                }, 500);
            }
            else{
                MOUtils.WriteLog(TAG, "모바일오피스 URL 없음");
            }
        }

        @JavascriptInterface
        public void CloseMDM() {
            MOUtils.WriteLog(TAG, "WVWebToApp|CloseMDM");
            // Loading is stopped on the UI thread, then the activity's timer and tab are closed
            // and the process ends with exit code -1.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                }
            });

            ((TabActivity)getActivity()).TimerStop();
            ((TabActivity)getActivity()).CloseAppTab();
            System.exit(-1);
        }
    }
}
