/*
 * Runs Robolectric tests of the forced-update path, with InstallSessionShadow standing in for the
 * package installer session. setUp makes the inherited server report version 1.0.1. loginAsked
 * logs hong in until the update question shows, and accept presses OK and checks the storage
 * request that follows. Robolectric records permission requests without answering them, so each
 * test calls onRequestPermissionsResult by hand. The tests then follow the downloaded APK through
 * the update screen and the committed session, checking the status MainMotor records, or check
 * that cancelling or denying exits the app and nothing is downloaded.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import com.telvidor.update.InstallSessionShadow;
import com.telvidor.update.MainMotor;
import com.telvidor.utils.MOUtils;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forced update. The server's version is newer than the installed 1.0.0: the login asks, then the APK
 * is downloaded and handed to the update screen, which installs it. (Same version: LoginJobTest's login.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallSessionShadow.class)
public class UpdateJobTest extends JobTest {
    /**
     * assertArrayEquals compares length and order, so a request that asked for any other
     * permission as well would fail.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        // This is set per test, so every login in the class meets a newer server version and takes
        // the update branch.
        server.appVersion = "1.0.1";
    }

    /** Logs hong in; answers the login screen, which asks the update question. */
    private LoginActivity loginAsked() {
        TestApp.register(server);
        LoginActivity login = TestApp.startLogin();
        TestApp.typeLogin(login, "hong", "hong1234");
        // getLatestDialog returns the most recently created dialog, and the cast requires the
        // AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_msg_confirm_update),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // This is called only to empty the started-activity queue, so later lastStarted calls see
        // only screens opened after the answer.
        TestApp.lastStarted(); // no screen opened yet past the login
        return login;
    }

    /** OK on the question; answers the storage permission request the app made. */
    private ShadowActivity.PermissionsRequest accept(LoginActivity login) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running posted work from the click lets the permission request be made before it is
        // read.
        TestApp.idle(100);
        // This is null if no request was made, and the next assertion then throws.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        return request;
    }

    @Test
    public void newerVersionDownloadsAndInstallsTheServersApk() throws Exception {
        LoginActivity login = loginAsked();
        ShadowActivity.PermissionsRequest request = accept(login);
        // The grant makes later permission checks pass; the callback then gets the request's own
        // code, which the activity presumably uses to match it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        login.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        // the server's APK is saved in the app's folder and handed to the update screen
        File apk = new File(MOUtils.GetFolder() + "sing.apk");
        // The bytes are read before any idling, so the saved file must be complete once
        // onRequestPermissionsResult returns.
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        Intent update = TestApp.lastStarted();
        assertEquals(com.telvidor.update.MainActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("file://" + apk.getAbsolutePath(), update.getStringExtra("APKPATH"));
        TestApp.idle(1000);
        // The finish is checked only after idling, because the login's finish comes from work run
        // on the looper.
        assertTrue(login.isFinishing());

        // the user taps install: a PackageInstaller session holding the server's bytes is committed
        com.telvidor.update.MainActivity screen =
                Robolectric.buildActivity(com.telvidor.update.MainActivity.class, update).setup().get();
        screen.findViewById(com.telvidor.update.R.id.ly_goinstall).performClick();
        TestApp.idle(100);
        // written and committed are static fields of the shadow, filled by the session the install
        // click opened.
        assertArrayEquals(server.apk, InstallSessionShadow.written.toByteArray());
        assertNotNull(InstallSessionShadow.committed);

        // the installer asks the user: its answer reaches the screen's receiver, which opens the confirm screen
        InstallSessionShadow.committed.sendIntent(screen, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
        // sendIntent above delivers an installer result to the screen's receiver, and idling lets
        // that receiver run.
        TestApp.idle(100);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", TestApp.lastStarted().getAction());
        MainMotor motor = ViewModelProviders.of(screen).get(MainMotor.class);
        // A pending user action is recorded as status 1.
        assertEquals(1, motor.getINSTALL_STATUS());
        // a failed install marks the status 2
        InstallSessionShadow.committed.sendIntent(screen, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
        TestApp.idle(100);
        // A failure result changes the recorded status to 2.
        assertEquals(2, motor.getINSTALL_STATUS());
    }

    @Test
    public void knownDeviceUpdateLeavesNoProgressAndAMissingApkFailsTheInstall() {
        loginAsked();
        // On a known device the second login reaches the question through its status check,
        // without typing credentials.
        LoginActivity again = TestApp.startLogin();     // the device is known: its status check leads to the question
        ShadowActivity.PermissionsRequest request = accept(again);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        again.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent update = TestApp.lastStarted();
        assertEquals(com.telvidor.update.MainActivity.class.getName(), update.getComponent().getClassName());
        // Only AlertDialogs may still be showing, so this path leaves no other dialog, such as a
        // progress dialog, open.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !(d instanceof AlertDialog)));

        // the APK is gone when the user taps install: the install status tells the failure
        assertTrue(new File(MOUtils.GetFolder() + "sing.apk").delete());
        // The APK was deleted before the screen is built, so the install click finds no file.
        com.telvidor.update.MainActivity screen =
                Robolectric.buildActivity(com.telvidor.update.MainActivity.class, update).setup().get();
        screen.findViewById(com.telvidor.update.R.id.ly_goinstall).performClick();
        // This is read without idling, so the failure status is set during the click itself.
        assertEquals(2, ViewModelProviders.of(screen).get(MainMotor.class).getINSTALL_STATUS());
    }

    @Test
    public void cancelOrDeniedStorageClosesTheApp() {
        loginAsked();
        // The idle is inside exits because the exit may come from work the cancel click posted.
        assertTrue(TestApp.exits(() -> {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestApp.idle(100);
        }));

        // the next start asks again (the device is known now); OK, then the storage permission is refused
        LoginActivity again = TestApp.startLogin();
        ShadowActivity.PermissionsRequest request = accept(again);
        // Nothing is granted here, so the app sees only the denied result.
        again.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.idle(100);
        // The denial message appears in a snackbar and not as an immediate exit.
        assertEquals(again.getString(R.string.external_write_permission_deny_msg), TestApp.snackbar(again));
        // Only tapping the snackbar's action ends the app.
        assertTrue(TestApp.exits(() -> again.findViewById(com.google.android.material.R.id.snackbar_action).performClick()));
        // server.log records each request, so no request for the APK path shows that neither
        // cancelling nor refusing started a download.
        assertTrue(server.log.stream().noneMatch(e -> e.path.equals(again.getString(R.string.url_apk))));
    }
}
