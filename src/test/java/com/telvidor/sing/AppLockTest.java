/*
 * Robolectric tests that drive the real lock screens from start to finish. They cover turning PIN
 * and pattern locks on, changing them and turning them off from the settings screens, rejecting a
 * mismatched confirmation, and unlocking by PIN, pattern or fingerprint when the app returns to
 * the foreground. They also cover the auto-logout countdown and the screen-capture policy. Lock
 * state lives in the default preferences (config_ul_* flags and pref_key_*_sha1 hashes) and the
 * policy in the SFOODGW file, and the assertions read both back. Each step follows the screen just
 * started with TestApp.next and enters input with TestApp.typePin or drawPattern.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.telvidor.lock.pincode.PinCodeUtils;
import com.telvidor.lock.pincode.PinCodeView;
import com.telvidor.lock.pincode.PinRoundView;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * App lock: set/change PIN and pattern from the lock settings, unlock on return to the
 * foreground (PIN, pattern, fingerprint), auto-logout timer and the capture policy.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private Context app;
    private SharedPreferences cfg;

    @Before
    public void setUp() {
        // The activity list and these flags are static and outlive a single test, so they are
        // reset so that each test starts from the same state.
        BaseApplication.activities.clear();
        BaseActivity.FromFileSelector = BaseActivity.FromFileView = false;
        app = RuntimeEnvironment.getApplication();
        cfg = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Sets the policy as the login stores it. */
    private void policy(String json) {
        // Uses the same file name and mode as MOUtils.Prefs, so GetPolicy and GetPolicyInt read
        // this JSON.
        app.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().putString("policy", json).commit();
    }

    private static List<PatternView.Cell> cells(int... cells) {
        List<PatternView.Cell> l = new ArrayList<>();
        // Cells are numbered 0 to 8 row by row on the 3x3 grid: 5 is row 1, column 2, so cells(0,
        // 1, 2, 5) is the top row and then one step down the right column.
        for (int c : cells) l.add(PatternView.Cell.of(c / 3, c % 3));
        return l;
    }

    private static String message(Activity a) {
        // The PIN and pattern screens both show their prompts and errors in pl_message_text.
        return ((TextView) a.findViewById(R.id.pl_message_text)).getText().toString();
    }

    @Test
    public void pinIsSetChangedAndSwitchedOff() {
        ConfigUnlockActivity cu = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        // Leaving the settings without any lock configured must be refused: a snackbar appears and
        // the screen stays open.
        cu.onBackPressed();
        // Idling the main looper lets the posted snackbar appear before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(cu.getString(R.string.config_lock_msg_needconfig),
                ((TextView) cu.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertFalse(cu.isFinishing());

        // a pattern lock was on
        cfg.edit().putBoolean("config_ul_pattern", true).putString("pref_key_pattern_sha1", "x").commit();
        cu.findViewById(R.id.ly_pincode).performClick();
        ConfigUnlockPinCodeActivity cp = TestApp.next(cu, ConfigUnlockPinCodeActivity.class);
        cp.findViewById(R.id.config_ul_pincode).performClick();
        PinCodeSetActivity set = TestApp.next(cp, PinCodeSetActivity.class);
        // Turning the switch on opens the set screen as Setting; tapping the row later opens it as
        // Change.
        assertEquals("Setting", set.getIntent().getStringExtra("From"));
        TestApp.typePin(set, 1, 2, 3, 4);
        // The first entry only asks for confirmation; the matching second entry stores the lock
        // and closes the screen.
        assertEquals(set.getString(R.string.pl_confirm_input), message(set));
        TestApp.typePin(set, 1, 2, 3, 4);
        assertTrue(set.isFinishing());
        TestApp.typePin(set);     // the closing screen draws once more: the PIN is not taken again
        // Only the SHA-1 string of the digits is stored, never the digits themselves.
        assertEquals(PinCodeUtils.pincodeToSha1String(new ArrayList<>(Arrays.asList(1, 2, 3, 4))),
                cfg.getString("pref_key_pincode_sha1", null));
        assertTrue(cfg.getBoolean("config_ul_pincode", false));
        assertFalse(cfg.getBoolean("config_ul_pattern", true));
        assertNull(cfg.getString("pref_key_pattern_sha1", null));

        cp.findViewById(R.id.ly_pincode).performClick();
        set = TestApp.next(cp, PinCodeSetActivity.class);
        assertEquals("Change", set.getIntent().getStringExtra("From"));
        TestApp.typePin(set, 5, 6, 7, 8);
        TestApp.typePin(set, 5, 6, 7, 8);
        assertEquals(PinCodeUtils.pincodeToSha1String(new ArrayList<>(Arrays.asList(5, 6, 7, 8))),
                cfg.getString("pref_key_pincode_sha1", null));

        cp.findViewById(R.id.config_ul_pincode).performClick();
        // Switching the lock off removes both its flag and its hash.
        assertFalse(cfg.getBoolean("config_ul_pincode", true));
        assertNull(cfg.getString("pref_key_pincode_sha1", null));
    }

    @Test
    public void patternIsSetChangedAndSwitchedOff() {
        ConfigUnlockActivity cu = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        // a PIN lock was on
        cfg.edit().putBoolean("config_ul_pincode", true).putString("pref_key_pincode_sha1", "x").commit();
        cu.findViewById(R.id.ly_pattern).performClick();
        ConfigUnlockPatternActivity cp = TestApp.next(cu, ConfigUnlockPatternActivity.class);
        cp.findViewById(R.id.config_ul_pattern).performClick();
        PatternSetActivity set = TestApp.next(cp, PatternSetActivity.class);
        TestApp.drawPattern(set, 0, 1, 2, 5);
        set.findViewById(R.id.pl_right_button).performClick();     // 계속
        assertEquals(set.getString(R.string.pl_confirm_pattern), message(set));
        TestApp.drawPattern(set, 0, 1, 2, 5);
        set.findViewById(R.id.pl_right_button).performClick();     // 확인
        assertTrue(set.isFinishing());
        // The stored value is the pattern's SHA-1 string from PatternUtils.
        assertEquals(PatternUtils.patternToSha1String(cells(0, 1, 2, 5)), cfg.getString("pref_key_pattern_sha1", null));
        assertTrue(cfg.getBoolean("config_ul_pattern", false));
        assertFalse(cfg.getBoolean("config_ul_pincode", true));
        assertNull(cfg.getString("pref_key_pincode_sha1", null));

        cp.findViewById(R.id.ly_pattern).performClick();
        set = TestApp.next(cp, PatternSetActivity.class);
        assertEquals("Change", set.getIntent().getStringExtra("From"));
        TestApp.drawPattern(set, 6, 3, 0, 1);
        set.findViewById(R.id.pl_right_button).performClick();
        TestApp.drawPattern(set, 6, 3, 0, 1);
        set.findViewById(R.id.pl_right_button).performClick();
        assertEquals(PatternUtils.patternToSha1String(cells(6, 3, 0, 1)), cfg.getString("pref_key_pattern_sha1", null));

        cp.findViewById(R.id.config_ul_pattern).performClick();
        assertFalse(cfg.getBoolean("config_ul_pattern", true));
        assertNull(cfg.getString("pref_key_pattern_sha1", null));
    }

    @Test
    public void mismatchedConfirmationStoresNothing() {
        // One intent serves both screens: setClass later retargets it, so the pattern screen gets
        // the same Mode and From extras.
        Intent intent = new Intent(app, PinCodeSetActivity.class).putExtra("Mode", "UNLOCK").putExtra("From", "Setting");
        PinCodeSetActivity pin = Robolectric.buildActivity(PinCodeSetActivity.class, intent).setup().get();
        TestApp.typePin(pin, 1, 2, 3, 4);
        TestApp.typePin(pin, 4, 3, 2, 1);
        // A different second PIN shows the mismatch message, keeps the screen open and stores
        // nothing.
        assertEquals(pin.getString(R.string.pl_wrong_input), message(pin));
        assertFalse(pin.isFinishing());
        assertNull(cfg.getString("pref_key_pincode_sha1", null));

        intent.setClass(app, PatternSetActivity.class);
        PatternSetActivity pattern = Robolectric.buildActivity(PatternSetActivity.class, intent).setup().get();
        TestApp.drawPattern(pattern, 0, 1, 2, 5);
        pattern.findViewById(R.id.pl_right_button).performClick();
        TestApp.drawPattern(pattern, 0, 3, 6, 7);
        assertEquals(pattern.getString(R.string.pl_wrong_pattern), message(pattern));
        // After a mismatched pattern the right button is disabled, so the wrong pattern cannot be
        // confirmed.
        assertFalse(pattern.findViewById(R.id.pl_right_button).isEnabled());
        assertNull(cfg.getString("pref_key_pattern_sha1", null));
    }

    /** Starts a screen, sends the app to the background and back; answers the screen opened then. */
    private <T extends Activity> T returnToForeground(Class<T> lock) {
        ActivityController<ConfigUnlockActivity> c = Robolectric.buildActivity(ConfigUnlockActivity.class).setup();
        shadowOf(c.get()).clearNextStartedActivities();     // the lock shown at the app's start
        // pause and stop send the app to the background; restart and resume bring it back, which
        // is when the lock screen should start.
        c.pause().stop();
        c.restart().resume();     // restart() runs onStart too
        return TestApp.next(c.get(), lock);
    }

    @Test
    public void pinLockOnReturnWrongStaysRightUnlocks() {
        cfg.edit().putBoolean("config_ul_pincode", true).commit();
        // setPinCode stores the hash directly, skipping the set-up screens.
        PinCodeLockUtils.setPinCode(new ArrayList<>(Arrays.asList(2, 5, 8, 0)), app, "pref_key_pincode_sha1");
        UnlockPinCodeActivity lock = returnToForeground(UnlockPinCodeActivity.class);
        // The lock opened on return runs in UNLOCK mode.
        assertEquals("UNLOCK", lock.getIntent().getStringExtra("Mode"));
        TestApp.typePin(lock, 1, 1, 1, 1);
        assertEquals(lock.getString(R.string.pl_wrong_pincode_confirm), message(lock));
        assertFalse(lock.isFinishing());
        // Advances the main looper clock by one second, so work delayed after the wrong entry runs
        // before the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.typePin(lock, 2, 5, 8, 0);
        assertTrue(lock.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("PinRoundView").stream().noneMatch(l -> l.msg.matches(".*\\d.*")));     // no digit logged
    }

    @Test
    public void pinCodeViewBuildsAndALongerPinIsDetectedOnce() {
        // PinCodeView is inflated on a plain Activity, and its key_input view is used directly,
        // outside any lock screen.
        PinRoundView v = new PinCodeView(Robolectric.buildActivity(Activity.class).setup().get()).findViewById(R.id.key_input);
        v.setLength(6);
        List<List<Integer>> detected = new ArrayList<>();
        v.setPinCodeListener(new PinRoundView.PinCodeListener() {
            @Override public void onCodeChange(int number) { }
            @Override public void onCodeDetected(ArrayList<Integer> pin) { detected.add(new ArrayList<>(pin)); }
        });
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each digit is followed by a draw, as on screen. With length 6, the seventh digit and the
        // extra draw must not report again, so the first six digits are detected exactly once.
        for (int d = 1; d <= 7; d++) {
            v.notifyPinCodeChange(d);
            v.draw(c);
        }
        v.draw(c);
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3, 4, 5, 6)), detected);
    }

    @Test
    public void patternLockOnReturnWrongStaysRightUnlocks() {
        cfg.edit().putBoolean("config_ul_pattern", true).commit();
        PatternLockUtils.setPattern(cells(2, 4, 6, 7, 8), app, "pref_key_pattern_sha1");
        UnlockPatternActivity lock = returnToForeground(UnlockPatternActivity.class);
        TestApp.drawPattern(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.pl_wrong_pattern_confirm), message(lock));
        // The pattern view stays in Wrong mode while the error is shown.
        assertEquals(PatternView.DisplayMode.Wrong, ((PatternView) lock.findViewById(R.id.pl_pattern)).getDisplayMode());
        assertFalse(lock.isFinishing());
        // Two seconds pass before the right pattern is drawn, so delayed work from the wrong try
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestApp.drawPattern(lock, 2, 4, 6, 7, 8);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerprintUnlocks() {
        // The permission, detected hardware and one enrolled finger make
        // FingerprintUtils.checkCanUseFingerprint true, so the lock can offer fingerprint.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        cfg.edit().putBoolean("config_ul_pincode", true).putBoolean("config_ul_fingerprint", true).commit();
        PinCodeLockUtils.setPinCode(new ArrayList<>(Arrays.asList(1, 2, 3, 4)), app, "pref_key_pincode_sha1");
        UnlockPinCodeActivity lock = returnToForeground(UnlockPinCodeActivity.class);
        // With fingerprint on, the prompt offers PIN or fingerprint.
        assertEquals(lock.getString(R.string.pl_input_pincodeorfingerprint_to_unlock), message(lock));
        assertFalse(lock.isFinishing());
        // The shadow reports a successful scan to the lock's authentication callback, which must
        // close the lock.
        fm.authenticationSucceeds();
        assertTrue(lock.isFinishing());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // Fails the test when TestApp.waitFor returns false for the condition.
        assertTrue(TestApp.waitFor(done));
    }

    @Test
    public void autoLogoutWarnsAndClosesTheAppTouchResets() throws Exception {
        // The policy turns auto logout on with a limit of 11, as a login would store it.
        policy("{\"LogOutAuto\":\"Y\",\"LogOutAutoTimeLimit\":11}");
        ConfigUnlockActivity a = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        String noti = a.getString(R.string.msg_autoclose_noti), name = a.getString(R.string.app_name);
        int[] exits = {0};
        SecurityManager old = System.getSecurityManager();
        // A SecurityManager turns System.exit into a counted exception so the test JVM keeps
        // running; checkPermission allows everything else, so installing it blocks nothing.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { exits[0]++; throw new SecurityException("exit"); }
        });
        try {
            a.TimerStart();     // as the login starts it under LogOutAuto
            // The first warning reads 10 in the message format.
            waitFor(() -> String.format(noti, 10, name).equals(ShadowToast.getTextOfLatestToast()));
            View row = a.findViewById(R.id.ly_pincode);     // a tap on a row, which takes the touch
            int[] at = new int[2];
            row.getLocationInWindow(at);
            // The touch goes through the activity's dispatchTouchEvent at a point inside the row,
            // so the activity sees it even though the row consumes it.
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
            int shown = ShadowToast.shownToastCount();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            // A new warning that again reads 10 proves the touch restarted the countdown.
            assertEquals(String.format(noti, 10, name), ShadowToast.getTextOfLatestToast());    // counting restarted
            waitFor(() -> String.format(noti, 5, name).equals(ShadowToast.getTextOfLatestToast()));
            // By the warning that reads 5 the app must not have exited yet; the exit comes later,
            // and afterwards the activity is finishing.
            assertEquals(0, exits[0]);
            waitFor(() -> exits[0] == 1);
            assertTrue(a.isFinishing());
        } finally {
            // The timer is stopped and the old SecurityManager restored even on failure, so later
            // tests neither get toasts nor have their exits blocked.
            a.TimerStop();
            System.setSecurityManager(old);
        }
    }

    @Test
    public void captureIsBlockedUnlessPolicyAllowsIt() {
        policy("{\"Screen\":\"N\"}");
        Activity a = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        // Screen N sets FLAG_SECURE on ordinary screens.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();     // in the exception list
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        policy("{\"Screen\":\"Y\"}");
        a = Robolectric.buildActivity(ConfigUnlockActivity.class).setup().get();
        // Screen Y leaves the flag off.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
