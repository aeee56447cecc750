/*
 * Follows a push message from the broadcast that delivers it to what the user sees. The message
 * becomes a notification on the app's channel and a history row. Tapping it opens DialogActivity's
 * dialog, whose button leads to MDMResetActivity, the portal or an outside viewer, depending on
 * the message's keys. push() sends the ordered RECEIVE broadcast and waits for its final receiver,
 * so later checks see the stored row and the notification. setUp drops the database singleton and
 * firebase-iid's connection static so each test opens them afresh, and it turns on real service
 * binding; tearDown turns binding off again.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import com.google.android.material.tabs.TabLayout;
import com.telvidor.FCM.FCMMessagingService;
import com.telvidor.sqlite.FCMHistory;
import com.telvidor.sqlite.MODatabase;
import com.telvidor.utils.MOUtils;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Push message → history + dialog, push history screen, token refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.PushToken.class, instrumentedPackages = "com.google.firebase.iid")
public class PushJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Built once per test instance. newTokenIsRegistered calls onNewToken on it directly.
     */
    private final FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).create().get();

    @Before
    public void setUp() throws Exception {
        // statics that outlive a test: the database of the last Application, open screens, widget deep link
        ReflectionHelpers.setStaticField(MODatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(com.google.firebase.iid.zza.class, "zzb", null); // firebase-iid's service connection
        // The token TestApp.PushToken gives out in this test. newTokenIsRegistered later replaces
        // it with another one.
        TestApp.PushToken.token = "push-token-1";
        // Android binds the app's push service for firebase-iid's receiver
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        // Cleared so that test classes run later in the same JVM do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Play services sends a message with these data (key, value, ...) as its ordered RECEIVE broadcast to the
     * app; the manifest's receiver hands it to the push service. Answers the notifications once it is done.
     */
    private List<Notification> push(String... kv) {
        // setPackage limits the broadcast to this app, just as a message addressed to it would be.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.getPackageName());
        // kv is read as key, value pairs, so it must have an even length; with an odd count the
        // last key reads past the end of the array.
        for (int i = 0; i < kv.length; i += 2) msg.putExtra(kv[i], kv[i + 1]);
        AtomicBoolean done = new AtomicBoolean();
        // The result receiver runs only after the app's receivers have had the ordered broadcast,
        // so done marks that the message was handed on.
        ctx.sendOrderedBroadcast(msg, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                done.set(true);
            }
        }, null, 0, null, null);
        // waitFor polls done. A false result means the broadcast never completed, and the test
        // fails here.
        assertTrue(TestApp.waitFor(done::get));
        // Returns every notification posted so far, not only this push's, so a second push is
        // found at index 1.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the notification: DialogActivity opens with its intent; answers the dialog shown. */
    private AlertDialog tap(Notification n) {
        // The PendingIntent's saved intent is what a tap would start. Building DialogActivity from
        // it stands in for the tap.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(DialogActivity.class, i).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's OK button (its click is handled by a message on the main looper). */
    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }

    private List<FCMHistory> history() {
        // getInstance opens a new database the first time a test calls it, because setUp cleared
        // the singleton.
        return MODatabase.getInstance(ctx).fcmHistoryDao().selectall();
    }

    /** Login of hong, then the tabs as the login opened them. */
    private TabActivity loginToTabs() {
        Intent tabs = TestApp.registerAndLogin(server, "hong", "hong1234");
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        // The tabs are built from the intent the login started, then given a second to load their
        // pages.
        TabActivity t = Robolectric.buildActivity(TabActivity.class, tabs).setup().get();
        TestApp.idle(1000);
        // The result is dropped, so later lastStarted checks only look at starts the test itself
        // causes.
        TestApp.lastStarted();
        return t;
    }

    @Test
    public void messageIsStoredAndItsDialogOpensMdmReset() {
        // Keys are upper case here, while other tests use lower-case title, body and link; both
        // forms are accepted.
        List<Notification> n = push("TITLE", "공지", "BODY", "기기 관리 해제", "RESETMDMYN", "Y", "MESSAGEID", "7");
        assertEquals(1, n.size());
        // The channel id is "Channel_" followed by the app_fcmchannel string.
        assertEquals("Channel_" + ctx.getString(R.string.app_fcmchannel), n.get(0).getChannelId());
        FCMHistory row = history().get(0);
        assertEquals("기기 관리 해제", row.getMsg());
        // With no LINK key, the row stores an empty string, not null.
        assertEquals("", row.getLink());

        AlertDialog dialog = tap(n.get(0));
        assertEquals("기기 관리 해제", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog);
        // Because RESETMDMYN is "Y", the OK button starts MDMResetActivity.
        assertEquals(MDMResetActivity.class.getName(), TestApp.lastStarted().getComponent().getClassName());
    }

    @Test
    public void gwLinkOpensThePortalOnIt() {
        loginToTabs();
        String link = server.baseUrl() + "/covi/notice/view.do?id=3";
        AlertDialog dialog = tap(push("TITLE", "공지", "BODY", "새 공지", "LINK", link).get(0));
        // A link on the server's own host gives the button the label GO APP.
        assertEquals("GO APP", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog);
        // The link is kept in FCM_ShouldBeGoingto, so the login and then the tabs can open it once
        // they come forward.
        assertEquals(link, ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).getString("FCM_ShouldBeGoingto", null));
        loginOpensPortalOn(link);
    }

    /** The login comes forward: the device is known, so it goes on to the tabs, whose Portal loads the link. */
    private static void loginOpensPortalOn(String link) {
        Intent login = TestApp.lastStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login is built from the intent the dialog started. Since the device is already
        // registered, it starts the tabs by itself.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        TestApp.idle(1000);
        Intent tabs = TestApp.lastStarted();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        Robolectric.buildActivity(TabActivity.class, tabs).setup();
        TestApp.idle(1000);
        // Portal's WebView ends on the parked link, not on its usual start page.
        assertEquals(link, shadowOf(TabFragmentPortal.webView).getLastLoadedUrl());
    }

    @Test
    public void otherHostLinkOpensAViewerAndNoTitleGivesNoDialog() {
        // Only gw_server is set, with no login, so the groupware host is known and any other host
        // counts as foreign.
        ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().putString("gw_server", server.baseUrl()).commit();
        AlertDialog dialog = tap(push("title", "안내", "body", "외부 링크", "link", "https://example.com/a").get(0));
        // A foreign host gives the label GO, and the button starts ACTION_VIEW with the link as
        // its data.
        assertEquals("GO", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog);
        Intent view = TestApp.lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // no title: nothing stored, no notification, and the dialog screen shows nothing and closes
        assertEquals(1, push("BODY", "제목 없음").size());
        assertEquals(1, history().size());
        Intent noTitle = new Intent(ctx, DialogActivity.class).putExtra("BODY", "제목 없음");
        // Without a title, DialogActivity finishes at once and shows no dialog, so the latest
        // dialog is still the earlier one.
        assertTrue(Robolectric.buildActivity(DialogActivity.class, noTitle).setup().get().isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // a link with no host is not the groupware's
        dialog = tap(push("title", "안내", "body", "상대 링크", "link", "/covi/a").get(1));
        assertEquals("GO", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void historyListsDeletesAndOpensLinks() {
        TabActivity tabs = loginToTabs();
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(4).select();
        TestApp.idle(1000);
        tabs.findViewById(R.id.ly_pushhistory).performClick();
        Intent open = TestApp.lastStarted();
        assertEquals(PushHistoryActivity.class.getName(), open.getComponent().getClassName());
        PushHistoryActivity empty = Robolectric.buildActivity(PushHistoryActivity.class, open).setup().get();
        // With no rows stored, txt_nodata is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_nodata).getVisibility());

        push("TITLE", "t", "BODY", "첫 알림", "LINK", server.baseUrl() + "/covi/a");
        push("TITLE", "t", "BODY", "둘째 알림", "LINK", "https://example.com/b");
        // The history screen is built again with the same intent, after the two pushes.
        PushHistoryActivity h = Robolectric.buildActivity(PushHistoryActivity.class, open).setup().get();
        TestApp.idle(100);
        ListView list = h.findViewById(R.id.listView);
        assertEquals(View.GONE, h.findViewById(R.id.txt_nodata).getVisibility());
        assertEquals(2, list.getCount());
        // The newest row comes first.
        assertEquals("둘째 알림", text(list.getChildAt(0), R.id.txt_msg));
        // The time is formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(list.getChildAt(0), R.id.txt_datetime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // links: another host → a viewer, the groupware's host → the app (login brought forward)
        list.getChildAt(0).findViewById(R.id.btn_link).performClick();
        assertEquals("https://example.com/b", TestApp.lastStarted().getDataString());
        // The second row holds the groupware link, so the app comes forward instead of a viewer.
        list.getChildAt(1).findViewById(R.id.btn_link).performClick();
        loginOpensPortalOn(server.baseUrl() + "/covi/a");

        // swipe the newest row left and tap its delete item
        swipeDelete(list);
        assertEquals(1, list.getCount());
        assertEquals("첫 알림", text(list.getChildAt(0), R.id.txt_msg));
        // Deleting the row removes it from both the list and the database.
        assertEquals(1, history().size());
        swipeDelete(list);
        assertEquals(0, history().size());
        // Once the last row is deleted, txt_nodata shows again.
        assertEquals(View.VISIBLE, h.findViewById(R.id.txt_nodata).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void swipeDelete(ListView list) {
        View row = list.getChildAt(0);
        // The gesture runs along the first row's vertical middle. It starts 20 px from the list's
        // right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 40 px each, up to 400 px left of the start, all sharing downTime t. The
        // release comes at t+500.
        for (int dx = 40; dx <= 400; dx += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x - dx, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x - 400, y, 0));
        // The wait lets the opened menu settle before its size is read.
        TestApp.idle(500);
        // the menu is the row's last child, its delete item the first of it
        View delete = ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        // The menu counts as open when the row's content sits exactly one delete-item width to the
        // left.
        assertTrue(delete.getWidth() > 0);
        assertEquals(-delete.getWidth(), ((ViewGroup) row).getChildAt(0).getTranslationX(), 0);
        delete.performClick();
        TestApp.idle(500);
    }

    @Test
    public void newTokenIsRegistered() {
        loginToTabs();
        // Calling onNewToken directly does what a token change would. The server's record for this
        // device id then holds the new pushId.
        fcm.onNewToken("push-token-9");
        assertEquals("push-token-9", server.devices.get(MOUtils.getDeviceID(ctx)).pushId);
    }
}
