/*
 * Drives the app's FIDO flows through Robolectric against the StubServer that JobTest starts for
 * each test. It covers the settings screen that picks fingerprint, PIN or pattern as the login
 * type, and the auth request that arrives by push or is opened directly for MP. Helpers prepare
 * the device state (fingerprint hardware, a stored PIN) and turn a server request into a tapped
 * notification. They also play the PIN screen and hand its result back to the asking activity,
 * because results are only passed between these activities when the test calls receiveResult. Each
 * test then reads the outcome from the visible layouts and from server.fidoRequests, whose index
 * follows the order of requests in that test.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.telvidor.FCM.FCMMessagingService;
import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.patternlock.PatternView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** FIDO: the settings screens, and the auth request from a push (CP) or for MP. */
@RunWith(RobolectricTestRunner.class)
public class FidoJobTest extends JobTest {
    /**
     * Application context that the helpers use for preferences and system services, the same ones
     * the activities under test read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden, and an id missing from the
     * layout throws a NullPointerException.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The id must name a TextView or a subclass, or the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the three conditions the fingerprint row depends on in these tests: USE_FINGERPRINT
     * granted, hardware detected, and one enrolled fingerprint; it must run before
     * ConfigFidoActivity is built.
     */
    private void fingerprintReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
    }

    /**
     * Stores the type and the PIN under the same preference key that the settings test checks, so
     * a request can go straight to the PIN screen without the settings flow.
     */
    private void fidoPin(Integer... pin) {
        AuthUtils.SetFidoType(app, AuthUtils.FidoType.PINCODE);
        PinCodeLockUtils.setPinCode(new ArrayList<>(Arrays.asList(pin)), app, "pref_key_pincode_fido_sha1");
    }

    /** The push service gets the request; the user taps its notification. */
    private FidoAuthActivity push(JSONObject data) throws Exception {
        // RemoteMessage data holds only strings, so every JSON value is copied as a string; the
        // keys come from the object itself, so getString never meets a missing key.
        Map<String, String> map = new HashMap<>();
        for (java.util.Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            map.put(key, data.getString(key));
        }
        // The service is created but never started; calling onMessageReceived directly stands in
        // for delivery of the push.
        FCMMessagingService s = Robolectric.buildService(FCMMessagingService.class).create().get();
        s.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(map).build());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is looked up by AuthUtils.FidoNotificationID, so the service must post
        // it under that id; the content PendingIntent's saved intent is the one a tap would
        // launch, and setup() takes the activity through create, start and resume.
        Intent tap = shadowOf(shadowOf(nm).getNotification(AuthUtils.FidoNotificationID).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(FidoAuthActivity.class, tap).setup().get();
    }

    /** Presses the button, answers the PIN screen with the digits (then back when wrong), returns its result. */
    private FidoPinCodeActivity enterPin(Activity auth, int... pin) {
        // The button must start FidoPinCodeActivity for a result, which the assertion below checks
        // before the screen is built from that same intent.
        auth.findViewById(R.id.ly_button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(FidoPinCodeActivity.class.getName(), req.intent.getComponent().getClassName());
        FidoPinCodeActivity p = Robolectric.buildActivity(FidoPinCodeActivity.class, req.intent).setup().get();
        TestApp.typePin(p, pin);
        // A right PIN finishes the screen by itself; a wrong one leaves it open, so back closes it
        // and it sets its own result code and intent.
        if (!p.isFinishing()) p.onBackPressed();
        // Passes the PIN screen's result to the auth activity's onActivityResult, which sends the
        // report to the server.
        shadowOf(auth).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return p;
    }

    @Test
    public void settingsOfferTheLoginsTypesAndKeepOne() {
        // Registers and logs in "hong", so that the login's FIDO flags and preferences exist
        // before the settings screen opens.
        TestApp.registerAndLogin(server, "hong", "hong1234");
        fingerprintReady();
        ActivityController<ConfigFidoActivity> c = Robolectric.buildActivity(ConfigFidoActivity.class).setup();
        ConfigFidoActivity cf = c.get();
        // With the fingerprint setup in place, the fingerprint, PIN and pattern rows show, and
        // iris, face and the no-type text stay hidden.
        assertTrue(shown(cf, R.id.ly_fingerprint) && shown(cf, R.id.ly_pincode) && shown(cf, R.id.ly_pattern));
        assertFalse(shown(cf, R.id.ly_iris) || shown(cf, R.id.ly_face) || shown(cf, R.id.txt_nosupptype));

        // The fingerprint switch sets the type at once, with no further screen.
        cf.findViewById(R.id.config_fido_fingerprint).performClick();
        assertEquals(AuthUtils.FidoType.FINGERPRINT, AuthUtils.GetFidoType(app));

        cf.findViewById(R.id.ly_pincode).performClick();
        ConfigFidoPinCodeActivity cp = TestApp.next(cf, ConfigFidoPinCodeActivity.class);
        cp.findViewById(R.id.config_fido_pincode).performClick();
        PinCodeSetActivity setPin = TestApp.next(cp, PinCodeSetActivity.class);
        // The set screen is opened in "FIDO" mode, so the PIN goes to the FIDO key rather than the
        // app-lock one.
        assertEquals("FIDO", setPin.getIntent().getStringExtra("Mode"));
        // The PIN is typed twice, once to enter it and once to confirm it; only then are the type
        // and the stored PIN expected.
        TestApp.typePin(setPin, 1, 2, 3, 4);
        TestApp.typePin(setPin, 1, 2, 3, 4);
        assertEquals(AuthUtils.FidoType.PINCODE, AuthUtils.GetFidoType(app));
        assertTrue(PinCodeLockUtils.isPinCodeCorrect(new ArrayList<>(Arrays.asList(1, 2, 3, 4)), app, "pref_key_pincode_fido_sha1"));

        cf.findViewById(R.id.ly_pattern).performClick();
        ConfigFidoPatternActivity ct = TestApp.next(cf, ConfigFidoPatternActivity.class);
        ct.findViewById(R.id.config_fido_pattern).performClick();
        PatternSetActivity setPattern = TestApp.next(ct, PatternSetActivity.class);
        // Cells are numbered row*3+col, so 0,1,2,5 is the top row and then (1,2); each drawing is
        // accepted with the right button, first to set it and then to confirm it.
        TestApp.drawPattern(setPattern, 0, 1, 2, 5);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        TestApp.drawPattern(setPattern, 0, 1, 2, 5);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        assertEquals(AuthUtils.FidoType.PATTERN, AuthUtils.GetFidoType(app));
        // Only one type is kept: choosing the pattern removes the FIDO PIN stored just before.
        assertFalse(PinCodeLockUtils.hasPinCode(app, "pref_key_pincode_fido_sha1"));

        // The summaries and the switch are read after pause and resume, which is when the screen
        // refreshes them: pattern on, PIN off, fingerprint unchecked.
        c.pause().resume();
        assertEquals(app.getString(R.string.common_on), text(cf, R.id.config_pattern_summary));
        assertEquals(app.getString(R.string.common_off), text(cf, R.id.config_pincode_summary));
        assertFalse(((SwitchCompat) cf.findViewById(R.id.config_fido_fingerprint)).isChecked());
        cf.onBackPressed();
        // Leaving the settings with back still answers RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(cf).getResultCode());

        // a login that allows no type (FidoAuthType of the login: "")
        for (String t : new String[]{"fingerprint", "iris", "face", "pincode", "pattern"})
            app.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().putString("fido_use_" + t, "N").commit();
        // With every fido_use_ flag set to "N", a new settings screen shows only the
        // no-supported-type text.
        assertTrue(shown(Robolectric.buildActivity(ConfigFidoActivity.class).setup().get(), R.id.txt_nosupptype));
    }

    @Test
    public void pushRequestRightPinReportsSuccess() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        fidoPin(2, 4, 6, 8);
        // requestFido creates request 0 on the server and returns the push data, which push()
        // delivers and taps.
        FidoAuthActivity fa = push(server.requestFido("hong", "LOGIN", "GW"));
        assertTrue(shown(fa, R.id.ly_auth_pincode));
        enterPin(fa, 2, 4, 6, 8);
        StubServer.FidoRequest f = server.fidoRequests.get(0);
        // The right PIN reports SUCCESS with the auth kind PINCODE for request 0.
        assertEquals("SUCCESS", f.state);
        assertEquals("PINCODE", f.eqAuthKind);
        assertTrue(shown(fa, R.id.ly_auth_succ));
        // The success screen closes itself within two seconds.
        TestApp.idle(2000);
        assertTrue(fa.isFinishing());
    }

    @Test
    public void wrongPinThenBackOrCancelReportsFailure() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        fidoPin(2, 4, 6, 8);
        FidoAuthActivity fa = push(server.requestFido("hong", "LOGIN", "GW"));
        // The wrong PIN 1,1,1,1 against the stored 2,4,6,8 shows the wrong-PIN message, and
        // enterPin then presses back on that screen.
        FidoPinCodeActivity p = enterPin(fa, 1, 1, 1, 1);
        assertEquals(app.getString(R.string.pl_wrong_pincode_confirm), text(p, R.id.pl_message_text));
        assertEquals("FAIL", server.fidoRequests.get(0).state);
        // Closing the PIN screen after a wrong entry is reported as FAIL with the same description
        // as a user cancel.
        assertEquals("사용자 취소", server.fidoRequests.get(0).description);
        assertTrue(shown(fa, R.id.ly_auth_fail) && !shown(fa, R.id.ly_auth_succ));

        fa = push(server.requestFido("hong", "LOGIN", "GW"));
        // Back on the auth screen itself, before any PIN screen opens, also reports FAIL, for
        // request 1.
        fa.onBackPressed();
        assertEquals("FAIL", server.fidoRequests.get(1).state);
        assertTrue(shown(fa, R.id.ly_auth_fail));
    }

    @Test
    public void noFidoTypeShowsNoSettingAndOpensSettings() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        FidoAuthActivity fa = push(server.requestFido("hong", "LOGIN", "GW"));
        assertTrue(shown(fa, R.id.ly_auth_nosetting));
        // With no FIDO type set, FAIL is reported as soon as the screen opens, before the user
        // does anything.
        assertEquals("FAIL", server.fidoRequests.get(0).state);
        assertEquals("생체인증 설정이 안되어 있음.", server.fidoRequests.get(0).description);

        // On the no-setting screen the same button opens the FIDO settings for a result instead of
        // the PIN screen.
        fa.findViewById(R.id.ly_button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(fa).getNextStartedActivityForResult();
        assertEquals(ConfigFidoActivity.class.getName(), req.intent.getComponent().getClassName());
        fingerprintReady();
        ConfigFidoActivity cf = Robolectric.buildActivity(ConfigFidoActivity.class, req.intent).setup().get();
        cf.findViewById(R.id.config_fido_fingerprint).performClick();
        cf.onBackPressed();
        shadowOf(fa).receiveResult(req.intent, shadowOf(cf).getResultCode(), shadowOf(cf).getResultIntent());
        // After a type has been chosen in settings, the returned result switches the screen to the
        // settings-complete layout.
        assertTrue(shown(fa, R.id.ly_auth_compsetting));
    }

    @Test
    public void mpRequestRightPinReportsSuccessCancelFailure() throws Exception {
        TestApp.registerAndLogin(server, "park", "park1234");
        fidoPin(3, 5, 7, 9);
        JSONObject data = server.requestFido("park", "LOGIN", "MP", true);
        // MP requests are not pushed; the activity is opened directly with the request body and
        // token extras from the server.
        Intent i = new Intent(app, FidoAuthMPActivity.class)
                .putExtra("reqbody", data.getString("reqbody")).putExtra("authtoken", data.getString("authtoken"));
        FidoAuthMPActivity fa = Robolectric.buildActivity(FidoAuthMPActivity.class, i).setup().get();
        assertTrue(shown(fa, R.id.ly_auth_pincode));
        enterPin(fa, 3, 5, 7, 9);
        assertEquals("SUCCESS", server.fidoRequests.get(0).state);
        assertTrue(shown(fa, R.id.ly_auth_succ));
        data = server.requestFido("park", "LOGIN", "MP", true);
        // The second and third requests pass only the token, and still reach the server for their
        // FAIL reports.
        i = new Intent(app, FidoAuthMPActivity.class).putExtra("authtoken", data.getString("authtoken"));
        fa = Robolectric.buildActivity(FidoAuthMPActivity.class, i).setup().get();
        fa.onBackPressed();
        assertEquals("FAIL", server.fidoRequests.get(1).state);
        assertEquals("사용자 취소", server.fidoRequests.get(1).description);

        // the PIN screen closes with no result
        data = server.requestFido("park", "LOGIN", "MP", true);
        i = new Intent(app, FidoAuthMPActivity.class).putExtra("authtoken", data.getString("authtoken"));
        fa = Robolectric.buildActivity(FidoAuthMPActivity.class, i).setup().get();
        fa.findViewById(R.id.ly_button).performClick();
        // A PIN screen that ends with RESULT_CANCELED and no data intent is reported as FAIL, like
        // a back press.
        shadowOf(fa).receiveResult(shadowOf(fa).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("FAIL", server.fidoRequests.get(2).state);
        assertTrue(shown(fa, R.id.ly_auth_fail));
    }

    @Test
    public void pushRequestRightPatternReportsSuccessAndLogsNoToken() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        AuthUtils.SetFidoType(app, AuthUtils.FidoType.PATTERN);
        // Cells (0,0),(0,1),(0,2),(1,2) are indices 0,1,2,5 under row*3+col, which are the indices
        // drawn below.
        PatternLockUtils.setPattern(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
                PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2)), app, "pref_key_pattern_fido_sha1");
        JSONObject data = server.requestFido("hong", "LOGIN", "GW");
        FidoAuthActivity fa = push(data);
        fa.findViewById(R.id.ly_button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(fa).getNextStartedActivityForResult();
        FidoPatternActivity p = Robolectric.buildActivity(FidoPatternActivity.class, req.intent).setup().get();
        // A matching pattern finishes the screen with its result, with no button press.
        TestApp.drawPattern(p, 0, 1, 2, 5);
        shadowOf(fa).receiveResult(req.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("SUCCESS", server.fidoRequests.get(0).state);
        // The log check looks for both the auth key the server received and the token in
        // URL-encoded form.
        String key = server.fidoRequests.get(0).authKey, token = MOUtils.encodeURIComponent(data.getString("authtoken"));
        // Every log message captured during the test must contain neither value.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            assertFalse(l.msg, l.msg.contains(key) || l.msg.contains(token));
    }

    @Test
    public void requestFromBeforeTheLastLoginReportsFailure() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        fidoPin(2, 4, 6, 8);
        JSONObject data = server.requestFido("hong", "LOGIN", "GW");
        TestApp.typeLogin(TestApp.startLogin(), "hong", "hong1234");     // new keys: the token no longer decrypts
        FidoAuthActivity fa = push(data);
        // The token was made with the keys of the earlier login, so the request fails on the fail
        // layout.
        assertTrue(shown(fa, R.id.ly_auth_fail));
        // The failure is also reported to the server, as a request whose body has reqMode
        // "MobileFail".
        assertTrue(server.log.stream().anyMatch(e -> e.body != null && "MobileFail".equals(e.body.optString("reqMode"))));
    }
}
