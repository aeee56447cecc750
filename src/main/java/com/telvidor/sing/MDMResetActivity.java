/*
 * Lets the user undo this app's device-admin lock-in from one screen with two buttons. On Samsung
 * devices the first button uses the Knox EnterpriseDeviceManager to make the admin removable, and
 * the second opens the system device-admin settings, where the admin can be deactivated. Init
 * fills the static DevicePolicyManager, admin ComponentName and device brand, and every static
 * method relies on them, so Init must run before UpdateView or SetAdminOnOffEnable. UpdateView
 * recomputes each button's text, enabled state and tint from the current Knox and admin state on
 * every resume and after each reset.
 */
package com.telvidor.sing;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.telvidor.utils.MOUtils;

public class MDMResetActivity extends BaseActivity {

    private static String TAG = "MDMResetActivity";
    /**
     * Static so the static methods can reach it; set once by Init and reused by later instances.
     */
    private static DevicePolicyManager devicePolicyManager = null;   // DevicePolicyManager 객체
    private static ComponentName componentName = null;

    private static Button btn_mdmreset, btn_godeviceadmin;
    static AppCompatDialog progressCircle;
    /**
     * Defaults to Android, which sends UpdateView down the non-Samsung branch until Init has read
     * the real brand.
     */
    static MOUtils.DeviceBrand deviceBrand = MOUtils.DeviceBrand.Android;

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.mdm_reset_title);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mdmreset;
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Init();

        btn_mdmreset = findViewById(R.id.btn_mdmreset);
        btn_mdmreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through the static method with this activity as context, which also
                // refreshes both buttons.
                MDMResetActivity.SetAdminOnOffEnable(MDMResetActivity.this);
            }
        });

        btn_godeviceadmin = findViewById(R.id.btn_godeviceadmin);
        btn_godeviceadmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system screen by explicit package and class; when the user comes back,
                // onResume redraws the buttons to show any deactivation.
                startActivity(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings")));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up admin changes made in settings while this screen was
        // in the background.
        UpdateView(MDMResetActivity.this);
    }

    @Override
    protected void onDestroy() {
        // The static buttons would keep this screen's views alive; a newer screen's buttons stay.
        if (btn_mdmreset == findViewById(R.id.btn_mdmreset)) {
            btn_mdmreset = null;
            btn_godeviceadmin = null;
        }
        super.onDestroy();
    }

    private static void UpdateView(Context context) {
        try {
            // Only Samsung devices can change removability here, so other brands always show the
            // reset button as "완료" and disabled.
            if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context.getApplicationContext());
                    boolean bRemovable = edm.getAdminRemovable();
                    MOUtils.WriteLog(TAG, "UpdateView(삼성기기)| bRemovable: " + bRemovable);
                    if (bRemovable) {
                        btn_mdmreset.setText("완료");
                        btn_mdmreset.setEnabled(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            btn_mdmreset.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
                    } else {
                        btn_mdmreset.setText("초기화");
                        btn_mdmreset.setEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            btn_mdmreset.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimary_forButton));
                    }
                } catch (Exception e) {
                    MOUtils.WriteLog(TAG, "UpdateView(삼성기기)| catch: " + e.toString());
                }
            } else {
                btn_mdmreset.setText("완료");
                btn_mdmreset.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btn_mdmreset.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
            }

            // Independent of brand: an active admin enables the shortcut to settings, while an
            // inactive one labels it "완료" and disables it.
            boolean bActive = devicePolicyManager.isAdminActive(componentName);
            if (bActive) {
                btn_godeviceadmin.setText("바로가기");
                btn_godeviceadmin.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btn_godeviceadmin.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimary_forButton));
            } else {
                btn_godeviceadmin.setText("완료");
                btn_godeviceadmin.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    btn_godeviceadmin.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "UpdateView| catch: " + e.toString());
        }
    }

    private void Init() {
        try {
            // The service and receiver name are looked up only while either static is still null,
            // whereas the brand is re-read on every call.
            if ((devicePolicyManager == null) || (componentName == null)) {
                devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                componentName = MDMResetActivity.getComponentName(this);
            }
            deviceBrand = MOUtils.GetDeviceBrand(this);
        } catch (Exception e) {
            WriteLog("Init| catch: " + e.toString());
        } finally {
            WriteLog("Init| deviceBrand: " + deviceBrand);
        }
    }

    public static void SetAdminOnOffEnable(Context context) {
        try {
            boolean bActive = devicePolicyManager.isAdminActive(componentName);
            // Nothing to reset while the admin is inactive; returning here also skips the view
            // refresh.
            if (!bActive)
                return;

            if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context.getApplicationContext());
                    boolean bRemovable = edm.getAdminRemovable();
                    MOUtils.WriteLog(TAG, "SetAdminOnOffEnable(삼성기기)| bRemovable: " + bRemovable);
                    // setAdminRemovable(true) is attempted only when Knox reports the admin as not
                    // removable, so repeated taps make no further calls; its boolean result is
                    // only logged.
                    if (!bRemovable) {
                        boolean bSetRemovable = edm.setAdminRemovable(true);
                        MOUtils.WriteLog(TAG, "SetAdminOnOffEnable(삼성기기)| bSetRemovable: " + bSetRemovable);
                    }
                } catch (Exception e) {
                    MOUtils.WriteLog(TAG, "SetAdminOnOffEnable(삼성기기)| catch: " + e.toString());
                }
            }

            // Runs for every brand, so the buttons reflect the Knox state just set.
            UpdateView(context);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "SetAdminOnOffEnable-CATCH: " + e.toString());
        }
    }

    public static void ProgressCircleON2(Context context) {
        try {
            // Each call creates a new dialog and overwrites the static reference; the dialog
            // cannot be cancelled with back or outside taps.
            progressCircle = new AppCompatDialog(context);
            progressCircle.setCancelable(false);
            progressCircle.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressCircle.setContentView(R.layout.common_progress_circle);
            progressCircle.show();
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "ProgressCircleON-CATCH: " + e.toString());
        }
    }

    public static void ProgressCircleOFF2() {
        try {
            // Null- and visibility-checked, so calling this with no dialog created, or with one
            // already hidden, does nothing.
            if (progressCircle != null) {
                if (progressCircle.isShowing())
                    progressCircle.dismiss();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "ProgressCircleOFF-CATCH: " + e.toString());
        }
    }

    public static ComponentName getComponentName(Context context) {
        // Names the MDMActivity.MDMDeviceAdminReceiver component that isAdminActive checks; built
        // from the application context, so callers may pass any Context.
        return new ComponentName(context.getApplicationContext(), MDMActivity.MDMDeviceAdminReceiver.class);
    }
}
