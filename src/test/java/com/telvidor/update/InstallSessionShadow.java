/*
 * Captures what the code under test writes to a PackageInstaller session and the IntentSender it
 * commits with. Both are kept in two static fields shared by all sessions, so a test can read them
 * after the install step and then fire the status itself. openWrite clears both, so only the
 * latest session's data remains.
 */
package com.telvidor.update;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Robolectric's session drops what is written to it and answers a commit with an empty status intent;
 * this one keeps the bytes and the status receiver, so a test answers as the installer would.
 */
@Implements(PackageInstaller.Session.class)
public class InstallSessionShadow extends ShadowPackageInstaller.ShadowSession {
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public static IntentSender committed;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        written.reset();
        committed = null;
        // Both write overloads are overridden and neither passes bytes on, so the wrapped session
        // stream receives nothing; overriding the array form also avoids FilterOutputStream's
        // byte-by-byte default.
        return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            @Override
            public void write(int b) throws IOException {
                written.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                written.write(b, off, len);
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }
}
