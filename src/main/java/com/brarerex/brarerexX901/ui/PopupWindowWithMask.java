/*
 * Shows a popup of direction arrows that drives a remote device through the cloud bind manager.
 * Pressing an arrow disables the other arrows, writes an arrow-specific byte into a shared message
 * with code 0x49, and sends it at once. A timer started in showAtLocation reruns the same task
 * every 4000 ms, so the message is resent while the arrow stays held. Release sets the task id to
 * 0 so that later runs send nothing, and for some subdomains a delayed handler message sends
 * content 5. Dismissing stops the timer and may send one closing message.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PopupWindowWithMask extends PopupWindow {

    protected Context context;
    private ViewGroup vg;
    private String physicalDeviceId, subdomain;

    private final String TAG = PopupWindowWithMask.class.getSimpleName();
    private ImageView image_left, image_right, image_up, image_down;
    /**
     * Time of the last accepted press, in milliseconds. Presses within 400 ms of it are rejected.
     */
    private long lastDownTime;

    private ACDeviceMsg acDeviceMsg;

    private Timer timer;
    private Task timeTask;
    /**
     * Set from outside through setCurStatus. Only the value 10 changes what dismiss does.
     */
    private int curStatus;

    private final int WHAT_PAUSE = 1;

    /**
     * Must run before any arrow is touched, because the touch listener and the handler use the
     * acDeviceMsg and timeTask created here. Each call builds a new Timer, since a cancelled one
     * cannot be reused. The first run is immediate because the delay is 0.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        acDeviceMsg = new ACDeviceMsg();
        acDeviceMsg.setCode(0x49);

        timer = new Timer();
        timeTask = new Task();
        timer.schedule(timeTask, 0, 4000);

    }

    public PopupWindowWithMask(Context context, ViewGroup vg, String physicalDeviceId, String subdomain) {
        super(context);
        this.context = context;
        this.vg = vg;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        setContentView(initContentView());
        setHeight(initHeight());
        setWidth(initWidth());
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        // Gives the popup a background so that, together with setOutsideTouchable, touches outside
        // it can dismiss it.
        setBackgroundDrawable(new ColorDrawable());

    }

    public View initContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.window_direction, null);
        image_left = view.findViewById(R.id.image_left);
        image_right =  view.findViewById(R.id.image_right);
        image_up =  view.findViewById(R.id.image_up);
        image_down = view.findViewById(R.id.image_down);
        image_down.setImageResource(R.drawable.map_aty_dir_down);
        setListener();
        return view;
    }

    public void setListener() {
        // Each arrow gets its own listener instance. The down arrow gets none here.
        image_left.setOnTouchListener(new MyTouchListener());
        image_right.setOnTouchListener(new MyTouchListener());
        image_up.setOnTouchListener(new MyTouchListener());

    }

    public void setAllUnEnable() {
        image_left.setEnabled(false);
        image_right.setEnabled(false);
        image_up.setEnabled(false);
        image_down.setEnabled(false);
    }

    public void setAllEnable() {
        image_left.setEnabled(true);
        image_right.setEnabled(true);
        image_up.setEnabled(true);
        image_down.setEnabled(true);
    }

    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the pressed arrow stays enabled, and it shows as selected while held.
                setAllUnEnable();
                v.setEnabled(true);
                v.setSelected(true);

                MyLog.e(TAG, "onTouch  MotionEvent.ACTION_DOWN System.currentTimeMillis()-lastDownTime<400  " + (System.currentTimeMillis() - lastDownTime < 400));
                // Ignore presses that follow the previous one too quickly
                if (System.currentTimeMillis() - lastDownTime < 400) {
                    // Returning false drops the rest of this gesture, so no ACTION_UP reaches this
                    // listener for it. Example: an accepted press at 1000 ms and another at 1300
                    // ms give 300 < 400, so the second is dropped and lastDownTime stays 1000. A
                    // press at 1450 ms is then accepted.
                    v.setSelected(false);
                    setAllEnable();
                    return false;
                }
                lastDownTime = System.currentTimeMillis();

                // Sends immediately on this thread. The timer keeps calling the same task instance
                // every 4000 ms with this id.
                timeTask.setId(v.getId());
                timeTask.run();

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setAllEnable();
                v.setSelected(false);
                // Id 0 makes run return before sending, so this call and later timer ticks send
                // nothing.
                timeTask.setId(0);
                timeTask.run();

                if (subdomain.equals("ilifex782") || subdomain.equals("ilifex785")
                        || subdomain.equals("ilifex786") || subdomain.equals("ilifex787")
                        || subdomain.equals("ilifex790") || subdomain.equals("ilifex800")
                        || subdomain.equals("ilifex900") || subdomain.equals("ilifex910")) {
                    // For these subdomains only, content 5 is sent through the handler 300 ms
                    // after release.
                    handler.sendEmptyMessageDelayed(WHAT_PAUSE, 300);
                }
                MyLog.e(TAG, "Action onTouch UP==:");

            }
            return true;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the popup. It reuses acDeviceMsg and
     * overwrites its content.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_PAUSE) {
                acDeviceMsg.setContent(new byte[]{5});
                sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);

            }
        }
    };

    public int initHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int initWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }


    public void sendToDeviceWithOption(ACDeviceMsg msg, final String physicalDeviceId) {
        // On success the callback logs the first reply byte when the reply code is 0x49. On
        // failure it shows an error toast with the error code.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2,
                new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg output) {
                        if (output.getCode() == 0x49) {
                            byte[] content = output.getContent();
                            MyLog.e(TAG, "Action sendToDeviceWithOption==:" + content[0]);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                }
        );
    }

    @Override
    public void dismiss() {
        super.dismiss();
        MyLog.e(TAG, "Action dismiss==:" + curStatus);
        // A status of 10 sends a separate message with code 0x46 and content 0x02, leaving
        // acDeviceMsg untouched.
        if (curStatus == 10)
            sendToDeviceWithOption(new ACDeviceMsg(0x46, new byte[]{0x02}), physicalDeviceId);
        // timer is null if the popup was never shown through showAtLocation.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setCurStatus(int curStatus) {
        this.curStatus = curStatus;
    }

    class Task extends TimerTask {
        int resId;

        public Task() {
            this.resId = 0;
        }

        public void setId(int resId) {
            this.resId = resId;
        }

        @Override
        public void run() {
            MyLog.e(TAG, "running==:");
            // Timer ticks with no arrow held end here and send nothing.
            if (resId == 0) return;
            // An id that matches no case keeps the previous content and still sends it.
            switch (resId) {
                case R.id.image_left:
                    acDeviceMsg.setContent(new byte[]{3});
                    break;
                case R.id.image_right:
                    acDeviceMsg.setContent(new byte[]{4});
                    break;
                case R.id.image_up:
                    acDeviceMsg.setContent(new byte[]{1});
                    break;
                case R.id.image_down:
                    acDeviceMsg.setContent(new byte[]{2});
                    break;
            }
            sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
            MyLog.e(TAG, "Action Task==:" + acDeviceMsg.getContent()[0]);

        }
    }
}
