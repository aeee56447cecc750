/*
 * Tests location reporting and receipt OCR through the logged-in TabActivity and the push service.
 * For location, a bridge call from the page asks for permission, answer plays the dialog, fix sets
 * GPS's last known location, and runStartedService runs the LocationAndroidApi service the app
 * started. locationCallback then parses the JSON the app loads back into the WebView. MDM modes
 * arrive as push messages and are checked in server.locations. For OCR, takePicture writes a real
 * JPEG to the URI from the capture intent. The Media shadow makes getBitmap decode that file, and
 * NATIVE graphics mode makes bitmaps hold real pixels, so the request body sent to Vision and the
 * page callback can be checked byte for byte and by size.
 */
package com.telvidor.sing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;
import com.telvidor.FCM.FCMMessagingService;
import com.telvidor.location.LocationAndroidApi;
import com.telvidor.location.LocationGoogleApi;
import com.telvidor.utils.MOUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

/** Location for the pages and for the MDM modes, receipt OCR through the Vision stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocationOcrJobTest.Media.class)
public class LocationOcrJobTest extends JobTest {
    /**
     * The order matters: answer compares these arrays with the app's requested permissions element
     * by element.
     */
    private static final String[] CAMERA = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read (this test's temporary storage) in a static
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private TabActivity open() {
        // The intent returned by the login is used to open the tabs, as the app does after a
        // successful login.
        Intent i = TestApp.registerAndLogin(server, "hong", "hong1234");
        // Set before the tabs are built, so that startup reads it.
        ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().putBoolean("IS_REQUEST_WHITELIST", true).commit();
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, i).setup().get();
        // Lets the work posted during setup run before the test drives the pages.
        TestApp.idle(1000);
        return tab;
    }

    /** The page calls the app's bridge. */
    private static void js(WebView wv, String method) throws Exception {
        // Looks up the object the app registered as "covimoapp" and calls the named method by
        // reflection, so only no-argument bridge methods can be called this way.
        Object bridge = shadowOf(wv).getJavascriptInterface("covimoapp");
        Method m = bridge.getClass().getMethod(method);
        // Needed when the bridge class or method is not public to the test.
        m.setAccessible(true);
        m.invoke(bridge);
    }

    /** The user answers the permission dialog the app asked for. */
    private static void answer(TabActivity tab, int code, String[] perms, boolean grant) {
        // The last permission request must have the expected request code and permission list.
        ShadowActivity.PermissionsRequest r = shadowOf(tab).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(perms, r.requestedPermissions);
        // PERMISSION_GRANTED is 0, so the fresh array already means "granted" and only a refusal
        // needs filling.
        int[] results = new int[perms.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The result is delivered by calling the callback directly, then posted work gets 100 ms
        // to run.
        tab.onRequestPermissionsResult(code, perms, results);
        TestApp.idle(100);
    }

    /** A fresh GPS fix of the device (Robolectric's LocationManager). */
    private void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that its last known location counts, and the time is set to now so the
        // location is current.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The system runs the location service the app started. */
    private static void runStartedService() {
        // The app must have started LocationAndroidApi; it is then built from that same intent so
        // that its extras arrive.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationAndroidApi.class.getName(), i.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as the first start
        // of the service would.
        Robolectric.buildService(LocationAndroidApi.class, i).create().startCommand(0, 1);
        TestApp.idle(100);
    }

    private static JSONObject locationCallback(WebView wv) throws Exception {
        // The app answers by loading a javascript: URL; with the prefix and the trailing "');"
        // removed (length minus 3), what remains is the location JSON.
        String url = shadowOf(wv).getLastLoadedUrl();
        String prefix = "javascript: mobile_attendance_callapplocation_callback('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("');"));
        return new JSONObject(url.substring(prefix.length(), url.length() - 3));
    }

    @Test
    public void pageGetsTheDevicesLocation() throws Exception {
        TabActivity tab = open();
        // The first call asks for location permission, which is granted before the position is
        // set.
        js(TabFragmentPortal.webView, "GetLocationInfo");
        answer(tab, TabActivity.LOCATION_PERMISSIONS_REQUEST, FINE, true);
        fix(37.5665, 126.978);
        runStartedService();
        JSONObject loc = locationCallback(TabFragmentPortal.webView);
        assertEquals("37.5665", loc.getString("lat"));
        assertEquals("126.978", loc.getString("lon"));
        assertEquals("hong", loc.getString("loginid"));
        assertEquals(MOUtils.getDeviceID(ctx), loc.getString("deviceid"));

        // Organization, permission already given: its page gets the new fix
        ((ViewGroup) TabActivity.tabs.getChildAt(0)).getChildAt(3).performClick();
        fix(35.1796, 129.0756);
        // The permission is already granted, so this call starts the service directly, with no
        // dialog.
        js(TabFragmentOrg.webView, "GetLocationInfo");
        runStartedService();
        assertEquals("35.1796", locationCallback(TabFragmentOrg.webView).getString("lat"));
    }

    @Test
    public void mdmModesReportTheLocation() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).create().get();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String[] modes = {"GET", "CHKMANAGE", "LOST", "WIPEEXECUTE"};
        // For n = 2 ("LOST") the position is 39.0, 129.0, so each report can be matched to its
        // message by its coordinates as well as its index.
        for (int n = 0; n < modes.length; n++) {
            // No wipe may happen before the last mode, WIPEEXECUTE.
            assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
            fix(37.0 + n, 127.0 + n);
            fcm.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(Collections.singletonMap("Mod", modes[n])).build());
            runStartedService();
            // One report per message, in message order.
            StubServer.LocationReport r = server.locations.get(n);
            assertEquals(modes[n], r.kind);
            assertEquals(MOUtils.getDeviceID(ctx), r.deviceId);
            assertEquals(37.0 + n, r.lat, 1e-9);
            assertEquals(127.0 + n, r.lon, 1e-9);
        }
        // the server said OK to the wipe report: the device is wiped
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    /** Play services fail to connect (they are not on this device): the MDM mode still gets its one report. */
    @Test
    public void playServicesFailureStillReports() {
        TestApp.registerAndLogin(server, "hong", "hong1234");
        // The service is started with Mod "GET" as a push would start it.
        LocationGoogleApi s = Robolectric.buildService(LocationGoogleApi.class,
                new Intent(ctx, LocationGoogleApi.class).putExtra("Mod", "GET")).create().startCommand(0, 1).get();
        // the client reports the failure (it may already have, the first time in this process)
        s.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        TestApp.idle(1000);
        // Exactly one report after both failures.
        assertEquals(1, server.locations.size());
        assertEquals("GET", server.locations.get(0).kind);
    }

    /** MediaStore.Images.Media.getBitmap as the platform does it (Robolectric's answers a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class Media {
        /**
         * Decodes the file the camera wrote, so the app works on its real pixels; the stream is
         * closed even if decoding throws, and undecodable data gives a null bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The camera app writes its JPEG to the file the app named and answers RESULT_OK. */
    private static void takePicture(TabActivity tab, Intent capture, int w, int h, int color) throws Exception {
        // A w×h bitmap of one colour, saved as JPEG at quality 95 to the URI the app put in
        // EXTRA_OUTPUT.
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(color);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = tab.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        // The result carries no data intent, so the app must read the picture from the URI it
        // chose itself.
        shadowOf(tab).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void receiptPictureIsReadByVision() throws Exception {
        TabActivity tab = open();
        // Points Vision requests at the stub server before the camera is used.
        ctx.getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS).edit().putString("vision_server", server.baseUrl()).commit();
        WebView portal = TabFragmentPortal.webView;
        // The first call only asks for camera permission; the call is made again after the grant,
        // and that second call must start the capture.
        js(portal, "RequestExtractReceiptInfo");
        answer(tab, TabActivity.CAMERA_PERMISSIONS_REQUEST, CAMERA, true);
        js(portal, "RequestExtractReceiptInfo");
        Intent capture = TestApp.lastStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 400x300 photo; the JPEG sent to Vision is 1200x900, three times each side with the
        // aspect ratio kept.
        takePicture(tab, capture, 400, 300, Color.rgb(250, 245, 230));
        TestApp.waitFor(() -> shadowOf(portal).getLastEvaluatedJavascript() != null);

        // the stand-in got the picture scaled to 1200 px (JPEG, URL-safe Base64) with the placeholder key
        StubServer.LogEntry sent = server.log.get(server.log.size() - 1);
        assertEquals("/v1/images:annotate", sent.path);
        assertEquals("key=YOUR_CLOUD_VISION_API_KEY", sent.query);
        byte[] jpeg = Base64.getUrlDecoder().decode(sent.body.getJSONArray("requests").getJSONObject(0)
                .getJSONObject("image").getString("content"));
        CRC32 crc = new CRC32();
        crc.update(jpeg);
        // Built from the exact bytes sent, so the callback text must match the server's answer for
        // those bytes, passed on unchanged.
        String text = String.format("\n\n1.000: JPEG 1200x900\n%d bytes\nCRC32 %08X\n", jpeg.length, crc.getValue());

        String call = shadowOf(portal).getLastEvaluatedJavascript();
        // Splitting on quotes gives the function name with its parenthesis, the Base64 text, a
        // separator, and the PNG data URL of the picture.
        String[] args = call.split("'");
        assertEquals("mobile_comm_extractreceiptinfo_callback(", args[0]);
        assertEquals(text, new String(Base64.getDecoder().decode(args[1]), UTF_8));
        String png = "data:image/png;base64,";
        assertTrue(args[3].startsWith(png));
        byte[] image = Base64.getDecoder().decode(args[3].substring(png.length()));
        Bitmap shown = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The picture given back to the page is 900 wide and 1200 tall, the sent 1200x900 turned
        // to portrait.
        assertEquals(900, shown.getWidth());
        assertEquals(1200, shown.getHeight());

        // the lens covered: Vision finds no text; the page still gets its callback (text "nothing", the picture)
        js(portal, "RequestExtractReceiptInfo");
        takePicture(tab, TestApp.lastStarted(), 400, 300, Color.BLACK);
        // Waits until a callback other than the first one has been evaluated.
        TestApp.waitFor(() -> !call.equals(shadowOf(portal).getLastEvaluatedJavascript()));
        args = shadowOf(portal).getLastEvaluatedJavascript().split("'");
        // With no text found, the decoded text is the two newlines followed by "nothing".
        assertEquals("\n\nnothing", new String(Base64.getDecoder().decode(args[1]), UTF_8));
        assertTrue(args[3].startsWith(png));
    }

    @Test
    public void refusalsAndCancelAnswerThePage() throws Exception {
        TabActivity tab = open();
        WebView portal = TabFragmentPortal.webView;
        // location refused: the page gets 0.0/0.0 and no service runs
        js(portal, "GetLocationInfo");
        answer(tab, TabActivity.LOCATION_PERMISSIONS_REQUEST, FINE, false);
        // A refusal still answers the page, with lat and lon "0.0" and a time in yyyy-MM-dd
        // HH:mm:ss form.
        assertTrue(shadowOf(portal).getLastLoadedUrl().matches(
                "javascript: mobile_attendance_callapplocation_callback\\('\\{lat:\"0\\.0\",lon:\"0\\.0\",time:\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\"}'\\);"));
        // No location service was started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // camera refused: the page's loading indicator is hidden
        js(portal, "RequestExtractReceiptInfo");
        // Loading a blank page replaces the last loaded URL, so the next check sees only what the
        // refusal loads.
        portal.loadUrl("about:blank");
        answer(tab, TabActivity.CAMERA_PERMISSIONS_REQUEST, CAMERA, false);
        assertEquals("javascript: mobile_comm_hideload();", shadowOf(portal).getLastLoadedUrl());

        // picture cancelled: likewise, and nothing goes to Vision
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        js(portal, "RequestExtractReceiptInfo");
        portal.loadUrl("about:blank");
        // A cancelled capture with no data hides the loading indicator the same way a refusal
        // does.
        shadowOf(tab).receiveResult(TestApp.lastStarted(), Activity.RESULT_CANCELED, null);
        TestApp.idle(100);
        assertEquals("javascript: mobile_comm_hideload();", shadowOf(portal).getLastLoadedUrl());
        // No request in the whole test reached a Vision path.
        assertTrue(server.log.stream().noneMatch(e -> e.path.startsWith("/v1/")));
    }
}
