/*
 * Runs the update install screen. A tap on the install row registers mInstallReceiverSub for
 * MainMotor's action string and passes the APKPATH extra, parsed as a Uri, to MainMotor.install.
 * MainMotor.PInstallReceiver relays each installer result under that action to
 * mInstallReceiverSub. That receiver starts the system confirmation screen or records the outcome
 * in the shared MainMotor.INSTALL_STATUS. onStop unregisters the receiver once it has been
 * registered.
 */
package com.telvidor.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

private const val TAG = "그룹웨어|update|MainAct"

class MainActivity : AppCompatActivity() {
    private lateinit var motor : MainMotor
    private var boolregist = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_main)

        val apkurl = intent.getStringExtra("APKURL")
        // The install path accepts only file and android.resource Uris, because getLength returns
        // -1 for any other scheme and install then marks a failure.
        var apkpath = intent.getStringExtra("APKPATH")

        Log.e(TAG, "onCreate-apkurl: $apkurl")
        Log.e(TAG, "onCreate-apkpath: $apkpath")

        // Scoping the ViewModel to this activity keeps INSTALL_STATUS across configuration
        // changes.
        motor = ViewModelProviders.of(this).get(MainMotor::class.java)

        findViewById<Toolbar>(R.id.uptoolbar).setTitle("업데이트 설치")
        findViewById<Toolbar>(R.id.uptoolbar).setTitleTextColor(ContextCompat.getColor(baseContext,R.color.cl_black))

            findViewById<LinearLayout>(R.id.ly_goinstall).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    // The flag is set before registering so that onStop unregisters only a
                    // receiver that was actually registered.
                    boolregist = true
                    // Registration must come before install, because commit's result can be
                    // relayed as soon as the session is committed.
                    registerReceiver(mInstallReceiverSub,
                        IntentFilter(motor.INT_INSTALL_ACTION)
                    ) // 브로드캐스트 등록
                    motor.install(Uri.parse(apkpath))
                }
            })

}

    override fun onResume() {
        super.onResume()
        // 1 means the confirmation screen was launched and 2 means a failure was recorded; the
        // value is only logged here.
        Log.e(TAG, "onResume-INSTALL_STATUS: " + motor.INSTALL_STATUS)


    }
    override fun onStop() {
        super.onStop()
        try {
            // Exceptions thrown by unregistering are logged here instead of crashing onStop.
            if (boolregist) unregisterReceiver(mInstallReceiverSub)
        } catch (e: Exception) {
            Log.e(TAG, "onStop| catch: " + e.toString())
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    /**
     * The receiver reads EXTRA_STATUS with a default of -1, so a relay without extras falls into
     * the failure branch. On pending user action it launches the installer's own intent with
     * NEW_TASK, because the receiving Context need not be an Activity. Success only logs and
     * leaves INSTALL_STATUS unchanged.
     */
    var mInstallReceiverSub: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { // 결과 받는 곳
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Log.e(TAG, "onReceive| status: STATUS_PENDING_USER_ACTION")
                motor.INSTALL_STATUS = 1
                context.startActivity(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                Log.e(TAG, "onReceive| status: STATUS_SUCCESS")
            } else {
                motor.INSTALL_STATUS = 2
                Log.e(
                    TAG,
                    "onReceive| status: " + status + " (" + intent.getStringExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE
                    ) + ")"
                )
            }
        }
    }
    }
