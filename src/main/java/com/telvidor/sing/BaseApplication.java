/*
 * Application object that other classes reach through the static getInstance. It holds one
 * progress dialog and one snackbar for all screens, a static list of open screens and a list of
 * screen names that are left out of foreground tracking. Its lifecycle callbacks count started
 * screens that are not on that list and turn the count into an AppStatus, which BaseActivity reads
 * on resume to decide whether to show a lock screen.
 */
package com.telvidor.sing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.multidex.MultiDex;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class BaseApplication extends Application {
    private static BaseApplication baseApplication;
    /**
     * Screens add themselves in BaseActivity.onCreate and are removed only by its close methods.
     */
    public static ArrayList<Activity> activities = new ArrayList<Activity>();   //  AddList...
    /**
     * Matched with indexOf on upper-cased simple class names, so any name that occurs inside this
     * string counts as excluded.
     */
    public static String EXCEPT_ACTIVITY_COUNT = "MAINACTIVITY|LOGINACTIVITY|MDMACTIVITY"
            + "|MDMPERMISSIONCHECKACTIVITY|MDMRESETACTIVITY|DIALOGACTIVITY|";

    AppCompatDialog progressCircle;   // Loading Dlg View용 변수
    Snackbar snackbar = null;
    View snackbar_view = null;

    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Installs the multidex support library so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    public static BaseApplication getInstance() {
        // Null until onCreate has run.
        return baseApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseApplication = this;

        registerActivityLifecycleCallbacks(new BaseActivityLifecycleCallbacks());
    }

    public void ProgressCircleON(Activity activity) {
        // A null or finishing activity gets no dialog, and any dialog already showing stays up.
        if (activity == null) return;

        if (!activity.isFinishing()) {
            // A circle still on screen is closed first, so its reference is not lost to the new one.
            try {
                ProgressCircleOFF();
            } catch (IllegalArgumentException e) {
                // its screen was destroyed already, and its window with it
            }
            progressCircle = new AppCompatDialog(activity);
            progressCircle.setCancelable(false);
            // A transparent window background leaves only the layout's circle visible.
            progressCircle.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressCircle.setContentView(R.layout.common_progress_circle);
            progressCircle.show();
        }
    }

    public void ProgressCircleOFF() {
        // Only the latest dialog is tracked; if no dialog is showing this does nothing.
        if (progressCircle != null && progressCircle.isShowing())
            progressCircle.dismiss();
    }

    /**
     *  애니메이션이 바닥에서부터 올라오는 메시지 표시
     */
    public void SnackbarShow(Activity activity, String text) {
        try {
            // Snackbar로 코멘트 달릴 root view id
            snackbar_view = activity.getWindow().getDecorView().getRootView().findViewById(R.id.rootlayout);
            // Prefers the view with id rootlayout and falls back to the window's root view when
            // the layout lacks it.
            if (snackbar_view == null) {
                snackbar_view = activity.getWindow().getDecorView().getRootView();
            }
        } catch (Exception e) {
            snackbar_view = activity.getWindow().getDecorView().getRootView();
        }

        snackbar = Snackbar.make(snackbar_view, text, Snackbar.LENGTH_LONG);

        /**
         *  메시지 띄울때 Tab에서는 스그림버튼영역 제외시키기 위해 코딩하였음.
         */
        if (activity.getClass().getSimpleName().equals(TabActivity.class.getSimpleName())) {
            View snackbar_view = snackbar.getView();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar_view.getLayoutParams();
            // Lifts the snackbar above TabActivity's bottom tabs; the cast assumes the snackbar
            // view has FrameLayout parameters.
            params.setMargins(0, 0, 0, tempDptoPixel(56));      //56dp: 하단 tab 영역까지의 높이
            snackbar_view.setLayoutParams(params);
        }

        /**
         *  Show!!!
         */
        snackbar.show();
    }

    /**
     *  key 없이 문자열 그대로 보냄
     */
    public void SnackbarShowWithAction(Activity activity, String text, String button_name, View.OnClickListener onClickListener) {
        try {
            // Snackbar 코멘트 달릴 root view id
            snackbar_view = activity.getWindow().getDecorView().getRootView().findViewById(R.id.rootlayout);
            if (snackbar_view == null) {
                snackbar_view = activity.getWindow().getDecorView().getRootView();
            }
        } catch (Exception e) {
            snackbar_view = activity.getWindow().getDecorView().getRootView();
        }

        // LENGTH_INDEFINITE keeps the bar up until the action is pressed or it is dismissed, and
        // it gets no tab margin.
        snackbar = Snackbar
                .make(snackbar_view, text, Snackbar.LENGTH_INDEFINITE)
                .setAction(button_name, onClickListener);

        snackbar.show();
    }

    public boolean SnackbarIsShow() {
        // Reflects only the most recently made snackbar; older ones are not tracked.
        return (snackbar != null && (snackbar.isShown() || snackbar.isShownOrQueued()));
    }

    private int tempDptoPixel(int dp) {
        int px = dp;

        try {
            // For example, at density 2.0, 56 dp becomes 112 px. If the conversion throws, the dp
            // value is returned unchanged.
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
        return px;
    }

    /**
     *  AppStatus...
     */
    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public boolean isReturnedForground() {
        // Comparing ordinals is the same as comparing the enum constants. A null status, before
        // any counted screen has started, gives false.
        return mAppStatus != null && mAppStatus.ordinal() == AppStatus.RETURNED_TO_FOREGROUND.ordinal();
    }

    public AppStatus mAppStatus;


    public class BaseActivityLifecycleCallbacks implements ActivityLifecycleCallbacks
    {
        /**
         * Number of started screens that are not excluded. Example: A starts (1,
         * RETURNED_TO_FOREGROUND); B starts (2, FOREGROUND); A stops (1, status unchanged); B
         * stops on Home (0, BACKGROUND); B starts again (1, RETURNED_TO_FOREGROUND).
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Excluded screens never change the count, so opening or leaving them does not count
            // as going to the foreground or background.
            if (EXCEPT_ACTIVITY_COUNT.indexOf(activity.getClass().getSimpleName().toUpperCase()) == -1) {
                if (++running == 1) {
                    mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
                } else if (running > 1) {
                    mAppStatus = AppStatus.FOREGROUND;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (EXCEPT_ACTIVITY_COUNT.indexOf(activity.getClass().getSimpleName().toUpperCase()) == -1) {
                if (--running == 0) {
                    mAppStatus = AppStatus.BACKGROUND;
                }
            }
        }
    }

    /**
     *	App Status chk...
     */
    enum AppStatus { RETURNED_TO_FOREGROUND, FOREGROUND, BACKGROUND }
}
