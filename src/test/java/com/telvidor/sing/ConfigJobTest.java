/*
 * Tests the Config tab and the storage screen under Robolectric against the JobTest server: which
 * rows show and what they open, the voice switch, a language change with an app restart, logout
 * and its refusals, and deleting cache and downloads with the size label. The helpers open
 * screens, confirm dialogs and idle the looper for the app's delayed steps. They then read
 * TestApp.lastStarted to see which activity was launched. The default locale is captured when the
 * test instance is built and restored after each test, because changing the language changes it.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import com.telvidor.utils.MOUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Config tab (rows, version, voice switch, language, logout) and the storage screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final Locale locale = Locale.getDefault();
    /**
     * Replaced whenever the tabs are rebuilt; pickLanguage pauses and resumes whichever one is
     * current.
     */
    private ActivityController<TabActivity> tab;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private SharedPreferences prefs() {
        // The app's own preferences file, which holds push_server, use_voicerecognition and the
        // whitelist flag.
        return ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
    }

    /** The logged-in user opens the tabs and the Config tab; answers its view. */
    private View config() {
        prefs().edit().putBoolean("IS_REQUEST_WHITELIST", true).commit();
        tab = Robolectric.buildActivity(TabActivity.class, new Intent(ctx, TabActivity.class)).setup();
        TestApp.idle(1000);
        ((ViewGroup) TabActivity.tabs.getChildAt(0)).getChildAt(4).performClick();
        // Discards the start made by selecting the tab, so opens() sees only what a row starts.
        TestApp.lastStarted();
        return tab.get().getSupportFragmentManager().findFragmentByTag("Configuration").getView();
    }

    private static String opens(View row) {
        row.performClick();
        return TestApp.lastStarted().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog on screen and lets the app's delayed steps run. */
    private static void ok(long millis) {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(millis);
    }

    /** Picks language n in the language dialog; answers the screen the app restarts at. */
    private Intent pickLanguage(View cfg, int n) {
        cfg.findViewById(R.id.ly_language).performClick();
        // Position 1 is English and 0 is Korean, as the test uses them.
        dialog().getListView().performItemClick(null, n, n);
        // Waits out the delayed restart; i is null when nothing was started, as for the same
        // language picked again.
        TestApp.idle(1100);
        Intent i = TestApp.lastStarted();
        tab.pause().resume();
        // Drops any start made while resuming, so it isn't mistaken for the next action's.
        TestApp.lastStarted();
        return i;
    }

    @Test
    public void configTabRowsVoiceAndLanguage() {
        server.users.get("kim").voiceRecognition = "Y";
        TestApp.registerAndLogin(server, "kim", "kim1234");
        // With the PIN lock on, the unlock row shows and its summary names the PIN code.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("config_ul_pincode", true).commit();
        View cfg = config();
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.ly_unlock).getVisibility());
        assertEquals(ctx.getString(R.string.config_lock_pincode), text(cfg, R.id.config_unlock_summary));
        assertEquals(MOUtils.InstalledAppVersion(tab.get()), text(cfg, R.id.config_version_summary));
        assertFalse(text(cfg, R.id.config_version_summary).isEmpty());
        assertEquals(ConfigUnlockActivity.class.getName(), opens(cfg.findViewById(R.id.ly_unlock)));
        assertEquals(ConfigFidoActivity.class.getName(), opens(cfg.findViewById(R.id.ly_fido)));
        assertEquals(ConfigStorageActivity.class.getName(), opens(cfg.findViewById(R.id.ly_storage)));
        assertEquals(PushHistoryActivity.class.getName(), opens(cfg.findViewById(R.id.ly_pushhistory)));

        // voice: shown in Korean with voice recognition allowed; the switch is stored
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.ly_voice).getVisibility());
        // The switch starts on; one click stores false, which is read with a default of true.
        cfg.findViewById(R.id.config_ul_voice).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("config_ul_voice", true));

        // language: English turns voice off, clears the pages' caches, restarts at MainActivity in English
        assertEquals(ctx.getString(R.string.utils_lang_ko), text(cfg, R.id.config_lang_summary));
        Intent main = pickLanguage(cfg, 1);
        assertEquals("en", MOUtils.GetAppLanguageCode(ctx));
        assertEquals("N", prefs().getString("use_voicerecognition", null));
        assertTrue(shadowOf(TabFragmentPortal.webView).wasClearCacheCalled());
        assertTrue(shadowOf(TabFragmentOrg.webView).wasClearCacheCalled());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Building MainActivity from the restart intent applies the new language to the default
        // locale.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("en", Locale.getDefault().getLanguage());
        // the restart in English: login (the device is known) → tabs on the Portal, whose menu tab opens its left menu
        Activity login = Robolectric.buildActivity(LoginActivity.class, TestApp.lastStarted()).setup().get();
        // An English login button shows the resources were reloaded in the new language.
        assertEquals("Log in", text(login.getWindow().getDecorView(), R.id.login_btn));
        TestApp.idle(1000);
        tab = Robolectric.buildActivity(TabActivity.class, TestApp.lastStarted()).setup();
        TestApp.idle(1000);
        // A touch on the Portal tab while it is already showing sends a JavaScript call instead of
        // switching tabs.
        TabActivity.tabs.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("javascript: mobile_comm_openorcloseleftmenu();", shadowOf(TabFragmentPortal.webView).getLastLoadedUrl());
        cfg = tab.get().getSupportFragmentManager().findFragmentByTag("Configuration").getView();
        assertEquals("Storage", text(cfg, R.id.config_storage_title));
        assertEquals(View.GONE, cfg.findViewById(R.id.ly_voice).getVisibility());
        assertEquals(ctx.getString(R.string.utils_lang_en), text(cfg, R.id.config_lang_summary));
        // the same language again does nothing
        assertNull(pickLanguage(cfg, 1));
        // Korean again restores the login's VoiceRecognition
        assertEquals(MainActivity.class.getName(), pickLanguage(cfg, 0).getComponent().getClassName());
        // Korean restores the "Y" the server gave at login, which English had replaced with "N".
        assertEquals("Y", prefs().getString("use_voicerecognition", null));
        // the restarted tabs show the voice row again, in Korean
        cfg = config();
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.ly_voice).getVisibility());
        assertEquals("저장공간 관리", text(cfg, R.id.config_storage_title));
    }

    @Test
    public void logoutForgetsTheDeviceAndClearsTheApp() throws Exception {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        View cfg = config();
        String device = MOUtils.getDeviceID(ctx);
        // A file in the files directory, to prove that logout empties it.
        Files.write(new File(ctx.getFilesDir(), "kept.txt").toPath(), new byte[10]);
        cfg.findViewById(R.id.ly_logout).performClick();
        assertEquals(ctx.getString(R.string.config_logout_msg_confirm), message());
        // 600 ms lets the unregister request and the local clearing finish.
        ok(600);
        // On the server the device is unbound from the user and marked UNREGISTERED.
        assertNull(server.devices.get(device).userId);
        assertEquals("UNREGISTERED", server.devices.get(device).status);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, ctx.getFilesDir().list().length);
        assertTrue(shadowOf(TabFragmentNotice.webView).wasClearCacheCalled());
        TestApp.idle(1000);
        Intent main = TestApp.lastStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity shows the registration form again
        Activity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestApp.idle(1000);
        // The registration layout is visible and nothing is launched, so the app stays on
        // MainActivity.
        assertEquals(View.VISIBLE, m.findViewById(R.id.layout).getVisibility());
        assertNull(TestApp.lastStarted());
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void logoutRefusedForMdmOrUnknownDevice() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        View cfg = config();
        String device = MOUtils.getDeviceID(ctx);
        // A server-side flag that makes the server refuse logout for this device.
        server.devices.get(device).logoutMdm = true;
        cfg.findViewById(R.id.ly_logout).performClick();
        // 1600 ms covers the request and the message dialog; the device stays bound and
        // push_server is kept.
        ok(1600);
        assertEquals(ctx.getString(R.string.config_logout_msg_mdm), message());
        assertEquals("hong", server.devices.get(device).userId);
        assertEquals(server.baseUrl(), prefs().getString("push_server", null));

        // A device the server doesn't know gets an error message carrying the server's text.
        server.devices.remove(device);
        cfg.findViewById(R.id.ly_logout).performClick();
        ok(1600);
        assertEquals(ctx.getString(R.string.config_logout_msg_error, "등록되지 않은 기기입니다."), message());
        assertEquals(server.baseUrl(), prefs().getString("push_server", null));
        assertNull(TestApp.lastStarted());

        // no server: the progress circle goes and the failure is told
        server.stop();
        cfg.findViewById(R.id.ly_logout).performClick();
        ok(1600);
        // With no answer at all, the error detail is the empty string.
        assertEquals(ctx.getString(R.string.config_logout_msg_error, ""), message());
        assertFalse(BaseApplication.getInstance().progressCircle.isShowing());
        assertEquals(server.baseUrl(), prefs().getString("push_server", null));
    }

    @Test
    public void storageShowsSizeAndDeletesCacheAndDownloads() throws Exception {
        // The app's data directory, the parent of files, which holds cache.
        File data = ctx.getFilesDir().getParentFile();
        File down = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sing");
        new File(data, "cache").mkdirs();
        down.mkdirs();
        Files.write(new File(data, "cache/page.bin").toPath(), new byte[3072]);
        Files.write(new File(down, "report.pdf").toPath(), new byte[2048]);
        // Lets the screen read and delete in the public Downloads folder.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity s = Robolectric.buildActivity(ConfigStorageActivity.class).setup().get();
        TestApp.idle(600);
        // 3072 + 2048 = 5120 bytes, shown as "5 KB"; after the cache goes it is 2048 bytes, "2
        // KB"; then "0 B".
        assertEquals("5 KB", text(s.getWindow().getDecorView(), R.id.config_storage_total_useage));

        s.findViewById(R.id.ly_deletecache).performClick();
        assertEquals(ctx.getString(R.string.config_storage_delcache_msg_confirm), message());
        ok(1100);
        // The cache directory itself is removed, while the download survives.
        assertFalse(new File(data, "cache").exists());
        assertTrue(new File(down, "report.pdf").exists());
        assertEquals("2 KB", text(s.getWindow().getDecorView(), R.id.config_storage_total_useage));

        s.findViewById(R.id.ly_deletedownfile).performClick();
        assertEquals(ctx.getString(R.string.config_storage_delfile_msg_confirm), message());
        ok(1100);
        // The downloaded files are gone, but the Sing folder itself remains, so list() still
        // answers an empty array.
        assertEquals(0, down.list().length);
        assertEquals("0 B", text(s.getWindow().getDecorView(), R.id.config_storage_total_useage));
    }
}
