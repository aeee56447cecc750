/*
 * Shows a non-cancelable dialog that runs a fingerprint scan and reports the outcome to a
 * SecretAuthorize listener. The fragment builds a FingerprintUiHelper from its layout's icon and
 * hint views. It starts the helper in onResume and stops it in onPause, and receives the helper's
 * success or error callbacks. Both callbacks stop listening, close the dialog and then pass the
 * fragment's arguments bundle to the listener, adding an encoded error description on failure.
 * setCallback must be called before a scan can finish.
 */
package com.telvidor.fingerprint;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvidor.sing.R;
import com.telvidor.utils.MOUtils;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback{
    protected final String TAG = "FingerprintAuthDialogFragment";

    /**
     * Receives the final result; both methods get the same bundle that getArguments returned in
     * onCreate.
     */
    public interface SecretAuthorize
    {
        void success(Bundle bundle);
        void fail(Bundle bundle);
    }

    /**
     * Nothing in this class assigns it, so startListening gets null and the scan runs without a
     * crypto object.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    private FingerprintUiHelper mFingerprintUiHelper;

    private SecretAuthorize secretAuthorize;

    Bundle bundle = null;

    public FingerprintAuthDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the helper and listener set on it
        // survive when the activity is recreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);

        bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing removes the fragment, which pauses it and stops listening; neither
                // listener method is called on this path.
                dismiss();
            }
        });

        mFingerprintUiHelper = new FingerprintUiHelper(
                getActivity().getApplicationContext()
                , (ImageView) v.findViewById(R.id.img_icon)
                , (TextView) v.findViewById(R.id.txt_hint)
                , this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns without touching the helper when the fragment has no dialog.
        if (getDialog() == null) {
            return;
        }

        mFingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getDialog() == null) {
            return;
        }

        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        MOUtils.WriteLog(TAG, "onAuthenticated");

        // Callback from FingerprintUiHelper. Exit the dialog.

        mFingerprintUiHelper.stopListening();

        if (getDialog() != null) {
            // The state-loss variant is used because this callback arrives from a delayed post and
            // may run after the activity has saved its state.
            dismissAllowingStateLoss();
        }

        secretAuthorize.success(bundle);
    }

    @Override
    public void onError(CharSequence errMsg) {
        MOUtils.WriteLog(TAG, "onError| errMsg: " + errMsg);

        // Callback from FingerprintUiHelper. Exit the dialog.

        mFingerprintUiHelper.stopListening();

        if (getDialog() != null) {
            dismissAllowingStateLoss();
        }

        // Adds the helper's message, URI-encoded, under Description in the arguments bundle before
        // it goes to the listener.
        bundle.putString("Description", MOUtils.encodeURIComponent(errMsg.toString()));

        secretAuthorize.fail(bundle);
    }

    public void setCallback(SecretAuthorize callback)
    {
        this.secretAuthorize = callback;
    }
}
