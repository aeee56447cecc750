/*
 * Drives a home-screen app widget that shows four counters (mail, approval, schedule, notice)
 * alongside menu buttons. Every update path goes through onUpdate into updateAppWidget. That
 * method asks getWidgetCountInfoFromServer to schedule a count request 500 ms later and
 * immediately draws a layout chosen by widget height, showing a progress bar in place of the
 * refresh button while the request is pending. The delayed callback parses the reply, stores
 * capped count strings in static fields (also copying them to WidgetProvider_black) and repaints
 * every instance through updateViewAppWidget, or ends through stopWidgetRefresh with a toast. All
 * state lives in static fields shared by every instance: one RemoteViews, the counts, the refresh
 * and login flags, and the cached manager and widget ids.
 */
package com.telvidor.sing;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvidor.utils.AES256CipherUtils;
import com.telvidor.utils.MOUtils;
import com.telvidor.utils.TripleDesUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implementation of App Widget. App Widget Based on RemoteViews.
 */
public class WidgetProvider_white extends AppWidgetProvider {

    private static final String TAG = "WidgetProvider_White";

    /* Custom Action */
    private static final String ACTION_MAIL_BUTTON 			= "com.telvidor.sing.MAIL";
    private static final String ACTION_APPROVAL_BUTTON 		= "com.telvidor.sing.APPROVAL";
    private static final String ACTION_SCHEDULE_BUTTON 		= "com.telvidor.sing.SCHEDULE";
    private static final String ACTION_NOTICE_BUTTON 		= "com.telvidor.sing.NOTICE";
    private static final String ACTION_PORTAL_BUTTON 		= "com.telvidor.sing.PORTAL";
    private static final String ACTION_ORG_BUTTON 			= "com.telvidor.sing.ORG";
    private static final String ACTION_CONFIG_BUTTON 		= "com.telvidor.sing.CONFIG";
    /**
     * The only custom action this provider handles itself in onReceive; the other actions just
     * label the intents that open MainActivity.
     */
    private static final String ACTION_REFRESH_BUTTON 		= "com.telvidor.sing.REFRESH_WHITE";

    /**
     * Display strings for the four counters: a number up to 99, or "99+" once a fetch succeeds.
     * They start as " 0 " and get padded again with one space on each side when drawn.
     */
    public static String mailCount 		= " 0 ";
    public static String approvalCount 	= " 0 ";
    public static String scheduleCount 	= " 0 ";
    public static String noticeCount 	= " 0 ";
    /**
     * Label text size in dip for the four tiles, applied by updateAppWidget.
     */
    public static float textSize		= 14;
    /**
     * Minimum height in dp from the latest options bundle. Above 144 the full layout is used,
     * otherwise the simple one.
     */
    public static int widgetHeight;

    /**
     * One RemoteViews object shared by every widget instance. updateAppWidget and
     * onAppWidgetOptionsChanged replace it, while updateViewAppWidget and stopWidgetRefresh only
     * modify it, so it must already exist before those two run.
     */
    public static RemoteViews views;

    /**
     * Opened lazily in MODE_MULTI_PROCESS by onUpdate or by the fetch, then kept in this static
     * field.
     */
    public static SharedPreferences sharedPreferences = null;

    /**
     * True from the start of a fetch until it succeeds or fails. While it is true, both drawing
     * methods show progressBarLL and hide btnRefresh.
     */
    public static boolean refreshCheck = false;

    /**
     * Set only by onReceive. thisAppWidget and appWidgets are also rewritten by
     * onAppWidgetOptionsChanged. The delayed fetch callbacks and stopWidgetRefresh repaint through
     * these statics, not through method parameters.
     */
    public static AppWidgetManager appWidgetManager;
    public static ComponentName thisAppWidget;
    public static int[] appWidgets;

    /**
     * Cleared after a failed login check so that a later resize keeps the login notice. It is set
     * true again by a successful reply, or by updateAppWidget when a fetch starts without an
     * "error" result.
     */
    public static boolean hasUserInfo = true;

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onEnabled,
     * onAppWidgetOptionsChanged and the rest. The switch then handles the custom refresh
     * broadcast, which has no framework handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        // These statics are read later by the delayed count callbacks and by stopWidgetRefresh,
        // through appWidgetManager and every id in appWidgets. Every path that starts a fetch must
        // have set them first.
        appWidgetManager = AppWidgetManager.getInstance(context);
        thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider_white.class.getName());
        appWidgets = appWidgetManager.getAppWidgetIds(thisAppWidget);

        final String action = intent.getAction();

        // Only ACTION_REFRESH_BUTTON is acted on. It redraws every instance of this provider,
        // which starts a new count fetch.
        switch (action) {
            case ACTION_REFRESH_BUTTON :
                onUpdate(context, appWidgetManager, appWidgets);
                break;
        }

    }

    /**
     * Calls updateAppWidget once per id, and each call schedules its own delayed count request.
     * For example, with two widgets two requests are posted, and each one repaints both widgets
     * when it returns.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        if(sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        }

        // A null id array leaves the widgets undrawn and starts no fetch.
        if(appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }

    }

    /**
     * Runs when the first instance is added. hasUserInfo is cleared before the update;
     * updateAppWidget sets it again only when views already exists, and a successful fetch also
     * sets it. The manager and ids passed on are the statics cached by onReceive.
     */
    @Override
    public void onEnabled(Context context) {

        hasUserInfo = false;

        onUpdate(context, appWidgetManager, appWidgets);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Full redraw of one instance. It starts a fetch, picks a layout from the current min height,
     * sets login-notice visibility, labels, counts, refresh state and every click intent, then
     * pushes views. Because views is static, the last instance drawn leaves its layout in the
     * shared object.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Option values are in dp. A missing key reads as 0, which selects the simple layout.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        MOUtils.WriteLog(TAG, "minWidth : " + minWidth + " / minHeight : " + minHeight);
        MOUtils.WriteLog(TAG, "maxWidth : " + maxWidth + " / maxHeight : " + maxHeight);

        widgetHeight = minHeight;

        // Starts the asynchronous count refresh; "error" means no login info or server URL
        String widgetCountInfo = getWidgetCountInfoFromServer(context);

        // On the first draw only the layout is chosen. The login notice and menu visibility stay
        // as the layout file defines them, and hasUserInfo is not touched.
        if(views == null) {

            // The test is strictly greater-than: a minHeight of 180 gives app_widget_white, while
            // 144 or 110 gives app_widget_white_simple.
            if (widgetHeight > 144) {
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white_simple);
            }

        } else {

            if (widgetHeight > 144) {
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white);

                // Hides both menus and shows the login notice panel, and records the state so that
                // onAppWidgetOptionsChanged keeps the notice on resize.
                if(widgetCountInfo.equalsIgnoreCase("error")) {
                    hasUserInfo = false;

                    views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
                    views.setViewVisibility(R.id.lyIconMenu, View.GONE);
                    views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
                } else {
                    hasUserInfo = true;

                    views.setViewVisibility(R.id.lyLoginNotice, View.GONE);
                    views.setViewVisibility(R.id.lyIconMenu, View.VISIBLE);
                    views.setViewVisibility(R.id.lyBottomMenu, View.VISIBLE);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white_simple);

                if (widgetCountInfo.equalsIgnoreCase("error")) {
                    hasUserInfo = false;
                    views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
                    views.setViewVisibility(R.id.lyIconMenu, View.GONE);
                    views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
                } else {
                    hasUserInfo = true;
                    views.setViewVisibility(R.id.lyLoginNotice, View.GONE);
                    views.setViewVisibility(R.id.lyIconMenu, View.VISIBLE);
                    views.setViewVisibility(R.id.lyBottomMenu, View.GONE);
                }
            }
            MOUtils.WriteLog(TAG, "updateAppWidget - hasUserInfo = "+hasUserInfo);
        }

        // In the normal path the fetch above has just set refreshCheck to true, so a fresh draw
        // shows the progress bar. After an "error" return or a token failure it is false, so the
        // refresh button shows instead.
        if(refreshCheck) {
            views.setViewVisibility(R.id.progressBarLL, View.VISIBLE);
            views.setViewVisibility(R.id.btnRefresh, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
            views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
        }

        // Padding is given in pixels, while the label size is textSize in dip.
        views.setTextColor(R.id.txMail, Color.BLACK);
        views.setTextViewTextSize(R.id.txMail,TypedValue.COMPLEX_UNIT_DIP,textSize);
        views.setViewPadding(R.id.txMail,8,8,8,8);
        views.setTextViewText(R.id.txMail, "메일");

        views.setTextColor(R.id.txApproval, Color.BLACK);
        views.setTextViewTextSize(R.id.txApproval,TypedValue.COMPLEX_UNIT_DIP,textSize);
        views.setViewPadding(R.id.txApproval,8,8,8,8);
        views.setTextViewText(R.id.txApproval, "미결함");

        views.setTextColor(R.id.txSchedule, Color.BLACK);
        views.setTextViewTextSize(R.id.txSchedule,TypedValue.COMPLEX_UNIT_DIP,textSize);
        views.setViewPadding(R.id.txSchedule,8,8,8,8);
        views.setTextViewText(R.id.txSchedule, "일정");

        views.setTextColor(R.id.txNotice, Color.BLACK);
        views.setTextViewTextSize(R.id.txNotice,TypedValue.COMPLEX_UNIT_DIP,textSize);
        views.setViewPadding(R.id.txNotice,8,8,8,8);
        views.setTextViewText(R.id.txNotice, "알림");

        // Each count gets one more space on each side, so the initial " 0 " is drawn as "  0  ".
        views.setTextViewText(R.id.tvMailCount, " " + mailCount + " ");
        views.setTextViewText(R.id.tvApprovalCount, " " + approvalCount + " ");
        views.setTextViewText(R.id.tvScheduleCount, " " + scheduleCount + " ");
        views.setTextViewText(R.id.tvNoticeCount, " " + noticeCount + " ");

        // Each tile opens MainActivity with a "widget" extra naming the tile. All these
        // PendingIntents share request code 0, so they stay distinct only because their actions or
        // categories differ. Extras are not part of that comparison, and FLAG_UPDATE_CURRENT
        // overwrites the extras of a matching one.
        Intent intent = new Intent(ACTION_MAIL_BUTTON);
        intent.putExtra("widget", "mail");
        intent.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.lyMail, pendingIntent);

        Intent intentApproval = new Intent(ACTION_APPROVAL_BUTTON);
        intentApproval.putExtra("widget", "approval");
        intentApproval.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentApproval = PendingIntent.getActivity(context, 0, intentApproval, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.lyApproval, pendingIntentApproval);

        Intent intentSchedule = new Intent(ACTION_SCHEDULE_BUTTON);
        intentSchedule.putExtra("widget", "schedule");
        intentSchedule.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentSchedule = PendingIntent.getActivity(context, 0, intentSchedule, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.lySchedule, pendingIntentSchedule);

        Intent intentNotice = new Intent(ACTION_NOTICE_BUTTON);
        intentNotice.putExtra("widget", "notice");
        intentNotice.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentNotice = PendingIntent.getActivity(context, 0, intentNotice, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.lyNotice, pendingIntentNotice);

        // The portal button carries no "widget" extra, only the launcher category.
        Intent intentPortal = new Intent(ACTION_PORTAL_BUTTON);
        intentPortal.addCategory(Intent.CATEGORY_LAUNCHER);
        intentPortal.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentPortal = PendingIntent.getActivity(context, 0, intentPortal, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPortal, pendingIntentPortal);

        Intent intentOrg = new Intent(ACTION_ORG_BUTTON);
        intentOrg.putExtra("widget", "org");
        intentOrg.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentOrg = PendingIntent.getActivity(context, 0, intentOrg, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnOrg, pendingIntentOrg);

        Intent intentConfig = new Intent(ACTION_CONFIG_BUTTON);
        intentConfig.putExtra("widget", "config");
        intentConfig.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntentConfig = PendingIntent.getActivity(context, 0, intentConfig, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnConfig, pendingIntentConfig);

        // Refresh is an explicit broadcast back to this provider, handled in onReceive rather than
        // by opening an activity.
        Intent intentRefresh = new Intent(context, WidgetProvider_white.class);
        intentRefresh.setAction(ACTION_REFRESH_BUTTON);
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context,0, intentRefresh,PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnRefresh, pendingIntentRefresh);

        // Shares ACTION_NOTICE_BUTTON with the notice tile but adds the launcher category, which
        // makes it a separate PendingIntent. Without the category it would match the notice
        // intent, and both clicks would carry "app" instead of "notice".
        Intent intent_login = new Intent(ACTION_NOTICE_BUTTON);
        intent_login.addCategory(Intent.CATEGORY_LAUNCHER);
        intent_login.putExtra("widget", "app");
        intent_login.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent pendingIntent_login = PendingIntent.getActivity(context, 0, intent_login, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.tvCheckLogin, pendingIntent_login);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Partial repaint used after a fetch ends. It rewrites only the counts and the
     * refresh/progress visibility on the shared views, then pushes them. Layout and intents are
     * left as updateAppWidget built them, so views must already hold that setup.
     */
    static void updateViewAppWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Only widgetHeight is refreshed from the options. The layout is not switched here, even
        // if the height crossed 144.
        widgetHeight = minHeight;

        views.setTextViewText(R.id.tvMailCount, " " + mailCount + " ");
        views.setTextViewText(R.id.tvApprovalCount, " " + approvalCount + " ");
        views.setTextViewText(R.id.tvScheduleCount, " " + scheduleCount + " ");
        views.setTextViewText(R.id.tvNoticeCount, " " + noticeCount + " ");

        if(refreshCheck) {
            views.setViewVisibility(R.id.progressBarLL, View.VISIBLE);
            views.setViewVisibility(R.id.btnRefresh, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
            views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Called on resize. The layout is rebuilt for the new height, and onUpdate then redraws every
     * instance, which starts another count fetch.
     */
    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // appWidgetManager 인스턴스 얻기
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // 컴포넌트 명 얻기
        thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider_white.class.getName());

        // widget id 얻기
        appWidgets = mgr.getAppWidgetIds(thisAppWidget);

        // Read from newOptions here, whereas updateAppWidget later rereads the options from the
        // manager for each id.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Without user info, the current views keeps its layout and only has the login-notice
        // visibility reapplied before the full redraw.
        if(!hasUserInfo) {

            views.setViewVisibility(R.id.lyLoginNotice, View.VISIBLE);
            views.setViewVisibility(R.id.lyIconMenu, View.GONE);
            views.setViewVisibility(R.id.lyBottomMenu, View.GONE);

            mgr.updateAppWidget(appWidgetId, views);
            // update the widget
            onUpdate(context, mgr, mgr.getAppWidgetIds(thisAppWidget));

        } else {

            // The fresh RemoteViews pushed here has no labels, counts or intents yet; the onUpdate
            // call right after fills them in.
            try {

                if (minHeight > 144) {
                    views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white);
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.app_widget_white_simple);
                }

                mgr.updateAppWidget(appWidgetId, views);
                // update the widget
                onUpdate(context, mgr, mgr.getAppWidgetIds(thisAppWidget));

            } catch(Exception e) {
                e.printStackTrace();
                MOUtils.WriteLog(TAG, "onAppWidgetOptionsChanged Exception - " + e);
            }
        }
    }

    /**
     * Checks the stored server and login data, builds and encrypts a token, and posts a delayed
     * request. Returns "error" when the server URL or user info is missing, and "" otherwise,
     * including after a token failure. The counts themselves arrive only through the callback.
     */
    public static String getWidgetCountInfoFromServer(Context context) {

        MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer() called");

        // Set before any check so the caller draws the progress bar. Each failure branch below
        // clears it again.
        refreshCheck = true;

        if(sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
        }

        // "NA" is the default for an unset key and doubles as the not-logged-in marker.
        String mobileUrl = sharedPreferences.getString("gw_server", "NA");

        MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - mobileUrl : "+mobileUrl);

        if(!mobileUrl.equals("NA")) {

            String getUrl = "";

            // The widget path is appended only when app_platform equals "cp" ignoring case. On
            // other platforms getUrl stays empty and is passed as is to CallWebService.
            if (context.getString(R.string.app_platform).equalsIgnoreCase("cp")) {
                getUrl = mobileUrl + context.getString(R.string.cp_url_gw_widget);
            }

            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - getUrl : "+getUrl);

            // User info of "NA" means no stored login.
            String widgetUserInfo = MOUtils.GetUserInfoNew(context);

            if(widgetUserInfo.equals("NA")) {
                refreshCheck = false;

                // views does not exist yet on the very first update
                if (views != null) {
                    views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
                    views.setViewVisibility(R.id.progressBarLL, View.INVISIBLE);
                }

                printToastMessage(context, "그룹웨어 로그인이 필요합니다.");
                return "error";
            }

            String sEncToken = "";
            String sPlainToken = "";
            try {

                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));

                // Token layout: two empty leading fields, then language code, device id, time in
                // GMT+09:00 as year-month-day_hourminutesecond, package name and user info, each
                // followed by "|". Calendar.MONTH is zero-based, hence the +1; the other time
                // parts go through DigitFill with width 2.
                sPlainToken = "||" + MOUtils.GetAppLanguageCode(context) +  "|"
                        + sharedPreferences.getString("device_id", "NA") +  "|"
                        + cal.get(Calendar.YEAR) + "-" + MOUtils.DigitFill(cal.get(Calendar.MONTH) + 1, 2) + "-" + MOUtils.DigitFill(cal.get(Calendar.DAY_OF_MONTH), 2) + "_" + MOUtils.DigitFill(cal.get(Calendar.HOUR_OF_DAY), 2) + MOUtils.DigitFill(cal.get(Calendar.MINUTE), 2) + MOUtils.DigitFill(cal.get(Calendar.SECOND), 2) + "|"
                        + context.getPackageName() + "|"
                        + widgetUserInfo + "|";

                MOUtils.WriteLog(TAG, "GetMobileToken> " + sPlainToken);

                // Three values from GetGWInfo at indexes 0, 1 and 2 feed the ciphers: AES uses 0
                // and 1, TripleDes uses 2 and 1.
                String sKey = MOUtils.GetGWInfo(context, 0);
                String sKeyEx1 = MOUtils.GetGWInfo(context, 1);
                String sKeyEx2 = MOUtils.GetGWInfo(context, 2);

                // CP uses AES256, MP uses TripleDES for the widget token
                switch (context.getString(R.string.app_platform)) {

                    case "CP":
                        sEncToken = AES256CipherUtils.AES_Encode(sPlainToken, sKey, sKeyEx1);
                        // replaceAll treats the separator as a regex and removes every occurrence,
                        // leaving the encoded token on one line.
                        sEncToken = sEncToken.replaceAll(System.getProperty("line.separator"), "");
                        break;
                    case "MP":
                        sEncToken = new TripleDesUtils(sKeyEx2, sKeyEx1).encryptText(sPlainToken);
                        break;
                }

                MOUtils.WriteLog(TAG, "GetMobileToken > widgetUserInfo : " + widgetUserInfo);
                MOUtils.WriteLog(TAG, "GetMobileToken > sEncToken length : " + sEncToken.length());

            } catch (Exception e) {

                // After a token failure the toast shows code 1 and no request is posted; the caller
                // draws the refresh button.
                MOUtils.WriteLog(TAG, "GetMobileToken-CATCH: " + e.toString());
                stopWidgetRefresh(context, 1);
                return "";
            }

            // The no-argument Handler posts to the Looper of the calling thread, so both runnables
            // run on that thread 500 ms later.
            Handler widgetCountDelayHandler = new Handler();

            if(context.getString(R.string.app_platform).equalsIgnoreCase("cp")) {

                // Copied into final locals so the anonymous Runnable can capture them.
                final String finalTokenForWidget = sEncToken;

                final String url = getUrl;

                widgetCountDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The body is built by string concatenation as
                        // {menuListStr:"Mail;Approval;Schedule;Integrated;",WidgetInfo:"<token>"},
                        // naming the four count keys read from countObj below.
                        String sPostMenuList = "{";
                        sPostMenuList += "menuListStr:\"Mail;Approval;Schedule;Integrated;\",";

                        String sPost = sPostMenuList + "WidgetInfo:\"" + finalTokenForWidget + "\"";

                        sPost += "}";

                        MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - sPost length : " + sPost.length());

                        // The reply must parse as a JSON object. Anything else falls into the
                        // catch and ends with code 2.
                        String sRet = MOUtils.HttpPostRequestEncForWidget(url, sPost);

                        MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - sRet : " + sRet);

                        try {

                            JSONObject jsonRet = new JSONObject(sRet);
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - jsonRet : " + jsonRet);

                            // Counts change only when both keys exist and status is "SUCCESS".
                            // Otherwise the refresh ends with code 1, as a failed web-service call does.
                            if (jsonRet.has("status") && jsonRet.has("countObj")) {

                                // Any status other than "SUCCESS" is logged and ends with code 1.
                                if(jsonRet.getString("status").equals("SUCCESS")) {

                                    hasUserInfo = true;

                                    JSONObject jsonObj = jsonRet.getJSONObject("countObj");

                                    // Counts arrive as strings. A missing key or a non-numeric
                                    // value throws and ends in the catch with code 2, leaving the
                                    // previous counts on screen.
                                    int mail = Integer.valueOf(jsonObj.getString("Mail"));
                                    int approval = Integer.valueOf(jsonObj.getString("Approval"));
                                    int schedule = Integer.valueOf(jsonObj.getString("Schedule"));
                                    int notice = Integer.valueOf(jsonObj.getString("Integrated"));

                                    MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Mail : " + mail);
                                    MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Approval : " + approval);
                                    MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Schedule : " + schedule);
                                    MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-jsonRet Integrated : " + notice);

                                    String textMail = String.valueOf(mail);
                                    String textApproval = String.valueOf(approval);
                                    String textSchedule = String.valueOf(schedule);
                                    String textNotice = String.valueOf(notice);

                                    // Values above 99 are capped for display: 7 stays "7", 99
                                    // stays "99", and 120 becomes "99+".
                                    if (mail > 99) {
                                        textMail = "99+";
                                    }

                                    if (approval > 99) {
                                        textApproval = "99+";
                                    }

                                    if (schedule > 99) {
                                        textSchedule = "99+";
                                    }

                                    if (notice > 99) {
                                        textNotice = "99+";
                                    }

                                    mailCount = textMail;
                                    approvalCount = textApproval;
                                    scheduleCount = textSchedule;
                                    noticeCount = textNotice;

                                    // The same strings are copied into WidgetProvider_black's
                                    // static counts, but this class does not repaint that
                                    // provider.
                                    WidgetProvider_black.mailCount = textMail;
                                    WidgetProvider_black.approvalCount = textApproval;
                                    WidgetProvider_black.scheduleCount = textSchedule;
                                    WidgetProvider_black.noticeCount = textNotice;

                                    MOUtils.WriteLog(TAG, "updateViewAppWidget called");

                                    // Cleared before the repaint so that updateViewAppWidget swaps
                                    // the progress bar back to the refresh button.
                                    refreshCheck = false;

                                    // Every instance of this widget is repainted with the new counts.
                                    for (int appWidgetId : appWidgets) {
                                        updateViewAppWidget(context, appWidgetManager, appWidgetId);
                                    }

                                } else {

                                    MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - status : " + jsonRet.getString("status"));
                                    stopWidgetRefresh(context, 1);
                                }
                            } else {
                                stopWidgetRefresh(context, 1);
                            }

                        } catch (Exception e) {
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-Exception: " + e.toString());
                            stopWidgetRefresh(context, 2);
                        }
                    }
                }, 500);

            } else {

                final String finalUrl = getUrl;

                final String token = sEncToken;

                widgetCountDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // This platform returns plain text. A reply containing "ERROR" anywhere
                        // counts as failure with code 1.
                        final String sRet = MOUtils.CallWebService(context, finalUrl, token);

                        MOUtils.WriteLog(TAG, "CallWebService | sRet : " + sRet);

                        if (sRet.contains("ERROR")) {
                            MOUtils.WriteLog(TAG, "CallWebService Failed | result : " + sRet);
                            stopWidgetRefresh(context, 1);
                            return;
                        }

                        try {
                            // Set before parsing, so it stays true even if parsing then fails.
                            hasUserInfo = true;

                            // split takes a regex, so the pipe is escaped. For example,
                            // "3|120|0|5" gives mail 3, approval "99+", schedule 0 and notice 5.
                            // Fewer than four parts, or a non-numeric part, throws and ends with
                            // code 2.
                            String[] sRetSplit = sRet.split("\\|");

                            int mail = Integer.valueOf(sRetSplit[0]);
                            int approval = Integer.valueOf(sRetSplit[1]);
                            int schedule = Integer.valueOf(sRetSplit[2]);
                            int notice = Integer.valueOf(sRetSplit[3]);

                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Mail : " + mail);
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Approval : " + approval);
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Schedule : " + schedule);
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-sRet Integrated : " + notice);

                            String textMail = String.valueOf(mail);
                            String textApproval = String.valueOf(approval);
                            String textSchedule = String.valueOf(schedule);
                            String textNotice = String.valueOf(notice);

                            if (mail > 99) {
                                textMail = "99+";
                            }

                            if (approval > 99) {
                                textApproval = "99+";
                            }

                            if (schedule > 99) {
                                textSchedule = "99+";
                            }

                            if (notice > 99) {
                                textNotice = "99+";
                            }

                            // The capped strings are stored and mirrored the same way as in the
                            // JSON path.
                            mailCount = textMail;
                            approvalCount = textApproval;
                            scheduleCount = textSchedule;
                            noticeCount = textNotice;

                            WidgetProvider_black.mailCount = textMail;
                            WidgetProvider_black.approvalCount = textApproval;
                            WidgetProvider_black.scheduleCount = textSchedule;
                            WidgetProvider_black.noticeCount = textNotice;


                            MOUtils.WriteLog(TAG, "updateViewAppWidget called");

                            refreshCheck = false;

                            // appWidgets and appWidgetManager are read when the callback runs, not
                            // when it was posted, so ids added or removed in the meantime are
                            // reflected.
                            for (int appWidgetId : appWidgets) {
                                updateViewAppWidget(context, appWidgetManager, appWidgetId);
                            }

                        } catch (Exception e) {
                            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer-Exception: " + e.toString());
                            stopWidgetRefresh(context, 2);
                        }

                    }
                }, 500);
            }

            // A scheduled request always returns "" here.
            // Callers must treat anything except "error" as "request pending".
            return "";

        } else {
            // With no stored server URL it returns "error" without building a token or posting
            // anything, and shows the login prompt.
            MOUtils.WriteLog(TAG, "getWidgetCountInfoFromServer - 모바일오피스 URL 없음");
            refreshCheck = false;
            printToastMessage(context, "그룹웨어 로그인이 필요합니다.");
            return "error";
        }
    }

    /**
     * errorCode is shown in the toast: 1 for token or web-service failure, 2 for response parsing
     * failure. It also restores the refresh button of every instance through updateViewAppWidget,
     * once the views and statics exist (not yet when the token fails on the first update).
     */
    private static void stopWidgetRefresh(final Context context, int errorCode) {

        refreshCheck = false;

        final String finalToastMsg = context.getString(R.string.appwidget_refresh_error)+"("+errorCode+")";

        // Posting to the main Looper lets this method be called from any thread while the toast is
        // still shown on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(context, finalToastMsg, Toast.LENGTH_SHORT).show();
            }
        });

        // The loop reads appWidgets, which must have been set together with appWidgetManager.
        if (views != null && appWidgetManager != null) {
            for (int appWidgetId : appWidgets) {
                updateViewAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Shows a short toast from any thread by posting to the main Looper; the fetch uses it for the
     * login prompts.
     */
    private static void printToastMessage(final Context context, final String finalToastMsg) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(context, finalToastMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
