package com.zalbezo.gp.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.zalbezo.gp.ui.NotificationView;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A message that carries both a data body and a notification payload produces two notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        LogUtil.d("FROM" + remoteMessage.getData());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.d("Message data payload: " + remoteMessage.getData());

            String body = remoteMessage.getData().get("body");

            if (body != null) {
                String sound = remoteMessage.getData().get("sound");
                if (sound ==null || sound.equals("")){
                    sound = "0";
                }
                sendNotification(body, sound);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogUtil.d("Message Notification Body:" + remoteMessage.getNotification().getBody());
            String sound = "0";
            sendNotification(remoteMessage.getNotification().getBody(), sound);
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     * @param sound "1" plays the bundled raw sound, anything else the default notification sound
     */
    private void sendNotification(String messageBody, String sound) {
        // Tapping opens the app's launch activity. CLEAR_TOP drops activities above it if it is
        // already in the task, and ONE_SHOT lets the PendingIntent be sent only once.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri;
        if (sound.equals("1")) {
            defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + MResource.getIdByName(getApplicationContext(), "raw", "abcd"));
        } else {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        NotificationView notificationView = NotificationView.getInstance(this);
        notificationView.sendNotification(defaultSoundUri,pendingIntent,messageBody);
    }
}
