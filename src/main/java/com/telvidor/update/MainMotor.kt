/*
 * A ViewModel that installs an APK from a Uri through a PackageInstaller session. install sizes
 * the source with getLength and streams its bytes into the session as "base.apk". It then commits
 * the session with a broadcast PendingIntent aimed at PInstallReceiver, which re-sends the result
 * extras under INT_INSTALL_ACTION for the activity's dynamic receiver. Any failure sets
 * INSTALL_STATUS to 2, and MainActivity reads that field.
 */
package com.telvidor.update

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

private const val TAG = "그룹웨어|update|MainMotor"
/**
 * This asset name is opened when an android.resource Uri has no path or only "/".
 */
private const val NAME = "mostly-unused"
/**
 * The request code of the result PendingIntent; with flags 0, an existing PendingIntent with the
 * same code and an equal intent is reused.
 */
private val PI_INSTALL = 3439


class MainMotor(application: Application): AndroidViewModel(application) {


    private val application: Application = application
    var INSTALL_STATUS = 0 // 1: 다음으로 안내, 2: 문제안내
    /**
     * PInstallReceiver rebuilds this same string independently, so both must stay identical.
     */
    val INT_INSTALL_ACTION =  BuildConfig.APPLICATION_ID + ".MSG_INSTALLED"



        fun install(uri: Uri) {
            val packageInstaller = application.packageManager.packageInstaller
            var session: PackageInstaller.Session? = null
            var `in`: InputStream? = null
            var out: OutputStream? = null
            try {
                // Setting the app package name to this app's own ID ties the session to installing
                // this package.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                params.setAppPackageName(BuildConfig.APPLICATION_ID)
                val sessionId = packageInstaller.createSession(params)
                session = packageInstaller.openSession(sessionId)
                // A length of -1 marks an unsupported Uri, and the else branch then records a
                // failure without committing.
                val length = getLength(uri)
                val SESSION_WRITE_NAME = "base.apk"
                if (length != -1L) {
                    `in` = application.contentResolver.openInputStream(uri)
                    // The declared length lets the installer size the entry, so the copied bytes
                    // must match it.
                    out = session.openWrite(SESSION_WRITE_NAME, 0, length)
                    val buffer = ByteArray(65536)
                    var c: Int
                    // The loop copies in 64 KiB chunks until read returns -1 at end of stream.
                    while (`in`!!.read(buffer).also { c = it } != -1) {
                        out!!.write(buffer, 0, c)
                    }
                    // fsync flushes the written bytes to disk before the stream is closed and the
                    // session committed.
                    session.fsync(out)
                    out.close()
                    // Nulling each handle after closing it stops the finally block from closing it
                    // a second time.
                    out = null
                    `in`!!.close()
                    `in` = null
                    val intent = Intent(INT_INSTALL_ACTION).apply {
                        setClass(this@MainMotor.application, PInstallReceiver::class.java)
                    }
                    val broadcast = PendingIntent.getBroadcast(this@MainMotor.application, PI_INSTALL, intent, 0)
                    // commit returns at once, and the outcome arrives later as a broadcast to
                    // PInstallReceiver.
                    session.commit(broadcast.intentSender)
                    session.close()
                    session = null
                } else {
                    Log.e(TAG, "install-asset is null")
                    INSTALL_STATUS = 2
                }
            } catch (e: Exception) {
                Log.e(TAG, "install-catch:" + e.toString())
                INSTALL_STATUS = 2
            } finally {
                try {
                    out?.close()
                    `in`?.close()
                    session?.close()
                } catch (e: IOException) {
                    Log.e(TAG, "install-finally: $e")
                }
            }
        }

        @Throws(Exception::class)
        private fun getLength(uri: Uri): Long {
            var strScheme = uri.scheme
            var assetManager: AssetManager? = null
            if (TextUtils.isEmpty(strScheme)) {
                strScheme = ""
            }
            return when (strScheme) {
                "file" -> File(uri.path).length()
                "android.resource" -> {
                    val pn = uri.authority
                    assetManager = application.createPackageContext(pn, 0).assets
                    val path = uri.path
                    val af: AssetFileDescriptor? = if (path == null || path.length == 1) { // 경로가 없거나 "/"뿐이면 기본 에셋 이름 사용
                        assetManager!!.openFd(NAME)
                    } else {
                        assetManager!!.openFd(path.substring(1))
                    }
                    // use closes the descriptor after its length is read.
                    af?.use { it.length } ?: -1
                }
                else -> -1
            }
        }


    /**
     * A nested class rather than an inner one, so the system can construct it without a MainMotor.
     * It forwards the installer's extras as an app broadcast. If there are no extras, the activity
     * sees status -1.
     */
    class PInstallReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pInstalled = Intent(BuildConfig.APPLICATION_ID + ".MSG_INSTALLED")
            val extras = intent.extras
            if (extras != null) {
                pInstalled.putExtras(extras)
            }
            context.sendBroadcast(pInstalled)
        }

    }

    override fun onCleared() {
    }
}
