/*
 * Storage settings screen. It shows the combined size of the app's data directory and the folder
 * returned by MOUtils.GetFolder. One action deletes the data directory and another deletes that
 * folder. Both go through a confirm dialog, turn on the progress circle, delete recursively after
 * a 500 ms delay and then call UpdateStorageTotalsize, which shows a placeholder and computes the
 * size after another 500 ms. The two path fields are set in InitView, which runs on every create
 * and resume, and are read later by the delayed runnables.
 */
package com.telvidor.sing;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;

import java.io.File;

public class ConfigStorageActivity extends BaseActivity {
    private TextView title = null;
    private TextView summary = null;
    /**
     * Paths shared by InitView, the delete runnables and the size calculation; they stay empty
     * until InitView runs.
     */
    private String app_directory = "";
    private String appfolder_directory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitView();
    }

    private void InitView()
    {
        app_directory = getFilesDir().toString();
        // getFilesDir() ends in "/files", so cutting 6 characters leaves the app's data directory.
        // For example, ".../com.telvidor.sing/files" becomes ".../com.telvidor.sing".
        app_directory = app_directory.substring(0, app_directory.length()-6);
        // The second location comes from MOUtils.GetFolder; its contents are counted in the total
        // and removed by the download-file action.
        appfolder_directory = MOUtils.GetFolder();
        title = (TextView)findViewById(R.id.config_storage_total_title);
        title.setText(getString(R.string.config_storage_totaluseage));
        summary = (TextView)findViewById(R.id.config_storage_total_useage);
        // The runnable this posts finds the usage view again, since summary is reassigned to other
        // rows just below.
        UpdateStorageTotalsize();

        title = (TextView)findViewById(R.id.config_storage_cache_title);
        title.setText(getString(R.string.config_storage_delcache));
        summary = (TextView)findViewById(R.id.config_storage_cache_summary);
        summary.setText(getString(R.string.config_storage_delcache_desc));
        ((LinearLayout)findViewById(R.id.ly_deletecache)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DialogUtils.Confirm(ConfigStorageActivity.this, getString(R.string.config_storage_delcache_msg_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("캐시데이터 삭제-OK");
                        ProgressCircleON();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The target is the whole data directory from InitView, the parent
                                // of getFilesDir(), so everything under it that
                                // DeleteFolderRecursive removes goes, not only a cache subfolder.
                                boolean result = MOUtils.DeleteFolderRecursive(new File(app_directory), ConfigStorageActivity.this);
                                WriteLog("캐시데이터 삭제-OK-"+result);
                                // The circle is cleared and the size refreshed even when a file
                                // could not be deleted.
                                ProgressCircleOFF();
                                UpdateStorageTotalsize();
                            }
                        }, 500);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("캐시데이터 삭제-CANCEL");
                    }
                });
                return;
            }
        });
        title = (TextView)findViewById(R.id.config_storage_download_title);
        title.setText(getString(R.string.config_storage_delfile));
        summary = (TextView)findViewById(R.id.config_storage_download_summary);
        summary.setText(getString(R.string.config_storage_delfile_desc));
        ((LinearLayout)findViewById(R.id.ly_deletedownfile)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DialogUtils.Confirm(ConfigStorageActivity.this, getString(R.string.config_storage_delfile_msg_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 권한 체크
                        if(ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Without write permission, the request is made with code 1000 and
                            // this tap ends; nothing here resumes the deletion after the answer,
                            // so the user must tap and confirm again.
                            ActivityCompat.requestPermissions(ConfigStorageActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                            return;
                        }
                        WriteLog("다운로드파일 삭제-OK");
                        ProgressCircleON();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Reached only after the permission check above passed.
                                boolean result = MOUtils.DeleteFolderRecursive(new File(appfolder_directory), ConfigStorageActivity.this);
                                WriteLog("다운로드파일 삭제-OK-"+result);
                                ProgressCircleOFF();
                                UpdateStorageTotalsize();
                            }
                        }, 500);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WriteLog("다운로드파일 삭제-CANCEL");
                    }
                });
                return;
            }
        });
    }

    /**
     * Shows the calculating text at once and the formatted total 500 ms later; the folder walk
     * runs on the main thread inside the posted runnable.
     */
    private void UpdateStorageTotalsize() {
        summary = (TextView)findViewById(R.id.config_storage_total_useage);
        summary.setText(getString(R.string.config_storage_totaluseagecalc));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Repeats the trimming from InitView and reassigns the shared field that the
                // delete-cache action reads.
                app_directory = getFilesDir().toString();
                app_directory = app_directory.substring(0, app_directory.length()-6);
                // The usage is the sum of the data directory and the download folder.
                long nRet = MOUtils.GetFolderSize(new File(app_directory)) + MOUtils.GetFolderSize(new File(appfolder_directory)) ;
                summary = (TextView)findViewById(R.id.config_storage_total_useage);
                summary.setText(MOUtils.FormattedFileSize(nRet));
            }
        }, 500);
    }

    /**
     * BaseActivity hooks giving the toolbar title, layout and toolbar id for this screen.
     */
    @Override protected String getToolbarTitle() { return getString(R.string.config_storage); }
    @Override protected int getLayoutResourceId() { return R.layout.activity_config_storage; }
    @Override protected int getToolbarResourceId() { return R.id.toolbar; }
}
