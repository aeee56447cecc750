/*
 * Hooks WebView downloads into Android's DownloadManager and opens each finished file.
 * onDownloadStart checks storage permission and takes the file name from the URL or the
 * Content-Disposition header. It keeps the target inside the download folder, posts a log record
 * to a server read from shared preferences, and enqueues the download with the page's cookies.
 * State is static and shared across instances: the context, the last accepted file path and a
 * progress dialog. The receiver registered by the constructor scans that path, opens it in a
 * viewer and closes the progress dialog; stopReceiver unregisters it.
 */
package com.telvidor.handler;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvidor.sing.BaseActivity;
import com.telvidor.sing.R;
import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;

import java.io.File;
import java.io.IOException;

public class FileDownloadHandler implements DownloadListener {
    private static String TAG = "FileDownloadHandler";

    /**
     * Path of the most recently accepted download; the completion receiver reads it, so each
     * completion is handled against this latest path.
     */
    private static String filePath;
    private static Context context;
    static AppCompatDialog progressCircle;

    public FileDownloadHandler(final Context context, String page) {
        this.context = context;
        // TAG is static, so each new instance changes the log tag for every instance.
        this.TAG = "FileDownloadHandler>" + page;

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Every instance registers the same static receiver; stopReceiver unregisters it from the
        // last context stored.
        this.context.registerReceiver(onComplete, filter);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for storage access with request code 1000 and drops this download; nothing here
            // starts it again after the user answers.
            ActivityCompat.requestPermissions((Activity) context
                    , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1000);
            return;
        }

        FileDownloadHandler.ProgressCircleON(context);

        // A fileName query parameter in the URL takes priority; the header is used only when it is
        // absent or empty.
        String fileName = MOUtils.GetParamValueFromURL(url, "fileName");

        if(fileName == null || fileName.isEmpty()) {
            fileName = MOUtils.GetFileNameFromContentDisp(contentDisposition);
        }
        String folder = MOUtils.GetFolder();
        String targetPath = folder + fileName;
        // Rejects names that leave the folder, such as ../x, and hides the progress circle already
        // shown above.
        if (!isInsideFolder(folder, targetPath)) {
            MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| invalid fileName: " + fileName);
            FileDownloadHandler.ProgressCircleOFF();
            return;
        }
        filePath = targetPath;

        String cookie = CookieManager.getInstance().getCookie(url);

        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| url: " + url);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| userAgent: " + userAgent);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| contentDisposition: " + contentDisposition);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| mimetype: " + mimetype);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| contentLength: " + contentLength);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| fileName: " + fileName);
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| filePath: " + filePath);
        // Logs only whether a cookie exists, never its value.
        MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| cookie: " + (cookie == null ? "null" : "[hidden]"));

        try {

            String params;
            // Builds the log body by hand as a JSON-style object holding the device ID and the
            // full URL.
            params = "{DvcId:\"";
            params += MOUtils.getDeviceID(this.context);
            params += "\",";
            params += "FullURL"; params += ":"; params += "\""; params += url; params += "\"";

            params += "}";	// JSON END OF STRING

            // The endpoint base comes from shared preferences; when unset it stays NA, and the
            // request is still attempted after the log line.
            String SERVER = this.context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).getString("push_server", "NA");
            if(SERVER.equals("NA"))
                MOUtils.WriteLog(TAG , "setDownloadListener-onDownloadStart| push_server invalid!!");

            // Drops one trailing slash so the appended path does not double it if that path starts
            // with one.
            if(SERVER.endsWith("/"))
                SERVER = SERVER.substring(0, SERVER.length()-1);

            SERVER += this.context.getString(R.string.url_log_filedownload);
            // Any failure in the log post is caught and logged, so the download below still
            // proceeds.
            String response = MOUtils.HttpPostRequestEnc(SERVER, params);

            MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| response: " + response);

        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "setDownloadListener-onDownloadStart| catch:" + e.toString());
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Passes the WebView's cookies for this URL so the download request carries the same
        // session.
        request.addRequestHeader("Cookie", cookie);
        request.setTitle(fileName);
        request.setMimeType(mimetype);
        request.allowScanningByMediaScanner();
        // The system notification is hidden, which leaves the progress circle as the only sign of
        // progress.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(new File(filePath)));

        DownloadManager dm = (DownloadManager)this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Compares canonical paths, which resolve . and .. segments, and appends a separator to the
     * base so a sibling such as /dl2 does not pass as inside /dl. Example: folder /data/dl/ and
     * name ../x give /data/x, which lacks the prefix /data/dl/, so the result is false. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Catches the exception unregisterReceiver throws when the receiver is not registered, as on a
     * second call.
     */
    public static void stopReceiver() {
        try {
            context.unregisterReceiver(onComplete);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "stopReceiver| catch: " + e.toString());
        }
    }

    public static BroadcastReceiver onComplete = new BroadcastReceiver() {
        private MimeTypeMap mimeTypeMap = null;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The download ID is not checked, so any download-complete broadcast this receiver
            // gets leads to a scan of filePath.
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                try {
                    MediaScannerConnection.scanFile(context
                            , new String[]{filePath.toString()}
                            , null
                            , new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // A null uri means the scanner did not index the file; the
                                    // user gets a plain completion alert instead of a viewer.
                                    if(uri == null) {
                                        DialogUtils.Alert(context, "", context.getString(R.string.msg_filedowncomplite) );

                                        return;
                                    }

                                    // intent start fileView
                                    String fileExtension = MOUtils.GetExtension(filePath);
                                    // The type comes from the file extension, not from the
                                    // mimetype the server sent.
                                    String fileMimeType = MOUtils.GetMimeType(fileExtension);

                                    MOUtils.WriteLog(TAG, "onReceive| filePath: " + filePath +
                                            ", extension:" + fileExtension + ", mimetype:" + fileMimeType);

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK is needed because this context is the receiver's,
                                    // which need not be an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.setDataAndType(uri, fileMimeType);

                                    // Marks on BaseActivity that a file viewer is being opened,
                                    // before the activity starts.
                                    BaseActivity.FromFileView = true;

                                    context.startActivity(intent);
                                }
                            });
                } catch (Exception e) {
                    MOUtils.WriteLog(TAG, "onReceive| catch: " + e.toString());
                } finally {
                    // Runs right after the scan is requested; scanFile returns before scanning
                    // ends, so the circle closes before the viewer opens.
                    FileDownloadHandler.ProgressCircleOFF();
                }
            }
        }
    };

    /**
     * Replaces any showing circle with a new non-cancelable dialog on a fully transparent
     * background; failures such as a finished activity are only logged.
     */
    public static void ProgressCircleON(Context ctx) {
        try {
            // A circle still showing from an earlier download is closed first, so no reference to
            // it is lost.
            ProgressCircleOFF();
            progressCircle = new AppCompatDialog(ctx);
            progressCircle.setCancelable(false);
            progressCircle.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            progressCircle.setContentView(R.layout.common_progress_circle);
            progressCircle.show();
        } catch (Exception e) {
            MOUtils.WriteLog(TAG , "ProgressCircleON-CATCH: " + e.toString());
        }
    }

    /**
     * Does nothing when no circle exists or it is already closed.
     */
    public static void ProgressCircleOFF() {
        try {
            if(progressCircle != null && progressCircle.isShowing()) {
                progressCircle.dismiss();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG , "ProgressCircleOFF-CATCH: " + e.toString());
        }
    }
}
