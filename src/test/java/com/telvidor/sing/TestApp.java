/*
 * Drives a Robolectric test through the app's real screens the way a user would. start() resets
 * process-wide statics, initialises Firebase and opens a server on a free port. register,
 * startLogin and typeLogin fill and click the actual views, then advance the paused main looper so
 * the app's delayed steps run. lastStarted and next read Robolectric's started-activity queue,
 * which every helper shares, so a test reads it right after the action that opens a screen. The
 * PIN and pattern helpers work custom views by drawing and touching them, and exits() turns
 * System.exit into a catchable exception.
 */
package com.telvidor.sing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import java.time.Duration;
import me.zhanghai.android.patternlock.PatternView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubserver.StubServer;

/** Drives the app as a user would, for the job tests: server registration, login, and the app's exit. */
public final class TestApp {
    private TestApp() {
    }

    /**
     * The host's part at process start: the app's statics as a new process has them (Robolectric keeps them
     * between tests); Android creates the manifest's content providers (Robolectric does not), so Firebase is
     * set up by its init provider. Then the stand-in server on 127.0.0.1.
     */
    public static StubServer start() throws Exception {
        // Clearing the list keeps activities built by an earlier test out of this one's.
        BaseApplication.activities.clear();
        BaseActivity.FromFileSelector = BaseActivity.FromFileView = false;
        MainActivity.widgetValue = "";
        // This runs before register or startLogin build any activity, so Firebase is initialised
        // before the app's onCreate runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.telvidor.sing.firebaseinitprovider");
        // Port 0 lets the server take any free port; baseUrl() then reports the address the tests
        // type into the form.
        return StubServer.start(0);
    }

    /** Runs queued and delayed main-thread work (the app posts most steps 500 ms later). */
    public static void idle(long millis) {
        // idleFor moves the paused looper's clock forward by millis and runs every task that falls
        // due in that window, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (real time, up to 20 s) for work on other threads, running the main thread meanwhile. */
    public static boolean waitFor(BooleanSupplier done) {
        // 400 rounds of 50 ms sleep give the 20 s bound, and each round runs 10 ms of main-thread
        // work so results posted back from other threads are delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception, because BooleanSupplier
                // callers declare no checked exceptions.
                throw new RuntimeException(e);
            }
            idle(10);
        }
        // Answers the last check, so a timeout gives false rather than throwing.
        return done.getAsBoolean();
    }

    /** MainActivity's form: http:// + the server's address, register. Answers the activity. */
    public static MainActivity register(StubServer server) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the form is filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.reg_push_select)).setSelection(0);
        ((EditText) main.findViewById(R.id.reg_push_url)).setText(server.baseUrl().replace("http://", ""));
        // The URL field is given host:port only, because the scheme is stripped from baseUrl().
        main.findViewById(R.id.reg_btn).performClick();
        // 1000 ms of looper time covers the app's 500 ms delayed steps and the work they post in
        // turn.
        idle(1000);
        return main;
    }

    /** Starts LoginActivity (as MainActivity does) and waits for its device check. */
    public static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1000);
        return login;
    }

    /** Types the ID and password into LoginActivity's form and presses login. */
    public static void typeLogin(LoginActivity login, String id, String pw) {
        ((EditText) login.findViewById(R.id.login_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw)).setText(pw);
        login.findViewById(R.id.login_btn).performClick();
        idle(1000);
    }

    /** Registration and login of a seed user; answers the screen the login opened. */
    public static Intent registerAndLogin(StubServer server, String id, String pw) {
        register(server);
        LoginActivity login = startLogin();
        typeLogin(login, id, pw);
        // Because lastStarted also clears the queue, later checks see only screens opened after
        // this login.
        return lastStarted();
    }

    /** The last activity the app started (Robolectric answers newest first); the older ones are dropped. */
    public static Intent lastStarted() {
        // This is null when nothing was started; the clear still runs.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    /**
     * The array index is the digit itself, so typePin accepts only 0 to 9, and any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] KEYS = {R.id.key_num0, R.id.key_num1, R.id.key_num2, R.id.key_num3, R.id.key_num4,
            R.id.key_num5, R.id.key_num6, R.id.key_num7, R.id.key_num8, R.id.key_num9};

    /** The device draws the window: the keypad binds its keys and the PIN dots act in onDraw. */
    private static void frame(Activity a) {
        View d = a.getWindow().getDecorView();
        // Drawing into an offscreen bitmap runs onDraw for the whole view hierarchy without a
        // display.
        d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the digits on the PIN keypad. */
    public static void typePin(Activity a, int... digits) {
        // One frame before the first tap and one after each tap, so the keys are bound before any
        // click and each digit's dot change is drawn.
        frame(a);
        for (int d : digits) {
            a.findViewById(KEYS[d]).performClick();
            frame(a);
        }
    }

    /** Draws through cells (index row*3+col) on the PatternView with one finger. */
    public static void drawPattern(Activity a, int... cells) {
        PatternView v = a.findViewById(R.id.pl_pattern);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Column c maps to width*(2c+1)/6, the middle of each third. For example, cell 5 is
            // row 1, column 2, so x is 5/6 of the width and y is half the height.
            float x = v.getWidth() * (cells[i] % 3 * 2 + 1) / 6f, y = v.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Every event shares one down time, and event i comes 50 ms after the down. An empty
            // cells array sends no events.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == cells.length - 1)
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** The screen `from` started, which must be a cls; answers it running. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // This pops the entry from `from`'s own queue, so a second call for the same start fails.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The check fails on a missing start and on any other target class.
        if (i == null || !cls.getName().equals(i.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getName() + " but was " + i);
        // The activity is built from the started intent itself, so it receives the extras its
        // starter sent.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The snackbar's text on an activity, or null. */
    public static String snackbar(Activity activity) {
        View v = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The view is found only if a Material snackbar has been shown in this activity's
        // hierarchy.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The device's push token: Play services are not here, so FirebaseInstanceId.getToken() answers this. */
    @Implements(FirebaseInstanceId.class)
    public static class PushToken {
        /**
         * The field is static, so one value serves every FirebaseInstanceId instance; it stays
         * null until a test sets it.
         */
        public static String token;

        /**
         * While this shadow is active, Robolectric calls this method in place of the real
         * getToken.
         */
        @Implementation
        protected String getToken() {
            return token;
        }
    }

    /** Thrown instead of the app's System.exit. */
    public static class Exit extends SecurityException {
    }

    /** Runs r with System.exit turned into Exit; answers whether the app tried to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable r) {
        // The previous manager is kept so the finally block can put it back, whatever r throws.
        SecurityManager old = System.getSecurityManager();
        // checkExit throws before the JVM halts, so System.exit inside r surfaces as Exit. The
        // empty checkPermission lets every other operation the test performs go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit();
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            r.run();
            // False only when r completes normally; any other exception propagates after the
            // manager is restored.
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }
}
