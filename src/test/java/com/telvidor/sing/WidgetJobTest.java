/*
 * Drives the two home-screen widget providers the way a launcher and a user would. Broadcasts go
 * straight to a new provider instance, the shadow AppWidgetManager keeps the last views pushed for
 * each bound id, and assertions read text and visibility from those views. Each test first shapes
 * the stub server's state (login, counts, device status, stored keys), then places widgets, then
 * changes that state and refreshes or clicks. Widget ids come from a per-test counter, and setUp
 * empties the providers' static fields, because app statics are not reset between tests.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.telvidor.utils.MOUtils;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The black and white home-screen widgets (counts, refresh, buttons into the app). */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
    /**
     * Starts at 1 in every test, since JUnit makes a new instance for each test method; place()
     * hands out 1, 2, and so on in call order.
     */
    private int nextId = 1;

    @Before
    public void setUp() throws Exception {
        // The providers hold these four references in static fields, which outlive a single test;
        // nulling them makes each test start as a fresh process would instead of reusing what an
        // earlier test left.
        WidgetProvider_black.views = WidgetProvider_white.views = null;
        WidgetProvider_black.sharedPreferences = WidgetProvider_white.sharedPreferences = null;
        WidgetProvider_black.appWidgetManager = WidgetProvider_white.appWidgetManager = null;
        WidgetProvider_black.appWidgets = WidgetProvider_white.appWidgets = null;
    }

    /** The system's widget broadcast to a provider (Robolectric would hand it to both providers' filters). */
    private void send(Class<? extends AppWidgetProvider> provider, String action, int id, Bundle options) {
        // A new instance for every call, as the system creates for a manifest receiver, so nothing
        // can ride on instance fields. Both the id array (read for UPDATE) and the single id with
        // options (read for OPTIONS_CHANGED) go on every intent, so one helper serves every
        // action; a null options bundle is passed only for actions that don't read it.
        ReflectionHelpers.callConstructor(provider).onReceive(ctx, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // Runs what the provider posted to the main looper, so its views are pushed before the
        // next step.
        ShadowLooper.idleMainLooper();
    }

    /** The launcher places a widget: bound, enabled, updated, then its size (dp) given; the counts are awaited. */
    private int place(Class<? extends AppWidgetProvider> provider, int height) {
        int id = nextId++;
        // Binding registers the id under this provider's component; without it the shadow manager
        // has no widget to hold views for.
        shadowOf(awm).bindAppWidgetId(id, new ComponentName(ctx, provider));
        // Same order as a launcher: ENABLED, then UPDATE to draw, then the size last, because the
        // layout chosen depends on the height.
        send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED, id, null);
        send(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id, null);
        resize(provider, id, height);
        return id;
    }

    private void resize(Class<? extends AppWidgetProvider> provider, int id, int height) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        // Also stored on the manager, so a provider that asks getAppWidgetOptions(id) sees the
        // same height the broadcast carries.
        awm.updateAppWidgetOptions(id, o);
        send(provider, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id, o);
        // Waits so the counts requested after the redraw are on screen before the caller asserts.
        TestApp.idle(1000);
    }

    private View view(int id, int viewId) {
        return shadowOf(awm).getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        // Trimmed so spaces around a count in the layout text don't break the string comparison.
        return ((TextView) view(id, viewId)).getText().toString().trim();
    }

    @Test
    public void loggedInWidgetShowsTheUsersCounts() {
        // The expected counts below are what the server holds for hong after this call; 180 dp is
        // tall enough for the full layout with the bottom menu.
        TestApp.registerAndLogin(server, "hong", "hong1234");
        int id = place(WidgetProvider_black.class, 180);
        assertEquals("3", text(id, R.id.tvMailCount));
        assertEquals("1", text(id, R.id.tvApprovalCount));
        assertEquals("2", text(id, R.id.tvScheduleCount));
        assertEquals("99+", text(id, R.id.tvNoticeCount));
        assertEquals(View.GONE, view(id, R.id.lyLoginNotice).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.lyBottomMenu).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.btnRefresh).getVisibility());

        // a low widget takes the simple layout: counts only, no bottom menu
        resize(WidgetProvider_black.class, id, 110);
        assertEquals(View.GONE, view(id, R.id.lyBottomMenu).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.lyIconMenu).getVisibility());
        assertEquals("99+", text(id, R.id.tvNoticeCount));
    }

    @Test
    public void notLoggedInShowsTheLoginNotice() {
        // Registered but never logged in: the widget must not ask for counts, which the log check
        // at the end proves by the absence of any /gw/mobile/widget request.
        TestApp.register(server);
        int id = place(WidgetProvider_white.class, 180);
        assertEquals(View.VISIBLE, view(id, R.id.lyLoginNotice).getVisibility());
        assertEquals(View.GONE, view(id, R.id.lyIconMenu).getVisibility());
        assertEquals(View.GONE, view(id, R.id.lyBottomMenu).getVisibility());
        assertEquals("그룹웨어 로그인이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.log.stream().noneMatch(e -> e.path.equals("/gw/mobile/widget")));
    }

    /** The refresh button of each widget fetches its counts again (the white one used to reach the black one). */
    @Test
    public void refreshFetchesTheCountsAgain() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        int black = place(WidgetProvider_black.class, 180);
        int white = place(WidgetProvider_white.class, 180);
        int mail = 7;
        // Mail is 7 for black, then 8 for white: the count is set before each click and mail++ in
        // the assertion moves it on, so a refresh that updated the other widget instead would
        // fail.
        for (int id : new int[]{black, white}) {
            server.users.get("hong").counts.put("Mail", mail);
            view(id, R.id.btnRefresh).performClick();
            ShadowLooper.idleMainLooper();
            // Checked before TestApp.idle, so the spinner must show as soon as the click is
            // handled, ahead of the server's answer.
            assertEquals(View.VISIBLE, view(id, R.id.progressBarLL).getVisibility());
            TestApp.idle(1000);
            assertEquals(String.valueOf(mail++), text(id, R.id.tvMailCount));
            assertEquals(View.VISIBLE, view(id, R.id.btnRefresh).getVisibility());
        }
    }

    /** Two widgets of a kind: both get the counts; a refresh the server refuses (device disabled) ends every spinner. */
    @Test
    public void everyWidgetIsRedrawnAndARefusedRefreshEnds() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(WidgetProvider_black.class, WidgetProvider_white.class)) {
            // Reset at the start of each pass, because the previous pass left the device DISABLED
            // and placing widgets then would fetch no counts.
            server.devices.get(MOUtils.getDeviceID(ctx)).status = "OK";
            int[] ids = {place(provider, 180), place(provider, 180)};
            for (int id : ids) {
                assertEquals("3", text(id, R.id.tvMailCount));
                assertEquals(View.INVISIBLE, view(id, R.id.progressBarLL).getVisibility());
            }
            server.devices.get(MOUtils.getDeviceID(ctx)).status = "DISABLED";
            // Only the second widget is refreshed, yet both must show their refresh button again,
            // so a refused answer has to end the spinner on every widget of that provider.
            view(ids[1], R.id.btnRefresh).performClick();
            TestApp.idle(1000);
            for (int id : ids) {
                assertEquals(View.VISIBLE, view(id, R.id.btnRefresh).getVisibility());
            }
            assertEquals(ctx.getString(R.string.appwidget_refresh_error) + "(1)", ShadowToast.getTextOfLatestToast());
        }
    }

    /** No GW key stored: the token can't be made, so no request goes out; the widget shows its refresh button. */
    @Test
    public void tokenFailureEndsTheRefreshWithoutARequest() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        // Removing gw_info0 after login leaves the user logged in but without the stored GW key,
        // so each placed widget must stop before sending any request and fall back to its refresh
        // button.
        ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().remove("gw_info0").commit();
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(WidgetProvider_black.class, WidgetProvider_white.class)) {
            int id = place(provider, 180);
            assertEquals(View.VISIBLE, view(id, R.id.btnRefresh).getVisibility());
            assertEquals(ctx.getString(R.string.appwidget_refresh_error) + "(1)", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.log.stream().noneMatch(e -> e.path.equals("/gw/mobile/widget")));
    }

    /** Logs in again from the widget's MainActivity intent (the device is known) and opens the tabs. */
    private void openFrom(Intent widget) {
        // Each activity is built from the intent the previous one started, so the order
        // MainActivity, LoginActivity, TabActivity is fixed, and the widget's extra has to carry
        // through that chain.
        Robolectric.buildActivity(MainActivity.class, widget).setup();
        Robolectric.buildActivity(LoginActivity.class, TestApp.lastStarted()).setup();
        TestApp.idle(1000);
        Robolectric.buildActivity(TabActivity.class, TestApp.lastStarted()).setup();
        TestApp.idle(1000);
    }

    @Test
    public void buttonsOpenTheirPageOrTab() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        int id = place(WidgetProvider_black.class, 180);
        // buttons and values are paired by index; the portal button carries no widget extra, so
        // its expected value is null.
        int[] buttons = {R.id.lyMail, R.id.lyApproval, R.id.lySchedule, R.id.lyNotice, R.id.btnPortal, R.id.btnOrg, R.id.btnConfig};
        String[] values = {"mail", "approval", "schedule", "notice", null, "org", "config"};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            view(id, buttons[i]).performClick();
            started[i] = TestApp.lastStarted();
            assertEquals(MainActivity.class.getName(), started[i].getComponent().getClassName());
            assertEquals(values[i], started[i].getStringExtra("widget"));
        }

        // started[0] is the mail button: the portal tab must load the mail page, and
        // MainActivity.widgetValue is left empty afterwards.
        openFrom(started[0]);
        assertEquals(server.baseUrl() + "/gw/mobile/mail", shadowOf(TabFragmentPortal.webView).getLastLoadedUrl());
        assertEquals("", MainActivity.widgetValue);

        // started[6] is the config button, which must select tab position 4.
        openFrom(started[6]);
        assertEquals(4, TabActivity.tabs.getSelectedTabPosition());
    }
}
