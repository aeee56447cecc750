/*
 * Walks the user through making this app a device administrator and, on Samsung devices, through
 * activating a Knox license, then returns RESULT_OK once the required steps are done. The policy
 * manager, admin component, brand, buttons, progress dialog and the bMDMOK flag are all static.
 * That lets the two nested receivers reach them: the receivers set the flag and refresh the screen
 * without holding the activity. Init runs first in onCreate and can finish the screen at once,
 * UpdateView refreshes the buttons on resume and after each result, and the license receiver
 * stores each outcome under "samsung_license_new_isactive", which Init, UpdateView and
 * SetAdminOnOffDisable all read.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.telvidor.utils.LIUtils;
import com.telvidor.utils.MOUtils;

import java.util.Date;

public class MDMActivity extends BaseActivity {
    private static String                    TAG                               = MDMActivity.class.getSimpleName();
    private static DevicePolicyManager       devicePolicyManager               = null;
    private static ComponentName             componentName                     = null;
    /**
     * onActivityResult matches on this code to recognise the return from the system's add-admin
     * screen.
     */
    private final        int                         REQUEST_DEVICEADMIN_ENABLE        = 100;
    /**
     * Holds the generic Android value until Init or SetAdminOnOffDisable reads the device's real
     * brand.
     */
    static               MOUtils.DeviceBrand deviceBrand                       = MOUtils.DeviceBrand.Android;
    private static Button                    btn_active                        = null, btn_active_samsunglicense = null;
    private static LinearLayout ly_samsung = null;
    static AppCompatDialog progressCircle = null;
    /**
     * Set to true once the admin is active and, on Samsung, the license flag reads "Y". It decides
     * whether onCreate finishes at once and whether back is allowed. Because it is static, the
     * license receiver can set it as well.
     */
    private static boolean                   bMDMOK                            = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init has to run before this check because it sets bMDMOK. When setup is already
        // complete, the screen returns RESULT_OK without wiring any views.
        Init();
        if (bMDMOK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            btn_active = (Button) findViewById(R.id.btn_active);
            btn_active.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                    // The system shows its admin-activation screen, and its answer comes back to
                    // onActivityResult under REQUEST_DEVICEADMIN_ENABLE.
                    startActivityForResult(intent, REQUEST_DEVICEADMIN_ENABLE);
                }
            });
            // Both buttons start disabled with the dark tint. UpdateView, called from onResume,
            // then enables whichever step is still pending.
            btn_active.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn_active.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
            }

            ly_samsung = (LinearLayout) findViewById(R.id.ly_samsung);
            // INVISIBLE keeps the row's space in the layout. UpdateView makes it visible only when
            // the device brand is Samsung.
            ly_samsung.setVisibility(View.INVISIBLE);
            btn_active_samsunglicense = (Button) findViewById(R.id.btn_active_samsunglicense);
            btn_active_samsunglicense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MDMSamsungLicenseReceiver dismisses this dialog through ProgressCircleOFF2
                    // when a license status broadcast arrives.
                    ProgressCircleON2(MDMActivity.this);

                    String act = "N";
                    String KPEKey = LIUtils.KPEKey;
                    // Activation is requested only while the stored flag is "N", and a missing
                    // flag also defaults to "N".
                    if (sharedPreferences.getString("samsung_license_new_isactive", "N").equals(act)) {
                        // The result does not come back from this call. It arrives later as a
                        // broadcast that MDMSamsungLicenseReceiver handles.
                        KnoxEnterpriseLicenseManager.getInstance(getApplicationContext()).activateLicense(KPEKey);
                    }
                }
            });
            btn_active_samsunglicense.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btn_active_samsunglicense.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateView(MDMActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Leaving is allowed only after setup is complete. Otherwise a snackbar explains why, and
        // the screen stays open.
        if (bMDMOK) {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        } else {
            SnackbarShow(getString(R.string.device_admin_cantuse));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WriteLog("onActivityResult| requestCode:" + requestCode + ", resultCode:" + resultCode);
        switch (requestCode) {
            case REQUEST_DEVICEADMIN_ENABLE:
                if (resultCode == RESULT_OK) {
                    UpdateView(this);
                    if (!deviceBrand.equals(MOUtils.DeviceBrand.Android)) {
                        // Now that the admin is active, the removability policy can be applied,
                        // since SetAdminOnOffDisable does nothing while the admin is inactive.
                        SetAdminOnOffDisable(this);
                    }
                    // Samsung also needs the licence: UpdateView above set bMDMOK if it is there.
                    if (!deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                        bMDMOK = true;
                    }
                } else {
                    SnackbarShow(getString(R.string.device_admin_cantuse));
                }
                break;
            default:
                break;
        }
    }

    /**
     * This method is static so that MDMSamsungLicenseReceiver can call it with its own context. It
     * works on the static views, and any exception raised while doing so is logged and dropped.
     */
    private static void UpdateView(Context ctx) {
        try {
            MOUtils.WriteLog(TAG, "UpdateView-samsung_license_new_isactive: " + sharedPreferences.getString("samsung_license_new_isactive", "NA"));
            if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                ly_samsung.setVisibility(View.VISIBLE);
            }

            // If the admin is inactive, only the admin button is enabled, with the primary tint.
            // If it is active, that button is marked done. On Samsung, the license button then
            // stays enabled until the flag reads "Y", at which point it is also marked done and
            // bMDMOK is set.
            if (devicePolicyManager.isAdminActive(componentName)) {
                btn_active.setText("완료");
                btn_active.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btn_active.setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
                }

                if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                    if (sharedPreferences.getString("samsung_license_new_isactive", "N").equalsIgnoreCase("Y")) {
                        bMDMOK = true;
                        btn_active_samsunglicense.setText("완료");
                        btn_active_samsunglicense.setEnabled(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            btn_active_samsunglicense.setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorPrimaryDark_forButton));
                        }
                    } else {
                        btn_active_samsunglicense.setEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            btn_active_samsunglicense.setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorPrimary_forButton));
                        }
                    }
                }
            } else {
                btn_active.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    btn_active.setBackgroundTintList(ctx.getResources().getColorStateList(R.color.colorPrimary_forButton));
                }
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "UpdateView| catch: " + e.toString());
        }
    }

    private void Init() {
        try {
            // Both objects are looked up once and kept in static fields, so later instances and
            // the static methods all share them.
            if (devicePolicyManager == null || componentName == null) {
                devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                componentName = getComponentName(MDMActivity.this);
            }

            // The brand is read again on every creation, replacing the default value.
            deviceBrand = MOUtils.GetDeviceBrand(this);

            // Applies the removability policy at start-up. It does nothing unless the admin is
            // already active.
            SetAdminOnOffDisable(this);

            // This is the completion rule: an active admin counts on its own, except on Samsung,
            // where the license flag must also be exactly "Y".
            if (devicePolicyManager.isAdminActive(componentName)) {
                if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                    if ("Y".equals(sharedPreferences.getString("samsung_license_new_isactive", "N"))) {
                        bMDMOK = true;
                    }
                } else {
                    bMDMOK = true;
                }
            }
        } catch (Exception e) {
            WriteLog("Init| catch: " + e.toString());
        } finally {
            // The finally block logs the brand even when a lookup above throws.
            WriteLog("Init| deviceBrand: " + deviceBrand);
        }
    }

    /**
     * Adjusts whether the device admin can be removed, using Knox EnterpriseDeviceManager. It acts
     * only on Samsung devices whose license flag is "Y". When MOUtils.GetPolicy returns false for
     * "DeviceAdmin", a removable admin is made non-removable, and when it returns true, a
     * non-removable admin is made removable again. The LG branches do nothing. For example, with
     * the policy false and getAdminRemovable true, it calls setAdminRemovable(false) and logs what
     * that returns.
     */
    public static void SetAdminOnOffDisable(Context ctx) {
        try {
            // Nothing is changed unless this app's admin component is active.
            if (!devicePolicyManager.isAdminActive(componentName)) {
                return;
            }
            boolean bDeviceAdmin = MOUtils.GetPolicy("DeviceAdmin", ctx);
            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable-bDeviceAdmin: " + bDeviceAdmin);
            deviceBrand = MOUtils.GetDeviceBrand(ctx);
            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable-deviceBrand: " + deviceBrand);
            if (!bDeviceAdmin) {
                if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                    if ("Y".equals(sharedPreferences.getString("samsung_license_new_isactive", "N"))) {
                        // The inner try logs a Knox failure on its own, so the outer catch never
                        // sees it.
                        try {
                            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(ctx.getApplicationContext());
                            boolean bRemovable = enterpriseDeviceManager.getAdminRemovable();
                            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| bRemovable: " + bRemovable);
                            if (bRemovable) {
                                bRemovable = enterpriseDeviceManager.setAdminRemovable(false);
                                MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| bSetRemovable: " + bRemovable);
                            }
                        } catch (Exception e) {
                            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| catch: " + e.toString());
                        }
                    }
                } else if (deviceBrand.equals(MOUtils.DeviceBrand.LG)) {

                }
            } else {
                if (deviceBrand.equals(MOUtils.DeviceBrand.Samsung)) {
                    if ("Y".equals(sharedPreferences.getString("samsung_license_new_isactive", "N"))) {
                        try {
                            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(ctx.getApplicationContext());
                            boolean bRemovable = enterpriseDeviceManager.getAdminRemovable();
                            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| bRemovable: " + bRemovable);
                            if (!bRemovable) {
                                bRemovable = enterpriseDeviceManager.setAdminRemovable(true);
                                MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| bSetRemovable: " + bRemovable);
                            }
                        } catch (Exception e) {
                            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable(삼성기기)| catch: " + e.toString());
                        }
                    }
                } else if (deviceBrand.equals(MOUtils.DeviceBrand.LG)) {

                }
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "SetAdminOnOffDisable-CATCH: " + e.toString());
        }
    }

    /**
     * Each call builds a new dialog and replaces the static reference, so ProgressCircleOFF2 only
     * ever dismisses the latest one. The dialog can't be cancelled by the user, and its background
     * is transparent so that only the circle layout shows.
     */
    public static void ProgressCircleON2(Context ctx) {
        try {
            progressCircle = new AppCompatDialog(ctx);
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
            // With this check, calling the method when no dialog is open does nothing.
            if (progressCircle != null && progressCircle.isShowing()) {
                progressCircle.dismiss();
            }
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "ProgressCircleOFF-CATCH: " + e.toString());
        }
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.mdm_title);
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_mdm;
    }

    public static ComponentName getComponentName(Context context) {
        // Built from the application context, so every caller gets an equal component. The
        // isAdminActive checks and the add-admin intent both use it.
        return new ComponentName(context.getApplicationContext(), MDMDeviceAdminReceiver.class);
    }

    public static class MDMDeviceAdminReceiver extends DeviceAdminReceiver {
        /**
         * This receiver gets the app's device-admin enable and disable callbacks.
         */
        private String TAG = MDMActivity.class.getSimpleName() + "$" + MDMDeviceAdminReceiver.class.getSimpleName();

        @Override
        public void onEnabled(Context context, Intent intent) {
            super.onEnabled(context, intent);
            MOUtils.WriteLog(TAG, "onEnabled");
        }

        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            MOUtils.WriteLog(TAG, "onDisableRequested");
            return super.onDisableRequested(context, intent);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            super.onDisabled(context, intent);
            // The receiver can run while no activity has set the static preferences, so it opens
            // "SFOODGW" itself when needed.
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
            }
            // Removing the license keys makes the flag default to "N" again, so after the admin is
            // re-enabled, the Samsung license has to be activated once more. commit writes
            // synchronously.
            sharedPreferences.edit().remove("samsung_license_new_isactive").remove("samsung_license_isactive_date").remove("samsung_license_isactive_error").commit();

            MOUtils.WriteLog(TAG, "onDisabled");
        }
    }

    public static class MDMSamsungLicenseReceiver extends BroadcastReceiver {
        private String TAG = MDMActivity.class.getSimpleName() + "$" + MDMSamsungLicenseReceiver.class.getSimpleName();
        /**
         * The default of -1 tells a missing error-code extra apart from 0, which is treated as
         * success.
         */
        private int DEFAULT_ERROR_CODE = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MOUtils.WriteLog(TAG, "onReceive-state: " + action);
            // LICENSE_STATUS carries the result of the EnterpriseLicenseManager activation that
            // the other branch falls back to. KNOX_LICENSE_STATUS carries the result of the
            // KnoxEnterpriseLicenseManager activation started by the button.
            if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                // On this path the spinner is closed first, whatever the outcome.
                ProgressCircleOFF2();

                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                MOUtils.WriteLog(TAG, "onReceive-errorCode: " + errorCode);

                // Each result, success or failure, is stored with its timestamp and error code.
                String isactive_date = MOUtils.GetFormatedDateTime("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()));
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
                }
                if (errorCode == 0) {
                    sharedPreferences.edit().putString("samsung_license_new_isactive", "Y")
                            .putString("samsung_license_isactive_date", isactive_date)
                            .putInt("samsung_license_isactive_error", 0).commit();

                    // The flag is written before this call because SetAdminOnOffDisable does
                    // nothing until it reads "Y".
                    SetAdminOnOffDisable(context);
                    bMDMOK = true;
                } else {
                    sharedPreferences.edit().putString("samsung_license_new_isactive", "N")
                            .putString("samsung_license_isactive_date", isactive_date)
                            .putInt("samsung_license_isactive_error", errorCode).commit();
                }

                // Refreshes the static views so an open screen shows the new state. Errors there
                // are caught inside UpdateView.
                UpdateView(context);
            } else if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                MOUtils.WriteLog(TAG, "onReceive-errorCode: " + errorCode);

                String isactive_date = MOUtils.GetFormatedDateTime("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()));
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
                }
                // Success needs both error code 0 and a Knox API level above M. For example, code
                // 0 at level M is stored as "N" with error 0, and because M is below N, the
                // backward-compatible fallback below then runs.
                if (errorCode == 0 && EnterpriseDeviceManager.getAPILevel() > Build.VERSION_CODES.M) {
                    // On success the spinner closes here. On the fallback path it stays open until
                    // the LICENSE_STATUS branch closes it.
                    ProgressCircleOFF2();

                    sharedPreferences.edit().putString("samsung_license_new_isactive", "Y")
                            .putString("samsung_license_isactive_date", isactive_date)
                            .putInt("samsung_license_isactive_error", 0).commit();

                    SetAdminOnOffDisable(context);
                    bMDMOK = true;
                } else {
                    sharedPreferences.edit().putString("samsung_license_new_isactive", "N")
                            .putString("samsung_license_isactive_date", isactive_date)
                            .putInt("samsung_license_isactive_error", errorCode).commit();

                    // Older Knox API levels fall back to the backward-compatible license
                    if (EnterpriseDeviceManager.getAPILevel() < Build.VERSION_CODES.N) {
                        String KPEBCKey = LIUtils.KPEBackCompKey;
                        // The flag was committed as "N" just above, so this check passes and the
                        // fallback is requested every time the level is below N.
                        if (sharedPreferences.getString("samsung_license_new_isactive", "N").equals("N")) {
                            EnterpriseLicenseManager.getInstance(context.getApplicationContext()).activateLicense(KPEBCKey);
                        }
                    } else {
                        // Newer API levels have no fallback, so the spinner is closed here and the
                        // failure stays recorded.
                        ProgressCircleOFF2();
                    }
                }

                // The views are refreshed after both outcomes, so the license button stays enabled
                // whenever the flag is still "N".
                UpdateView(context);
            }
        }
    }
}
