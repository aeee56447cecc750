/*
 * Runs a fingerprint scan for an unlock screen and reacts with toasts. startAuth begins
 * authentication with a fresh CancellationSignal when USE_FINGERPRINT is granted, and stopAuth
 * cancels it. Errors other than cancellation, failed matches and help messages each show a toast.
 * A success calls FingerprintCorrect on the context when it is an UnlockPatternActivity or an
 * UnlockPinCodeActivity.
 */
package com.telvidor.handler;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.telvidor.sing.R;
import com.telvidor.sing.UnlockPatternActivity;
import com.telvidor.sing.UnlockPinCodeActivity;
import com.telvidor.utils.MOUtils;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private Context context;
    private String TAG = "FingerprintHandler";

    public FingerprintHandler(Context context)
    {
        this.context = context;
    }

    // 인증 시작
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        // Created before the permission check, so stopAuth has a signal to cancel even when no
        // scan started; startAuth must run before stopAuth.
        cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

            // 지문 사용 권한이 없으면 인증을 시작하지 않는다.

            return;
        }
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

        return;
    }

    public void stopAuth()
    {
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        MOUtils.WriteLog(TAG, "onAuthenticationError| errMsgId: " + errMsgId + ", errString: " + errString);

        // Cancellation, as from stopAuth, shows no toast.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)   // 5:취소버튼을 눌렀을때 Call Back
        {
            return;
        }

        Toast.makeText(this.context,
                "Authentication error (error: " + errMsgId +")\n"
                        + errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(this.context,
                this.context.getString(R.string.msg_notmatchfingerprint),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        MOUtils.WriteLog(TAG, "onAuthenticationHelp| helpMsgId: " + helpMsgId + ", helpString: " + helpString);

        Toast.makeText(this.context,
                helpString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Chooses the target by the lowercased simple class name, then casts; a context of any
        // other class is ignored.
        if(this.context.getClass().getSimpleName().toLowerCase().contains("unlockpatternactivity")) {
            ((UnlockPatternActivity)this.context).FingerprintCorrect();
        } else if(this.context.getClass().getSimpleName().toLowerCase().contains("unlockpincodeactivity")) {
            ((UnlockPinCodeActivity)this.context).FingerprintCorrect();
        }
    }
}
