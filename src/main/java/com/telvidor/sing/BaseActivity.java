/*
 * Base class for the app's screens. onCreate registers each screen in BaseApplication's shared
 * activity list, sets locale and layout, and may set a secure-window flag, a toolbar title and
 * keyboard-hiding touch listeners. onResume uses the application's foreground status to open a
 * pattern or PIN unlock screen after the app returns from the background. A static Timer ticks
 * every 1024 ms and posts the idle check to the UI thread; each touch resets the static idle
 * count. When the count passes the policy limit, either the app is closed or the count starts
 * over.
 */
package com.telvidor.sing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.telvidor.utils.MOUtils;
import com.telvidor.utils.PatternLockUtils;
import com.telvidor.utils.PinCodeLockUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Simple class name of the concrete subclass; it is used for log tags and, upper-cased, for
     * the name lists in BaseApplication.
     */
    protected final String TAG = getClass().getSimpleName();

    Toolbar toolbar;
    /**
     * Static, so every screen shares one instance; each onCreate reassigns it. It holds the
     * "FCM_ShouldBeGoingto" entry that onResume checks.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Default preferences that hold the config_ul_* lock switches; onResume reloads them.
     */
    public static SharedPreferences sharedPreferences_config;

    /**
     * A subclass that returns 0 from getLayoutResourceId gets no content view, toolbar, secure
     * flag or keyboard listeners.
     */
    private int layout_id;
    private int toolbar_id;

    enum enmgLogin {
        UNREGISTERED, CANDIDATED, DISABLED, LOST, OK
    }

    /**
     * Returning 0 skips all view setup in onCreate.
     */
    protected abstract int getLayoutResourceId();

    /**
     * Returning 0 means the screen has no toolbar, and setToolbarTitle is not called.
     */
    protected abstract int getToolbarResourceId();

    protected abstract String getToolbarTitle();

    /**
     * Set elsewhere before leaving to a picker or viewer; onResume clears both flags and skips the
     * unlock screens once.
     */
    public static boolean FromFileSelector = false;     //  FOR CHK RESUME
    public static boolean FromFileView = false;      //  FOR CHK RESUME
    /**
     * Per instance, and filled by TimerStart. Until TimerStart runs on this instance it stays 0,
     * so any idle count above 0 passes the limit.
     */
    private int _pol_logouttime = 0;
    /**
     * Static, so only one idle timer runs for the whole app; TimerStart cancels the previous one.
     */
    private static Timer _timer;
    /**
     * Count of 1024 ms ticks since the last touch or reset, shared by all screens.
     */
    private static int _time_noused = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WriteLog("onCreate");

        /**
         *  Activities List 적층
         */
        BaseApplication.getInstance().activities.add(this);     //   BaseActivity 라인 상단에 위치해야 함

        // Registration happens before super.onCreate, so the screen is already in the list when
        // the framework's create steps and the lifecycle callbacks run.
        MOUtils.CreateFolder(this);

        // The name and mode are passed straight to the platform; the instance is replaced on every
        // screen creation.
        sharedPreferences = getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         *  언어 정의
         */
        MOUtils.LocaleSet(getBaseContext());
        // The locale is set on both contexts before setContentView, so the layout inflates with
        // the chosen language.
        MOUtils.LocaleSet(this);

        super.onCreate(savedInstanceState);

        layout_id = getLayoutResourceId();
        if (layout_id != 0) {
            setContentView(layout_id);

            // Substring test: a screen whose upper-cased class name occurs in the exception list
            // never gets FLAG_SECURE. Every other screen gets the flag when the "Screen" policy is
            // false, which blocks screenshots and recording of its window.
            if (BaseApplication.EXCEPT_ACTIVITY_COUNT.indexOf(TAG.toUpperCase()) == -1) {
                    /*
                     *   보안설정... Screen_CAPTURE 처리
                     */
                if (!MOUtils.GetPolicy("Screen", this)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            toolbar_id = getToolbarResourceId();
            if (toolbar_id != 0) {
                /**
                 *  Toolbar Title Set...
                 */
                toolbar = findViewById(toolbar_id);
                setToolbarTitle();
            }

            // Substring match on the upper-cased simple name; only matching screens get
            // keyboard-hiding listeners, starting from the view with id rootlayout.
            if ("MAINACTIVITY|LOGINACTIVITY".indexOf(TAG.toUpperCase()) > -1)
                setupUI(findViewById(R.id.rootlayout));      //	타계층 순환작업....
        }

        // A new screen starts the shared idle count from zero.
        ResetNousedtime();
    }

    /**
     * 화면 터치에 대한 이벤트 관련(사용자 자동 로그오프). Every touch passes here before the views get
     * it, so a tap on a button, list or field counts as use too, and no view's own touch listener
     * (setupUI's keyboard hiding) is replaced.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch, including a drag, counts as use. The event goes on to the views unchanged.
        if (event.getPointerCount() > 0) {       //  touch on, DRAG....
            // Runs before super.dispatchTouchEvent, so the count resets even when a child view
            // consumes the touch.
            WriteLog("onTouch");
            ResetNousedtime();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     *  APP 실행시, APP 인식 가능(onCreate 이후에 이동 발생시, onResume 실행되는 console 확인함) 및
     *              APP sleep 후에 돌아왔을때도 감지 가능.
     */
    @Override
    protected void onResume() {
        WriteLog("onResume-FromFileSelector:" + FromFileSelector + ",FromFileView:" + FromFileView);
        super.onResume();
        // True only after the started-activity count in BaseApplication went from 0 to 1.
        // onActivityStarted runs before onResume, so the status is already set here. It stays so
        // until another counted screen starts.
        if (BaseApplication.getInstance().isReturnedForground()) {
            /**
             *   EXCEPT PROCESS
             */
            if (FromFileSelector || FromFileView) {
                // Both flags are cleared together, so only one return from a picker or viewer
                // skips the lock.
                FromFileSelector = false;
                FromFileView = false;
                return;
            }

            /**
             *  FCM check for Application Start
             */
            if (!sharedPreferences.getString("FCM_ShouldBeGoingto", "NA").equals("NA")) {
                // The pending FCM link is handled only by TabActivity; other screens leave the
                // stored value in place.
                if (TAG.equalsIgnoreCase(TabActivity.class.getSimpleName())) {
                    TabActivity.GoLinkinApp();
                }
            }

            /**
             *  From background to foreground
             */
            sharedPreferences_config = PreferenceManager.getDefaultSharedPreferences(this);
            // Builds a log-only label of which lock types are on; it has no effect on the flow.
            String thisdomain = " || 화면잠금> ";
            if (sharedPreferences_config.getBoolean("config_ul_pincode", false))
                thisdomain += "비밀번호";
            if (sharedPreferences_config.getBoolean("config_ul_pattern", false))
                thisdomain += "패턴";
            if (sharedPreferences_config.getBoolean("config_ul_fingerprint", false))
                thisdomain += "/지문";
            WriteLog("앱 잠김 실행" + thisdomain);

            /**
             *       앱 잠김기능... 실행...
             */
            if (sharedPreferences_config.getBoolean("config_ul_pattern", false) ||
                    sharedPreferences_config.getBoolean("config_ul_pincode", false)) {

                // Pattern comes first: if both pattern and PIN are on, only the pattern screen
                // opens.
                if (sharedPreferences_config.getBoolean("config_ul_pattern", false)) {
                    if (PatternLockUtils.hasPattern(this, "pref_key_pattern_sha1")) {
                        Intent intent = new Intent(this, UnlockPatternActivity.class);
                        intent.putExtra("Mode", "UNLOCK");
                        startActivity(intent);
                    } else {
                        // No stored pattern hash yet, so the screen for setting a pattern opens
                        // instead, still in UNLOCK mode.
                        Intent intent = new Intent(this, ConfigUnlockPatternActivity.class);
                        intent.putExtra("Mode", "UNLOCK");
                        startActivity(intent);
                    }
                } else {
                    if (sharedPreferences_config.getBoolean("config_ul_pincode", false)) {
                        if (PinCodeLockUtils.hasPinCode(this, "pref_key_pincode_sha1")) {
                            Intent intent = new Intent(this, UnlockPinCodeActivity.class);
                            intent.putExtra("Mode", "UNLOCK");
                            startActivity(intent);
                        } else {
                            // PIN is on but no hash is stored, so the PIN setup screen opens.
                            Intent intent = new Intent(this, ConfigUnlockPinCodeActivity.class);
                            intent.putExtra("Mode", "UNLOCK");
                            startActivity(intent);
                        }
                    }
                }
            }
        } else {
            /**
             *  Run on Normal
             */
            ResetNousedtime();  //   not using now... on Foreground...

            /**
             *  FCM check for Application Start
             */
            if (!sharedPreferences.getString("FCM_ShouldBeGoingto", "NA").equals("NA")) {
                if (TAG.equalsIgnoreCase(TabActivity.class.getSimpleName())) {
                    TabActivity.GoLinkinApp();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        WriteLog("onBackPressed");
        super.onBackPressed();
    }

    /**
     * Precondition: toolbar was found in onCreate, so calling this on a screen with no toolbar
     * throws NullPointerException.
     */
    public void setToolbarTitle() {
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorTextBlack));
        toolbar.setTitle(getToolbarTitle());
    }


    /**
     * The dialog is held by the application, so a screen's ON can be dismissed by any screen's
     * OFF.
     */
    public void ProgressCircleON() {
        BaseApplication.getInstance().ProgressCircleON(this);
    }

    public void ProgressCircleOFF() {
        BaseApplication.getInstance().ProgressCircleOFF();
    }

    public void SnackbarShow(String text) {
        BaseApplication.getInstance().SnackbarShow(this, text);
    }

    /**
     * Clears any progress dialog first, so the action snackbar is not behind a dialog that cannot
     * be cancelled.
     */
    public void SnackbarShowWithAction(String text, String button_name, View.OnClickListener onClickListener) {
        ProgressCircleOFF();
        BaseApplication.getInstance().SnackbarShowWithAction(this, text, button_name, onClickListener);
    }

    public boolean SnackbarIsShow(){
        return BaseApplication.getInstance().SnackbarIsShow();
    }

    /**
     * 	 함수 명 : setupUI
     *         용 도 : softkey 숨기는 기능을 부여함.
     */
    public void setupUI(View view) {
        // EditText views get no listener, so touching a field does not hide the keyboard it needs.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's click and scroll
                    // handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Depth-first over the whole view tree, so every nested non-EditText view gets its own
            // listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     *  SoftKeyboard 숨기기..
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null when nothing has focus; the resulting exception is
            // caught and logged.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            MOUtils.WriteLog(TAG, "hideSoftKeyboard-CATCH: " + e.toString());
        }
    }


    /**
     * 	 function - CloseApp
     */
    public void CloseApp() {
        // Finishes this task's screens, then the tracked list, then ends the process with status
        // -1.
        ActivityCompat.finishAffinity(this);
        CloseActivityAll();
        System.exit(-1);
    }


    /**
     *  CloseActivity by name
     */
    public void CloseActivity(String ctx_name) {
        // Walks from the end, so remove(n) only shifts entries that were already visited.
        for (int n = BaseApplication.getInstance().activities.size() - 1; n > -1; n--) {
            WriteLog("CloseActivity> " + BaseApplication.getInstance().activities.get(n).getClass().getName() + " - " + ctx_name);
            // Case-insensitive substring test on the fully qualified class name. For example
            // "login" matches com.telvidor.sing.LoginActivity, and every matching entry is closed,
            // not just the first.
            if (BaseApplication.getInstance().activities.get(n).getClass().getName().toLowerCase().indexOf(ctx_name.toLowerCase()) > -1) {
                BaseApplication.getInstance().activities.get(n).finish();     //  current activity
                BaseApplication.getInstance().activities.remove(n);
            }
        }
    }

    /**
     *  CloseApp all instance
     */
    public void CloseActivityAll() {
        for (int n = 0; n < BaseApplication.getInstance().activities.size(); n++) {     //	현재 activity 포함
            WriteLog("CloseActivityAll> " + BaseApplication.getInstance().activities.get(n).getClass().getName());
            BaseApplication.getInstance().activities.get(n).finish();     //  current activity
            BaseApplication.getInstance().activities.remove(n);
            // After remove(n) the next entry slides into index n, so n-- plus the loop's n++ keeps
            // the index at 0 until the list is empty.
            n--;
        }
    }

    /**
     *   To Check No Used Time - logout by user's behavior....
     */
    public void TimerStart() {
        // Limit in ticks, read from the "LogOutAutoTimeLimit" policy.
        this._pol_logouttime = MOUtils.GetPolicyInt("LogOutAutoTimeLimit", this);
        WriteLog("TimerStart-" + _pol_logouttime);

        try {
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
            _timer = new Timer();
            // The TimerTask runs on the Timer's own thread; ActivityChk posts the work to the UI
            // thread, because Toast and finishing screens need it. The first tick comes after 1024
            // ms, then one every 1024 ms.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ActivityChk();
                }
            }, 1024, 1024);
        } catch (Exception e) {
            WriteLog("TimerStart| catch: " + e.toString());
        }
    }

    public void ResetNousedtime() {
        _time_noused = 0;
    }

    public void TimerStop() {
        WriteLog("TimerStop");
        try {
            ResetNousedtime();
            // The cancelled timer stays referenced; TimerStart cancels it again and replaces it.
            if (_timer != null)
                _timer.cancel();
        } catch (Exception e) {
            WriteLog("TimerStop| catch:" + e.toString());
        }
    }

    private Runnable ActivityChkAct = new Runnable() {
        @Override
        public void run() {
            try {
                // Worked case with a limit of 60: the toast shows at count 50 (10 left) and at 55
                // (5 left). At 61 the count passes the limit, and the app closes when LogOutAuto
                // is on.
                _time_noused++;

                /**
                 * Auto-Logout    alert....
                 */
                if (MOUtils.GetPolicy("LogOutAuto", BaseActivity.this)) {
                    int left_time = _pol_logouttime - _time_noused;
                    // Exact equality, so each warning shows once per idle stretch; a touch resets
                    // the count and the warnings can show again.
                    if (left_time == 10 || left_time == 5) {
                        WriteLog("ActivityChkAct| 타이머: " + _time_noused + "(" + left_time + "초전)");
                        Toast.makeText(getBaseContext(),
                                String.format(getString(R.string.msg_autoclose_noti), left_time, getString(R.string.app_name)),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                /**
                 *  MDM Rule Chk & Process
                 */
                if (_time_noused > _pol_logouttime) {
                    //  Application Finish
                    if (MOUtils.GetPolicy("LogOutAuto", BaseActivity.this)) {
                        WriteLog("ActivityChkAct| 타이머: " + _time_noused + "(자동종료 정책으로 앱종료)");
                        // Stops further ticks before CloseApp, so no later tick repeats the close.
                        _timer.cancel();
                        CloseApp();
                    } else {
                        // Without the auto-logout policy, passing the limit only restarts the
                        // count and nothing closes.
                        ResetNousedtime();
                    }
                }
            } catch (Exception e) {
                WriteLog("ActivityChkAct| catch:" + e.toString());
            }
        }
    };

    private void ActivityChk() {
        runOnUiThread(ActivityChkAct);
    }

    /**
     * Logs at info level under "SFOODGW|" plus the subclass name.
     */
    public void WriteLog(String msg) {
        Log.i("SFOODGW|" + TAG, msg);
    }
}
