/*
 * Firebase hands this service new tokens and data messages. A new token goes straight to
 * FCMIDService.IdRegHandler. Each message's data map is checked in a fixed order: FIDO, then MDM
 * mode, then plain notice, and the first branch that matches returns. Both notifying branches copy
 * every data entry into the target intent as string extras and pass it to SendNoti, which handles
 * channel setup and posting.
 */
package com.telvidor.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvidor.sing.DialogActivity;
import com.telvidor.sing.FidoAuthActivity;
import com.telvidor.sing.FidoAuthMPActivity;
import com.telvidor.sing.R;
import com.telvidor.sqlite.FCMHistory;
import com.telvidor.sqlite.MODatabase;
import com.telvidor.utils.AuthUtils;
import com.telvidor.utils.LocationUtils;
import com.telvidor.utils.MOUtils;

import java.util.Date;
import java.util.Map;

/**
 * Receives the push messages: a FIDO auth request opens the auth screen from a notification, an
 * MDM mode (Mod) starts a location report, any other message with a title and a body is stored in
 * the push history and opens DialogActivity from a notification.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";

    @Override
    public void onNewToken(String token) {
        MOUtils.WriteLog(TAG, "onNewToken: " + token);
        FCMIDService.IdRegHandler(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        MOUtils.WriteLog(TAG, "onMessageReceived: " + data);

        // FIDO 인증요청
        if (data.containsKey("reqbody") || data.containsKey("authtoken")) {
            // Only the resource value CP selects FidoAuthActivity; every other value falls to
            // FidoAuthMPActivity.
            Class<?> target = getString(R.string.app_platform).equals("CP") ? FidoAuthActivity.class : FidoAuthMPActivity.class;
            Intent intent = new Intent(this, target);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            // The ID is fixed, so a newer auth request replaces the earlier notification instead
            // of adding another one.
            SendNoti(AuthUtils.FidoNotificationID, getString(R.string.fcm_fido_title), getString(R.string.fcm_fido_msg), intent);
            return;
        }

        // Keys are matched without case, as DialogActivity reads them.
        String title = "";
        String body = "";
        String link = "";
        String mod = "";
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // If two keys differ only by case, such as title and TITLE, the value the loop meets
            // last wins.
            String key = entry.getKey().toUpperCase();
            if (key.equals("TITLE")) {
                title = entry.getValue();
            } else if (key.equals("BODY")) {
                body = entry.getValue();
            } else if (key.equals("LINK")) {
                link = entry.getValue();
            } else if (key.equals("MOD")) {
                mod = entry.getValue();
            }
        }

        // MDM 위치요청
        if (mod.equals("GET") || mod.equals("CHKMANAGE") || mod.equals("LOST") || mod.equals("WIPEEXECUTE")) {
            LocationUtils.StartLocation(mod, this);
            return;
        }

        // A message that is neither FIDO nor a listed mode needs both a non-empty title and a
        // non-empty body, else it is neither stored nor shown.
        if (title.isEmpty() || body.isEmpty()) {
            MOUtils.WriteLog(TAG, "onMessageReceived| no title or body");
            return;
        }

        String datetime = MOUtils.GetFormatedDateTime("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis()));
        // The history row is written before the notification is posted, so it exists even if the
        // user never opens the notification.
        MODatabase.getInstance(this).fcmHistoryDao().insert(new FCMHistory(body, link, datetime));

        Intent intent = new Intent(this, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // Each message gets its own notification and PendingIntent.
        SendNoti((int) System.currentTimeMillis(), title, body, intent);
    }

    // 알림전송
    private void SendNoti(int notificationNo, String title, String content, Intent intent) {
        // The notification number doubles as the PendingIntent request code. Distinct numbers keep
        // the intents apart, while a reused number, as with FIDO, makes FLAG_UPDATE_CURRENT
        // overwrite the earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationNo, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationChannelID = "Channel_" + getString(R.string.app_fcmchannel);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating an ID that already exists does not add a
        // second channel, so this step runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannelID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelID);
        builder.setSmallIcon(R.mipmap.icon_noti)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationNo, builder.build());
    }
}
