/*
 * Drives one fingerprint scan through FingerprintManager and mirrors its progress on an icon and a
 * hint text. startListening opens a session with a fresh CancellationSignal, stopListening cancels
 * it, and the AuthenticationCallback methods update the views. Help and failed-match messages show
 * briefly and then revert to the hint. A success is reported to the Callback after a short delay,
 * and a non-cancel error after a longer one, so the user sees the final state first. The
 * mSelfCancelled flag links stopListening to the error handler.
 */
package com.telvidor.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvidor.sing.R;
import com.telvidor.utils.FingerprintUtils;
import com.telvidor.utils.MOUtils;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback  {
    private final String TAG = "FingerprintUiHelper";

    /**
     * How long an error or help message stays before the hint returns, and how long an error waits
     * before onError is called.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1000;
    /**
     * Pause between showing the success icon and calling onAuthenticated.
     */
    private static final long SUCCESS_DELAY_MILLIS = 500;

    private Context context;
    private ImageView icon;
    private TextView errorTextView;
    private Callback callback;
    CancellationSignal mCancellationSignal;

    /**
     * Counts failed matches over the helper's whole life; it is only logged and is not reset when
     * a new session starts.
     */
    int nErrorCnt = 0;

    /**
     * Set by stopListening so that an error arriving after this helper stops the scan does not
     * reach the callback.
     */
    private boolean mSelfCancelled;

    public interface Callback {
        void onAuthenticated();
        void onError(CharSequence msg);
    }

    FingerprintUiHelper(Context context, ImageView icon, TextView errorTextView, Callback callback) {
        this.context = context;
        this.icon = icon;
        this.errorTextView = errorTextView;
        this.callback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // When the check reports false no session starts, so nothing in this class will call the
        // callback.
        if (!FingerprintUtils.checkCanUseFingerprint(context)) {
            return;
        }

        // A new signal per session, because a cancelled CancellationSignal stays cancelled and
        // cannot start another scan.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

        FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        icon.setImageResource(R.drawable.icon_fingerprint);

        return ;
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /*
    errMsgId: 7, errString: Too many failed attempts.
    errMsgId: 5, errString: Canceled.
     */
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        MOUtils.WriteLog(TAG, "onAuthenticationError| errMsgId: " + errMsgId + ", errString: " + errString);

        // Cancellation is ignored whether or not this helper caused it, so stopping a scan never
        // reaches onError.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)   // 5:취소버튼을 눌렀을때 Call Back
        {
            return;
        }

        // Otherwise the message shows at once and onError follows ERROR_TIMEOUT_MILLIS later, with
        // the error text appended to a fixed prefix.
        if (!mSelfCancelled) {
            showError(errString);
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError("지문인식실패-" + errString);
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        MOUtils.WriteLog(TAG, "onAuthenticationHelp| helpMsgId: " + helpMsgId + ", helpString: " + helpString);

        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A print was read but did not match; the session keeps listening, so the user can try
        // again.
        nErrorCnt++;

        MOUtils.WriteLog(TAG, "onAuthenticationFailed|nErrorCnt: " + nErrorCnt);

        showError(icon.getResources().getString(
                R.string.auth_fingerprint_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        icon.setImageResource(R.drawable.icon_fingerprint_success);

        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);

        // Cancels any pending reset, which would otherwise swap the success text back to the hint
        // within a second.
        errorTextView.removeCallbacks(mResetErrorTextRunnable);
        errorTextView.setTextColor(
                errorTextView.getResources().getColor(R.color.colorFingerprintBase));
        errorTextView.setText(
                errorTextView.getResources().getString(R.string.auth_fingerprint_success));
    }

    /**
     * Restarts the reset timer on each call: messages at 0 ms and 600 ms revert at 1600 ms, not
     * 1000 ms, because the first post is removed.
     */
    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.icon_fingerprint_error);
        errorTextView.setText(error);
        errorTextView.setTextColor(
                errorTextView.getResources().getColor(R.color.colorFingerprintError));
        errorTextView.removeCallbacks(mResetErrorTextRunnable);
        errorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Restores the idle icon, the base color and the hint text.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            icon.setImageResource(R.drawable.icon_fingerprint);
            errorTextView.setTextColor(
                    errorTextView.getResources().getColor(R.color.colorFingerprintBase));
            errorTextView.setText(
                    errorTextView.getResources().getString(R.string.auth_fingerprint_hint));
        }
    };
}
