/*
 * Shows a cleaning robot's live state and sends it mode commands: either an animation or a drawn
 * map of cleaned points, plus status, battery, area and time. On focus gain the activity sizes a
 * bitmap to the map view, subscribes to property pushes and to the "clean_realtime" class data,
 * and pages stored history with getRealTimeMap. Decoded points collect in pointList as (x, y,
 * status) triples, with running bounds in xMin..yMax, and drawMap renders them. Status replies,
 * property pushes and fetchCurrentProperty all end in setStatus, which picks the animation or the
 * map and updates the controls. Taps build one-byte 0x46 commands whose replies feed back into
 * setStatus.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACClassDataMgr;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.RealTimeMapInfo;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.AlertDialogUtils;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapActivity_790 extends BaseActivity implements View.OnClickListener {

    /**
     * Suffixes for SharedPreferences keys. setStatus prefixes each with physicalId, so every
     * device keeps its own battery, suction and mop values.
     */
    public static final String KEY_BATTERY_LEVEL = "KEY_BATTERY_LEVEL";
    public static final String KEY_IS_MAX = "KEY_IS_MAX";
    public static final String KEY_MOP_FORCE = "KEY_MOP_FORCE";

    private final String TAG = MapActivity_790.class.getSimpleName();

    private ImageView image_back, image_start, imageView, image_gif,
            image_setting, image_keyPoint, image_recharge, image_clock, image_control;

    private TextView image_battery, tv_status, tv_area, tv_time, tv_start, tv_recharge, tv_keyPoint;

    private RelativeLayout tab_start, tab_recharge, tab_keyPoint, relativeLayout;
    /**
     * canvas
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * realMap
     */

    int xMin = 0;
    /**
     * Bounding box of all decoded map points, excluding status-4 points. All four start at 0, so
     * the box always contains the origin; drawMap derives cell size and centering from it.
     */
    int xMax = 0;
    int yMin = 0;
    int yMax = 0;

    /**
     * 设备状态相应的boolean值
     */
    boolean isWork;
    /**
     * 是否有预约
     */
    boolean hasAppoint;
    /**
     * 吸力是否为最大模式
     */
    private boolean isMaxMode;
    private String physicalId;
    private String subdomain;
    private long deviceId;
    private LinearLayout ll_map;

    private PopupWindow errorPopup;

    private ACClassDataMgr.ClassDataReceiver dataReceiver;
    private ACDeviceDataMgr.PropertyReceiver propertyReceiver;


    private Context context;
    private Gson gson;
    /**
     * 设备状态改变时值相应的改变
     */
    int errorCode, curStatus, batteryNo, mopForce;
    /**
     * 清扫面积
     */
    int cleanArea;
    /**
     * 工作时长
     */
    int workTime;
    /**
     * Flags that stop setStatus from restarting the animation or map already on screen. showGif
     * and showMap call resetAll before setting one, so at most one is true at a time.
     */
    private boolean isShowMap, isKeyPointGif, isRechargeGif, isStandbyGif, isAlongWallGif;


    /**
     * 当前页码
     */
    int pageNo;

    // 拖拉图片模式
    final int NONE = 1;
    /**
     * Touch modes for MyTouchListener: DRAG is set on the first finger down, ZOOM only when a
     * second finger starts more than 10 px away, and NONE after any extra finger lifts.
     */
    final int DRAG = 2;// 拖动
    final int ZOOM = 3;// 缩放
    int mode = NONE;
    /**
     * 地图视图的宽高
     */
    int width, height;
    private View anchorView;
    AlertDialog alertDialog;

    /**
     * Selectors passed to showGif. setStatus uses four of them; TAG_RANDOM is only reachable
     * through a direct showGif call.
     */
    private final int TAG_KEY_POINT = 1;
    private final int TAG_RECHARGE = 2;
    private final int TAG_STAND_BY = 3;
    private final int TAG_RANDOM = 4;
    private final int TAG_ALONG_WALL = 5;


    /**
     * 地图的变换矩阵
     */
    Matrix matrix = new Matrix();
    float[] values;
    StringBuilder sb;

    private Paint paint;

    //按下的点
    PointF downPoint = new PointF();
    /**
     * 拖动的方向
     */
    float dragX, dragY;
    /**
     * 原始平移状况
     */
    float originalX, originalY;
    /**
     * Pixel size of one map cell. drawMap recomputes it on each draw, kept between 1 and 10, and
     * uses it for point stroke width and the current-position circle radius.
     */
    int SPACE = 10;
    /**
     * 绘制的区域的边界
     */
    Rect rect;
    /**
     * 颜色队列
     */
    ArrayList<Integer> colors;
    /**
     * point 队列
     */
    ArrayList<Integer> pointList;
    /* 控制界面 */
    private PopupWindowWithMask popWnd_control;
    /**
     * Per-axis candidate cell sizes. When a span is 0, drawMap does not reassign the value, so the
     * previous one (initially 10) is used.
     */
    int xSpace = 10, ySpace = 10;
    /* 发送给设备的控制命令 */
    private ACDeviceMsg mAcDevMsg;
    /**
     * 上一个当前位置点的状态索引
     */
    int lastCurPosition = -1;
    /**
     * Map coordinates of the latest status-0 point from the real-time stream. drawMap marks it
     * with a yellow circle.
     */
    Point curPoint = new Point();
    /**
     * 缩放等级
     */
    float scale = 1.0f, originalScale = 1.0f;
    /**
     * Finger distance when the pinch began. The ratio of the current distance to this value, times
     * originalScale, gives the new scale.
     */
    float oriDis = 1f;
    /**
     * 用于校验设备返回的命令与发送的命令是否一致
     */
    byte sendByte;


    /**
     * Call order matters: getDeviceInfo sets context, physicalId and subdomain, which initView
     * uses to build popWnd_control. initView creates the views that setListener attaches to.
     * initReceiver only builds the receiver objects; they are registered later, on focus gain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_790);
        getDeviceInfo();
        initView();
        setListener();
        initReceiver();
    }


    /**
     * Re-queries the reservation flags and device status on each resume, so changes made in other
     * screens (clock, settings) show on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getClockInfo();
        getDevStatus();
    }

    /**
     * The map view only has its laid-out size once the window has focus, so the drawing bitmap is
     * created here. width == 0 ensures it is created once. Each focus gain sends 0x4D with 1 and
     * re-subscribes; each focus loss sends 0x4D with 0 and drops the property receiver.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            upLoadMsg((byte) 1);
            if (width == 0) {
                width = imageView.getWidth();
                height = imageView.getHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).copy(
                        Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(bitmap);
            }
            registerPropertyReceiver();
            subscribeRealTimeMap();
            getRealTimeMap();
        } else {
            upLoadMsg((byte) 0);
            AC.deviceDataMgr().unregisterPropertyReceiver(propertyReceiver);
        }
    }


    /**
     * Fetches stored map records one page per request. pageNo is incremented before sending, so
     * the first request asks for page 1. A page of exactly 1000 records triggers a recursive
     * request for the next page. A shorter, non-empty page ends the chain with drawMap and
     * setTimeAndArea. An empty or null page, or an error, ends it without drawing.
     */
    public void getRealTimeMap() {
        ACMsg msg = new ACMsg();
        pageNo++;
        msg.setName("searchCleanRealTimeMore");
        msg.put("device_id", deviceId);
        msg.put("pageNo", pageNo);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg operationResult) {
                ArrayList<ACObject> arrayList = (ArrayList<ACObject>) operationResult.get("data");
                if (arrayList != null && arrayList.size() > 0) {
                    for (int j = 0; j < arrayList.size(); j++) {
                        byte[] bytes = Base64.decode(arrayList.get(j).getString("clean_data"), Base64.DEFAULT);
                        if (bytes != null) {
                            /**
                             * 前两个字节为清扫面积，第三、四个字节为工作时长
                             */
                            if (j == arrayList.size() - 1) {
                                // Area and time are taken only from the last record of the page.
                                // Earlier records add points but do not change the totals.
                                byte[] areaAndTime = new byte[]{bytes[0], bytes[1]};
                                byte[] time = new byte[]{bytes[2], bytes[3]};
                                workTime = DataUtils.bytesToInt2(time, 0);
                                cleanArea = DataUtils.bytesToInt2(areaAndTime, 0);
                            }
                            // 每个点占5个字节：x(2) y(2) 状态(1)
                            for (int i = 8; i < bytes.length; i += 5) {
                                int x = -DataUtils.bytesToInt(new byte[]{bytes[i - 4], bytes[i - 3]}, 0);
                                int y = DataUtils.bytesToInt(new byte[]{bytes[i - 2], bytes[i - 1]}, 0);
                                int status = DataUtils.bytesToInt2(new byte[]{0, bytes[i]}, 0);
                                // In history, status 0 becomes 2, so it is drawn as an ordinary
                                // point rather than treated as the live position. Status-4 points
                                // are dropped entirely: they are neither added nor counted in the
                                // bounds.
                                if (status == 0) {
                                    status = 2;//历史数据中状态为0的点按2处理
                                }
                                if (status != 4) {
                                    xMin = x < xMin ? x : xMin;
                                    xMax = x > xMax ? x : xMax;
                                    yMin = y < yMin ? y : yMin;
                                    yMax = y > yMax ? y : yMax;

                                    pointList.add(x);
                                    pointList.add(y);
                                    pointList.add(status);
                                }
                            }
                        }
                    }
                    // A page of exactly 1000 records is taken to mean more pages may follow.
                    if (arrayList.size() == 1000) {
                        getRealTimeMap();
                    } else {
                        drawMap();
                        setTimeAndArea();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap e = " + e.toString());
            }
        });
    }

    /**
     * Subscribes with a 15 passed as the third argument, and only registers dataReceiver after the
     * subscription succeeds. On error the receiver is never registered and no live points arrive.
     */
    private void subscribeRealTimeMap() {
        Map<String, Object> devices = new HashMap<>();
        devices.put("device_id", deviceId);
        AC.classDataMgr().subscribe("clean_realtime", devices, 15, new VoidCallback() {
            @Override
            public void success() {
                AC.classDataMgr().registerDataReceiver(dataReceiver);
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "subscribeRealTimeMap error " + e.toString());
            }
        });
    }

    private void initReceiver() {
        // Property pushes arrive as JSON shaped like PropertyInfo. The isDestroyed check keeps
        // decodePropertyInfo from touching views after the activity is gone.
        propertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String deviceId, long timeInMillisecond, String message) {
                MyLog.e(TAG, "onPropertyReceive ==== " + message);
                if (!isDestroyed()) {
                    PropertyInfo propertyInfo = gson.fromJson(message, PropertyInfo.class);
                    decodePropertyInfo(propertyInfo);
                }
            }
        };

        // Handles live map chunks. The byte layout matches the history records, but here every
        // chunk updates area and time. Status-4 points are still appended, so that drawMap can
        // clear the map when it reaches them, though they are left out of the bounds. Each chunk
        // triggers an immediate redraw.
        dataReceiver = new ACClassDataMgr.ClassDataReceiver() {
            @Override
            public void onReceive(String className, int action, String content) {
                MyLog.e(TAG, "onReceive s1 = " + content);
                String cleanData = gson.fromJson(content, RealTimeMapInfo.class).getClean_data();
                if (!TextUtils.isEmpty(cleanData)) {
                    byte[] bytes = Base64.decode(cleanData, Base64.DEFAULT);
                    if (bytes == null) {
                        return;
                    }
                    /**
                     * 前两个字节为清扫面积，第三、四个字节为工作时长
                     */
                    byte[] areaAndTime = new byte[]{bytes[0], bytes[1]};
                    byte[] time = new byte[]{bytes[2], bytes[3]};
                    workTime = DataUtils.bytesToInt2(time, 0);
                    cleanArea = DataUtils.bytesToInt2(areaAndTime, 0);
                    for (int i = 8; i < bytes.length; i += 5) {
                        int x = -DataUtils.bytesToInt(new byte[]{bytes[i - 4], bytes[i - 3]}, 0);
                        int y = DataUtils.bytesToInt(new byte[]{bytes[i - 2], bytes[i - 1]}, 0);
                        int status = DataUtils.bytesToInt2(new byte[]{0, bytes[i]}, 0);
                        if (status != 4) {
                            xMin = x < xMin ? x : xMin;
                            xMax = x > xMax ? x : xMax;
                            yMin = y < yMin ? y : yMin;
                            yMax = y > yMax ? y : yMax;
                        }
                        /* add array */
                        pointList.add(x);
                        pointList.add(y);
                        pointList.add(status);
                        // Keeps only one live-position marker. The previous status-0 entry is
                        // rewritten to 2. Example: a first 0 point stored at indices 0..2 sets
                        // lastCurPosition = 2; the next one at 3..5 sets index 2 to 2 and
                        // lastCurPosition = 5.
                        if (status == 0) {
                            if (lastCurPosition == -1) {
                                lastCurPosition = pointList.size() - 1;
                            } else {
                                pointList.set(lastCurPosition, 2);
                                lastCurPosition = pointList.size() - 1;
                            }
                            curPoint.set(x, y);
                        }
                    }
                    drawMap();
                    setTimeAndArea();
                }
            }
        };
    }

    /**
     * The property receiver is registered only after subscribeProperty succeeds. A failure is
     * silent, and status then relies on polling in getDevStatus.
     */
    private void registerPropertyReceiver() {
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(propertyReceiver);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Builds a fresh content view on each call and reuses the single errorPopup created in
     * initView. The popup is neither focusable nor dismissed by outside touches, so only its
     * delete icon, onBackPressed, onStop or an error code of 0 closes it.
     */
    private void showErrorPopup(int errCode) {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.popup_error, null);
        initErrorPopup(errCode, contentView);
        errorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorPopup.setContentView(contentView);
        errorPopup.setOutsideTouchable(false);
        errorPopup.setFocusable(false);
        errorPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        errorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        errorPopup.showAsDropDown(anchorView);
    }

    public void initErrorPopup(int err, View contentView) {
        TextView tv_error = (TextView) contentView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) contentView.findViewById(R.id.image_delete);
        DeviceUtils.setErroeText(context, err, tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorPopup != null) {
                    errorPopup.dismiss();
                }
            }
        });
    }

    /**
     * Polls status with command 0x41. Reply bytes: 0 is work status, 3 is suction (1 means max), 4
     * is mop force, 5 is battery and 8 is the error code. A non-zero error opens the popup if it
     * is not already showing, and 0 closes it. If the request fails with error code 1993, it falls
     * back to the cloud's last reported properties.
     */
    public void getDevStatus() {
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x41, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(final ACDeviceMsg acDeviceMsg) {
                        final byte[] bytes = acDeviceMsg.getContent();
                        if (bytes != null) {
                            errorCode = bytes[8];
                            curStatus = bytes[0];
                            batteryNo = bytes[5];
                            mopForce = bytes[4];
                            isMaxMode = bytes[3] == 1;
                            setStatus(curStatus, batteryNo, mopForce, isMaxMode);
                            /* 设置工作时间和清扫面积 */
                            setTimeAndArea();
                            if (errorCode != 0) {
                                if (errorPopup != null) {
                                    if (!errorPopup.isShowing()) {
                                        showErrorPopup(errorCode);
                                    }
                                }
                            } else {
                                if (errorPopup != null) {
                                    if (errorPopup.isShowing()) {
                                        errorPopup.dismiss();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        if (e.getErrorCode() == 1993) {
                            fetchCurrentProperty();
                        }
                    }
                });
    }

    /**
     * Reads the last stored property snapshot and decodes it like a pushed one. Null JSON, a null
     * parse result or a destroyed activity are ignored.
     */
    public void fetchCurrentProperty() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String json) {
                if (json != null && !isDestroyed()) {
                    PropertyInfo propertyInfo = gson.fromJson(json, PropertyInfo.class);
                    if (propertyInfo != null) {
                        decodePropertyInfo(propertyInfo);
                    }

                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "fetchCurrentProperty  e = " + e.toString());
            }
        });
    }

    /**
     * Applies a property snapshot: copies error, battery, work status, suction and mop fields into
     * the shared state, refreshes the UI, and shows or clears the error popup by the same rule as
     * getDevStatus. It then closes the control popup if the new status no longer allows manual
     * control.
     */
    public void decodePropertyInfo(PropertyInfo propertyInfo) {
        errorCode = propertyInfo.getError_info();
        batteryNo = propertyInfo.getBattery_level();
        curStatus = propertyInfo.getWork_pattern();
        isMaxMode = propertyInfo.getVacuum_cleaning() == 1;
        mopForce = propertyInfo.getCleaning_cleaning();
        setStatus(curStatus, batteryNo, mopForce, isMaxMode);
        /* 设置工作时间和清扫面积 */
        setTimeAndArea();
        //解析错误码并 dialog
        if (errorCode != 0) {
            if (errorPopup != null) {
                if (!errorPopup.isShowing()) {
                    showErrorPopup(errorCode);
                }
            }
        } else {
            if (errorPopup != null) {
                if (errorPopup.isShowing()) {
                    errorPopup.dismiss();
                }
            }
        }
        //隐藏控制界面的视图
        hidePopControl();
    }

    /**
     * Central UI update for a status code. A batteryNo of -1 skips the battery text and the three
     * SharedPreferences writes; command replies pass -1 because they carry no battery. Status 8,
     * 5, 2/12 and 4 select an animation and 6 selects the map, each started only if not already
     * showing. Any other code leaves the current view as it is. The control button is enabled only
     * for 2, 10 and 12.
     */
    public void setStatus(int curStatus, int batteryNo, int mopForce, boolean isMaxMode) {
        if (!isDestroyed()) {
            isWork = isWork(curStatus);
            tv_status.setText(DeviceUtils.getStatusStr(context, curStatus, errorCode));
            image_start.setSelected(isWork);
            tv_start.setSelected(isWork);
            tv_start.setText(getString(isWork ? R.string.map_aty_stop_clean : R.string.map_aty_start_clean));
            image_keyPoint.setSelected(curStatus == 5);
            tv_keyPoint.setSelected(curStatus == 5);
            image_recharge.setSelected(curStatus == 8);
            tv_recharge.setSelected(curStatus == 8);
            if (batteryNo != -1) {
                image_battery.setText(batteryNo + "%");
                // The persisted values are keyed by physicalId plus a suffix; setStatus only
                // writes them here and reads none back.
                SpUtils.saveBoolean(context, physicalId + KEY_IS_MAX, isMaxMode);
                SpUtils.saveInt(context, physicalId + KEY_MOP_FORCE, mopForce);
                SpUtils.saveInt(context, physicalId + KEY_BATTERY_LEVEL, batteryNo);
            }
            if (curStatus == 8) {
                if (!isRechargeGif) {
                    showGif(TAG_RECHARGE);
                }
            } else if (curStatus == 5) {
                if (!isKeyPointGif) {
                    showGif(TAG_KEY_POINT);
                }
            } else if (curStatus == 2 || curStatus == 12) {
                if (!isStandbyGif) {
                    showGif(TAG_STAND_BY);
                }
            } else if (curStatus == 4) {
                if (!isAlongWallGif) {
                    showGif(TAG_ALONG_WALL);
                }
            } else if (curStatus == 6) {
                if (!isShowMap) {
                    showMap();
                }
            }
            setControlStatus(curStatus == 2 || curStatus == 10 || curStatus == 12);
            popWnd_control.setCurStatus(curStatus);
        }
    }

    /**
     * Requests the reservation table with 0x42. The clock is synced through adjustTime whether the
     * request succeeds or fails, and before the isDestroyed check. Only a reply of exactly 50
     * bytes updates the clock icon; a failure marks it as having no reservation.
     */
    public void getClockInfo() {
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x42, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(final ACDeviceMsg acDeviceMsg) {
                        //设置时间
                        adjustTime();
                        if (!isDestroyed()) {
                            byte[] bytes = acDeviceMsg.getContent();
                            if (bytes != null && bytes.length == 50) {
                                hasAppoint = hasAppoint(bytes);
                                image_clock.setSelected(hasAppoint);
                            }
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        //设置时间
                        adjustTime();
                        hasAppoint = false;
                        image_clock.setSelected(hasAppoint);
                    }
                });
    }

    /**
     * Sends the current time from TimeUtil with command 0x4C. Both outcomes are ignored.
     */
    public void adjustTime() {
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                    }

                    @Override
                    public void error(ACException e) {
                    }
                });
    }

    /**
     * Checks the flag byte of each 5-byte entry at offsets 1, 6, 11, 16, 21, 26 and 31, which is
     * seven entries. Any non-zero flag means at least one reservation exists. Callers pass the
     * 50-byte reply, so every index is within range.
     */
    public boolean hasAppoint(byte[] bytes) {
        // 每条预约占5个字节，检查各条预约的标志字节
        for (int i = 1; i <= 31; i += 5) {
            if (bytes[i] != (byte) 0x00) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the device identity saved in SharedPreferences. These must be set before any cloud or
     * device call, since every request uses subdomain, physicalId or deviceId. mAcDevMsg is the
     * single reused command message, whose content each tap replaces.
     */
    private void getDeviceInfo() {
        context = this;
        physicalId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        mAcDevMsg = new ACDeviceMsg();
        mAcDevMsg.setCode(0x46);
    }

    /**
     * initData and initZoom run first: initZoom assigns relativeLayout and creates the battery,
     * clock and control views, which popWnd_control and setListener need. The standby animation
     * starts as the initial view, and isStandbyGif is set so that a status of 2 or 12 does not
     * restart it.
     */
    private void initView() {
        initData();
        initZoom();
        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setText(getString(R.string.map_aty_title, "X790"));
        errorPopup = new PopupWindow(context);
        rect = new Rect();
        image_gif = (ImageView) findViewById(R.id.image_gif);
        isStandbyGif = true;
        Glide.with(this).load(R.drawable.standby).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        imageView = (ImageView) findViewById(R.id.image_map);
        anchorView = findViewById(R.id.view_);
        ll_map = (LinearLayout) findViewById(R.id.ll_map);
        tv_status = (TextView) findViewById(R.id.tv_state);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);
        popWnd_control = new PopupWindowWithMask(context,
                relativeLayout, physicalId, subdomain);
        // When the control popup closes, the control button is re-enabled or disabled from the
        // current status. It was disabled while the popup was open.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlStatus(curStatus == 2 || curStatus == 10 || curStatus == 12);
            }
        });
    }

    /**
     * colors is indexed by point status: 0 is yellow, used for the current-position circle, and 1
     * and 2 are the two resource colors for drawn points. pointList holds flat (x, y, status)
     * triples, so its size is always a multiple of 3.
     */
    public void initData() {
        values = new float[9];
        sb = new StringBuilder();
        pointList = new ArrayList<>();
        colors = new ArrayList<>();
        colors.add(Color.YELLOW);
        colors.add(getResources().getColor(R.color.color_9f5948));
        colors.add(getResources().getColor(R.color.color_378fcd));
        paint = new Paint();
        paint.setStrokeWidth(SPACE - 2);
        gson = new Gson();
    }

    /**
     * Adds the battery text, clock and control button to relativeLayout in code. The clock sits
     * above the battery through the ABOVE rule, which needs image_battery's id set first. The
     * control starts disabled until setStatus reports a status that allows it.
     */
    public void initZoom() {
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        image_battery = new TextView(context);
        image_battery.setId(R.id.image_battery);
        image_battery.setBackgroundResource(R.drawable.battery_image);
        image_battery.setText("100%");
        image_battery.setTextColor(Color.WHITE);
        image_battery.setTextSize(12);
        final RelativeLayout.LayoutParams param_battery = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30),
                DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_battery);
        param_battery.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param_battery.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param_battery.bottomMargin = DisplayUtil.dip2px(context, 20);
        param_battery.rightMargin = DisplayUtil.dip2px(context, 25);
        image_battery.setLayoutParams(param_battery);
        image_battery.setGravity(Gravity.CENTER);

        image_clock = new ImageView(context);
        image_clock.setId(R.id.image_clock);
        RelativeLayout.LayoutParams param_clock = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30),
                DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_clock);
        param_clock.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param_clock.addRule(RelativeLayout.ABOVE, R.id.image_battery);
        param_clock.bottomMargin = DisplayUtil.dip2px(context, 20);
        param_clock.rightMargin = DisplayUtil.dip2px(context, 25);
        image_clock.setLayoutParams(param_clock);
        image_clock.setImageResource(R.drawable.clock_bg);

        image_control = new ImageView(context);
        image_control.setId(R.id.image_control);
        image_control.setOnClickListener(this);
        setControlStatus(false);
        RelativeLayout.LayoutParams param_control =
                new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30),
                        DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_control);
        param_control.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param_control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param_control.bottomMargin = DisplayUtil.dip2px(context, 20);
        param_control.leftMargin = DisplayUtil.dip2px(context, 25);
        image_control.setLayoutParams(param_control);
        image_battery.setClickable(true);
        image_clock.setClickable(true);
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_battery.setOnClickListener(this);
        image_clock.setOnClickListener(this);
        imageView.setOnTouchListener(new MyTouchListener());
    }

    /**
     * Each device command reuses mAcDevMsg with code 0x46 and a single status byte. Taps act as
     * toggles: if the device is already in the requested mode, byte 2 is sent instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_clock:
                Intent intent = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent);
                break;
            case R.id.image_along:
                mAcDevMsg.setCode(0x46);
                // Allowed only from status 2, 12, 4 or 10. Status 4 sends 2; the others send 4.
                if (curStatus != 2 && curStatus != 12) {
                    if (curStatus != 4 && curStatus != 10) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                        return;
                    }
                }
                byte along = (byte) (curStatus == 4 ? 2 : 4);
                mAcDevMsg.setContent(new byte[]{along});
                sendToDeviceWithOption(mAcDevMsg);
                break;
            case R.id.image_control:
                if (popWnd_control != null) {
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.tab_keyPoint:
                // Blocked in status 9 or 11, and when battery is below 20. Otherwise it toggles
                // between 5 and 2.
                if (curStatus != 9 && curStatus != 11) {
                    if (batteryNo < 20) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_low_battery));
                        return;
                    } else {
                        mAcDevMsg.setCode(0x46);
                        if (curStatus == 5) {
                            mAcDevMsg.setContent(new byte[]{2});
                        } else {
                            mAcDevMsg.setContent(new byte[]{5});
                        }
                        sendToDeviceWithOption(mAcDevMsg);
                    }
                } else {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    return;
                }
                break;
            case R.id.tab_recharge:
                // Blocked in status 9 or 11. Otherwise it toggles between 8 and 2.
                if (curStatus != 9 && curStatus != 11) {
                    mAcDevMsg.setCode(0x46);
                    if (curStatus == 8) {
                        mAcDevMsg.setContent(new byte[]{2});
                    } else {
                        mAcDevMsg.setContent(new byte[]{8});
                    }
                    sendToDeviceWithOption(mAcDevMsg);
                } else {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                }
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_790.class));
                break;
            case R.id.image_back:
                // Releases the Glide animation on the view before finishing.
                if (image_gif != null) {
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.tab_start:
                // Status 11 blocks starting. During status 6 the user picks pause (12) or stop (2)
                // in a dialog; any other status sends 6. sendByte records the byte sent so the
                // reply can be matched.
                if (curStatus == 11) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                mAcDevMsg.setCode(0x46);
                /* 如果正在清扫 需要弹出选择窗口让用户选择下一步操作 */
                if (curStatus == 6) {
                    showSelectDialog();
                } else {
                    mAcDevMsg.setContent(new byte[]{6});
                    MyLog.e(TAG, "mAcDevMsg.getContent()[0] = " + mAcDevMsg.getContent()[0]);
                    sendByte = mAcDevMsg.getContent()[0];
                    sendToDeviceWithOption_start(mAcDevMsg);
                }
                break;
        }
    }

    /**
     * Builds the pause/stop dialog. Each choice hides the dialog, sends 12 or 2 through the start
     * path, and records that byte in sendByte for reply matching.
     */
    public void showSelectDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_select_mode_dialog, null);
        v.findViewById(R.id.tv_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
                mAcDevMsg.setContent(new byte[]{12});
                sendByte = mAcDevMsg.getContent()[0];
                sendToDeviceWithOption_start(mAcDevMsg);
            }
        });
        v.findViewById(R.id.tv_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
                mAcDevMsg.setContent(new byte[]{2});
                sendByte = mAcDevMsg.getContent()[0];
                sendToDeviceWithOption_start(mAcDevMsg);
            }
        });
        int width = DisplayUtil.dip2px(context, 300);
        int height = DisplayUtil.dip2px(context, 140);
        alertDialog = AlertDialogUtils.showDialog(context, v, width, height);
    }


    /**
     * Replaces the animation with the map. resetAll runs before isShowMap is set, so only the map
     * flag stays true.
     */
    public void showMap() {
        image_gif.setVisibility(View.GONE);
        ll_map.setVisibility(View.VISIBLE);
        resetAll();
        isShowMap = true;
    }

    /**
     * The map layout is made INVISIBLE rather than GONE here. resetAll clears all flags before the
     * chosen one is set.
     */
    public void showGif(int gif) {
        ll_map.setVisibility(View.INVISIBLE);
        image_gif.setVisibility(View.VISIBLE);
        resetAll();
        switch (gif) {
            case TAG_KEY_POINT:
                isKeyPointGif = true;
                DisplayUtil.setGifShow(context, R.drawable.keypoint, image_gif);
                break;
            case TAG_RECHARGE:
                isRechargeGif = true;
                DisplayUtil.setGifShow(context, R.drawable.recharge, image_gif);
                break;
            case TAG_STAND_BY:
                isStandbyGif = true;
                DisplayUtil.setGifShow(context, R.drawable.standby, image_gif);
                break;
            case TAG_ALONG_WALL:
                isAlongWallGif = true;
                DisplayUtil.setGifShow(context, R.drawable.alongwall, image_gif);
                break;
            case TAG_RANDOM:
                DisplayUtil.setGifShow(context, R.drawable.random, image_gif);
                break;
        }
    }

    public void resetAll() {
        isKeyPointGif = false;
        isRechargeGif = false;
        isStandbyGif = false;
        isAlongWallGif = false;
        isShowMap = false;
    }

    /**
     * Swaps the control icon and clickability together, so a disabled icon never accepts taps.
     */
    public void setControlStatus(boolean bool) {
        image_control.setImageResource(bool ? R.drawable.map_aty_dir_clickable_ : R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(bool);
    }

    /**
     * Uses the same status set as setControlStatus (2, 10, 12): the popup is closed exactly when
     * the button would be disabled.
     */
    public void hidePopControl() {
        if (!(curStatus == 2 || curStatus == 10 || curStatus == 12)) {
            if (popWnd_control != null) {
                if (popWnd_control.isShowing()) {
                    popWnd_control.dismiss();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (errorPopup != null && errorPopup.isShowing()) {
            errorPopup.dismiss();
        }
        // propertyReceiver is kept so that it can be registered again on the next focus gain; the
        // unregister call happens on focus loss.
    }

    /**
     * Closes an open error popup first; only a second back press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (errorPopup != null && errorPopup.isShowing()) {
            errorPopup.dismiss();
        } else
            super.onBackPressed();
    }

    /**
     * Assigns the shared bitmap to the map view so that the strokes drawn on canvas are displayed.
     */
    public void setAndSaveBitmap() {
        canvas.save();
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Redraws the whole point list onto the bitmap. It clears the canvas, derives the cell size
     * from the bounds, then shifts every point so the bounding box center lands on the view
     * center. Example: width 1080 and an x span of 100 give xSpace 810 / 100 = 8; height 1500 and
     * a y span of 50 give ySpace 22; SPACE becomes 8. An empty list draws nothing and leaves the
     * previous image.
     */
    public void drawMap() {
        synchronized (this) {
            if (pointList.size() > 0) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int localMapWidth = xMax - xMin;
                int localMapHeight = yMax - yMin;
                if (localMapWidth > 0) {
                    xSpace = ((width * 3 / 4) / localMapWidth);
                }
                if (localMapHeight > 0) {
                    ySpace = ((height * 3 / 4) / localMapHeight);
                }
                // The smaller of the two axes wins, so the whole map fits both ways. The result is
                // then kept between 1 and 10 px, since integer division can give 0 once a span
                // exceeds three quarters of the view size.
                SPACE = xSpace > ySpace ? ySpace : xSpace;
                SPACE = SPACE > 10 ? 10 :SPACE;
                SPACE = SPACE < 1 ? 1 : SPACE;
                rect.set(xMin * SPACE, yMin * SPACE, xMax * SPACE, yMax * SPACE);
                //  这里画活动范围
                for (int i = 2; i < pointList.size(); i += 3) {
                    int color = pointList.get(i);
                    // A status-4 entry clears the whole list, including points after it. The size
                    // then becomes 0, which ends the loop, and the live-position marker is reset.
                    if (color == 4) {
                        pointList.clear();
                        lastCurPosition = -1;
                    } else {
                        float x = (pointList.get(i - 2) * SPACE + width / 2 - rect.centerX());
                        float y = (pointList.get(i - 1) * SPACE + height / 2 - rect.centerY());
                        paint.setStrokeWidth(SPACE - 1);
                        // Status 0 is skipped because the live position is drawn as a circle
                        // below. Statuses 1 and 2 use their colors, and any other value is drawn
                        // transparent.
                        if (color != 0) {
                            paint.setColor((color == 1 || color == 2) ? colors.get(color) : Color.TRANSPARENT);
                            canvas.drawPoint(x, y, paint);
                        }
                    }
                }
                paint.setColor(colors.get(0));
                // The circle uses curPoint, which the real-time stream sets, and has a radius of
                // one cell.
                canvas.drawCircle(curPoint.x * SPACE + width / 2 - rect.centerX(), curPoint.y * SPACE + height / 2 - rect.centerY(), SPACE, paint);
                setAndSaveBitmap();
            }
        }
    }

    /**
     * Zero area shows the placeholder string in both fields. Area and time are shown only while
     * the status is 6, as hundredths of a square metre and whole minutes: area 1234 shows 12.34㎡
     * and time 125 shows 2min. In other states the text is left unchanged.
     */
    public void setTimeAndArea() {
        if (cleanArea == 0) {
            tv_time.setText(getString(R.string.map_aty_gang));
            tv_area.setText(getString(R.string.map_aty_gang));
        } else if (curStatus == 6) {
            tv_area.setText((double) cleanArea / 100 + "㎡");
            tv_time.setText(workTime / 60 + "min");
        }
    }

    /**
     * Pinch helpers; both read pointer indices 0 and 1, so they are only valid while two fingers
     * are down.
     */
    private PointF midPoint(MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        return new PointF(midX, midY);
    }

    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Pans and zooms the map image through its image matrix; the bitmap itself is not redrawn.
     * Each move rebuilds the matrix from scratch: translate by the accumulated drag, then scale
     * around the view center. Returning true consumes every event so the view keeps receiving the
     * move sequence.
     */
    public class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // 手指压下屏幕
                case MotionEvent.ACTION_DOWN:
                    downPoint.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                // 手指离开屏幕
                case MotionEvent.ACTION_UP:
                    // Stores the drag offset at lift, so the next drag continues from where this
                    // one stopped.
                    originalX = dragX;
                    originalY = dragY;
                    break;
                // 有手指离开屏幕,但屏幕还有触点
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of a pinch freezes the scale and stops movement until the
                    // next first-finger down.
                    mode = NONE;
                    originalScale = scale;
                    break;
                // 当屏幕上有多个点被按住
                case MotionEvent.ACTION_POINTER_DOWN:
                    oriDis = distance(event);
                    // The 10 px minimum avoids dividing by a near-zero starting distance.
                    if (oriDis > 10f) {
                        mode = ZOOM;
                    }
                    break;
                // 当手指在屏幕上移动时
                case MotionEvent.ACTION_MOVE:
                    matrix.reset();
                    /* 如果为拖动模式 */
                    if (mode == DRAG) {
                        /* 移动距离按当前缩放比例换算为地图上的平移量 */
                        dragX = originalX + (event.getX() - downPoint.x) / scale;
                        dragY = originalY + (event.getY() - downPoint.y) / scale;
                        matrix.postTranslate(dragX, dragY);
                        matrix.postScale(scale, scale, width / 2, height / 2);
                        imageView.setImageMatrix(matrix);
                    } else if (mode == ZOOM) {/* 如果为缩放模式 */
                        float disNew = distance(event);
                        if (disNew > 10f) {
                            // The new scale is proportional to the change in finger distance and
                            // is clamped to 0.5..2. Example: a distance of 200 at the start, 500
                            // now and originalScale 1 give 2.5, stored as 2.
                            scale = (disNew / oriDis) * originalScale;
                            if (scale >= 2) {
                                scale = 2;
                            } else if (scale <= 0.5) {
                                scale = (float) 0.5;
                            }
                            matrix.postTranslate(dragX, dragY);
                            matrix.postScale(scale, scale, width / 2, height / 2);
                            imageView.setImageMatrix(matrix);
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Sends a start, pause or stop command. The reply's first byte always overwrites curStatus,
     * but the UI is updated only when it equals sendByte. A reply of 11 shows a charging notice
     * instead. Failures show a toast for the error code.
     */
    public void sendToDeviceWithOption_start(ACDeviceMsg acDeviceMsg) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "sendToDeviceWithOption_start error " + e.toString());
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }

                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        final byte[] bytes = acDeviceMsg.getContent();
                        MyLog.e(TAG, "sendToDeviceWithOption_start  success " + bytes[0]);
                        curStatus = bytes[0];
                        /* 如果反馈的mode和上次发出的mode一致 则处理*/
                        if (curStatus == sendByte) {
                            setStatus(curStatus, -1, mopForce, isMaxMode);
                        } else if (curStatus == 11) {
                            ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                        }
                    }
                });
    }

    /**
     * Sends a mode command and applies whatever status byte the device returns, with battery -1 so
     * the saved values are not touched.
     */
    public void sendToDeviceWithOption(ACDeviceMsg acDeviceMsg) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }

                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        final byte[] bytes = acDeviceMsg.getContent();
                        curStatus = bytes[0];
                        setStatus(curStatus, -1, mopForce, isMaxMode);
                    }
                });
    }

    /**
     * Sends 0x4D with the given byte; onWindowFocusChanged passes 1 on focus gain and 0 on loss.
     * Replies and failures are ignored.
     */
    public void upLoadMsg(byte status) {
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x4D, new byte[]{status});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                    }

                    @Override
                    public void error(ACException e) {
                    }
                });
    }

    /**
     * Status codes 3, 4 and 6 count as working. This decides whether the start tab reads stop or
     * start.
     */
    public boolean isWork(int cmd) {
        return (cmd == 3 || cmd == 4 || cmd == 6);
    }

}
