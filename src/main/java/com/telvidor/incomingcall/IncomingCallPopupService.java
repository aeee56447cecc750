/*
 * Shows a floating caller card over other apps while the phone rings, and removes it when the call
 * is answered, BACK is pressed or the close icon is tapped. Each start intent from
 * IncomingCallReceiver carries the call state, the formatted number and the caller details as
 * extras. onStartCommand copies them into fields, puts the stored gw_server address in front of a
 * relative photo path, then acts on the state. RINGING with a number and a display name calls
 * showPopup, which inflates and adds the window once and later only refreshes its texts. OFFHOOK
 * closes the popup only when the number shown matches, and the service then stops itself.
 */
package com.telvidor.incomingcall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvidor.GlideApp;
import com.telvidor.sing.R;
import com.telvidor.utils.MOUtils;

import static com.telvidor.utils.MOUtils.WriteLog;

/**
 * Implements OnTouchListener so that the popup root can consume touches, as onTouch does below.
 */
public class IncomingCallPopupService extends Service implements View.OnTouchListener {
    private final static String TAG = "IncomingCallPopupService";
    /**
     * These fields hold the extras of the latest start intent and persist between starts; a later
     * intent without a key sets that field to null rather than keeping the old value.
     */
    private String state = "";
    private String number = "";
    private String info_DisplayName = "";
    private String info_JobPositionName = "";
    private String info_CompanyName = "";
    private String info_DeptName = "";
    private String info_JobTitleName = "";
    private String info_PhotoPath = "";
    private String url_placeholderimg = "";
    /**
     * The inflated popup root; showPopup reuses it while it is non-null, and closePopup and the
     * catch in showPopup set it back to null.
     */
    private View view = null;
    /**
     * Assigned only when the view is first added, so closePopup can remove the view through the
     * same manager that added it.
     */
    private WindowManager windowManager = null; // 윈도우매니저
    private ImageView popup_close = null;
    private ImageView popup_photo = null;
    private TextView popup_name = null;
    private TextView popup_position = null;
    private TextView popup_info = null;
    private TextView popup_number = null;
    private SharedPreferences sharedPreferences = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WriteLog(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WriteLog(TAG, "onStartCommand-view: " + view + ",windowManager: " + windowManager);

        if (!intent.equals(null)) {
            // These keys must match the ones the receiver puts in its Bundle; the job-title and
            // photo keys have no Info_ segment on either side.
            state = intent.getStringExtra("MO_IncomingCall_State");
            number = intent.getStringExtra("MO_IncomingCall_Number");
            info_DisplayName = intent.getStringExtra("MO_IncomingCall_Info_DisplayName");
            info_JobPositionName = intent.getStringExtra("MO_IncomingCall_Info_JobPositionName");
            info_CompanyName = intent.getStringExtra("MO_IncomingCall_Info_CompanyName");
            info_DeptName = intent.getStringExtra("MO_IncomingCall_Info_DeptName");
            info_JobTitleName = intent.getStringExtra("MO_IncomingCall_JobTitleName");
            info_PhotoPath = intent.getStringExtra("MO_IncomingCall_PhotoPath");
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_DISPLAYNAME: " + info_DisplayName);
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_JOBPOSITIONNAME: " + info_JobPositionName);
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_COMPANYNAME: " + info_CompanyName);
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_DEPTNAME: " + info_DeptName);
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_JOBTITLENAME: " + info_JobTitleName);
            WriteLog(TAG, "onStartCommand-MO_INCOMINGCALL_INFO_PHOTOPATH: " + info_PhotoPath);

            // SharedPreferences 객체
            sharedPreferences = getSharedPreferences("SFOODGW", Context.MODE_MULTI_PROCESS);
            // A failure here is only logged, so the state handling below still runs.
            try {
                // 프로필사진
                if (info_PhotoPath != null && !info_PhotoPath.isEmpty() && !info_PhotoPath.toLowerCase().startsWith("http") && !sharedPreferences.getString("gw_server", "NA").equals("NA")) {
                    info_PhotoPath = sharedPreferences.getString("gw_server", "NA") + info_PhotoPath;
                }
                // 이미지 자리채움용 이미지주소
                url_placeholderimg = sharedPreferences.getString("gw_server", "NA") + getString(R.string.incomingcall_placeholderimg);
            } catch (Exception e) {
                WriteLog(TAG, "onStartCommand-CATCH: " + e.toString());
            }
        }
        WriteLog(TAG, "onStartCommand-state: " + state + ",number: " + number + ",info: " + info_DisplayName + "/" + info_JobPositionName + "/" + info_CompanyName + "/" + info_DeptName + "/" + info_JobTitleName + "/" + info_PhotoPath);

        // 전화왔을때
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (!TextUtils.isEmpty(number) && info_DisplayName != null && !info_DisplayName.isEmpty()) {
                showPopup(number);
            }
        }
        // 전화받았을때
        else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (!TextUtils.isEmpty(number)) {
                closePopup(number);
            }
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the popup can be rebuilt from the same extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        WriteLog(TAG, "onDestroy");
        // Removes any overlay window before the service goes away, so it does not outlive the
        // service.
        closePopup();

        super.onDestroy();
    }

    private void showPopup(String number) {
        WriteLog(TAG, "showPopup-number:" + number);

        try {
            // Wrapping the layout in this FrameLayout means BACK key events that reach the overlay
            // close it and stop the service.
            FrameLayout mLayout = new FrameLayout(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // 백버튼 눌렀을때
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        WriteLog(TAG, "KEYCODE_BACK");
                        IncomingCallPopupService.this.closePopup();
                        IncomingCallPopupService.this.stopSelf();
                        // Returning true consumes BACK so that it is not passed on.
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // false means a window already holds view, so addView is skipped (adding the same view
            // twice would fail) and only the contents are refreshed.
            boolean firstView = true; // 새로처음뛰는지 구분값

            if (view == null) {
                // With mLayout as root, inflate attaches the layout and returns mLayout, so view
                // is the key-intercepting FrameLayout itself.
                view = layoutInflater.inflate(R.layout.service_incomingcall, mLayout);
                view.setOnTouchListener(this);
            } else {
                firstView = false;
            }

            popup_close = view.findViewById(R.id.popup_close);
            popup_photo = view.findViewById(R.id.popup_photo);
            popup_name = view.findViewById(R.id.popup_name);
            popup_position = view.findViewById(R.id.popup_position);
            popup_info = view.findViewById(R.id.popup_info);
            popup_number = view.findViewById(R.id.popup_number);

            // 프로필사진
            GlideApp
                    .with(this)
                    .load(info_PhotoPath)
                    .placeholder(MOUtils.LoadImageToDrawableFromWeb(url_placeholderimg)) // 사진불러올때까지는 자리채움용이미지 사용
                    .circleCrop()
                    .into(popup_photo);

            // 이름
            popup_name.setText(info_DisplayName);
            // 직위명(위치명)
            if (!TextUtils.isEmpty(info_JobPositionName)) {
                // The code never sets a field visible again, so one hidden with GONE stays hidden
                // on later refreshes of the same view.
                popup_position.setText(info_JobPositionName);
            } else {
                popup_position.setVisibility(View.GONE);
            }
            // 정보
            String info = "";
            // Each non-empty part is followed by a slash: company A, an empty department and title
            // C give "A/C/", trimmed below to "A/C".
            info += TextUtils.isEmpty(info_CompanyName) ? "" : info_CompanyName + "/";
            info += TextUtils.isEmpty(info_DeptName) ? "" : info_DeptName + "/";
            info += TextUtils.isEmpty(info_JobTitleName) ? "" : info_JobTitleName + "/";
            if (!TextUtils.isEmpty(info)) {
                // Every appended part ends with "/", so this holds whenever info is non-empty.
                if (info.endsWith("/")) {
                    info = info.substring(0, info.length() - 1);
                }
                popup_info.setText(info);
            } else {
                popup_info.setVisibility(View.GONE);
            }
            // 전화번호
            popup_number.setText(number);
            // 닫기 클릭시
            popup_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removes the window at once; an error, such as a view that is already
                        // detached, is only logged. stopService then leads to onDestroy.
                        windowManager.removeViewImmediate(view);
                    } catch (Exception e2) {
                        WriteLog(TAG, "showPopup-popup_close-catch: " + e2.toString());
                    }

                    WriteLog(TAG, "popup_close-onclick");
                    stopService(new Intent(IncomingCallPopupService.this, IncomingCallPopupService.class));
                }
            });

            // 처음 표시할때
            if (firstView) {
                // 타입
                int type;
                // 윈도우매니저 기능변경을 위한 플래그값 변경
                int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

                // 오레오(Oreo)버전부터 Display 효과를 위한 알림창 타입변경
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The flags above let touches outside the card reach the apps beneath it, and
                    // let it appear over the lock screen and wake the display. From API 26,
                    // windows drawn over other apps must use TYPE_APPLICATION_OVERLAY.
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
                }

                // 윈도우매니저 팝업옵션(WindowManager.LayoutParams 클래스) 설정
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        flags,
                        PixelFormat.TRANSLUCENT);

                // 윈도우매니저를 이용해 View를 화면에 표시
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // windowManager is stored before addView runs, so it is set even if the add throws
                // into the catch below.
                windowManager.addView(view, params);
            }
            // 이미 표시중이면 다시그리기
            else {
                // Redraws the existing window with the texts just set.
                view.invalidate();
            }
        } catch (Exception e) {
            WriteLog(TAG, "showPopup-catch: " + e.toString());
            // A view the window manager refused is not kept, so the next call adds it again.
            if (view != null && view.getParent() == null) {
                view = null;
            }
            Toast.makeText(this, getString(R.string.popup_msg_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from onDestroy, and before stopSelf when BACK or answering closes the popup. Clearing
     * view and windowManager makes the next showPopup inflate and add a new window.
     */
    private void closePopup() {
        WriteLog(TAG, "closePopup");

        try {
            if (view != null && windowManager != null) {
                windowManager.removeView(view);
            } else {

                WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                manager.removeView(view);
            }
            view = null;
            windowManager = null;
        } catch (Exception e) {
            WriteLog(TAG, "closePopup-catch: " + e.toString());
        }
    }

    /**
     * Compares the number text on the shown popup with the number from the OFFHOOK intent; the
     * receiver formats both the same way. Popup for X and OFFHOOK for X closes it and stops the
     * service; a different number leaves it open.
     */
    private void closePopup(String _number) {
        WriteLog(TAG, "closePopup2");

        try {
            if (view != null) {
                popup_number = view.findViewById(R.id.popup_number);
                if (popup_number.getText().equals(_number)) {
                    closePopup();
                    stopSelf();
                }
            }
        } catch (Exception e) {
            WriteLog(TAG, "closePopup2-catch: " + e.toString());
        }
    }

    // 터치이벤트 소비
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches that reach the popup root are consumed, so they do not fall through to anything
        // below it.
        WriteLog(TAG, "onTouch");

        return true;
    }
}
