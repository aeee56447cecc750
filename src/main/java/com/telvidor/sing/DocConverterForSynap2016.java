/*
 * Opens a document through a conversion server inside a WebView. The file id and full URI come
 * from the intent extras, and the request URL is built from docconverter_server in
 * sharedPreferences. The WebView is fully configured before the load. Its client hides the
 * progress indicator when a page finishes or any error arrives, and ProgressCircleON is shown
 * right after loadUrl. Touches on the page reset the auto-lock idle time. If no server URL is
 * stored, nothing loads and the user can only acknowledge and close.
 */
package com.telvidor.sing;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvidor.utils.MOUtils;

/**
 * 문서변환 서버를 호출하기 위한 액티비티
 */
public class DocConverterForSynap2016 extends BaseActivity {
    private String fileID;
    private String fileUrl;
    private String targetURL;
    private WebView webView;
    static boolean isLoadFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no extras, getExtras returns null and the lookup throws. The catch offers an OK
        // action that closes the screen, and setup then continues with null ids.
        try {
            Bundle extras = getIntent().getExtras();
            fileID = extras.getString("FileID");
            fileUrl = extras.getString("FullURI");
        } catch (Exception e) {
            WriteLog("onCreate-CATCH: " + e.toString());
            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WriteLog("CATCH click OK");
                    finish();
                }
            };
            SnackbarShowWithAction(getString(R.string.msg_error_docconvert), getString(android.R.string.ok), myOnClickListener);
        }
        super.onCreate(savedInstanceState);
        // Web View
        webView = findViewById(R.id.webview);
        // Scale 1 together with a wide viewport lays the page out at full width and shows it fully
        // zoomed out; built-in zoom lets the user enlarge it.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Returns false so the WebView still handles every touch for scrolling and zooming. Focus
        // is requested on down and up so fields in the page can take keyboard input.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (event.getPointerCount() > 0) {
                    ResetNousedtime(); // 화면 터치시 자동 잠금시간 리셋
                }
                switch (action) {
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
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WriteLog("onPageStarted: "+ url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Both the finish callback and each error callback hide the indicator, so it
                // clears whichever way the load ends.
                ProgressCircleOFF();
                super.onPageFinished(view, url);
                WriteLog("onPageFinished: "+ url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                ProgressCircleOFF();
                super.onReceivedError(view, request, error);
                WriteLog("onReceivedError: "+ error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                ProgressCircleOFF();
                super.onReceivedHttpError(view, request, errorResponse);
                WriteLog("onReceivedHttpError: "+ errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ProgressCircleOFF();
                // The default handling, which this defers to, cancels the load on an SSL error;
                // the indicator is hidden first and the error is logged.
                super.onReceivedSslError(view, handler, error);
                WriteLog("onReceivedSslError: "+ error);
            }
        });
        final String docconverter_server = sharedPreferences.getString("docconverter_server", "NA");
        // Both the default "NA" and the literal text "null" mean no converter server is stored:
        // nothing is loaded, and OK clears the key and closes.
        if (docconverter_server.equals("NA") || docconverter_server.equals("null")) {
            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WriteLog("ERROR click OK");
                    // Removing the key also drops a stored literal null, so the next open falls
                    // back to the NA default.
                    sharedPreferences.edit().remove("docconverter_server").commit();
                    finish();
                }
            };
            SnackbarShowWithAction(getString(R.string.msg_error_docconvert_hasnourl), getString(android.R.string.ok), myOnClickListener);
            return;
        }
        try {
            // 문서변환 서버 호출
            targetURL = docconverter_server +"?fid="+ fileID +"&convertType=1&sync=true&fileType=URL&filePath="+ MOUtils.encodeURIComponent(fileUrl);
            WriteLog("문서변환 서버 호출> "+ targetURL);
            webView.loadUrl(targetURL);
            // The indicator is shown only after loadUrl returns. If building the URL throws, the
            // error is logged and no indicator appears.
            ProgressCircleON();
        } catch (Exception e) {
            WriteLog("onCreate-CATCH2: " + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        WriteLog("onBackPressed");
        // Closes directly instead of stepping back through WebView history, after hiding the
        // indicator so it does not outlive the screen.
        ProgressCircleOFF();
        finish();
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_docconverterforsynap2016;
    }

    @Override
    protected int getToolbarResourceId() {
        return 0;
    }
}
