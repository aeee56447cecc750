/*
 * Shows a message carried in the launching intent's extras as a dialog over a full-screen,
 * untitled window, then closes itself. Extras are matched by key without regard to case, and every
 * key is logged. A message without a title or a body closes at once. With no link, closing the
 * dialog can open MDMResetActivity. With a link, the confirm action either hands the link to
 * LoginActivity through shared preferences or opens it in an external viewer, depending on whether
 * its host matches the stored gw_server host.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.telvidor.utils.DialogUtils;
import com.telvidor.utils.MOUtils;

/**
 * fcm message가 있을경우 처리를 위한 dialog 엑티비티
 *
 */
public class DialogActivity extends Activity {
    final String TAG = "DialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String title = "";
        String body = "";
        String link = "";
        String resetMdmYn = "";
        if (getIntent().getExtras() != null) {
            // Keys that differ only in case map to the same field, so whichever one is iterated
            // last supplies the value.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (key.toUpperCase().equals("MESSAGEID")) {
                    value.toString();
                } else if (key.toUpperCase().equals("BODY")) {
                    body = value.toString();
                } else if (key.toUpperCase().equals("TITLE")) {
                    title = value.toString();
                } else if (key.toUpperCase().equals("LINK")) {
                    link = value.toString();
                } else if (key.toUpperCase().equals("RESETMDMYN")) {
                    resetMdmYn = value.toString();
                }
                MOUtils.WriteLog(TAG, "Key: " + key + " Value: " + value);
            }
        } else { title = ""; body = ""; }
        // A message needs both a title and a body, otherwise no dialog is shown and the screen closes.
        if (title.isEmpty() || body.isEmpty()) { finish(); return; }

        // 외부 링크가 없는 경우 MDM Reset 여부
        if (link.isEmpty()) {
            // resetMdmYn is reassigned in the loop, and the anonymous listener can capture only
            // effectively final variables, so a final copy is made.
            final String RESETMDMYN = resetMdmYn;
            DialogUtils.AlertClose(this, title, body, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the exact uppercase Y opens the reset screen; any other value,
                    // including the empty default, just closes.
                    if ("Y".equals(RESETMDMYN)) {
                        Intent intent = new Intent(DialogActivity.this, MDMResetActivity.class);
                        startActivity(intent);
                        dialogInterface.dismiss();
                        finish();
                    } else {
                        dialogInterface.dismiss();
                        finish();
                    }
                }
            });
        } else {
            // 외부 링크가 있는 경우
            final String gw_host = Uri.parse(getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).getString("gw_server", "NA")).getHost();
            final String link_host = Uri.parse(link).getHost();
            String buttonOKText;
            // Host names are compared without case, and a link on the same host as the stored
            // gw_server is labelled "GO APP". A missing host on either side never matches.
            if (gw_host != null && gw_host.equalsIgnoreCase(link_host)) {
                buttonOKText = "GO APP";
            } else {
                buttonOKText = "GO";
            }
            final String LINK = link;
            DialogUtils.AlertWithLink(this, title, body, buttonOKText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This listener only closes the dialog; the next listener is the one
                            // that acts on the link.
                            dialogInterface.dismiss();
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                if (gw_host != null && gw_host.equalsIgnoreCase(link_host)) {
                                    // DialogActivity does not extend BaseActivity, so the static
                                    // field may be null in this process. In that case it is filled
                                    // from the same SFOODGW file.
                                    if (BaseActivity.sharedPreferences == null) {
                                        BaseActivity.sharedPreferences = getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
                                    }
                                    // The link is stored under FCM_ShouldBeGoingto before
                                    // LoginActivity starts. The flags let an existing
                                    // LoginActivity instance be reused or brought to the front
                                    // rather than stacking another.
                                    BaseActivity.sharedPreferences.edit().putString("FCM_ShouldBeGoingto", LINK).commit();
                                    Intent intent = new Intent(DialogActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                } else {
                                    MOUtils.WriteLog(TAG, "link equals gw_server: false");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                // A failure to start either activity, such as no installed app for
                                // the link, is only logged.
                                MOUtils.WriteLog(TAG, "catch: " + e.toString());
                            } finally {
                                // Runs on success and on failure alike, so the screen never stays
                                // open after a choice.
                                dialogInterface.dismiss();
                                finish();
                            }
                        }
                    });
        }
    }
}
