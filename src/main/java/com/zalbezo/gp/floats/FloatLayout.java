/*
 * A draggable floating button shown in its own WindowManager window, placed at a position restored
 * from FloatPrefs. Touch-down stops an idle countdown. A move of more than 5 px drags the window
 * under the finger. Releasing after a drag slides the window to the nearer screen edge, one frame
 * per main-thread message, and saves the new position; a plain tap calls the click listener. Once
 * the slide ends, the idle countdown restarts. When it fires with no touch in progress, a
 * half-hide animation plays, and the next touch event plays its reverse.
 */
package com.zalbezo.gp.floats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.SpUtil;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class FloatLayout extends FrameLayout {
    /**
     * Set once the half-hide animation has played; showNewMark uses it to choose a side-specific
     * drawable over the plain one.
     */
    private boolean animationEnded;
    private int animFrames;
    private int animStep;
    /**
     * Window x where the snap slide starts; the slide ends at animStartX minus animDistance.
     */
    private float animStartX;
    private float animDistance;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private float touchDownY;
    private float touchDownX;
    private float rawTouchX;
    private float rawTouchY;
    private Timer idleTimer;
    private TimerTask idleTask;
    private FloatPrefs position;
    /**
     * clickEnabled is false from the start of a snap slide until its final frame message, so taps
     * during the slide are ignored.
     */
    private boolean dragging= false,onRightSide=false,touching=false,clickEnabled=true,isNew,snapToEdge,timerCancelled;
    private View floatView;
    private LinearLayout mainButton;
    private Animation halfLeftAnim, reHalfLeftAnim, halfRightAnim, reHalfRightAnim;
    private NoDuplicateClickListener clickListener;
    private View contentView;
    /**
     * A full-screen-width slide takes 2*speedFactor frames: 24 in portrait and 40 in landscape.
     */
    private int speedFactor;
    private int screenWidth;
    /**
     * True while a half-hide animation is showing; the next touch event plays the reverse
     * animation and clears it.
     */
    private boolean pendingAnimation=false;

    /**
     * Bound to the main looper, so window and view updates run on the UI thread. The idle
     * TimerTask runs on its own thread and only sends messages here: 1 plays the half-hide, 2
     * advances the snap slide one frame, and 3 shows the new mark.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    animationEnded=true;
                    if(onRightSide){
                        pendingAnimation=true;
                        mainButton.startAnimation(halfRightAnim);
                    }else{
                        pendingAnimation=true;
                        mainButton.startAnimation(halfLeftAnim);
                    }
                    break;
                case 2:
                    // The last frame leaves animStep at animFrames+1 and posts once more; that
                    // extra message re-enables clicks and then takes the else branch.
                    if(animStep==animFrames+1){
                        clickEnabled=true;
                    }
                    // For example, in portrait (factor 12) on a 1080 px screen, a 540 px slide
                    // gives (int)(2*12*540/1080) = 12 frames.
                    animFrames=(int)(2*speedFactor*Math.abs(animDistance)/screenWidth);
                    if(animStep<=animFrames){
                        // Linear interpolation: when animStep equals animFrames, x equals
                        // animStartX - animDistance, which is the edge target held in rawTouchX.
                        layoutParams.x=(int) (animStartX-animDistance*animStep/animFrames);
                        windowManager.updateViewLayout(floatView,layoutParams);
                        animStep++;
                        // The 16 ms delay gives about 60 slide steps per second.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(2);
                            }
                        },16);
                    }else{
                        // Slide finished: restart the idle countdown so the button half-hides
                        // again.
                        startIdleTimer();
                    }
                    break;
                case 3:
                    showNewMark();
                    break;
            }
        }
    };

    /**
     * Persists the flag under "isnew". Before the first half-hide it shows the plain drawable;
     * after that it shows the point drawable for the current side.
     */
    public void  showNewMark(){
        SpUtil.put(context, "isnew", true);
        this.isNew=true;
        if(animationEnded){
            if(onRightSide){
                mainButton.setBackgroundResource(MResource.getIdByName(context, "drawable", "float_mainbtn_right_point"));
            }else{
                mainButton.setBackgroundResource(MResource.getIdByName(context,"drawable","float_mainbtn_left_point"));
            }
        }else{
            mainButton.setBackgroundResource(MResource.getIdByName(context,"drawable","float_mainbtn"));
        }
    }

    public void setPointBackground(){
        if(onRightSide){
            mainButton.setBackgroundResource(MResource.getIdByName(context,"drawable","float_mainbtn_right_point"));
        }else{
            mainButton.setBackgroundResource(MResource.getIdByName(context,"drawable","float_mainbtn_left_point"));
        }
    }

    public void setNormalBackground(){
        mainButton.setBackgroundResource(MResource.getIdByName(context,"drawable","float_mainbtn"));
    }

    public void clearNewMark(){
        isNew=false;
        SpUtil.put(context,"isnew",false);
    }

    /**
     * The caller's wmParams object is changed in place and kept as layoutParams, so every later
     * updateViewLayout moves this same window.
     */
    public FloatLayout(Context context, WindowManager.LayoutParams wmParams, WindowManager windowManager) {
        super(context);
        this.context=context;
        this.floatView=this;
        this.windowManager=windowManager;
            contentView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "float_window"), this);
            mainButton = (LinearLayout) contentView.findViewById(MResource.getIdByName(context, "id", "ll_float_main_btn"));
        layoutParams=wmParams;
        dragging=false;
        if(context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            speedFactor=20;
        }else if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            speedFactor=12;
        }
        getStatusBarHeight(context);
        screenWidth=context.getResources().getDisplayMetrics().widthPixels;
        position=new FloatPrefs(context);
        wmParams.type= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        wmParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the windows below. Not touch-modal, so touches
        // outside the button reach other windows.
        wmParams.flags = wmParams.flags |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                |WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner. These
        // match the raw touch coordinates used in onTouchEvent.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x=(int)position.getFloatX();
        wmParams.y=(int)position.getFloatY();
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        halfLeftAnim= AnimationUtils.loadAnimation(context,MResource.getIdByName(context,"anim","widget_half_left"));
        reHalfLeftAnim=AnimationUtils.loadAnimation(context,MResource.getIdByName(context,"anim","widget_re_half_left"));
        halfRightAnim=AnimationUtils.loadAnimation(context,MResource.getIdByName(context,"anim","widget_half_right"));
        reHalfRightAnim=AnimationUtils.loadAnimation(context,MResource.getIdByName(context,"anim","widget_re_half_right"));
        onRightSide=position.isRight();
        // Starts the first countdown, so the button half-hides shortly after being shown if it is
        // not touched.
        startIdleTimer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set on every event, so the idle task does not half-hide the button mid-gesture; it is
        // cleared only on ACTION_UP.
        touching=true;
        snapToEdge=false;
        animStartX =0;
        rawTouchX =event.getRawX();
        rawTouchY=event.getRawY();
        if(pendingAnimation){
            pendingAnimation=false;
            mainButton.startAnimation(onRightSide?reHalfRightAnim:reHalfLeftAnim);
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                dragging=false;
                touchDownX =event.getX();
                touchDownY =event.getY();
                stopIdleTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                // getX and getY are relative to this view, so they stay near the touch-down point
                // while the window follows the finger. A change of more than 5 px on either axis
                // marks a drag rather than a tap.
                int moveX= Math.abs((int)(event.getX()- touchDownX));
                int moveY= Math.abs((int)(event.getY()- touchDownY));
                if(moveX>5||moveY>5){
                    dragging=true;
                    if(isNew){
                        setPointBackground();
                    }
                    updatePosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                touching=false;
                final int width = screenWidth;
                // Integer halving: on a 1080 px wide screen the center is 540, and a release at
                // raw x 540 counts as the left side.
                final float centerX = width/2;
                if(dragging){
                    snapToEdge =true;
                    final float originalXPos =touchDownX;
                    dragging=false;
                    if( rawTouchX <= centerX){ // happen on the left side
                        // The current window x (raw x minus the grab offset) becomes the slide
                        // start, and the target x of 0 is stored in rawTouchX.
                        animStartX =rawTouchX -originalXPos;
                        rawTouchX =0;
                        onRightSide=false;
                    }else{
                        animStartX= rawTouchX -originalXPos;
                        // The target lies past the right screen edge by the grab offset plus the
                        // view width.
                        rawTouchX =width+originalXPos+floatView.getWidth();
                        onRightSide=true;
                    }
                    // The position is saved before the slide runs, so the stored x is the edge
                    // target.
                    position.setFloatX(rawTouchX);
                    position.setFloatY(rawTouchY -touchDownY);
                    position.setRight(onRightSide);
                    updatePosition();
                }else{
                    if(isNew){
                        setPointBackground();
                    }
                    // Suppressed while clickEnabled is false, that is, during a snap slide.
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
     * In snap mode this fixes y and schedules the first slide frame; otherwise it moves the window
     * at once.
     */
    private void updatePosition(){
        if (snapToEdge){
            clickEnabled=false;
            animDistance= animStartX - rawTouchX;
            animStep=0;
            layoutParams.y=(int)(rawTouchY -touchDownY);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            },16);
        }else {
            // Subtracting the touch-down offsets keeps the grabbed point of the button under the
            // finger.
            layoutParams.x=(int)( rawTouchX -touchDownX);
            layoutParams.y=(int)(rawTouchY -touchDownY);
            windowManager.updateViewLayout(this,layoutParams);
        }
    }

    /**
     * Cancels any pending countdown first, so repeated calls leave a single task; after 20 ms it
     * sends message 1 unless a touch is in progress or the timer was stopped.
     */
    public void startIdleTimer() {
        stopIdleTimer();
        timerCancelled=false;
        idleTimer=new Timer();
        idleTask=new TimerTask() {
            @Override
            public void run() {
                if(!touching&&!timerCancelled)
                    handler.sendEmptyMessage(1);
            }
        };
        idleTimer.schedule(idleTask,20);
    }

    public void stopIdleTimer() {
        // The flag is set first, so a task that is already running skips sending its message.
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

    /**
     * Pauses the half-hide while a popup is shown; onPopupDismiss resumes it.
     */
    public void onPopupShow() {
        stopIdleTimer();
    }

    public void onPopupDismiss() {
        startIdleTimer();
    }

    public void release() {
        stopIdleTimer();
        // Drops all pending messages and runnables, including queued slide frames, so nothing
        // moves the window after release.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the platform's internal status_bar_height dimension by reflection and converts it to
     * pixels; returns -1 if any step throws.
     */
    public static int getStatusBarHeight(Context context) {
        Class cls;
        int statusHeight = -1;
        try {
            cls = Class.forName("com.android.internal.R$dimen");
            Object obj = cls.newInstance();
            Field field = cls.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

}
