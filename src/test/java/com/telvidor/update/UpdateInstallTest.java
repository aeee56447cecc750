package com.telvidor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import androidx.lifecycle.ViewModelProviders;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallSessionShadow.class)
public class UpdateInstallTest {

    @Test
    public void installCommitsSessionWithTheApkBytes() throws Exception {
        File apk = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "sing.apk");
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(apk.toPath(), bytes);

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra("APKPATH", "file://" + apk.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.findViewById(R.id.ly_goinstall).performClick();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(bytes, InstallSessionShadow.written.toByteArray());
        assertNotNull(InstallSessionShadow.committed);

        // the installer asks the user: its answer reaches the screen's receiver, which opens the confirm screen
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        InstallSessionShadow.committed.sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertEquals(1, ViewModelProviders.of(activity).get(MainMotor.class).getINSTALL_STATUS());

        // a failed install marks the status 2
        InstallSessionShadow.committed.sendIntent(activity, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ViewModelProviders.of(activity).get(MainMotor.class).getINSTALL_STATUS());
    }
}
