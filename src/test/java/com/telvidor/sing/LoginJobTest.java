/*
 * Tests registration in MainActivity and the device check plus login in LoginActivity against
 * StubServer. The TestApp.PushToken shadow supplies the push token, and instrumentedPackages lets
 * Robolectric shadow the com.google.firebase.iid classes it stands for. The tests check the
 * "SFOODGW" preferences, the activity started last, the snackbar text, and the server's users and
 * devices, and they stop the server to test an unreachable server.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import androidx.test.core.app.ApplicationProvider;
import com.telvidor.utils.MOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.StubServer;

/** Server registration (MainActivity) and device check + login (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.PushToken.class, instrumentedPackages = "com.google.firebase.iid")
public class LoginJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // The token is a static field, so it is reset before each test; otherwise "push-token-2"
        // from an earlier test would carry over.
        TestApp.PushToken.token = "push-token-1";
    }

    /**
     * The preference file in which the checks read the saved servers, session and policy flags.
     */
    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
    }

    private String cls(android.content.Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void registrationSavesServersAndOpensLogin() {
        TestApp.register(server);
        // Registration stores the server's base URL as both the push and the GW server.
        assertEquals(server.baseUrl(), prefs().getString("push_server", null));
        assertEquals(server.baseUrl(), prefs().getString("gw_server", null));
        assertEquals(LoginActivity.class.getName(), cls(TestApp.lastStarted()));
    }

    @Test
    public void registrationErrors() {
        MainActivity main = TestApp.register(server);
        // Takes the LoginActivity start from registration, so the final null check sees only
        // starts caused by the failed attempts.
        TestApp.lastStarted();
        // empty address
        ((EditText) main.findViewById(R.id.reg_push_url)).setText(" ");
        main.findViewById(R.id.reg_btn).performClick();
        TestApp.idle(100);
        assertEquals(ctx.getString(R.string.regurl_msg_needurl), TestApp.snackbar(main));
        TestApp.idle(3000); // the message goes
        // a server whose answer is no valid URL
        server.gwUrl = "no url";
        ((EditText) main.findViewById(R.id.reg_push_url)).setText(server.baseUrl().replace("http://", ""));
        main.findViewById(R.id.reg_btn).performClick();
        TestApp.idle(1000);
        assertEquals(ctx.getString(R.string.regurl_msg_doretry), TestApp.snackbar(main));
        TestApp.idle(3000);
        // no server at all
        server.stop();
        main.findViewById(R.id.reg_btn).performClick();
        TestApp.idle(1000);
        assertEquals(ctx.getString(R.string.regurl_msg_doretry), TestApp.snackbar(main));
        assertEquals(null, TestApp.lastStarted());
    }

    @Test
    public void loginStoresTheSessionAndOpensTabs() throws Exception {
        TestApp.register(server);
        LoginActivity login = TestApp.startLogin();
        // a new device: the server answers UNREGISTERED, the form shows with the server's background
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout).getVisibility());
        // On an unknown device the login form loads its background from the server; waitFor is
        // needed because that request runs in the background.
        assertTrue(TestApp.waitFor(() -> server.log.stream().anyMatch(e -> e.path.equals(ctx.getString(R.string.url_login_background_cp)))));

        TestApp.typeLogin(login, "hong", "hong1234");
        assertEquals(TabActivity.class.getName(), cls(TestApp.lastStarted()));
        StubServer.User hong = server.users.get("hong");
        // The server keeps devices by the app's device ID; after login the device is OK and holds
        // the current push token.
        StubServer.Device device = server.devices.get(MOUtils.getDeviceID(ctx));
        assertEquals("OK", device.status);
        assertEquals("push-token-1", device.pushId);
        assertEquals(hong.userInfo, MOUtils.GetUserInfoNew(ctx));
        assertEquals("OK", prefs().getString("user_status", null));
        // GW info slots 0 to 3 hold the user's AES key, IV, pk and xk, in that order.
        assertEquals(hong.aesKey, MOUtils.GetGWInfo(ctx, 0));
        assertEquals(hong.iv, MOUtils.GetGWInfo(ctx, 1));
        assertEquals(hong.pk, MOUtils.GetGWInfo(ctx, 2));
        assertEquals(hong.xk, MOUtils.GetGWInfo(ctx, 3));
        assertEquals("Y", new JSONObject(prefs().getString("policy", "{}")).getString("GWStatus"));
        assertEquals("Y", prefs().getString("fido_use_pincode", null));
        assertEquals("N", prefs().getString("fido_use_iris", null));
        assertEquals("N", prefs().getString("mdmuse", null));
        assertEquals(server.baseUrl(), prefs().getString("gw_server", null));
        // The document converter address is the server's base URL followed by StubServer.DOC_PATH.
        assertEquals(server.baseUrl() + StubServer.DOC_PATH, prefs().getString("docconverter_server", null));
        assertEquals("Y", prefs().getString("VoiceRecognition", null));

        // the next start of this device: the server knows it, no form; a new push token is registered
        TestApp.PushToken.token = "push-token-2";
        LoginActivity again = TestApp.startLogin();
        assertEquals(TabActivity.class.getName(), cls(TestApp.lastStarted()));
        // A device the server knows goes straight to the tabs, and the form never becomes visible.
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.layout).getVisibility());
        // The new push token is sent after the tabs have opened, so it gets a second to arrive.
        TestApp.idle(1000);
        assertEquals("push-token-2", device.pushId);
    }

    @Test
    public void loginWithAppLockOpensLockSettings() {
        TestApp.register(server);
        // The "kim" login leads to the app-lock settings instead of the tabs.
        TestApp.typeLogin(TestApp.startLogin(), "kim", "kim1234");
        assertEquals(ConfigUnlockActivity.class.getName(), cls(TestApp.lastStarted()));
    }

    @Test
    public void loginErrors() {
        TestApp.register(server);
        LoginActivity login = TestApp.startLogin();
        // Takes any earlier start, so the final null check sees only what the failed logins
        // started.
        TestApp.lastStarted();
        // An empty password is refused on the device with the "need ID and password" message.
        TestApp.typeLogin(login, "hong", "");
        assertEquals(ctx.getString(R.string.login_msg_needidpw), TestApp.snackbar(login));
        TestApp.idle(4000); // the app takes no login while its message shows
        TestApp.typeLogin(login, "hong", "wrong");
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", TestApp.snackbar(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout).getVisibility());
        // Presses the action of the server's error snackbar before the next attempt.
        login.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestApp.idle(1000);
        server.stop(); // unreachable
        TestApp.typeLogin(login, "hong", "hong1234");
        // An unreachable server gives the registration-status error, and nothing is started.
        assertEquals(ctx.getString(R.string.login_regstatus_error), TestApp.snackbar(login));
        assertEquals(null, TestApp.lastStarted());
    }

    @Test
    public void lostDeviceIsToldAndTheAppCloses() {
        TestApp.register(server);
        TestApp.typeLogin(TestApp.startLogin(), "hong", "hong1234");
        // The device is marked LOST on the server after a successful first login.
        server.devices.get(MOUtils.getDeviceID(ctx)).status = "LOST";
        LoginActivity again = TestApp.startLogin();
        assertEquals("분실 신고된 기기입니다. 관리자에게 문의하세요.", TestApp.snackbar(again));
        // The lost-device message's action ends the app's process, which TestApp.exits detects.
        assertTrue(TestApp.exits(() -> again.findViewById(com.google.android.material.R.id.snackbar_action).performClick()));
    }
}
