/*
 * Logs hong in and drives TabActivity's three groupware WebViews, Portal, Notice and Organization,
 * the way both a user and the pages would. That covers tab taps, the Back key, WebViewClient and
 * WebChromeClient callbacks, the bridge objects covimoapp and HybridApp, contacts, voice, language
 * and downloads. Each test starts from open(), which registers, logs in and builds the tabs. The
 * pages are reached through the static webView fields on the fragment classes. Scanner and
 * Debugging shadow the media scanner and WebView's debugging switch, and Contacts is a provider
 * that collects the rows the app inserts. tearDown restores the default locale, since a test
 * switches the app language.
 */
package com.telvidor.sing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;
import com.telvidor.utils.MOUtils;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/** The tabs and their groupware pages, the pages' bridge to the app, and file downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabsJobTest.Scanner.class, TabsJobTest.Debugging.class})
public class TabsJobTest extends JobTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    // Read when the test instance is built, before any test changes the language.
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** hong logs in; TabActivity opens with the login's intent. */
    private TabActivity open() {
        Intent i = TestApp.registerAndLogin(server, "hong", "hong1234");
        assertEquals(TabActivity.class.getName(), i.getComponent().getClassName());
        // The intent must name TabActivity. Building from it passes on the login's extras, and the
        // second of idle lets all three pages load.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, i).setup().get();
        TestApp.idle(1000);
        return tab;
    }

    /** The user taps tab n (0 menu, 1 Portal, 2 Notice, 3 Organization, 4 Configuration). */
    private static void tapTab(int n) {
        ((ViewGroup) TabActivity.tabs.getChildAt(0)).getChildAt(n).performClick();
        // The click is handled by posted work, so the test waits briefly before checking.
        TestApp.idle(100);
    }

    private static String last(WebView wv) {
        // The last URL includes javascript: URLs, which is how the app's calls into the page are
        // checked.
        return shadowOf(wv).getLastLoadedUrl();
    }

    /** The Back key on a focused page: the WebView hands it to its key listener (Robolectric's WebView does not). */
    private static void back(WebView wv) {
        // Reads View's private mListenerInfo.mOnKeyListener to reach the listener the fragment
        // set. If the page set none, the next line fails with a NullPointerException.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(wv, "mListenerInfo"), "mOnKeyListener");
        // Only ACTION_DOWN is sent, with no ACTION_UP.
        keys.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The page calls the app's bridge object (covimoapp / HybridApp). */
    private static Object js(WebView wv, String name, String method, Object... args) {
        // Returns the object the fragment added under this name, covimoapp or HybridApp.
        Object bridge = shadowOf(wv).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            // The first public method with this name and argument count is called, so overloads
            // with the same count are not told apart. setAccessible allows a bridge class that is
            // not public.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the bridge's own exception. A checked cause would fail this cast
                    // with ClassCastException.
                    throw (RuntimeException) e.getCause();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** GETs a URL from the stand-in as the WebView would, with the page's mobiletoken header. */
    private static String get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) c.setRequestProperty("mobiletoken", token);
        // Codes from 400 up are read from the error stream, so a refused token returns the error
        // page's text instead of throwing IOException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), UTF_8);
    }

    private String hongsPage() {
        // The server answers a valid token with a page containing this user line and the device
        // id. Finding it shows the token decoded to hong on this device.
        return "<p id=\"user\">홍길동 (hong)</p><p id=\"device\">" + MOUtils.getDeviceID(ctx) + "</p>";
    }

    @Test
    public void tabsShowTheGroupwarePages() throws Exception {
        TabActivity tab = open();
        String gw = server.baseUrl();
        WebView[] views = {TabFragmentPortal.webView, TabFragmentNotice.webView, TabFragmentOrg.webView};
        // Matched to views by index: each page's start URL is the server's base URL plus its path
        // string.
        int[] paths = {R.string.cp_url_gw_portal, R.string.cp_url_gw_notice, R.string.cp_url_gw_org};
        for (int i = 0; i < 3; i++) {
            assertEquals(gw + ctx.getString(paths[i]), last(views[i]));
            // the groupware decrypts the token (GW key 0, IV 1 of this login) to this user and device
            assertTrue(get(last(views[i]), shadowOf(views[i]).getLastAdditionalHttpHeaders().get("mobiletoken")).contains(hongsPage()));
        }
        WebView portal = TabFragmentPortal.webView;

        // the menu tab opens the page's left menu
        TabActivity.tabs.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("javascript: mobile_comm_openorcloseleftmenu();", last(portal));
        // reselecting Portal reloads its start page with a new token
        tapTab(1);
        assertEquals(gw + ctx.getString(R.string.cp_url_gw_portal), last(portal));
        // A reload sends a token too, and it still decodes to hong.
        assertTrue(get(last(portal), shadowOf(portal).getLastAdditionalHttpHeaders().get("mobiletoken")).contains(hongsPage()));

        // a finished page is logged (GWStatus on), not when the policy is off
        shadowOf(portal).getWebViewClient().onPageFinished(portal, gw + "/gw/mobile/mail?id=3");
        assertEquals(1, server.pageMoveLog.size());
        assertEquals(MOUtils.getDeviceID(ctx), server.pageMoveLog.get(0).getString("DvcId"));
        assertEquals(gw + "/gw/mobile/mail?id=3", server.pageMoveLog.get(0).getString("FullURL"));
        // With GWStatus "N" in the policy JSON, the next finished page is not logged, so the log
        // stays at one entry.
        BaseActivity.sharedPreferences.edit().putString("policy", new JSONObject().put("GWStatus", "N").toString()).commit();
        shadowOf(portal).getWebViewClient().onPageFinished(portal, gw + "/gw/mobile/mail");
        assertEquals(1, server.pageMoveLog.size());

        // Notice: back goes back in its page; the activity stays
        tapTab(2);
        assertFalse(tab.getSupportFragmentManager().findFragmentByTag("Notice").isHidden());
        WebView notice = TabFragmentNotice.webView;
        // Two history entries give the page somewhere to go back to, so Back calls goBack once
        // instead of leaving.
        shadowOf(notice).pushEntryToHistory(gw + "/gw/mobile/notice");
        shadowOf(notice).pushEntryToHistory(gw + "/gw/mobile/notice?id=1");
        back(notice);
        assertEquals(1, shadowOf(notice).getGoBackInvocations());
        tab.onBackPressed();
        // On the Notice tab, the activity's own back does not finish it.
        assertFalse(tab.isFinishing());
        // Organization reselected reloads its page
        tapTab(3);
        // A javascript: load changes the last URL, so a reload from the second tap shows as the
        // Organization URL again.
        TabFragmentOrg.webView.loadUrl("javascript: x();");
        tapTab(3);
        assertEquals(gw + ctx.getString(R.string.cp_url_gw_org), last(TabFragmentOrg.webView));
        // Portal: back with no page history closes the app's tabs
        tapTab(1);
        back(portal); // the left menu is open: Back closes it first
        assertEquals("javascript: mobile_comm_closeleftmenu();", last(portal));
        back(portal);
        // With the menu closed and no page history, Back finishes TabActivity.
        assertTrue(tab.isFinishing());
    }

    /** WebView's remote debugging switch: whether the app ever turned it on. */
    @Implements(WebView.class)
    public static class Debugging extends ShadowWebView {
        /**
         * Static because the shadow method is static. The test that reads it resets it first.
         */
        static boolean everOn;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            // OR-ed, so a later false call cannot hide an earlier true one.
            everOn |= on;
        }
    }

    /** The page's answer to a certificate error. */
    private static class Answer extends SslErrorHandler {
        /**
         * Stays null until the page's client answers.
         */
        String said;

        @Override
        public void proceed() {
            said = "proceed";
        }

        @Override
        public void cancel() {
            said = "cancel";
        }
    }

    @Test
    public void pagesRefuseBadCertificatesMixedContentAndDebugging() {
        // Reset here because the static keeps its value across the tests of this class.
        Debugging.everOn = false;
        open();
        assertFalse(Debugging.everOn); // not a debuggable build
        for (WebView wv : new WebView[]{TabFragmentPortal.webView, TabFragmentNotice.webView, TabFragmentOrg.webView}) {
            // No page may use MIXED_CONTENT_ALWAYS_ALLOW.
            assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, wv.getSettings().getMixedContentMode());
            // a certificate error: the user taps OK, the page is not loaded over it
            Answer answer = new Answer();
            // An SSL_UNTRUSTED error for a certificate made up here. The client shows an alert,
            // and after its positive button the handler must have been told cancel.
            shadowOf(wv).getWebViewClient().onReceivedSslError(wv, answer,
                    new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("gw", "ca", "", ""), "https://gw/"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle(100);
            assertEquals("cancel", answer.said);
        }
    }

    @Test
    public void outsidePagesGetNoTokenNorBridge() {
        open();
        String gw = server.baseUrl();
        for (WebView wv : new WebView[]{TabFragmentPortal.webView, TabFragmentNotice.webView, TabFragmentOrg.webView}) {
            // a groupware link opens in the page; a link to another site opens in the browser
            assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, gw + "/gw/mobile/mail?id=3"));
            assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.com/news"));
            assertEquals("https://www.example.com/news", TestApp.lastStarted().getDataString());
            // PC view of another site's address: opened without the user's token
            js(wv, "covimoapp", "PCViewOpen", "https://www.example.com/doc?id=1");
            // The URL comes out unchanged, with no mobilepcview parameter, unlike PCViewOpen on
            // the groupware host.
            assertEquals("https://www.example.com/doc?id=1", TestApp.lastStarted().getDataString());
        }
    }

    @Test
    public void fileChooserIsAlwaysAnswered() throws Exception {
        // Camera permission is granted up front so the chooser can prepare a camera photo file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TabActivity tab = open();
        for (String tag : new String[]{"Portal", "Notice", "Organization"}) {
            Fragment page = tab.getSupportFragmentManager().findFragmentByTag(tag);
            // a result for a chooser the page no longer knows (the app was recreated meanwhile)
            page.onActivityResult(100, Activity.RESULT_CANCELED, null);
            WebView wv = ReflectionHelpers.getStaticField(page.getClass(), "webView");
            Uri[][] answer = new Uri[1][];
            // true means the page keeps the callback. The callback stores what the chooser returns
            // in answer[0]; the array holder is needed because the lambda can only capture an
            // effectively final variable.
            assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> answer[0] = uris, null));
            // the camera saves the photo and answers OK with an empty intent
            File photo = new File((String) ReflectionHelpers.getField(page, "currentPhotoPath"));
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            // An OK result whose intent has no data is taken as the camera photo. The answer is
            // that file's FileProvider URI under the package name plus ".provider".
            page.onActivityResult(100, Activity.RESULT_OK, new Intent());
            assertArrayEquals(new Uri[]{FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", photo)}, answer[0]);
        }
    }

    @Test
    public void recreatedTabsKeepOnePageEach() {
        // Built with setup() from the login's intent, keeping the controller so the activity can
        // be recreated.
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class, TestApp.registerAndLogin(server, "hong", "hong1234")).setup();
        TestApp.idle(1000);
        tapTab(2);
        c.recreate(); // the device is rotated on Notice
        TestApp.idle(1000);
        FragmentManager fm = c.get().getSupportFragmentManager();
        // After recreation there are still four fragments, so the restored ones are reused and
        // none is added a second time.
        assertEquals(4, fm.getFragments().size());
        // the tabs start on Portal again: only its page shows; a tab switch shows that one alone
        assertEquals("[Portal]", shown(fm));
        tapTab(3);
        assertEquals("[Organization]", shown(fm));
        // presentActiveView names the shown tab in lower case.
        assertEquals("organization", c.get().presentActiveView());
    }

    private static String shown(FragmentManager fm) {
        List<String> tags = new ArrayList<>();
        // Collects the tags of fragments that are not hidden, in the FragmentManager's order.
        for (Fragment f : fm.getFragments()) if (!f.isHidden()) tags.add(f.getTag());
        return tags.toString();
    }

    @Test
    public void firstRunAsksForBatteryWhitelistOnce() {
        TabActivity tab = open();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.msg_whitelist_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        // The positive button starts REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for result, with a
        // package: URI naming this app.
        Intent settings = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + ctx.getPackageName(), settings.getDataString());
        int shown = ShadowDialog.getShownDialogs().size();
        // A second TabActivity on the same data shows no new dialog, so the count of shown dialogs
        // is unchanged.
        Robolectric.buildActivity(TabActivity.class).setup();
        TestApp.idle(1000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** The device's contacts store: keeps the rows the app inserts. */
    public static class Contacts extends ContentProvider {
        /**
         * Every inserted ContentValues, in insert order.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each row's id is its 1-based position in rows.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only insert records anything; the other operations answer 0 or null.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        List<String> values(String mime, String column) {
            List<String> out = new ArrayList<>();
            // Filters the rows by their MIMETYPE value and returns the given column of each match,
            // in insert order.
            for (ContentValues v : rows) if (mime.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) out.add(v.getAsString(column));
            return out;
        }
    }

    @Test
    public void bridgeWritesContacts() {
        // Registered under ContactsContract.AUTHORITY, so the app's inserts reach this provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        open();
        WebView portal = TabFragmentPortal.webView;
        // Pipe-separated fields with an empty third field. The expected phones list the mobile
        // number before the office number, and the empty field adds no phone row.
        js(portal, "covimoapp", "callAddContact", "최민호|02-555-0101||010-2222-3333|choi@telvidor.co.kr|텔비도르|기획팀");
        assertEquals(List.of("최민호"), contacts.values(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals(List.of("010-2222-3333", "02-555-0101"), contacts.values(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));

        // the page asks for kim and the G200 group: the server's records become contacts
        contacts.rows.clear();
        js(portal, "HybridApp", "SyncUserPhoneNumber", "U1002", "G200");
        TestApp.idle(1000);
        StubServer.LogEntry call = server.log.get(server.log.size() - 1);
        assertEquals(ctx.getString(R.string.url_syncphonenumberinfo), call.path);
        // The last server call is url_syncphonenumberinfo, and its LInfo is hong's userInfo from
        // the server.
        assertEquals(server.users.get("hong").userInfo, call.body.optString("LInfo"));
        assertEquals(List.of("김영희", "이철수", "박민수"), contacts.values(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        // Names, emails and departments arrive in the server's record order; phone numbers are
        // only checked as a set.
        assertTrue(contacts.values(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER).containsAll(List.of("010-3333-4444", "02-9876-5432", "010-7777-8888")));
        assertEquals(List.of("kim@telvidor.co.kr", "lee@telvidor.co.kr", "park@telvidor.co.kr"),
                contacts.values(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        assertEquals(List.of("영업팀", "개발실", "개발실"), contacts.values(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
    }

    @Test
    public void bridgeOpensBrowserPcViewAndDocuments() throws Exception {
        open();
        WebView portal = TabFragmentPortal.webView;
        String gw = server.baseUrl();
        js(portal, "covimoapp", "PCViewOpen", gw + "/gw/mobile/approval?doc=7");
        Intent pc = TestApp.lastStarted();
        assertEquals(Intent.ACTION_VIEW, pc.getAction());
        // On the groupware host, PCViewOpen appends &mobilepcview= to the URL. The server accepts
        // that URL with no token header, so the parameter carries the login.
        assertTrue(pc.getDataString().startsWith(gw + "/gw/mobile/approval?doc=7&mobilepcview="));
        assertTrue(get(pc.getDataString(), null).contains(hongsPage()));

        js(portal, "covimoapp", "callBrowser", "https://www.example.com/help");
        assertEquals("https://www.example.com/help", TestApp.lastStarted().getDataString());

        // a document opens in the converter: GWDocUrl with fid and the encoded file path
        js(portal, "covimoapp", "callDocConverter", "F100", "/upload/2024/보고서 1.hwp");
        Intent doc = TestApp.lastStarted();
        assertEquals(DocConverterForSynap2016.class.getName(), doc.getComponent().getClassName());
        DocConverterForSynap2016 viewer = Robolectric.buildActivity(DocConverterForSynap2016.class, doc).setup().get();
        String url = last(viewer.findViewById(R.id.webview));
        assertTrue(url.startsWith(gw + StubServer.DOC_PATH + "?fid=F100&"));
        assertTrue(get(url, null).contains("<p id=\"fid\">F100</p><p id=\"filePath\">/upload/2024/보고서 1.hwp</p>"));
        // without a GWDocUrl the converter says so
        BaseActivity.sharedPreferences.edit().remove("docconverter_server").commit();
        viewer = Robolectric.buildActivity(DocConverterForSynap2016.class, doc).setup().get();
        assertEquals(ctx.getString(R.string.msg_error_docconvert_hasnourl), TestApp.snackbar(viewer));
    }

    @Test
    public void bridgeAnswersAndActs() throws Exception {
        Signature sig = new Signature(new byte[]{0x30, 0x0d, 0x01, 0x02, 0x03});
        // These bytes become the package's only signature. GetAndroidHash must return the Base64
        // of their SHA-256 digest.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{sig};
        // RECORD_AUDIO is granted up front, so the voice request goes straight to a recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TabActivity tab = open();
        WebView portal = TabFragmentPortal.webView;
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())),
                js(portal, "covimoapp", "GetAndroidHash"));
        // RequestActiveFragment names the shown tab in lower case, also when asked from another
        // page's view.
        assertEquals("portal", js(portal, "covimoapp", "RequestActiveFragment"));
        tapTab(2);
        assertEquals("notice", js(TabFragmentNotice.webView, "covimoapp", "RequestActiveFragment"));
        tapTab(1);

        // voice: a recognizer listens; its result reaches the page
        js(portal, "covimoapp", "RequestVoiceRecognition");
        TestApp.idle(100);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("일정 보기", "일정보기")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        TestApp.idle(100);
        // All the recognizer's results reach the page, joined with ", " inside one quoted
        // argument.
        assertEquals("javascript: mobile_comm_voicerecognition_callback(\"일정 보기, 일정보기\");", last(portal));

        js(portal, "covimoapp", "SetLoginIDLanguage", "hong", "en");
        // The language is both stored for the app and applied to the activity's configuration.
        assertEquals("en", MOUtils.GetAppLanguageCode(ctx));
        assertEquals("en", tab.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // CloseMDM ends the app, and the tab activity is finishing.
        assertTrue(TestApp.exits(() -> js(portal, "covimoapp", "CloseMDM")));
        assertTrue(tab.isFinishing());
    }

    /** The system's media scanner: a scanned file that exists gets a content URI. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener l) {
            // A path that exists gets one fixed content URI; a missing one gets null.
            for (String p : paths) l.onScanCompleted(p, new File(p).exists() ? Uri.parse("content://media/external/file/7") : null);
        }
    }

    @Test
    public void downloadIsLoggedSavedAndOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // The saved file is named after the decoded fileName parameter.
        String url = server.baseUrl() + "/gw/mobile/file?id=9&fileName=%ED%9A%8C%EC%9D%98%EB%A1%9D.pdf";
        // The listener is called as the page would call it, with an attachment of 10 bytes.
        shadowOf(TabFragmentNotice.webView).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        // Every download start is logged on the server with DvcId and FullURL.
        assertEquals(MOUtils.getDeviceID(ctx), server.downloadLog.get(0).getString("DvcId"));
        assertEquals(url, server.downloadLog.get(0).getString("FullURL"));
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        File file = new File(MOUtils.GetFolder() + "회의록.pdf");
        DownloadManager.Request req = sdm.getRequest(0);
        assertEquals(url, shadowOf(req).getUri().toString());
        // The request downloads the URL into MOUtils.GetFolder() under the decoded name.
        assertEquals(Uri.fromFile(file), shadowOf(req).getDestination());

        // the system saves the file and broadcasts the completion: a viewer opens for it
        Files.write(file.toPath(), "%PDF-1.4".getBytes(UTF_8));
        // Completion for id 0, the first download.
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        TestApp.idle(100);
        Intent view = TestApp.lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer receives the scanner's content URI, typed with the download's MIME type.
        assertEquals("content://media/external/file/7", view.getDataString());

        // a second download started before the first completes: the completion closes its progress circle
        shadowOf(TabFragmentNotice.webView).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        shadowOf(TabFragmentNotice.webView).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        // Only the later download, id 2, completes. Its completion must still leave no progress
        // dialog showing.
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        TestApp.idle(100);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AppCompatDialog && d.isShowing());
    }

    @Test
    public void downloadWithoutStorageAsksFirst() {
        TabActivity tab = open();
        String url = server.baseUrl() + "/gw/mobile/file?fileName=a.pdf";
        shadowOf(TabFragmentPortal.webView).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
        // Without storage permission, the tab requests WRITE_EXTERNAL_STORAGE with code 1000.
        assertEquals(1000, shadowOf(tab).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tab).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is queued and nothing is logged until the permission is granted.
        assertEquals(0, shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(server.downloadLog.isEmpty());
    }
}
