/*
 * Runs a background Timer that passes the user details from the latest valid start intent to a
 * PayOrderManager right away and then every ten minutes. Each valid start cancels the previous
 * timer and begins a new schedule, and destroying the service cancels it. Binding is not
 * supported.
 */
package com.zalbezo.gp.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalbezo.gp.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class EYOUService extends Service{
    private Context context;
    PayOrderManager reporter;

    private String userId;
    private String lnId;
    private String serverId;
    private String customText;

    private Timer timer;
    private TimerTask timerTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        context = this;

    	reporter = new PayOrderManager(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret;
        // A null intent comes when the system restarts this sticky service after killing it, since
        // the default onStartCommand result asks for a restart; nothing is scheduled then.
        if(intent == null) {
            ret = super.onStartCommand(intent, flags, startId);
        } else {
            userId = intent.getStringExtra("uid");
            lnId =  intent.getStringExtra("lnid");
            serverId =  intent.getStringExtra("serverid");
            customText =  intent.getStringExtra("cText");
            // Without both uid and lnid no schedule starts or changes, though the fields are
            // already overwritten; serverid and cText may be null.
            if(userId == null || lnId == null) {
                ret = super.onStartCommand(intent, flags, startId);
            } else {
                // Cancelling first keeps a single timer alive, so repeated starts do not stack
                // reports.
                if(timer != null && timerTask != null) {
                    timerTask.cancel();
                    timer.cancel();
                    timer = null;
                    timerTask = null;
                }
                if (timer == null) {
                    LogUtil.i("创建timer");
                    timer = new Timer();
                    // Scheduled with delay 0 and period 600000 ms, so the first run happens at
                    // once on the timer thread and then every 10 minutes (600000 / 60000).
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateNowStr = sdf.format(calendar.getTime());
                            LogUtil.v("当前时间: " + dateNowStr);

                            if (reporter != null) {
                                // Reads the fields at run time, so it sends whatever the most
                                // recent start stored.
                                reporter.setUserInfo(userId, lnId, serverId, customText);
                            }
                        }
                    };
                    // report every 10 minutes
                    timer.schedule(timerTask, 0, 600000);
                }

                ret = super.onStartCommand(intent, flags, startId);
            }
        }

        return  ret;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.v("service onDestroy");
        // Both are cancelled so that no report fires after the service is gone.
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

}
