/*
 * An ImageView in its own WindowManager window that the user can drag with a finger. A move of
 * more than 5 px drags it. Releasing after a drag picks the nearer screen edge, saves that
 * position to FloatPrefs, posts a slide message and starts a one-second idle countdown. A tap
 * calls the click listener. All messages go to a handler on the main looper.
 */
package com.zalbezo.gp.floats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalbezo.gp.utils.MResource;

import java.util.Timer;
import java.util.TimerTask;

public class FloatView extends ImageView {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private float touchDownY;
    private float touchDownX;
    private float rawTouchX;
    private float rawTouchY;
    private Timer idleTimer,animTimer;
    private TimerTask idleTask ,animTask ;
    private FloatPrefs position;
    private boolean dragging,onRightSide,touching,clickEnabled,isNew;
    private boolean snapToEdge;
    private float animStartX ;
    private NoDuplicateClickListener clickListener;
    private boolean timerCancelled;
    private View contentView;
    private int normalImageRes;
    private int screenWidth;
    private Handler handler;

    public void setPointImage(){
        if(onRightSide){
            setImageResource(MResource.getIdByName(context, "drawable", "float_mainbtn_right_point"));
        }else{
            setImageResource(MResource.getIdByName(context,"drawable","float_mainbtn_left_point"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set for every event and checked by the idle task, so the countdown sends nothing while a
        // gesture is in progress.
        touching=true;
        snapToEdge=false;
        animStartX =0;
        rawTouchX =event.getRawX();
        rawTouchY=event.getRawY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                dragging=false;
                touchDownX =event.getX();
                touchDownY =event.getY();
                stopIdleTimer();
                // A new touch cancels both the pending countdown and any animation timer.
                stopAnimTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX= Math.abs((int)(event.getX()- touchDownX));
                int moveY= Math.abs((int)(event.getY()- touchDownY));
                // Coordinates are relative to this view, so a change of more than 5 px from the
                // touch-down point marks a drag rather than a tap.
                if(moveX>5||moveY>5){
                    dragging=true;
                    if(isNew){
                        setPointImage();
                    }else {
                        // While dragging, the image is the side-specific point image when isNew is
                        // set, otherwise normalImageRes.
                        setImageResource(normalImageRes);
                    }
                    updatePosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                touching=false;
                final int width = screenWidth;
                // Integer halving of the screen width; a release exactly at the center counts as
                // the left side.
                final float centerX = width/2;
                if(dragging){
                    snapToEdge =true;
                    final float originalXPos =touchDownX;
                    dragging=false;
                    if( rawTouchX <= centerX){ // happen on the left side
                        animStartX =rawTouchX -originalXPos;
                        rawTouchX =0;
                        onRightSide=false;
                    }else{
                        // On the right side, the raw finger x is recorded as the start, and the
                        // target lies past the right edge by the grab offset plus the view width.
                        animStartX= rawTouchX;
                        rawTouchX =width+originalXPos+contentView.getWidth();
                        onRightSide=true;
                    }
                    // In snap mode this only fixes y and posts a message, so the position below is
                    // saved right away.
                    updatePosition();
                    position.setFloatX(rawTouchX);
                    position.setFloatY(rawTouchY -touchDownY);
                    position.setRight(onRightSide);
                    startIdleTimer();
                }else{
                    if(isNew){
                        setPointImage();
                    }else {
                        setImageResource(normalImageRes);
                    }
                    if(clickListener!=null&&clickEnabled)
                        clickListener.onClick(this);
                }
                touchDownY =0;
                touchDownX =0;
                break;
        }
        return true;
    }

    public void setNoDuplicateClickListener(NoDuplicateClickListener clickListener) {
        this.clickListener = clickListener;
    }


    /**
     * A snap sets y, blocks clicks and posts message 2 after 16 ms. A drag moves the window so the
     * grabbed point stays under the finger.
     */
    private void updatePosition(){
        if (snapToEdge){
            clickEnabled=false;
            layoutParams.y=(int)(rawTouchY -touchDownY);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            },16);
        }else {
            layoutParams.x=(int)( rawTouchX -touchDownX);
            layoutParams.y=(int)(rawTouchY -touchDownY);
            windowManager.updateViewLayout(this,layoutParams);
        }
    }

    /**
     * After 1000 ms, sends message 0 unless a touch is in progress or stopIdleTimer ran.
     */
    public void startIdleTimer() {
        timerCancelled=false;
        idleTimer=new Timer();
        idleTask=new TimerTask() {
            @Override
            public void run() {
                if(!touching&&!timerCancelled)
                    handler.sendEmptyMessage(0);
            }
        };
        idleTimer.schedule(idleTask,1000);
    }

    public void stopIdleTimer() {
        // The flag is set first, so a task that is already running skips its message.
        timerCancelled=true;
        if(idleTimer!=null){
            idleTimer.cancel();
            idleTimer=null;
        }
        if(idleTask!=null){
            idleTask.cancel();
            idleTask=null;
        }
    }

    public void stopAnimTimer(){
        if(animTimer!=null){
            animTimer.cancel();
            animTimer=null;
        }
        if(animTask!=null){
            animTask.cancel();
            animTask=null;
        }
    }

    /**
     * Keeps the caller's wmParams as they are, so the caller sets the window type, flags and
     * gravity. The handler uses the main looper, so its messages run on the UI thread.
     */
    protected FloatView(Context context, WindowManager.LayoutParams wmParams, WindowManager windowManager) {
        super(context);
        this.context=context;
        this.contentView=this;
        this.windowManager=windowManager;
        layoutParams=wmParams;
        screenWidth=context.getResources().getDisplayMetrics().widthPixels;
        position=new FloatPrefs(context);
        handler=new Handler(Looper.getMainLooper());
    }

}
