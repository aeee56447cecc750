/*
 * Exercises the caller-ID feature end to end under Robolectric, against the test server inherited
 * from JobTest. On the settings screen the tests sync the server's phone book into the Room
 * database, delete it and flip the switch. A PHONE_STATE broadcast reaches the receiver, which
 * looks the number up in Room or else on the server, then starts IncomingCallPopupService, whose
 * overlay window is found through the shadow window manager. setUp resets the sandbox statics so
 * each test gets a fresh database and receiver state, and tearDown closes that database. The
 * helpers all act, idle the looper, and then read what the shadows recorded.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.telvidor.incomingcall.IncomingCallPopupService;
import com.telvidor.incomingcall.IncomingCallReceiver;
import com.telvidor.sqlite.MODatabase;
import com.telvidor.sqlite.OrgPersonDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Caller ID: phone-book sync/delete/switch in ConfigIncomingCallActivity; PHONE_STATE → lookup → popup. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdJobTest extends JobTest {
    /**
     * Path of the per-number lookup; searches() counts requests to it, so a test can tell a server
     * lookup from a Room hit.
     */
    private static final String SEARCH = "/mobile/phonenumbersearch";
    private Application app;
    private SharedPreferences cfg;

    @Before
    public void setUp() throws Exception {
        // statics of the sandbox: the database of an earlier test's application, the receiver's last state
        ReflectionHelpers.setStaticField(MODatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(IncomingCallReceiver.class, "mLastState", null);
        app = RuntimeEnvironment.getApplication();
        // Default preferences, where the caller-ID switch and the last sync date are stored.
        cfg = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test starts registered and logged in, so both the sync and the lookups are sent as
        // that user.
        TestApp.registerAndLogin(server, "hong", "hong1234");
        // Drops services started during login, so call() only sees a service started by its own
        // broadcast.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Closes the singleton this test opened; the next setUp nulls the static so a new
        // application gets a new database.
        MODatabase.getInstance(app).close();
    }

    private OrgPersonDao dao() {
        return MODatabase.getInstance(app).orgPersonDao();
    }

    private long searches() {
        // Counts over the whole test, so a count that stays at 1 after a second ring proves that
        // ring was answered from Room.
        return server.log.stream().filter(e -> e.path.equals(SEARCH)).count();
    }

    /** Whether the server got a request for path within 5 s (Glide loads on its own threads). */
    private boolean fetched(String path) {
        return TestApp.waitFor(() -> server.log.stream().anyMatch(e -> e.path.equals(path)));
    }

    /** The phone's state broadcast as the system sends it; answers the service the app started, or null. */
    private Intent call(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Gives the receiver, including any server lookup, time to finish; getNextStartedService
        // removes what it returns, so each call answers only its own start.
        TestApp.idle(100);
        return shadowOf(app).getNextStartedService();
    }

    /** The caller-ID popup among the windows, or null. */
    private static View popup(Service service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Only windows added through this service's WindowManager are listed; the popup is the one
        // holding popup_name.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.popup_name) != null) return v;
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void confirm(View row) {
        // The row opens a confirmation dialog, its positive button starts the action, and the 2 s
        // idle lets the request finish and the screen update.
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(2000);
    }

    @Test
    public void settingsSyncDeleteAndSwitch() {
        // the user opens the screen from its row on the Config tab
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        TestApp.idle(1000);
        ((ViewGroup) TabActivity.tabs.getChildAt(0)).getChildAt(4).performClick();
        // Discards the start made by selecting the tab, so TestApp.next finds the activity
        // launched by the row.
        TestApp.lastStarted();
        tabs.getSupportFragmentManager().findFragmentByTag("Configuration").getView()
                .findViewById(R.id.ly_incomingcall).performClick();
        ConfigIncomingCallActivity a = TestApp.next(tabs, ConfigIncomingCallActivity.class);
        // Opening the screen asks for call log, contacts and phone state in one request.
        assertEquals(ConfigIncomingCallActivity.CALL_PERMISSIONS_REQUEST, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        TextView date = a.findViewById(R.id.config_incomingcall_datetime);
        TestApp.idle(1000);
        // Before any sync the label shows "-", the same default the stored sync date is read with.
        assertEquals("-", date.getText().toString());

        // sync: every person of the server's phone book, the last one too
        confirm(a.findViewById(R.id.ly_getphonenumlist));
        // The phone-book request sends the logged-in user's userInfo as LInfo.
        assertEquals(server.users.get("hong").userInfo,
                server.log.stream().filter(e -> e.path.equals("/mobile/phonenumberlist")).findFirst().get().body.optString("LInfo"));
        // Checking both a mobile and a landline number confirms the whole list, the last entry
        // included, was stored.
        assertEquals(4, dao().selectcount());
        assertEquals("박민수", dao().searchnumber("01077778888").getDisplayName());
        assertEquals("홍길동", dao().searchnumber("0212345678").getDisplayName());
        String synced = cfg.getString("config_incomingcall_syncdate", "-");
        // The sync date is stored as yyyy-MM-dd HH:mm, and the label shows that same string.
        assertTrue(synced.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(synced, date.getText().toString());

        // delete
        confirm(a.findViewById(R.id.ly_clearphonenumlist));
        assertEquals(0, dao().selectcount());
        // Deleting empties the table and resets the label to "-".
        assertEquals("-", date.getText().toString());

        // the switch
        SwitchCompat sw = a.findViewById(R.id.config_ul_incomingcall);
        sw.performClick();
        // Each click writes through; the second read uses the opposite default, so it proves false
        // was actually stored.
        assertTrue(cfg.getBoolean("config_ul_incomingcall", false));
        sw.performClick();
        assertFalse(cfg.getBoolean("config_ul_incomingcall", true));

        // no push server stored (registration cleared it): nothing is asked and the progress circle goes away
        app.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().remove("push_server").commit();
        confirm(a.findViewById(R.id.ly_getphonenumlist));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ringingShowsTheCallerAndAnsweringClosesIt() throws Exception {
        // Switch on; the last test shows that with it off nothing happens.
        cfg.edit().putBoolean("config_ul_incomingcall", true).commit();
        // no overlay permission: a notification that opens the settings screen, no popup
        ShadowSettings.setCanDrawOverlays(false);
        // Null means no service was started while overlays can't be drawn; a notification is
        // posted instead.
        assertNull(call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the PendingIntent of notification 54321 to the intent it would open.
        Intent open = shadowOf(shadowOf(nm).getNotification(54321).contentIntent).getSavedIntent();
        assertEquals(ConfigIncomingCallActivity.class.getName(), open.getComponent().getClassName());
        assertNull(call(TelephonyManager.EXTRA_STATE_IDLE, "01033334444"));

        // allowed: not in Room → the server's phone book → stored → popup
        ShadowSettings.setCanDrawOverlays(true);
        Intent ring = call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444");
        // One search: the number was not in Room, so the receiver asked the server.
        assertEquals(1, searches());
        // The server's answer is stored, which is what lets the later ring skip the server.
        assertEquals("김영희", dao().searchnumber("01033334444").getDisplayName());
        // Robolectric doesn't run started services on its own, so the test builds one with the
        // receiver's intent and delivers it as startId 1.
        ServiceController<IncomingCallPopupService> sc = Robolectric.buildService(IncomingCallPopupService.class, ring)
                .create().startCommand(0, 1);
        View p = popup(sc.get());
        assertNotNull(p);
        assertEquals("김영희", text(p, R.id.popup_name));
        assertEquals("대리", text(p, R.id.popup_position));
        assertEquals("텔비도르/영업팀/팀원", text(p, R.id.popup_info));
        // The number is shown with dashes, e.g. 01033334444 becomes 010-3333-4444.
        assertEquals("010-3333-4444", text(p, R.id.popup_number));
        assertNotNull(((ImageView) p.findViewById(R.id.popup_photo)).getDrawable());
        assertTrue(fetched("/gw/mobile/photo/U1002.png")); // GlideApp loads gw_server + photoPath

        // answered: the popup closes
        sc.withIntent(call(TelephonyManager.EXTRA_STATE_OFFHOOK, "01033334444")).startCommand(0, 2);
        assertNull(popup(sc.get()));

        // the next call of that number is found in Room, the server is not asked
        call(TelephonyManager.EXTRA_STATE_IDLE, "01033334444");
        ring = call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444");
        assertEquals(1, searches());
        // The started intent carries the display name read from Room as an extra.
        assertEquals("김영희", ring.getStringExtra("MO_IncomingCall_Info_DisplayName"));
    }

    /** The platform refuses an overlay window while the app may not draw over other apps. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class OverlayWindows extends ShadowWindowManagerImpl {
        @Override
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Like the platform, this shadow refuses a TYPE_APPLICATION_OVERLAY window while
            // overlays are not allowed, by throwing BadTokenException, so the test can show that
            // the service survives it.
            int type = ((WindowManager.LayoutParams) params).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && !Settings.canDrawOverlays(view.getContext()))
                throw new WindowManager.BadTokenException("permission denied for window type " + type);
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayWindows.class)
    public void withheldNumberOrARefusedWindowLeaveTheServiceWorking() {
        // Overlays are allowed, so only the empty number can stop the popup here.
        ShadowSettings.setCanDrawOverlays(true);
        cfg.edit().putBoolean("config_ul_incomingcall", true).commit();
        // the number withheld (the receiver's formatter answers null for ""): receiver and service show nothing and go on
        ServiceController<IncomingCallPopupService> sc = Robolectric.buildService(IncomingCallPopupService.class,
                call(TelephonyManager.EXTRA_STATE_RINGING, "")).create().startCommand(0, 1);
        assertNull(popup(sc.get()));
        // The same service instance keeps taking commands after the withheld call.
        sc.withIntent(call(TelephonyManager.EXTRA_STATE_OFFHOOK, "")).startCommand(0, 2);
        call(TelephonyManager.EXTRA_STATE_IDLE, "");

        // the overlay permission withdrawn before the popup is added: no window; the next call shows it again
        Intent ring = call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444");
        // Permission is withdrawn after the receiver started the service but before the service
        // adds its window, so OverlayWindows throws in addView.
        ShadowSettings.setCanDrawOverlays(false);
        sc.withIntent(ring).startCommand(0, 3);
        assertNull(popup(sc.get()));
        call(TelephonyManager.EXTRA_STATE_IDLE, "01033334444");
        ShadowSettings.setCanDrawOverlays(true);
        // The same instance, as startId 4, shows the popup again, so the refused window left no
        // broken state.
        sc.withIntent(call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444")).startCommand(0, 4);
        assertEquals("김영희", text(popup(sc.get()), R.id.popup_name));
    }

    @Test
    public void unknownNumberOrSwitchOffShowsNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        cfg.edit().putBoolean("config_ul_incomingcall", true).commit();
        // a number nobody in the phone book has: asked, nothing stored, no popup
        Intent ring = call(TelephonyManager.EXTRA_STATE_RINGING, "01099990000");
        // An unknown number is still looked up once, but the empty answer stores nothing.
        assertEquals(1, searches());
        assertEquals(0, dao().selectcount());
        IncomingCallPopupService s = Robolectric.buildService(IncomingCallPopupService.class, ring)
                .create().startCommand(0, 1).get();
        assertNull(popup(s));

        // switch off: a known caller rings, nothing happens
        call(TelephonyManager.EXTRA_STATE_IDLE, "01099990000");
        cfg.edit().putBoolean("config_ul_incomingcall", false).commit();
        // With overlays denied and the switch on, a notification would be posted; none posted and
        // no new search proves the switch is checked first.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(call(TelephonyManager.EXTRA_STATE_RINGING, "01033334444"));
        assertEquals(1, searches());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
