/*
 * Turns a ZENTELIN_CLOCK alarm broadcast into a status-bar notification, using the id, title and
 * content extras set when the alarm was scheduled. Tapping the notification opens the game's
 * launch intent, and because the id is reused as the notification id, removeLocalNotification can
 * cancel it.
 */
package cn.zentelin.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.zalbezo.blackiron.R;

public class AppBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("debug", intent.getAction());
		if("ZENTELIN_CLOCK".equals(intent.getAction())){
			Log.d("zentelin", "通知推送到达");
			Bundle localBundle = intent.getExtras();
			
			int id = localBundle.getInt("id");
			String title = localBundle.getString("title");
			String content = localBundle.getString("content");
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(title).setSmallIcon(R.drawable.push_small)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.push))
					.setWhen(System.currentTimeMillis())
					//设置点击消息后自动消失
					.setAutoCancel(true)
					.setContentText(content);
	
			// Looks up the launch intent by a fixed package name, not by the packageName extra.
			Intent mesIntent = context.getPackageManager()
					.getLaunchIntentForPackage("com.zalbezo.blackiron");
			// Using the id as request code keeps each notification's tap intent separate.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, id, mesIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(pendingIntent);		
			notificationManager.notify(id, builder.build());
		}
		
	}
}
