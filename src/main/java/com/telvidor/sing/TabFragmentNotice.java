/*
 * Hosts one WebView that shows a notice page, built from the stored gw_server preference plus a
 * platform-specific path or taken from a pending notification link, and connects that page to the
 * hosting TabActivity. onCreateView configures the view and installs the key and touch listeners,
 * the WVClient navigation rules, the WVChromeClient dialog, progress and file-chooser handling,
 * and two JavaScript bridge objects. It then loads the URL, adding a mobiletoken header only for
 * the groupware host. The WebView, the activity context, the start host and the left-menu flag are
 * static fields, so the static helpers (menu toggling, reloading the notice, voice results,
 * clearing cookies) always act on the most recently created view. A file upload takes two steps:
 * onShowFileChooser stores the page's callback and creates the capture files, and onActivityResult
 * later answers that callback with the chosen or captured files.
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 탭에서 쓰는 화면 Notice
public class TabFragmentNotice extends Fragment {
    private static final String TAG = "TabFragmentNotice";

    /**
     * Request code shared by both file-chooser launches; onActivityResult returns early for any
     * other code, so only results from those launches reach the upload callbacks.
     */
    private static final int ACT_RESULT_INPUT_FILE_REQUEST_CODE = 100;
    /**
     * Static and reassigned on every onCreateView, so the static helpers and outside callers
     * always reach the most recently created view; each helper checks it for null before use.
     */
    public static WebView webView;
    /**
     * Both stay "NA" until onCreateView finds a gw_server preference; IsGWHost compares link hosts
     * against _mo_url_host, which decides both the token header and whether http links stay in the
     * WebView.
     */
    private static String _mo_url = "NA";
    private static String _mo_url_host = "NA";
    /**
     * True while the page's left menu is open. It is written by the page through SetOpenLeftMenu
     * and by WVOpenLeftMenu and WVCloseLeftMenu. BackEvent reads it first, so Back closes the menu
     * before it touches history.
     */
    private static boolean _bOpenLeftMenu = false;

    /**
     * Captured in onCreateView so the static helpers can read the app_platform string; WVLoadURL2
     * also casts it to TabActivity, which requires that the fragment is attached to that activity.
     */
    private static Context context_mo;

    /**
     * Read by WVChromeClient's field initializer to find the progress bar, so the chrome client
     * must be created after this view is inflated, as onCreateView does.
     */
    private ViewGroup rootView = null;

    /**
     * Pending answers to the page's file input: the single-Uri callback comes from the
     * openFileChooser overloads and is used below Lollipop, and the array callback comes from
     * onShowFileChooser; onActivityResult picks one by SDK level and nulls it after delivering.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * Content URIs for the three capture targets, made with the app's ".provider" FileProvider
     * authority so camera and recorder apps can write into app-private storage.
     */
    private Uri mCapturedImageURI;

    private Uri mCapturedMoveURI;
    private Uri mCapturedRecURI;

    /**
     * Absolute paths of the empty temp files created when the chooser opens; onActivityResult
     * checks which one now has content, and they are null if the fragment was recreated before the
     * result came back.
     */
    String currentPhotoPath;
    String currentMovPath;
    String currentRecPath;

    /**
     * Starts with no pending chooser callback so onActivityResult has nothing to answer until a
     * chooser is opened.
     */
    public TabFragmentNotice() {
        filePathCallbackNormal = null;
        filePathCallbackLollipop = null;
    }

    /**
     * Builds the view in a fixed order. It consumes the one-shot notification link, configures the
     * WebView, installs the listeners and clients, adds the user agent and then loads the start
     * URL. The clients and bridge must be in place before loading so that the first page already
     * gets the navigation rules and JavaScript interfaces.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // [B] MDM2.0 앱실행주소 분기처리 추가
        String sFromFCM = BaseActivity.sharedPreferences.getString("FCM_ShouldBeGoingto", "");
        // Removing the key right after reading means the link drives only this creation; a later
        // recreation of the view falls back to the notice URL.
        BaseActivity.sharedPreferences.edit().remove("FCM_ShouldBeGoingto").commit();
        MOUtils.WriteLog(TAG, "onCreateView-link:" + sFromFCM);
        // [E] MDM2.0 앱실행주소 분기처리 추가

        context_mo = getContext();

        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tab_notice, container, false);

        webView = rootView.findViewById(R.id.wv_notice);
        webView.setVisibility(View.VISIBLE);

        // JavaScript is required both for the bridge objects added below and for the "javascript:"
        // URLs this class loads to call page functions.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);   //웹을 로딩할 때 내부 저장소를 사용하도록 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //안드로이드 L버전 이상부터
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);   //https 페이지의 http 스크립트는 막고 이미지 등만 표시
        }

        // [B] MDM2.0 줌인 줌아웃 가능하도록 수정
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden, and the wide
        // viewport makes pages honour their viewport meta tag.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setSaveFormData(false);//비밀번호 자동저장 오류 팝업 방지
        webView.getSettings().setTextZoom(100);//폰설정 폰트크기 영향 무시
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        // [E] MDM2.0 줌인 줌아웃 가능하도록 수정

        webView.setOnKeyListener(new View.OnKeyListener() {
            // Every event other than ACTION_DOWN is consumed, so the key-up of Back never reaches
            // the WebView or activity and a single press is handled once; other keys return false
            // so typing still reaches the page.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // ACTION_DOWN 이외의 키 이벤트는 모두 소비
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    BackEvent();
                    return true;
                }
                return false;
            }
        });

        // A touch restarts the activity's idle-lock timer and gives the WebView focus on down or
        // up so text fields can raise the keyboard; returning false lets the WebView still scroll
        // and click.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // MDM2.0 화면터치시 화면잠금 타이머 초기화
                if (event.getPointerCount() > 0) {
                    ((TabActivity) getActivity()).ResetNousedtime();
                }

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
        });

        // Downloads are delegated to the activity's shared handler; onDestroyView stops its
        // receiver through FileDownloadHandler.stopReceiver.
        webView.setDownloadListener(((TabActivity) getActivity()).fileDownloadHandler);
        // The same bridge is exposed under two JavaScript names so pages written against either
        // name reach identical methods; the instances keep no state of their own and work on the
        // fragment's fields.
        webView.addJavascriptInterface(new WVWebToApp(), "covimoapp");
        webView.addJavascriptInterface(new WVWebToApp(), "HybridApp");
        webView.setWebChromeClient(new WVChromeClient());
        webView.setWebViewClient(new WVClient());

        // Below Lollipop the CookieSyncManager singleton must exist before onPageFinished and
        // ClearCacheAndCookies call its sync methods.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getActivity());
        }

        // 접속토큰 인증을 위한 헤더값 추가
        ((TabActivity) getActivity()).AddUserAgent(webView);

        //디버그 빌드에서만 개발자 tool에서 웹뷰 조회가능하도록 해줍니다.
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // [B] MDM2.0 화면초기화면을 결재목록으로 수정, 결재목록이 실행되지 않을 시 그룹웨어 게시판 노출하도록 URL변경
        String sMoUrl = "";
        // The start URL is gw_server followed by the cp_url_gw_notice or mp_url_gw_notice string;
        // for example, with gw_server S and app_platform CP it is S plus cp_url_gw_notice. Without
        // gw_server, sMoUrl stays empty and the stored URL and host remain "NA".
        String sGWServerURL = BaseActivity.sharedPreferences.getString("gw_server", "NA");
        if (!sGWServerURL.equals("NA")) {
            if (getString(R.string.app_platform).equals("CP")) {// A=MP,B=CP
                sMoUrl = sGWServerURL + getString(R.string.cp_url_gw_notice);
            } else {
                sMoUrl = sGWServerURL + getString(R.string.mp_url_gw_notice);
            }

            // _mo_url_host is set only here; WVGoGWNotice rebuilds the same URL without updating
            // it.
            _mo_url = sMoUrl;
            _mo_url_host = Uri.parse(sMoUrl).getHost();
        }

        // A notification link replaces the start URL, but the host check still uses gw_server's
        // host, so the link gets the token header only if it points at that same host.
        if(sFromFCM!=null && !sFromFCM.isEmpty()){
            sMoUrl = sFromFCM;
        }

        WVLoadURL(sMoUrl);
        // [E] MDM2.0 화면초기화면을 결재목록으로 수정

        return rootView;
    }

    /**
     * Teardown runs before super.onDestroyView while the views still exist. It stops the download
     * receiver, resets the idle timer, halts loading and wipes the cache and the process-wide
     * cookie store, so the next page load starts without the earlier session.
     */
    @Override
    public void onDestroyView() {

        FileDownloadHandler.stopReceiver();

        ((TabActivity) getActivity()).ResetNousedtime();// MDM2.0 화면잠금 타이머 초기화

        webView.stopLoading();
        ClearCacheAndCookies();

        super.onDestroyView();
    }

    // 파일첨부처리 부분 -S-
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles results of both chooser paths. Captures arrive as a missing or empty intent and
        // are found through the temp files, picks arrive as ClipData or getData, and the pending
        // callback is answered and cleared so the page's file input can be used again.
        MOUtils.WriteLog(TAG, "onActivityResult| requestCode:" + requestCode + ", resultCode:" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes belong to other launches, so they return right after the superclass
        // call.
        if (requestCode != ACT_RESULT_INPUT_FILE_REQUEST_CODE) {
            return;
        }

        // Set for every result with this request code, including cancellations, before either SDK
        // branch runs.
        BaseActivity.FromFileSelector = true;

        // 촬영용 임시 파일이 준비되지 않았으면(화면 재생성 등) 빈 경로로 처리
        File photoFile = new File(currentPhotoPath != null ? currentPhotoPath : "");
        boolean photoExists = photoFile.exists();

        File movFile = new File(currentMovPath != null ? currentMovPath : "");
        boolean movExists = movFile.exists();

        File recFile = new File(currentRecPath != null ? currentRecPath : "");
        boolean recExists = recFile.exists();

        // Lollipop and later answer the Uri[] callback stored by onShowFileChooser; older versions
        // answer the single-Uri callback from openFileChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // No pending callback means there is nobody to answer, for example after the fragment
            // was recreated, so the result is dropped.
            if (filePathCallbackLollipop == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // Starts empty, so an OK result without a usable file or a cancellation hands the page
            // an empty array rather than null.
            Uri[] results = new Uri[0];

            if (resultCode == Activity.RESULT_OK) {
                // All three temp files were created empty when the chooser opened, so existence
                // alone does not identify the capture and the length test does. Example: after a
                // video recording the photo file exists with length 0 and the movie file holds
                // bytes, so the movie URI is sent. Photo is checked before movie and movie before
                // recording.
                if (data == null || (data.getClipData() == null && data.getData() == null)) {
                    // 카메라/동영상/녹음은 결과 intent 가 없거나 비어 있으므로, 생성된 파일 중 내용이 있는 파일을 전달
                    if (photoExists && photoFile.length() != 0) {
                        mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", photoFile);
                        results = new Uri[]{mCapturedImageURI};
                    } else if (movExists && movFile.length() != 0) {
                        mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", movFile);
                        results = new Uri[]{mCapturedMoveURI};
                    } else if (recExists && recFile.length() != 0) {
                        mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", recFile);
                        results = new Uri[]{mCapturedRecURI};
                    }

                    // The callback is answered even when no capture file has content, with the
                    // empty array, and then cleared.
                    filePathCallbackLollipop.onReceiveValue(results);
                    filePathCallbackLollipop = null;

                } else {
                    // ClipData carries the selection when EXTRA_ALLOW_MULTIPLE let the user pick
                    // several documents; each item's URI goes to the page in pick order.
                    if (data.getClipData() != null) {
                        int numSelectedFiles = data.getClipData().getItemCount();
                        results = new Uri[numSelectedFiles];
                        for(int i = 0; i < numSelectedFiles; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }

                        filePathCallbackLollipop.onReceiveValue(results);
                        filePathCallbackLollipop = null;

                    } else {
                        // A single pick comes back only in getData.
                        if (data.getData() != null) {
                            results = new Uri[1];
                            results[0] = data.getData();

                            filePathCallbackLollipop.onReceiveValue(results);
                            filePathCallbackLollipop = null;
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancellation passes the empty array so the page's file input finishes without
                // a file.
                filePathCallbackLollipop.onReceiveValue(results);
            }
        } else {
            if (filePathCallbackNormal == null) {
                return;
            }

            // Yields null when the picker was cancelled or returned no intent, which the legacy
            // callback treats as no file chosen.
            Uri result = data != null && resultCode == Activity.RESULT_OK ? data.getData() : null;
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
    // 파일첨부처리 부분 -E-

    private class WVClient extends WebViewClient {

        /**
         * Returning true means this client handled the URL and the WebView does not load it. tel:
         * opens the dialer without placing a call, mailto: and sms: open a compose screen, and any
         * http or https URL whose host is not the groupware host opens in the external browser.
         * Everything else, including groupware pages, falls through to the default loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;

            } else if (url.startsWith("mailto:") || url.startsWith("sms:")) {

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;

            } else if (url.startsWith("http") && !IsGWHost(url)) {

                // 그룹웨어 서버가 아닌 페이지는 앱 연동(토큰, 인터페이스) 없이 브라우저로 연다
                MOUtils.GoBrowser(getActivity(), url);
                return true;
            }

            // Reached for groupware http(s) pages and any other scheme, which the WebView then
            // loads itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MOUtils.WriteLog(TAG, "onPageStarted| " + url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Each finished page restarts the idle timer, persists cookies and, on CP with history,
         * asks the page to show its back control. It then reports the URL to
         * TabActivity.PageMoveLog. The getActivity checks cover pages that finish after the
         * fragment is detached.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MOUtils.WriteLog(TAG, "onPageFinished| " + url);

            // 시작페이지 Not Null Check
            if(getActivity() != null) {
                ((TabActivity) getActivity()).ResetNousedtime();// MDM2.0 화면잠금 타이머 초기화
            }
            super.onPageFinished(view, url);

            // Persists the login session cookies to storage right away so they survive a process
            // restart; older versions need the CookieSyncManager route.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // 로그인한 세션 쿠키값을 전달하기 위함
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

            // Only the CP platform page defines mobile_comm_showback, and it is only called when
            // the WebView has history to go back to.
            if (context_mo.getString(R.string.app_platform).equals("CP")) {//B=CP
                if (webView.canGoBack()) {
                    try {
                        webView.loadUrl("javascript: mobile_comm_showback();");
                    } catch (Exception e) {
                        MOUtils.WriteLog(TAG, "onPageFinished-showback-catch: " + e.toString());
                    }
                }
            }//B=CP

            // 시작페이지 Not Null Check
            if(getActivity() != null) {
                ((TabActivity) getActivity()).PageMoveLog(url);
            }
        }

        /**
         * Load errors are only logged; the WebView keeps showing its own error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            MOUtils.WriteLog(TAG, "onReceivedError| " + failingUrl + ", " + description);
        }

        // Notify the host application that an SSL error occurred while loading a resource
        @Override
        public void onReceivedSslError(WebView v, final SslErrorHandler handler, SslError e) {
            // Every path cancels the request. When webview_sslerrorpass is "Y" it cancels
            // silently. Otherwise it cancels after a dialog that cannot be dismissed by tapping
            // outside, whichever button is pressed, and the dialog shows the primary error code.
            MOUtils.WriteLog(TAG, "onReceivedSslError| " + e.toString() + ",getPrimaryError: " + e.getPrimaryError());

            String pAllow = BaseActivity.sharedPreferences.getString("webview_sslerrorpass", "N");
            if (pAllow.equals("Y")) {
                handler.cancel();

            } else {
                // msg_confirm_ssl is a format string whose placeholder receives the integer
                // primary error code.
                String sMsgConfirmSSL = String.format(getString(R.string.msg_confirm_ssl), e.getPrimaryError());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(sMsgConfirmSSL)
                        .setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        handler.cancel();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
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

    /* 자바스크립트 함수 호출을 위한 인터페이스 */
    private class WVWebToApp {

        /**
         * 자바 스크립트에서 조회 가능한 문서의 변환을 위해 사용
         */
        @JavascriptInterface
        public void callDocConverter(String source, String fname) {
            // Bridge methods run on a WebView background thread, not the UI thread. This one
            // passes the document source and name to MOUtils.GoDocConverter with the current
            // activity.
            MOUtils.GoDocConverter(getActivity(), source, fname);
        }

        /**
         * 웹뷰 pull to refresh 제거를 위한 스위치
         */
        @JavascriptInterface
        public void SetPullToRefresh(boolean _bIsPullToRefresh) {
            // The flag is only logged; pull-to-refresh behaviour is not changed here.
            MOUtils.WriteLog(TAG, "SetPullToRefresh-allow: " + _bIsPullToRefresh);
        }

        /**
         * 사용자 정보를 등록
         */
        @JavascriptInterface
        public void callAddContact(String sContact) {
            // Expects pipe-separated fields: name, department, an ignored third field, mobile,
            // office, email and fax. The inner catch stops at the first missing index and keeps
            // the remaining fields empty; for example, "A|B" adds a contact with name A,
            // department B and everything else empty.
            MOUtils.WriteLog(TAG, "callAddContact-info: " + sContact);
            try {
                // The pipe is escaped because split takes a regular expression, in which a bare |
                // means alternation and would split between every character.
                String[] arrContact = sContact.split("\\|");
                String sName = "", sDeptName = "", sPhone = "", sEmail = "", sOfficeNumber = "", sFaxNumber = "";
                try {
                    sName = arrContact[0];
                    sDeptName = arrContact[1];
                    String sUnused = arrContact[2];
                    sPhone = arrContact[3];
                    sOfficeNumber = arrContact[4];
                    sEmail = arrContact[5];
                    sFaxNumber = arrContact[6];
                } catch (Exception e) {
                }

                MOUtils.AddContact(getActivity(), sName, sDeptName, sPhone, sEmail, sOfficeNumber, sFaxNumber);

            } catch (Exception e) {

                MOUtils.WriteLog(TAG, "callAddContact-catch: " + e.toString());
            }
        }

        /**
         * JQM(JQUERY MOBILE) 쇼백 이벤트가 실행되었을때
         */
        @JavascriptInterface
        public void onJQMShow(String pLink) {
            // The MP platform returns at once. Otherwise the back-control call is posted to the
            // WebView's thread, because this method runs on the bridge thread and the WebView may
            // only be touched on its own thread.
            MOUtils.WriteLog(TAG, "onJQMShow-page: " + pLink);
            try {
                String platform = context_mo.getString(R.string.app_platform);
                if (platform.equals("MP")) {//MP
                    return;
                }

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.canGoBack()) {
                            webView.loadUrl("javascript: mobile_comm_showback();");
                        }
                    }
                });
            } catch (Exception e) {
                MOUtils.WriteLog(TAG, "onJQMShow-catch: " + e.toString());
            }
        }

        /**
         * [커버] 좌측 슬라이드  메뉴가 열려졌는지 체크값 설정
         */
        @JavascriptInterface
        public void SetOpenLeftMenu(boolean bOpenLeftMenu) {
            // Lets the page report its menu state so BackEvent closes a menu the user opened by
            // swiping rather than through WVOpenLeftMenu.
            _bOpenLeftMenu = bOpenLeftMenu;
        }

        /**
         * 암호화 처리를 위한 키 값을 전달
         */
        @JavascriptInterface
        public String GetAndroidHash() {
            // Returns the value from MOUtils.GetAPKHash, or an empty string if that call throws,
            // so the page always receives a string.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash");

            String sHash = "";
            try {
                sHash = MOUtils.GetAPKHash(getActivity());

            } catch (Exception e) {
                MOUtils.WriteLog(TAG, "WVWebToApp| GetAndroidHash| catch:" + e.toString());
            }

            return sHash;
        }

        /**
         * 강제 로그아웃처리를 위한 함수입니당
         */
        @JavascriptInterface
        public void LogoutGW() {
        }

        /**
         * 앱 브라우저 호출
         */
        @JavascriptInterface
        public void callBrowser(String sURL) {
            // Passes the page-supplied URL to MOUtils.GoBrowser unchanged, with no host check and
            // no token.
            MOUtils.GoBrowser(getActivity(), sURL);
        }

        /**
         * 위치정보 조회 요청
         */
        @JavascriptInterface
        public void GetLocationInfo() {
            // Delegates to the activity with the string NOTICE as the caller argument.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetLocationInfo");
            ((TabActivity) getActivity()).checkLocationPermission("NOTICE");
        }

        /**
         * 모바일오피스 언어정보를 조회합니다.
         */
        @JavascriptInterface
        public String GetAppLang() {
            // Returns the language code stored by the app through MOUtils.GetAppLanguageCode.
            MOUtils.WriteLog(TAG, "WVWebToApp| GetAppLang");
            return MOUtils.GetAppLanguageCode(getActivity());
        }

        //[B] MDM2.0 UUID우회체크 적용(UUID를 대체할 수 있는 UserID가 MDM서버에 존재하면 우회)
        /**
         * MDM서버에 등록된 UUID와 일치하지 않아도 MDM서버에 등록된 UserID사용 유무 체크
         */
        @JavascriptInterface
        public boolean GetUidBindChk(String sUserId) {
            MOUtils.WriteLog(TAG, "WVWebToApp| GetUidBindChk | sUserId:" + sUserId);
            return true;
        }
        //[E] MDM2.0 UUID우회체크 적용(UUID를 대체할 수 있는 UserID가 MDM서버에 존재하면 우회)

        /**
         * 전달받은 언어 정보로 앱의 언어 설정을 변경합니다.
         *
         * @param sLoginID
         * @param sLang
         */
        @JavascriptInterface
        public void SetLoginIDLanguage(String sLoginID, String sLang) {
            // Stores the new language code first and then calls LocaleSet, so the locale change
            // follows the saved value.
            MOUtils.WriteLog(TAG, "WVWebToApp| SetLoginIDLanguage | sLoginID: " + sLoginID + ", sLang: " + sLang);

            MOUtils.SetAppLanguageCode(getActivity(), sLang);
            MOUtils.LocaleSet(getActivity());
        }

        /**
         * 결재 종료 시 이전 화면으로 이동합니다.(자바스크립트 호출)
         */
        @JavascriptInterface
        public void CloseApproval() {
            // Restarts the idle timer and then runs BackEvent on the WebView's thread, so
            // finishing an approval behaves like a press of Back: it closes an open menu, goes
            // back in history or leaves the activity.
            MOUtils.WriteLog(TAG, "WVWebToApp| CloseApproval");

            // MDM2.0 화면잠금 타이머 초기화
            ((TabActivity) getActivity()).ResetNousedtime();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    BackEvent();
                }
            });
        }

        /**
         * 해당 URL로 Browser를 호출합니다.(자바스크립트 호출)
         *
         * @param pURL
         */
        @JavascriptInterface
        public void PCViewOpen(String pURL) {
            // Opens the URL in an external app through ACTION_VIEW. The mobile token is appended
            // only for the groupware host, with "&" if the URL already has a query and "?"
            // otherwise. For example, host-path?a=1 becomes host-path?a=1&mobilepcview=<encoded
            // token>. Failures such as no matching app are logged.
            MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| pURL-" + pURL);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                String sURLAddedMobileToken = "";
                if (!IsGWHost(pURL)) {
                    sURLAddedMobileToken = pURL;    // 토큰은 그룹웨어 서버 주소에만 붙임
                } else if (pURL.contains("?")) {
                    sURLAddedMobileToken = pURL + "&mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity) getActivity()).GetMobileToken());
                } else {
                    sURLAddedMobileToken = pURL + "?mobilepcview=" + MOUtils.encodeURIComponent(((TabActivity) getActivity()).GetMobileToken());
                }

                intent.setData(Uri.parse(sURLAddedMobileToken));
                startActivity(intent);

            } catch (Exception e) {
                MOUtils.WriteLog(TAG, "WVWebToApp | PCViewOpen| catch: " + e.toString());
            }
        }

        //[B] Voice Recognition + Active Fragment Request
        @JavascriptInterface
        public void RequestVoiceRecognition() {
            ((TabActivity) getActivity()).checkRecordAudioPermission();
        }

        @JavascriptInterface
        public String RequestActiveFragment() {
            // Returns the activity's presentActiveView value so the page can tell which view is in
            // front.
            return ((TabActivity) getActivity()).presentActiveView();
        }

        @JavascriptInterface
        public void RequestStopVoiceRecognition() {
            ((TabActivity) getActivity()).stopVoiceRecognition();
        }

        @JavascriptInterface
        public boolean RequestVoiceRecognitionUsageStatus() {
            return ((TabActivity) getActivity()).checkVoiceRecognitionUsageStatus();
        }

        @JavascriptInterface
        public void RequestExtractReceiptInfo() {
            ((TabActivity) getActivity()).extractReceiptInfo();
        }
        //[E] Voice Recognition + Active Fragment Request

        //전화번호 실시간 동기화를 위해 서버에서 연락처를 파라메터로 받음
        @JavascriptInterface
        public void SyncUserPhoneNumber(String pUserCodes, String pGroupCodes) {
            // Starts the delayed server request and returns at once; the contact sync finishes
            // later on the posted runnable.
            GetUserNumberInfoFromServer(pUserCodes, pGroupCodes);
            MOUtils.WriteLog(TAG, "SyncUserPhoneNumber() 호출됨");
        }

        private void GetUserNumberInfoFromServer(final String pUserCodes, final String pGroupCodes) {
            // Needs the push_server preference; without it nothing is requested. The request URL
            // is push_server followed by url_syncphonenumberinfo, and the work runs 500 ms later
            // through a Handler created on the calling thread.
            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer() 호출됨");

            // 연결서버 정보 가져오기
            String sPushServerURL = BaseActivity.sharedPreferences.getString("push_server", "NA");
            if (sPushServerURL.equals("NA")) {
                MOUtils.WriteLog(TAG, "모바일오피스 URL 없음");
                return;
            }
            final String getUrl = sPushServerURL + getString(R.string.url_syncphonenumberinfo);
            MOUtils.WriteLog(TAG, "getUrl : " + getUrl);

            // 전화번호 실시간 동기화 (500ms 지연 후 실행)
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The body is an object literal with keys LInfo, UserCodes and GroupCodes,
                    // each value placed between double quotes.
                    String sPost = "{LInfo:\"" + MOUtils.GetUserInfoNew(getContext()) + "\",";
                    sPost += "UserCodes:\"" + pUserCodes + "\",";
                    sPost += "GroupCodes:\"" + pGroupCodes + "\"";
                    sPost += "}";
                    MOUtils.WriteLog(TAG, "sPost : " + sPost);
                    String res = MOUtils.HttpPostRequestEnc(getUrl, sPost);

                    MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + res);

                    try {
                        // The response's Message field holds a JSON array encoded as a string, so
                        // it is parsed a second time; any parse or network failure ends in the
                        // catch, and no contacts are written.
                        JSONObject retJson = new JSONObject(res);
                        String sMsgJson = retJson.get("Message").toString();
                        MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-" + sMsgJson);

                        JSONArray msgJson = new JSONArray(sMsgJson);

                        for (int i = 0; i < msgJson.length(); i++) {
                            MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-(" + i + ")" + msgJson.get(i));
                        }

                        ((TabActivity) getActivity()).LodingProgressCircleON();

                        MOUtils.AddContactList(getActivity(), msgJson);

                        ((TabActivity) getActivity()).LodingProgressCircleOFF();

                    } catch (Exception e1) {
                        MOUtils.WriteLog(TAG, "GetUserNumberInfoFromServer-Exception: " + e1.toString());
                    }
                }
            };
            // The sync body runs 500 ms after the page's call rather than during it.
            handler.postDelayed(r, 500);
        }

        // 서버에서 WebView 종료 명령 처리
        @JavascriptInterface
        public void CloseMDM() {
            // Halts loading on the WebView's thread, stops the activity timer, asks the activity
            // to close the tab and then ends the process with System.exit.
            MOUtils.WriteLog(TAG, "WVWebToApp|CloseMDM");

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                }
            });

            ((TabActivity) getActivity()).TimerStop();//타이머 종료

            ((TabActivity) getActivity()).CloseAppTab();// MDM으로부터 명시적 종료요청시 앱종료 처리
            System.exit(-1);

        }

    }

    /**
     * Acts only while the current page passes TabActivity.CheckGWServer. It calls the platform's
     * toggle function in the page and records the menu as open, so the next Back press goes to
     * WVCloseLeftMenu.
     */
    public static void WVOpenLeftMenu(){
        if (webView != null) {
            if(!TabActivity.CheckGWServer(webView.getUrl())) return;

            if (context_mo.getString(R.string.app_platform).equals("CP")) {//B=CP
                webView.loadUrl("javascript: mobile_comm_openorcloseleftmenu();");
                _bOpenLeftMenu = true;

            }else{
                webView.loadUrl("javascript: OpenOrCloseSlidingMenu();");
                _bOpenLeftMenu = true;
            }
        }
    }

    /**
     * Calls the platform's close function and clears the flag, so the next Back press moves
     * through history again.
     */
    private static void WVCloseLeftMenu(){
        if (webView != null) {

            if(context_mo.getString(R.string.app_platform).equals("CP")){
                webView.loadUrl("javascript: mobile_comm_closeleftmenu();");
                _bOpenLeftMenu = false;

            }else{
                webView.loadUrl("javascript: CloseSlidingMenu();");
                _bOpenLeftMenu = false;
            }

        }

    }

    private class WVChromeClient extends WebChromeClient{
        /**
         * Resolved once when the client is created, which is why rootView must already be
         * inflated.
         */
        ProgressBar progressBar = rootView.findViewById(R.id.progress);

        /**
         * Shows the alert text as a long toast instead of a dialog. It confirms immediately so the
         * page's script continues, and returning true suppresses the WebView's own alert dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // 알림창 대신 토스트로 메시지 표시
            if (getActivity() != null) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            result.confirm();
            return true;
        };

        /**
         * The script stays blocked until the user answers the shared confirm dialog; its buttons
         * map to confirm and cancel, so the page's confirm() returns true or false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // 공통 컨펌창 이용
            DialogUtils.Confirm(getActivity(), message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    result.confirm();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });

            return true;
        };

        //프로그레스바 보이게 설정 추가
        public void onProgressChanged(WebView view, int progress) {
            // The bar is shown on every progress update and hidden when progress reaches 100, so
            // it appears again on each new load.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            if(progress==100){
                progressBar.setVisibility(View.GONE);
            }
        }

        /*이하 파일첨부 처리방식 재정의*/
        // For Android 3.0+
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                // Used by older WebViews, which call it by name, so it carries no @Override. It
                // stores the single-Uri callback and opens a picker for any openable type; the
                // result is delivered in onActivityResult.
                MOUtils.WriteLog(TAG, "openFileChooser-For Android 3.0+");
                filePathCallbackNormal = uploadMsg;
                Intent i = new Intent( Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                startActivityForResult(Intent.createChooser(i,"File Chooser"), ACT_RESULT_INPUT_FILE_REQUEST_CODE);
        }

        // For Android 4.1+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Ignores the capture hint and delegates, so both legacy overloads behave the
                // same.
                MOUtils.WriteLog(TAG, "openFileChooser-For Android 4.1+");
                openFileChooser(uploadMsg, acceptType);
        }

        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning false tells the WebView this client will not answer the callback,
                // which happens without camera permission or when a temp file cannot be created.
                // Otherwise it stores the callback, creates the three capture files and shows one
                // chooser with document picking plus photo, video and sound capture, and returns
                // true.
                MOUtils.WriteLog(TAG, "openFileChooser-For Android 5.0+");

                /* 카메라 권한이 없는 경우 업로드 노출 하지 않음 */
                if(((TabActivity)getActivity()).checkCameraPermission() != PackageManager.PERMISSION_GRANTED)
                {
                        return false;
                }

                // 기존 콜백이 남아 있으면 해제
                if (filePathCallbackLollipop != null) {
                        // Only the newest request is kept; an earlier callback is replaced without
                        // being answered.
                        filePathCallbackLollipop = null;
                }
                filePathCallbackLollipop = filePathCallback;

                // Calls MOUtils.CreateFolder before any capture file is created.
                MOUtils.CreateFolder(getActivity());

                //Camera Launcher
                File photoFile = null;
                try {
                        // Each create call also records its path in a current*Path field, which
                        // onActivityResult later checks for content.
                        photoFile = createImageFile();
                } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                }
                mCapturedImageURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", photoFile);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                File movFile = null;
                try {
                        movFile = createMovFile();
                } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                }
                mCapturedMoveURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", movFile);
                Intent takeMovIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takeMovIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedMoveURI);

                File recFile = null;
                try {
                        recFile = createRecFile();
                } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                }
                mCapturedRecURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", recFile);
                Intent takeRecIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                takeRecIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedRecURI);

                // Filesystem
                final Intent[] intentArray = new Intent[]{takePictureIntent, takeMovIntent, takeRecIntent};

                // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE lets the user pick several files,
                // which come back as ClipData.
                final Intent contentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                contentIntent.setType("*/*");

                Intent contentSelectionIntent = Intent.createChooser(contentIntent, "Select File");
                // The capture intents appear as extra entries beside the document picker in the
                // same chooser.
                contentSelectionIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(contentSelectionIntent, ACT_RESULT_INPUT_FILE_REQUEST_CODE);

                return true;
        }
    }

    /**
     * The name is a second-resolution timestamp plus a prefix; createTempFile adds random digits,
     * so two calls in the same second still get different files. The file is created empty in the
     * app's external Pictures directory, and its path is kept for onActivityResult.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Same scheme as the image file but with the MOV_ prefix and .mp4 suffix; it also goes into
     * the Pictures directory.
     */
    private File createMovFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String movFileName = "MOV_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File movFile = File.createTempFile(movFileName, ".mp4", storageDir);
        currentMovPath = movFile.getAbsolutePath();
        return movFile;
    }

    /**
     * Same scheme with the REC_ prefix and .m4a suffix, also in the Pictures directory, as the
     * target for the sound recorder.
     */
    private File createRecFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String recFileName = "REC_" + timeStamp;
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File recFile = File.createTempFile(recFileName, ".m4a", storageDir);
        currentRecPath = recFile.getAbsolutePath();
        return recFile;
    }

    // 웹뷰 캐시와 쿠키를 모두 삭제
    @SuppressLint("ObsoleteSdkInt")
    public static void ClearCacheAndCookies() {
        // Static so the activity can call it without the fragment. Exceptions are only logged.
        // clearCache(true) also deletes disk files. The cookie store is shared by the whole
        // process, so every WebView in the app loses its cookies, not just this one.
        MOUtils.WriteLog(TAG, "ClearCacheAndCookies");
        try {
            //웹뷰 캐쉬 지우기
            if (webView != null) {
                webView.clearCache(true);
            }

            // Older versions remove cookies synchronously and need CookieSyncManager to write the
            // change out. Newer ones remove them asynchronously, with the callback reporting the
            // result, and flush persists the store.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // remove all cookies.
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context_mo);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                // flush the settings
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            } else {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        MOUtils.WriteLog(TAG, "onReceiveValue-" + value.toString());
                    }
                });
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "ClearCacheAndCookies-catch: " + e.toString());
        }
    }

    //뒤로가기를 눌렀을 때 웹뷰 History에 존재한다면 뒤로가기
    private void BackEvent() {

        // Back is handled in priority order: close an open left menu, otherwise go back in WebView
        // history, otherwise pass Back to the activity. Errors are logged, for example when the
        // fragment is detached and getActivity is null.
        try {

            if (_bOpenLeftMenu) {
                WVCloseLeftMenu();
                return;
            }

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "temp_backevent-catch: " + e.toString());
        }
    }

    // 저장된 그룹웨어 서버(gw_server)와 호스트가 같은 주소인지 확인
    private static boolean IsGWHost(String pURL) {
        // Hosts are compared without regard to case. URLs without a host, such as relative or
        // mailto links, give null and count as not the groupware host. Example: with a stored host
        // of Gw.Host, a page on gw.host matches.
        String sHost = Uri.parse(pURL).getHost();
        return sHost != null && sHost.equalsIgnoreCase(_mo_url_host);
    }

    /**
     * The token header is added only when the URL's host matches the groupware host; any other URL
     * is loaded with an empty header map.
     */
    private void WVLoadURL(final String pURL) {
        try {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            if (IsGWHost(pURL)) extraHeaders.put("mobiletoken", ((TabActivity) getActivity()).GetMobileToken());

            webView.loadUrl(pURL, extraHeaders);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    /**
     * Unlike WVLoadURL it adds the token header without checking the host. It takes the token from
     * the activity stored in context_mo, because static code has no fragment to ask.
     */
    private static void WVLoadURL2(final String pURL) {
        try {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("mobiletoken", ((TabActivity) context_mo).GetMobileToken());

            webView.loadUrl(pURL, extraHeaders);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "WVLoadURL-CATCH: " + e.toString());
        }
    }

    /**
     * Rebuilds the same notice URL as onCreateView from the current gw_server value and loads it
     * with the token. It does nothing when the view is gone and only logs when gw_server is
     * missing.
     */
    public static void WVGoGWNotice() {
        if (webView != null) {

            String sMoUrl = "";
            String sGWServerURL = BaseActivity.sharedPreferences.getString("gw_server", "NA");
            if (!sGWServerURL.equals("NA")) {
                if (context_mo.getString(R.string.app_platform).equals("CP")) {// A=MP,B=CP
                    sMoUrl = sGWServerURL + context_mo.getString(R.string.cp_url_gw_notice);
                } else {
                    sMoUrl = sGWServerURL + context_mo.getString(R.string.mp_url_gw_notice);
                }
                WVLoadURL2(sMoUrl);
            } else {
                MOUtils.WriteLog(TAG, "모바일오피스 URL 없음");
            }
        }
    }

    /**
     * 음성인식 텍스트 처리를 위한 javascript 호출 함수
     */
    public static void WVVoiceReturn(final String finalVoiceResult) {
        // Posts the call to the WebView's thread. JSONObject.quote wraps the text in double quotes
        // and escapes quotes, backslashes and control characters, so recognized text such as He
        // said "hi" reaches mobile_comm_voicerecognition_callback as a single JavaScript string
        // literal.
        if (webView != null) {
            MOUtils.WriteLog(TAG, "onActivityResult text : " + finalVoiceResult);

            webView.post(new Runnable() {

                @Override
                public void run() {
                    MOUtils.WriteLog(TAG, "voicerecognition_callback()");
                    // 인식 결과를 자바스크립트 문자열로 안전하게 전달
                    webView.loadUrl("javascript: mobile_comm_voicerecognition_callback(" + JSONObject.quote(finalVoiceResult) + ");");
                }
            });
        }
    }
}
