/*
 * Builds and posts one app notification whose title comes from the app_name string resource. The
 * caller supplies the message, sound and tap intent, and the small and large icons are looked up
 * by name through MResource. sendNotification is the entry point: on Android 8.0 (API 26) and
 * later it first registers a high-importance channel and builds against that channel id, and
 * otherwise it uses the builder without a channel. Both paths post under the shared static
 * notifyID and keep the built object in the public notification field, while the
 * NotificationManager is fetched lazily and cached.
 */
package com.zalbezo.gp.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.zalbezo.gp.utils.MResource;
import com.facebook.FacebookSdk;

public class NotificationView {
    private Context mContext;
    private NotificationManager manager;
    public Notification notification;

    /**
     * Every post uses this one id, so while it stays 0 each new notification replaces the one
     * still shown instead of stacking; it is public and static, so changing it affects all later
     * posts.
     */
    public static int notifyID = 0;
    /**
     * Channel name shown to users in the system notification settings for the channel created
     * below.
     */
    public static final String name = "EYOU";

    private static NotificationView instance = null;

    /**
     * Double-checked singleton that keeps only the context of the first call; later calls return
     * that same instance whatever context they pass.
     */
    public static NotificationView getInstance(Context context){
        if (instance == null) {
            synchronized (NotificationView.class) {
                if (instance == null) {
                    instance = new NotificationView(context);
                }
            }
        }
        return instance;
    }

    public NotificationView(Context mContext) {
        this.mContext = mContext;
    }

    /*8.0强制 创建渠道**/
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel(){
        // Channel id is resolved from a string resource by name, the same lookup
        // getChannelNotification uses, so the builder targets the channel registered here;
        // re-registering an existing id does not create a second channel.
        String id = mContext.getString(MResource.getIdByName(FacebookSdk.getApplicationContext(), "string", "default_notification_channel_id"));
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        getManager().createNotificationChannel(channel);
    }

    private NotificationManager getManager() {
        if (manager == null) {
            // Looked up once and cached so repeated posts reuse one manager.
            manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * 8.0渠道创建
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(Uri defaultSoundUri, PendingIntent pendingIntent,String message) {
        // Must match the id registered in createNotificationChannel, or the notification is posted
        // to a channel that does not exist.
        String id = mContext.getString(MResource.getIdByName(FacebookSdk.getApplicationContext(), "string", "default_notification_channel_id"));
        return new Notification.Builder(FacebookSdk.getApplicationContext(), id)
                /*设置通知标题**/
                .setContentTitle(mContext.getString(MResource.getIdByName(FacebookSdk.getApplicationContext(), "string", "app_name")))
                /*设置点击后可以取消**/
                .setAutoCancel(true)
                /*设置消息际的简短文本**/
                .setContentText(message)
                /*设置通知声音**/
                .setSound(defaultSoundUri)
                /*设置状态栏小图标**/
                .setSmallIcon(MResource.getIdByName(mContext, "drawable", "zalbezo"))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), MResource.getIdByName(mContext, "drawable", "app_icon")))
                .setContentIntent(pendingIntent);
    }

    /**
     * Pre-8.0 path with the same fields as getChannelNotification, but built with the context-only
     * constructor that carries no channel id.
     */
    public Notification.Builder getNotification(Uri defaultSoundUri,PendingIntent pendingIntent,String message) {
        return new Notification.Builder(mContext)
                /*设置通知标题**/
                .setContentTitle(mContext.getString(MResource.getIdByName(FacebookSdk.getApplicationContext(), "string","app_name")))
                /*设置点击后可以取消**/
                .setAutoCancel(true)
                /*设置消息标题的简短文本**/
                .setContentText(message)
                /*设置通知声音**/
                .setSound(defaultSoundUri)
                /*设置状态栏小图标**/
                .setSmallIcon(MResource.getIdByName(mContext, "drawable", "zalbezo"))
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), MResource.getIdByName(mContext, "drawable", "app_icon")))
                .setContentIntent(pendingIntent);
    }

    /**
     * android8.0以上版本需要添加Channel
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void sendNotification(Uri defaultSoundUri,PendingIntent pendingIntent,String message) {
        // On API 26+ the channel has to exist before notify, otherwise the platform does not show
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = getChannelNotification(defaultSoundUri, pendingIntent,message).build();
            getManager().notify(notifyID, notification);
        } else {
            notification = getNotification(defaultSoundUri, pendingIntent,message).build();
            getManager().notify(notifyID, notification);
        }
    }

}
