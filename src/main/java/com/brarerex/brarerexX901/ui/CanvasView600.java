/*
 * Draws a robot's cleaning path as dots on a view that can be panned and pinch-zoomed, using
 * points from a cloud subscription and from paged history queries. init starts the subscription.
 * Its receiver decodes each Base64 packet, reads area and time from the first four bytes, and
 * passes the rest to getMapPoints, which adds points to the static ptlist. Gaining window focus
 * triggers getRealTimeMap, which pages through stored records the same way. onDraw maps each point
 * through a matrix built from the static dragx/dragy and curScale, which onTouch updates. Focus
 * changes also send a one-byte message with code 77 to the device.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACClassDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RealTimeMapInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CanvasView600 extends View implements View.OnTouchListener{

    public static final String REFRESHUI = "com.example.canvasview";
    private static Bitmap chb_bitmap;
    private final String TAG = CanvasView600.class.getSimpleName();
    /**
     * Grid units per canvas unit before zoom; it also sets the path stroke width (space-2) and the
     * position circle radius (space).
     */
    public static int space = 6;
    /**
     * Static and shared by every instance: each constructor replaces it and each detach clears it.
     */
    public static ArrayList<Point> ptlist;
    private int width;
    private int height;
    private Paint paint_virtual;
    private Paint canvas_paint;
    private Paint host_paint;
    /**
     * Set only from the last point of a real-time packet; (0,0) counts as unset, and onDraw then
     * marks the last path point instead.
     */
    public static Point host_point = new Point();
    private Rect chRect;
    private int workTime;
    private int cleanArea;
    private Context context;
    /**
     * Pan offset in unzoomed canvas units; static, so it outlives the view until
     * onDetachedFromWindow zeroes it.
     */
    public static float dragx;
    public static float dragy;
    /**
     * Pan offset at the end of the previous drag, used as the base for the next one.
     */
    private float dx;
    private float dy;
    private TimeAreaInfo info;
    private long deviceId;
    private long finalX;
    private long finalY;
    public final String LINE = "_";
    private Paint road_paint;
    private Point midP;
    private Matrix matrix = new Matrix();
    private int pageNo;
    private String serviceName;
    PointF startPoint;
    /**
     * curScale is the live zoom; orgScale is the zoom when the current pinch began, and curScale
     * is computed from it.
     */
    private float curScale = 1.0f;
    private float orgScale = 1.0f;
    /**
     * Finger distance when the pinch began; it is the divisor for the zoom ratio.
     */
    float oriDis = 1f;
    private String physicalDeviceId;
    private String subdomain;
    /**
     * Lower zoom limit; the upper limit of 10 is hard-coded in doDragOrZoom.
     */
    private float minScale = 0.2f;

    public CanvasView600(Context context, long deviceId, String physicalDeviceId, String subdomain) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        // init creates ptlist before the subscription can deliver points, and it runs before the
        // paints are set up.
        init();
        initPaint();
        setOnTouchListener(this);
    }

    PointF midPoint;
    private void init() {
        info = new TimeAreaInfo();
        midP = new Point();
        startPoint  = new PointF();
        ptlist = new ArrayList<>();
        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        subscribeRealTimeMap();
    }

    private void initPaint() {
        canvas_paint = DisplayUtil.getMapPaint(getResources().getColor(R.color.road_color));
        road_paint = DisplayUtil.getMapPaint(getResources().getColor(R.color.color_378fcd));
        road_paint.setStrokeWidth(space-2);
        host_paint = DisplayUtil.getHostPaint(getResources().getColor(R.color.position_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        MyLog.e(TAG,"onDraw ptlist==:" + ptlist.size());
        // Size is read once, at the first draw after layout; later size changes are not picked up.
        if(width == 0 || height == 0){
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(canvas_paint);
        matrix.reset();
        // Translation comes before scaling about the view centre. For example, point (2,3) gives
        // canvas (-12,18). On a 1080x1920 view with no drag, translation moves it to (528,978),
        // and scale 2 about (540,960) then puts it at (516,996).
        matrix.postTranslate(width / 2 + dragx, height / 2 + dragy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);
        if (ptlist != null && ptlist.size() > 0) {
            int size = ptlist.size();
            for (int i = 0; i < size; i++) {
                // x is negated, so the map is mirrored horizontally.
                long gapX = -ptlist.get(i).x;
                long gapY = ptlist.get(i).y;
                canvas.drawPoint(gapX * space, gapY * space, road_paint);
            }
            // 没有主机位置时，用最后一个点代替
            if(host_point.getX() == 0 && host_point.getY() == 0) {
                finalX = -ptlist.get(ptlist.size()-1).x;
                finalY = ptlist.get(ptlist.size()-1).y;
            }else {
                finalX = -host_point.getX();
                finalY = host_point.getY();
            }
            canvas.drawCircle(finalX * space, finalY * space, space, host_paint);
        }
    }
    /**
     * mode starts at 0, which is none of these values, so a MOVE event before any DOWN does
     * nothing.
     */
    public static final int NONE = 1;
    public static final int DRAG = 2;
    public static final int ZOOM = 3;
    int mode = 0;//记录当前的状态标识

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking removes the pointer index so that POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://有手指按下操作的时候
                initDraging (event);
                break;
            case MotionEvent.ACTION_UP://最后一个手指松开的时候
                // The offset is saved so that the next drag continues from here and does not jump
                // back.
                dx = dragx;
                dy = dragy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP://当有手指松开，但屏幕上还有手指存在
                // The scale is kept as the base for the next pinch, and mode becomes NONE, so the
                // finger still down does not pan until a new DOWN.
                orgScale = curScale;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN://当有多个手指同时按下
                initZooming (event);
                break;
            case MotionEvent.ACTION_MOVE:
                doDragOrZoom (event);
                break;
        }
        return true;
    }

    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        // When fingers are 10px or less apart, mode stays as it was (DRAG after a DOWN), so the
        // gesture keeps panning.
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // The offset is divided by curScale because translation happens before scaling. Moving
            // 100px at zoom 2 adds 50 to dragx, which shows as 100 screen pixels.
            dragx = (event.getX() - startPoint.x) / curScale + dx;
            dragy = (event.getY() - startPoint.y) / curScale + dy;
            MyLog.e(TAG,"Draging===:" + dragx + "," + dragy + "<->" + dx + "," + dy);
            invalidate();
        }
        else if (mode == ZOOM) {
            MyLog.e(TAG,"Zooming===:<->" + curScale);
            float newDist = DataUtils.distance(event);
            if (newDist > 10f) {

                // For example, orgScale 1, a start distance of 200 and a new distance of 300 give
                // 1.5. The result is then clamped to the range [minScale, 10].
                curScale = orgScale * (newDist / oriDis);
                if(curScale >= 10f){
                    curScale = 10f;
                }
                if(curScale <= minScale){
                    curScale = minScale;
                }

                invalidate();

            }
        }
    }

    private void subscribeRealTimeMap() {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("device_id", deviceId);
        // The data receiver is registered only after the subscription succeeds; on error, only a
        // log line is written.
        AC.classDataMgr().subscribe("clean_realtime", dataMap, 15, new VoidCallback() {
            @Override
            public void success() {
                AC.classDataMgr().registerDataReceiver(new ACClassDataMgr.ClassDataReceiver() {
                    @Override
                    public void onReceive(String className, int dataType, String extra) {
                        Gson gson = new Gson();
                        RealTimeMapInfo mapInfo = gson.fromJson(extra, RealTimeMapInfo.class);
                        String cleanData = mapInfo.getClean_data();
                        if(TextUtils.isEmpty(cleanData)){
                            return;
                        }
                        byte[] pointB = Base64.decode(cleanData, Base64.DEFAULT);
                        // Packets must be whole 4-byte groups; the first group is the header.
                        if (pointB.length % 4 != 0) return;
                        byte[] cleanA = new byte[2];
                        byte[] cleanW = new byte[2];
                        cleanA[0] = pointB[0];
                        cleanA[1] = pointB[1];
                        // Bytes 0-1 hold the area and bytes 2-3 hold the work time.
                        cleanArea = DataUtils.bytesToInt2(cleanA, 0);

                        cleanW[0] = pointB[2];
                        cleanW[1] = pointB[3];
                        workTime = DataUtils.bytesToInt2(cleanW, 0);

                        MyLog.e(TAG,"subscribeRealTimeMap---:" + workTime + "，" + cleanArea +"<->"+ pointB.length );
                        // Type 1 marks real-time data, so the last point of this packet becomes
                        // host_point.
                        getMapPoints(pointB, 1);
                        invalidate();
                        info.setArea(cleanArea);
                        info.setTime(workTime);
                        // The area and time reach other screens through EventBus.
                        EventBus.getDefault().post(info);
                    }
                });
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG,"subscribeRealTimeMap error:" + e.toString());
            }
        });
    }

    private void getRealTimeMap(){
        ACMsg msg = new ACMsg();
        // pageNo is only incremented, so each call asks for the page after the one before.
        pageNo ++;
        msg.setName("searchCleanRealTimeMore");
        msg.put("device_id", deviceId);
        msg.put("pageNo", pageNo);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg t) {
                ArrayList<ACObject> list = (ArrayList<ACObject>) t.get("data");
                if (list == null || list.size() == 0) return;
                MyLog.e(TAG,"getRealTimeMap time before==:<->" + list.size());
                for(int i = 0,len = list.size(); i<len; i++) {
                    ACObject object = list.get(i);
                    String cleanPoint = object.getString("clean_data");
                    byte[] pointB = Base64.decode(cleanPoint, Base64.DEFAULT);
                    // One malformed record ends the whole callback, which skips the rest of the
                    // page, the next-page request and the redraw.
                    if (pointB.length <4 || pointB.length % 4 != 0) return;
                    getMapPoints(pointB, 2);
                }
                // 满页时继续请求下一页
                if (list.size() == 1000) {
                    getRealTimeMap();
                }
                invalidate();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG,"getRealTimeMap error:" + e.toString());
            }
        });

    }

    /**
     * Each 4-byte group after the header holds x (two bytes) then y (two bytes). i points to the
     * group's last byte, so for a 12-byte packet i=7 reads bytes 4-7, i=11 reads bytes 8-11, and
     * the loop stops. The pair (0x7fff,0x7fff) clears the map and counters. Other points are added
     * only if the list does not already contain them.
     */
    private void getMapPoints(byte[] pointB, int type) {
        for(int i = 7; i< pointB.length; i= i+4){
            byte[] bx = {pointB[i-3], pointB[i-2]};
            int x = DataUtils.bytesToInt(bx, 0);
            byte[] by = {pointB[i-1], pointB[i]};
            int y = DataUtils.bytesToInt(by, 0);
            if((x==0x7fff)&(y==0x7fff)){
                MyLog.e(TAG,"getMapPoints===== (x==0x7fff)&(y==0x7fff) 地图被清掉了："+x+","+y);
                ptlist.clear();
                workTime = 0;
                cleanArea = 0;
                invalidate();
            } else {
                Point point = new Point(x, y);
                if(!ptlist.contains(point)){
                    ptlist.add(point);
                    MyLog.e(TAG,"point list:" + ptlist.size());
                }
                if(type == 1){
                    // i equals length-1 only for the last group, so host_point ends up as the
                    // newest point even if that point was a duplicate.
                    if(i == pointB.length-1){
                        host_point.setX(x);
                        host_point.setY(y);
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(hasWindowFocus){
            // Gaining focus reloads history and sends 1 to the device; losing focus sends 0.
            getRealTimeMap();
            upLoadMsg((byte) 1);
        }else{
            upLoadMsg((byte) 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MyLog.e(TAG,"onDetachedFromWindow==:");
        // Clearing the static list and pan stops the next view from showing the old path.
        ptlist.clear();
        dragx = 0;
        dragy = 0;
    }

    public void upLoadMsg(byte data) {
        byte [] bytes = new byte[]{data};
        ACDeviceMsg msg = new ACDeviceMsg(77, bytes);
        sendToDeviceWithOption(msg, physicalDeviceId);
    }

    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId) {
        // The result of the device send is ignored in both callbacks.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
            }
            @Override
            public void error(ACException e) {
            }
        });
    }

}
