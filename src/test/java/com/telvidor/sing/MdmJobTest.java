/*
 * Drives the MDM steps of login from start to finish. hong's server record is flagged MDM "Y", so
 * the login opens MDMActivity for request 200. grantAdmin then plays the system's side of the
 * device-admin request. The tests check the back key, the samsung licence path, the permission
 * probe on the next start and the reset screen. setUp clears the statics that MDMActivity and
 * MDMResetActivity keep, so no test inherits another test's policy service, admin component or
 * readiness flag. The samsung tests rewrite Build.BRAND, and tearDown restores it so the brand
 * choice never reaches the next test.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import androidx.test.core.app.ApplicationProvider;
import com.samsung.android.knox.EnterpriseDeviceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** MDM: device admin + Knox licence at login, the permission probe at the next start, MDM reset. */
@RunWith(RobolectricTestRunner.class)
public class MdmJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Read when the test instance is built, before any test rewrites Build.BRAND, so tearDown can
     * put the real brand back.
     */
    private final String brand = Build.BRAND;
    /**
     * Set by mdmLogin. MDMActivity's result is later handed back to this same login, together with
     * the intent kept in mdmIntent.
     */
    private LoginActivity login;
    private Intent mdmIntent;

    @Before
    public void setUp() throws Exception {
        // The login answer carries this flag, and it is what makes the login start MDMActivity
        // instead of going on to the tabs.
        server.users.get("hong").mdm = "Y";
        // the screens keep the policy service, the admin and readiness in statics: one process per test here
        for (Class<?> c : new Class<?>[] {MDMActivity.class, MDMResetActivity.class}) {
            // Nulling both statics makes each screen look up the policy service and admin
            // component again, against this test's context.
            ReflectionHelpers.setStaticField(c, "devicePolicyManager", null);
            ReflectionHelpers.setStaticField(c, "componentName", null);
        }
        // Readiness starts false, so back is refused until this test's own grantAdmin has run.
        ReflectionHelpers.setStaticField(MDMActivity.class, "bMDMOK", false);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    private SharedPreferences prefs() {
        // The app's preference file. The licence test reads the Knox status keys from it.
        return ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
    }

    /** Registration and hong's login; the answer's MDM "Y" opens MDMActivity (request 200). */
    private MDMActivity mdmLogin() {
        TestApp.register(server);
        login = TestApp.startLogin();
        TestApp.typeLogin(login, "hong", "hong1234");
        // The login's MDM step is a start for result; request code 200 is asserted so that a
        // change of code shows up here.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        mdmIntent = started.intent;
        // Built from the login's own intent, so MDMActivity sees the extras the login sent.
        return Robolectric.buildActivity(MDMActivity.class, mdmIntent).setup().get();
    }

    /** btn_active, then the system's part of ACTION_ADD_DEVICE_ADMIN: the admin is active, RESULT_OK comes back. */
    private void grantAdmin(MDMActivity mdm) {
        mdm.findViewById(R.id.btn_active).performClick();
        // The button must ask the system with ACTION_ADD_DEVICE_ADMIN, naming
        // MDMDeviceAdminReceiver. Robolectric shows no system dialog, so the next lines play it.
        ShadowActivity.IntentForResult ask = shadowOf(mdm).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        ComponentName admin = ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(MDMActivity.MDMDeviceAdminReceiver.class.getName(), admin.getClassName());
        // The admin is marked active on the shadow policy service before RESULT_OK is delivered,
        // as the system enables it before returning.
        shadowOf((DevicePolicyManager) mdm.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(mdm).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Once the result is handled, the button text changes to 완료.
        assertEquals("완료", ((Button) mdm.findViewById(R.id.btn_active)).getText().toString());
    }

    @Test
    public void deviceAdminLetsTheLoginGoOn() {
        MDMActivity mdm = mdmLogin();
        // Without Build.BRAND "samsung", the Knox licence block is not shown.
        assertNotEquals(View.VISIBLE, mdm.findViewById(R.id.ly_samsung).getVisibility());
        mdm.onBackPressed(); // not admin yet: stays
        TestApp.idle(100);
        // The refusal appears as a snackbar with device_admin_cantuse, and the screen stays open.
        assertEquals(ctx.getString(R.string.device_admin_cantuse), TestApp.snackbar(mdm));
        assertFalse(mdm.isFinishing());

        grantAdmin(mdm);
        mdm.onBackPressed();
        // With the admin active, back finishes the screen with RESULT_OK. Passing that result to
        // the login with the same intent lets the login go on to TabActivity.
        assertTrue(mdm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mdm).getResultCode());
        shadowOf(login).receiveResult(mdmIntent, Activity.RESULT_OK, null);
        assertEquals(TabActivity.class.getName(), TestApp.lastStarted().getComponent().getClassName());
    }

    @Test
    public void samsungLicenceIsRefused() {
        // Brand "samsung" makes the screen show ly_samsung with the licence button.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
        MDMActivity mdm = mdmLogin();
        assertEquals(View.VISIBLE, mdm.findViewById(R.id.ly_samsung).getVisibility());
        grantAdmin(mdm);
        Button licence = mdm.findViewById(R.id.btn_active_samsunglicense);
        // After grantAdmin, the licence button is enabled.
        assertTrue(licence.isEnabled());
        licence.performClick();
        TestApp.idle(100); // the Knox stand-in's status broadcast reaches the manifest's receiver
        // The refused licence is recorded in prefs as new_isactive "N" plus a non-zero error code.
        // The button stays enabled afterwards.
        assertEquals("N", prefs().getString("samsung_license_new_isactive", null));
        assertNotEquals(0, prefs().getInt("samsung_license_isactive_error", 0));
        assertTrue(licence.isEnabled());
        // On samsung the admin alone is not enough. With the licence refused, back is still
        // answered with the same snackbar.
        mdm.onBackPressed();
        TestApp.idle(100);
        assertFalse(mdm.isFinishing());
        assertEquals(ctx.getString(R.string.device_admin_cantuse), TestApp.snackbar(mdm));
    }

    @Test
    public void permissionProbeWithoutPlayServicesStopsTheApp() {
        mdmLogin(); // stores mdmuse and IsManage "Y"
        // A second LoginActivity stands for the next app start. With mdmuse stored, it first
        // starts MDMPermissionCheckActivity with request 500.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult probe = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(500, probe.requestCode);
        Activity check = Robolectric.buildActivity(MDMPermissionCheckActivity.class, probe.intent).setup().get();
        TestApp.idle(1000);
        assertTrue(check.isFinishing());
        // The probe ends with result code 444. That result is handed back to the login with the
        // probe's intent, and the login shows mdm_nopermission_desc.
        assertEquals(444, shadowOf(check).getResultCode());
        shadowOf(again).receiveResult(probe.intent, 444, null);
        TestApp.idle(100);
        assertEquals(ctx.getString(R.string.mdm_nopermission_desc), TestApp.snackbar(again));
        // Clicking the snackbar's action button ends the app; TestApp.exits reports whether the
        // click led to an exit.
        assertTrue(TestApp.exits(() -> again.findViewById(com.google.android.material.R.id.snackbar_action).performClick()));
    }

    @Test
    public void mdmResetMakesTheAdminRemovable() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
        // The flag starts at false, so the reset's effect shows as the flip to true.
        edm.setAdminRemovable(false); // as the login's MDM step leaves it under policy DeviceAdmin "N"
        // started as DialogActivity starts it, on a device where the app is admin
        ActivityController<MDMResetActivity> c = Robolectric.buildActivity(MDMResetActivity.class, new Intent(ctx, MDMResetActivity.class)).create();
        shadowOf((DevicePolicyManager) c.get().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(MDMResetActivity.getComponentName(ctx));
        MDMResetActivity reset = c.start().postCreate(null).resume().visible().get();
        Button btn = reset.findViewById(R.id.btn_mdmreset);
        // Before the click the button reads 초기화. After it, the admin is removable and the button
        // reads 완료.
        assertEquals("초기화", btn.getText().toString());
        btn.performClick();
        assertTrue(edm.getAdminRemovable());
        assertEquals("완료", btn.getText().toString());

        reset.findViewById(R.id.btn_godeviceadmin).performClick();
        // btn_godeviceadmin names the Settings app's DeviceAdminSettings component explicitly, so
        // the system admin list opens.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"), TestApp.lastStarted().getComponent());
    }
}
