/*
 * Draws a 1500 by 1500 grid map and its overlays, and lets the user drag it with one finger and
 * pinch-zoom it with two. Two run-length byte streams fill two offscreen bitmaps. One comes from a
 * service poll that a timer fires every 3 seconds; the other is handed in through setEditData.
 * Route polylines, a position dot, a base icon, room labels, line barriers and quadrilateral zones
 * are then drawn on top. Pushed class data updates the routes, barriers, zones and counters, and
 * history routes are fetched page by page when the window gains focus. onDraw builds one matrix
 * from rectMid, the drag offsets and curScale; the fetch and fit paths set rectMid and curScale,
 * and the static fields and lists are shared with MapActivity_901.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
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
import com.badoo.mobile.util.WeakHandler;
import com.glidebitmappool.GlideBitmapPool;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.GetMapidMap;
import com.brarerex.brarerexX901.entity.RealTimeMapInfo;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.OderByTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as its own touch listener, and onTouch returns true, so it consumes every touch
 * event it receives.
 */
public class MapView901 extends View implements View.OnTouchListener {

    private final String TAG = MapView901.class.getSimpleName();
    private Context context;
    /**
     * matrix is rebuilt on every draw; matrixs only scales the base icon in setpicMatrixs.
     */
    private Matrix matrix = new Matrix();
    private Matrix matrixs = new Matrix();
    private Rect chRect;
    /**
     * A pinch multiplies orgScale, the scale at the start of the gesture, by the finger-distance
     * ratio; orgScale is committed when a finger lifts or when the map is fitted.
     */
    private float curScale = 1f, orgScale = 1f;
    float oriDis = 1f;
    /**
     * setScale caps the fitted scale at maxScale (5), while pinching may go up to 10; both paths
     * use minScale as the floor.
     */
    private float maxScale = 5f, minScale = 0.5f;
    /**
     * drgx and drgy are the live drag offset in grid units; dx and dy hold the offset committed at
     * the last finger lift, which the next drag builds on.
     */
    private float dx, dy, drgx, drgy;
    /**
     * The start value 0 is neither DRAG nor ZOOM, so the first draws decode the byte streams
     * instead of reusing cached bitmaps.
     */
    int mode = 0;             //初始状态
    public static final int NONE = 1;               //空闲状态
    public static final int DRAG = 2;               //拖动状态
    public static final int ZOOM = 3;               //缩放状态
    private static final int START_AUTO_SCALE = 1;

    /**
     * scaledChargeBitmap is recreated on every draw and only sizes the destination rect;
     * chb_bitmap is the image actually drawn into that rect.
     */
    private static Bitmap chb_bitmap, scaledChargeBitmap;
    /**
     * Both arrays are run-length streams in the layout decoded by drawMapByBytes; null means there
     * is nothing to decode.
     */
    private byte[] slamBytes, mapidBytes;

    /**
     * mCanvas is the canvas of the current onDraw, so the helpers that draw on it work only while
     * a draw is in progress.
     */
    private Canvas mCanvas, canvas_slam, canvas_mapid;
    private Paint paint_road, paint_virtual, paint_position, paint_ovafbd, paint_mopfbd, paint_whg, cvPaint, paint_slam,
            paint_1, paint_2, paint_stroke, drBitPaint;

    public static HashMap<Integer, Paint> drawHm, realDrawHm, hm, hms;

    private long deviceId;
    private String physicalDeviceId;
    private String subdomain;

    /**
     * Bounds in grid units from the poll (real_*) and from setEditData (mapid_*); they feed the
     * fitting of rectMid and curScale.
     */
    private int real_xmax, real_xmin, real_ymax, real_ymin, mapid_xmax, mapid_xmin, mapid_ymax, mapid_ymin;
    /**
     * rectMid is the grid point placed at the view centre, with y already flipped as 1500 minus y.
     */
    public static PointF rectMid;
    /**
     * isFirst lets only the first fit force a redraw; isFirsts stays true until the first realtime
     * push arrives; getOnce allows one extra poll; isAutoScale is off while the user is touching
     * the map.
     */
    private boolean isFirst, isFirsts, getOnce, isAutoScale;

    /**
     * These static lists are shared by every instance and are replaced by each new instance's
     * init.
     */
    public static ArrayList<ForbiddenInfo> fbdInfoList;
    public static ArrayList<VirTualInfo> vtInfoList;
    public static HashMap<Integer, RoomNameInfo> nameList;
    public static ArrayList<ForbiddenInfo> whgInfoList;

    /**
     * Each inner list is a flat sequence of x, y pairs in grid units with y not yet flipped:
     * packageLists holds pushed realtime paths and roadPoints holds history pages.
     */
    private ArrayList<ArrayList<Integer>> packageLists, roadPoints;

    private ACClassDataMgr.ClassDataReceiver dataReceiver;
    /**
     * Holds the bytes of the last push whose package number was 1; a push with any other number
     * parses these same bytes again.
     */
    private byte[] bytes_subscribe;
    private Path fbdPath;
    private RectF rectF;
    /**
     * OVAFBD, MOPFBD and WHGFBD are the zone type codes 0, 1 and 2 that drawUnifyFbdPath matches;
     * svWidth and svHeight are captured by the first poll response.
     */
    private int width, height, svWidth, svHeight, workTime, cleanArea, OVAFBD = 0, MOPFBD = 1, WHGFBD = 2, workMode;

    private WeakHandler mHandler;
    private Paint pt_oval, pt_text;        //画笔对象
    /**
     * distance moves the text baseline from a box centre so the label sits vertically centred.
     */
    private Paint.FontMetrics fontMetrics;//获取画笔属性实例
    private Rect textRect;
    private float distance;

    private TimeAreaInfo info;
    private Bitmap bitmap_mapid, bitmap_slam;
    private Timer timer;
    private TimerTask task;
    /**
     * startPoint is where the first finger went down; drag offsets are measured from it.
     */
    PointF startPoint, midPoint;
    /**
     * History page index sent with each request; it starts at 1 and grows while pages come back
     * full.
     */
    private int pageNo = 1;

    /**
     * Runs init before the other setup steps because they use the lists and bitmaps it creates.
     * initDataReceiver runs before the subscriptions because each successful subscription
     * registers the dataReceiver field. The timer fires at once, so the first poll can arrive
     * before the view has been measured.
     */
    public MapView901(Context context, long deviceId, String physicalDeviceId, String subdomain, WeakHandler handler) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        this.mHandler = handler;
        init();
        initPaint();
        initDataReceiver();
        initTimer();
        subscribeRealTimeMap();
        subscribeVirFbd();
        subscribeCleanArea();
        subscribeMapIDChange();
        setOnTouchListener(this);
    }

    /**
     * Runs on the Timer's own thread, first at once and then every 3000 ms, for as long as the
     * timer is not cancelled.
     */
    public void initTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                MyLog.e(TAG, "getRealTimeMap timer===:" + MapActivity_901.isPauseGetSlam);
                // Polling is skipped while the activity's static pause flag is set.
                if (!MapActivity_901.isPauseGetSlam) {
                    getRealTimeMap();
                }
                // In a no-work mode with no selected map, one extra poll runs even while polling
                // is paused; getOnce is cleared only here, so this happens once per instance.
                if (isNoWorkMode() &&  mapidBytes == null && getOnce ) {
                    getRealTimeMap();
                    getOnce =false;
                }
            }
        };
        timer.schedule(task, 0, 3000);
    }

    /**
     * Resets the flags to their first-run values and allocates both 1500 by 1500 pool bitmaps,
     * matching grid coordinates from 0 to 1499.
     */
    private void init() {
        slamBytes = null;
        mapidBytes = null;
        isFirst = true;
        isFirsts = true;
        getOnce = true;
        isAutoScale = true;
        info = new TimeAreaInfo();
        fbdPath = new Path();
        rectMid = new PointF();
        startPoint = new PointF();
        rectF = new RectF();
        packageLists = new ArrayList<>();
        roadPoints = new ArrayList<>();
        vtInfoList = new ArrayList<>();
        whgInfoList = new ArrayList<>();
        fbdInfoList = new ArrayList<>();
        nameList = new HashMap<>();
        drBitPaint = new Paint();
        drBitPaint.setFilterBitmap(false);
        drBitPaint.setAntiAlias(false);
        bitmap_mapid = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_mapid = new Canvas(bitmap_mapid);
        bitmap_slam = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_slam = new Canvas(bitmap_slam);

        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        // The source rect covers the whole base icon; the destination rect from getDstRects sets
        // its drawn size.
        chRect = new Rect(0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight());

    }

    /**
     * Builds the paints; the map, route and zone paints come from DisplayUtil, and the text paint
     * is set up for centred 10-unit labels.
     */
    private void initPaint() {
        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_f2));
        paint_road = DisplayUtil.getRoadPaint(getResources().getColor(R.color.road_color));
        paint_position = DisplayUtil.getHostPaint(getResources().getColor(R.color.position_color));
        paint_virtual = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_stroke = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_stroke.setStrokeWidth(1);
        paint_ovafbd = DisplayUtil.getFbdPaint();
        paint_mopfbd = DisplayUtil.getFbdPaints();
        paint_whg = DisplayUtil.getWhgPaint();

        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));
        paint_2 = DisplayUtil.getMapPaint(getResources().getColor(R.color.notclean_color));

        drawHm = DisplayUtil.getdrPainthm(context);
        realDrawHm = DisplayUtil.getdrPainthm(context);
        hm = DisplayUtil.getdrPainthm(context);
        // The paint maps are keyed by integer; drawMapByBytes picks cell colours from drawHm by
        // key.
        hms = DisplayUtil.getPainthms(context);

        pt_oval = DisplayUtil.getMapPaint(getResources().getColor(R.color.pa_oval));
        pt_oval.setStyle(Paint.Style.FILL);
        pt_oval.setAntiAlias(true);
        pt_text = DisplayUtil.getMapPaint(Color.WHITE);
        pt_text.setTextSize(10);
        pt_text.setAntiAlias(true);
        pt_text.setTextAlign(Paint.Align.CENTER);

        fontMetrics = pt_text.getFontMetrics();
        // Example: with top -10 and bottom 3, (3 + 10) / 2 - 3 = 3.5, so the baseline is drawn 3.5
        // units below the box centre.
        distance = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        textRect = new Rect();
    }

    /**
     * Keeps overlay sizes steady on screen under the canvas scale. The icon factor is 1/scale
     * clamped to 0.1..0.3: scale 2 gives 0.5 and is clamped to 0.3, scale 5 gives 0.2, and from
     * scale 10 up it stays 0.1. Stroke widths are divided by scale, so after the canvas is scaled
     * they show as about 2 and 5 pixels.
     */
    private void setpicMatrixs(float scale) {
        float a = 1 / scale;
        if (a > 0.3f) {
            a = 0.3f;
        }
        if (a < 0.1f) {
            a = 0.1f;
        }
        matrixs.reset();
        matrixs.postScale(a, a);
        // A new bitmap is created on every call, and onDraw makes this call on every draw.
        scaledChargeBitmap = Bitmap.createBitmap(chb_bitmap, 0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight(), matrixs, true);
        paint_road.setStrokeWidth(2f / scale);
        paint_virtual.setStrokeWidth(5f / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // The measured size is cached once and used for framing when the poll has not yet captured
        // svWidth and svHeight.
        if (width == 0 || height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // While a drag or zoom is in progress the offscreen bitmaps keep their last render so
        // drawMap can reuse them instead of decoding again.
        if (mode != DRAG && mode != ZOOM) {
            canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas_mapid.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        canvas.drawPaint(cvPaint);
        matrix.reset();
        if (svWidth != 0 && svHeight != 0) {
            // Translates rectMid to the view centre plus the drag, then scales about that centre.
            // Example: width 1080, rectMid.x 750, drgx 0 gives a shift of 540 - 750 = -210, so
            // grid x 750 lands at screen x 540 and stays there under the scale.
            matrix.postTranslate(svWidth / 2 - rectMid.x + drgx, svHeight / 2 - rectMid.y + drgy);
            matrix.postScale(curScale, curScale, svWidth / 2, svHeight / 2);
        } else {
            matrix.postTranslate(width / 2 - rectMid.x + drgx, height / 2 - rectMid.y + drgy);
            matrix.postScale(curScale, curScale, width / 2, height / 2);
        }
        canvas.concat(matrix);
        // Must run before drawMap, because getDstRects reads the scaled icon this call creates.
        setpicMatrixs(curScale);
        // The map is drawn first so the labels, barriers and zones below end up on top of it.
        drawMap();
        if (nameList != null && nameList.size() > 0) {
            for (Map.Entry<Integer, RoomNameInfo> entry : nameList.entrySet()) {
                RoomNameInfo roomNameInfo = entry.getValue();
                String deviceName = roomNameInfo.getRoomname();
                if (!deviceName.equals("")) {
                    int[] coordinate = roomNameInfo.getNamecoordinate();
                    int rectX = coordinate[0];
                    // Label coordinates are in grid units with y up, so y is flipped here as 1500
                    // minus y.
                    int rectY = 1500 - coordinate[1];
                    pt_text.getTextBounds(deviceName, 0, deviceName.length(), textRect);
                    // The label box pads the text bounds by 5 units per side; the corner radius of
                    // 50 turns it into a pill.
                    rectF.set(rectX - textRect.width() / 2 - 5, rectY - textRect.height() / 2 - 5,
                            rectX + textRect.width() / 2 + 5, rectY + textRect.height() / 2 + 5);
                    float textY = rectF.centerY() + distance;
                    canvas.drawRoundRect(rectF, 50, 50, pt_oval);
                    canvas.drawText(deviceName, rectF.centerX(), textY, pt_text);
                }
            }
        }
        if (vtInfoList.size() > 0) {
            int size = vtInfoList.size();
            for (int i = 0; i < size; i++) {
                VirTualInfo virTualInfo = vtInfoList.get(i);
                // Barrier coordinates were already flipped when they were parsed, so they are
                // drawn as stored, and only records with enable equal to 1 are shown.
                if (virTualInfo.getEnable() == 1) {
                    int[] virData = virTualInfo.getVirData();
                    canvas.drawLine(virData[0], virData[1], virData[2], virData[3], paint_virtual);
                }
            }
        }
        if (fbdInfoList.size() > 0) {
            int size = fbdInfoList.size();
            for (int i = 0; i < size; i++) {
                ForbiddenInfo forbiddenInfo = fbdInfoList.get(i);
                // Zones from the barrier message are drawn above the routes, and only when their
                // enable value is 1.
                if (forbiddenInfo.getEnable() == 1) {
                    int[] fbdData = forbiddenInfo.getFbdData();
                    drawUnifyFbdPath(fbdData[0], fbdData[1], fbdData[2], fbdData[3], fbdData[4], fbdData[5], fbdData[6], fbdData[7], forbiddenInfo.getFbdType());
                }
            }
        }
    }

    /**
     * When idle, both streams are decoded into their bitmaps and blitted; during a gesture the
     * cached bitmaps are blitted instead. The selected map goes on top of the realtime map.
     * Clean-area zones, routes, the base icon and the position dot follow.
     */
    private void drawMap() {
        if (mode != DRAG && mode != ZOOM) {
            drawMapByBytes(slamBytes, canvas_slam, bitmap_slam);
            drawMapByBytes(mapidBytes, canvas_mapid, bitmap_mapid);
        } else {
            MyLog.e(TAG, "drawMap di tu mo hu drawbitmap:");
            mCanvas.drawBitmap(bitmap_slam, 0, 0, drBitPaint);
            mCanvas.drawBitmap(bitmap_mapid, 0, 0, drBitPaint);
        }
        if (whgInfoList.size() > 0) {
            int size1 = whgInfoList.size();
            for (int i1 = 0; i1 < size1; i1++) {
                ForbiddenInfo whgInfo = whgInfoList.get(i1);
                int[] fbdData = whgInfo.getFbdData();
                drawUnifyFbdPath(fbdData[0], fbdData[1], fbdData[2], fbdData[3], fbdData[4], fbdData[5], fbdData[6], fbdData[7], whgInfo.getFbdType());
            }
        }
        drawMapRoad();
        // A zero x or y in the shared base point hides the icon.
        if (MapActivity_901.chPoint.x != 0 && MapActivity_901.chPoint.y != 0) {
            mCanvas.drawBitmap(chb_bitmap, chRect, getDstRects(MapActivity_901.chPoint.x, MapActivity_901.chPoint.y), null);
        }
        // The standalone position dot is drawn only when there is no route; otherwise drawRoads
        // marks the end of a route.
        if (roadPoints.size() == 0 && packageLists.size() == 0 && MapActivity_901.hsPoint.x != 0 && MapActivity_901.hsPoint.y != 0) {
            mCanvas.drawCircle(MapActivity_901.hsPoint.x, MapActivity_901.hsPoint.y, 15f / curScale, paint_position);
        }
        mCanvas.save();
    }

    /**
     * A write cursor over the grid shared by both decode calls; it is reset after each non-null
     * stream, so every stream starts at the bottom-left cell.
     */
    int x = 0, y = 0;

    /**
     * Reads three-byte records: a type byte followed by a two-byte unsigned run count. Cells are
     * filled row-major, 1500 to a row, with row 0 at the bottom because y is flipped. Trailing
     * bytes that cannot make a full record are ignored, and a null stream neither draws nor blits.
     */
    private void drawMapByBytes(byte[] bytes, Canvas canvas, Bitmap bitmap) {
        if (bytes != null) {
            int length = bytes.length;
            for (int i = 0; i + 2 < length; i += 3) {
                int type = bytes[i] & 0xff;
                int num = DataUtils.bytesToUInt(new byte[]{bytes[i + 1], bytes[i + 2]}, 0);
                // Type 1 uses the obstacle paint, 2 and 0x0b use drawHm key 1, and a type above
                // 0x0b uses key type minus 10 (0x0c uses key 2). Types 0 and 4 to 10 keep whatever
                // paint the previous record left.
                if (type == 1) {
                    paint_slam = paint_1;
                } else if (type == 2 || type == 0x0b) {
                    paint_slam = drawHm.get(1);
                } else if (type > 0x0b) {
                    paint_slam = drawHm.get(type - 10);
                }
                for (int j = 0; j < num; j++) {
                    // Wraps to the next row after 1500 cells; for example a run of 1502 from x 0
                    // covers a full row and then cells 0 and 1 of the next row.
                    if (x >= 1500) {
                        x = 0;
                        y++;
                    }
                    // Type 3 runs advance the cursor without drawing, which leaves those cells
                    // transparent.
                    if (type != 3) {
                        canvas.drawPoint(x, 1500 - y, paint_slam);
                    }
                    x++;
                }
            }
            x = 0;
            y = 0;
            mCanvas.drawBitmap(bitmap, 0, 0, drBitPaint);
        }
    }

    /**
     * History routes are drawn first, so the realtime route and its end dot are drawn over them.
     */
    private void drawMapRoad() {
        drawRoads(roadPoints, 1);
        drawRoads(packageLists, 2);
    }

    /**
     * Joins each consecutive pair of points in every polyline; the loop stops two values early
     * because each step reads the following pair. The dot for the last polyline's end is drawn for
     * realtime paths always, and for history only until the first realtime push.
     */
    private void drawRoads(ArrayList<ArrayList<Integer>> list, int type) {
        int size = list.size();
        if (size > 0) {
            for (ArrayList<Integer> roadList : list) {
                int onBuyNum = roadList.size();
                for (int ix = 0; ix < onBuyNum - 2; ix += 2) {
                    // A segment is drawn when each endpoint has either x within ±1500 or its
                    // flipped y within ±1500.
                    if (Math.abs(roadList.get(ix)) <= 1500 || Math.abs(1500 - roadList.get(ix + 1)) <= 1500) {
                        if (Math.abs(roadList.get(ix + 2)) <= 1500 || Math.abs(1500 - roadList.get(ix + 3)) <= 1500) {
                            mCanvas.drawLine(roadList.get(ix), 1500 - roadList.get(ix + 1), roadList.get(ix + 2), 1500 - roadList.get(ix + 3), paint_road);
                        }
                    }
                }
            }
            if (type == 1) {
                if (isFirsts) {
                    drawPosition(list.get(size - 1));
                }
            } else {
                drawPosition(list.get(size - 1));
            }
        }
    }

    /**
     * Precondition: the list holds at least one x, y pair; every list added by this class does.
     * The radius is divided by the scale so the dot stays about 15 pixels on screen.
     */
    private void drawPosition(ArrayList<Integer> roadList) {
        int size = roadList.size();
        int x = roadList.get(size - 2);
        int y = roadList.get(size - 1);
        mCanvas.drawCircle(x, 1500 - y, 15f / curScale, paint_position);
        mCanvas.save();
    }

    //触摸事件处理
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down starts a drag and turns auto-fit off until 15 s after the last finger lifts. A
        // second finger starts a zoom only when the fingers are more than 10 px apart. Lifting one
        // of two fingers commits the scale and sets mode to NONE, so the remaining finger neither
        // drags nor zooms until the next down.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                initDraging(event);
                isAutoScale = false;
                handler.removeMessages(1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                initZooming(event);
                break;
            case MotionEvent.ACTION_UP:
                handler.sendEmptyMessageDelayed(1, 15000);
                invalidate();
                // Commits the drag so the next drag continues from here instead of jumping back.
                dx = drgx;
                dy = drgy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                orgScale = curScale;
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                doDragOrZoom(event);
                break;
        }
        return true;
    }

    /**
     * After a delayed message with what 1, auto-fit is turned back on and the drag offsets are
     * reset. It does not request a redraw; the change shows on the next one.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == START_AUTO_SCALE) {
                isAutoScale = true;
                drgx = 0;
                drgy = 0;
                dx = 0;
                dy = 0;
            }
            return false;
        }
    });

    /**
     * Fills the quadrilateral and outlines it. The 16 floats give drawLines four segments, p0-p1,
     * p1-p2, p2-p3 and p3-p0, which close the outline. Type 0 uses the thin 1-pixel outline paint,
     * types 1 and 2 use their fill paint for the outline, and any other type draws nothing.
     */
    private void drawUnifyFbdPath(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3, int fbdType) {
        int[] fbdPosition = {x, y, x1, y1, x2, y2, x3, y3};
        fbdPath = DataUtils.getPath(fbdPath, fbdPosition);
        float[] strokePosition = new float[16];
        strokePosition[0] = x;
        strokePosition[1] = y;
        strokePosition[2] = x1;
        strokePosition[3] = y1;
        strokePosition[4] = x1;
        strokePosition[5] = y1;
        strokePosition[6] = x2;
        strokePosition[7] = y2;
        strokePosition[8] = x2;
        strokePosition[9] = y2;
        strokePosition[10] = x3;
        strokePosition[11] = y3;
        strokePosition[12] = x3;
        strokePosition[13] = y3;
        strokePosition[14] = x;
        strokePosition[15] = y;
        if (fbdType == OVAFBD) {
            mCanvas.drawPath(fbdPath, paint_ovafbd);
            mCanvas.drawLines(strokePosition, paint_stroke);
        } else if (fbdType == MOPFBD) {
            mCanvas.drawPath(fbdPath, paint_mopfbd);
            mCanvas.drawLines(strokePosition, paint_mopfbd);
        } else if (fbdType == WHGFBD) {
            mCanvas.drawPath(fbdPath, paint_whg);
            mCanvas.drawLines(strokePosition, paint_whg);
        }
    }

    /**
     * Centres a rect the size of the scaled icon on the point; integer halving drops a pixel on
     * odd sizes. setpicMatrixs must have created the scaled icon first.
     */
    private static Rect getDstRects(int x, int y) {
        int left = x - scaledChargeBitmap.getWidth() / 2;
        int top = y - scaledChargeBitmap.getHeight() / 2;
        int right = x + scaledChargeBitmap.getWidth() / 2;
        int bottom = y + scaledChargeBitmap.getHeight() / 2;
        return new Rect(left, top, right, bottom);
    }

    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    /**
     * Below a 10 px finger spread the zoom does not start and the mode stays DRAG, so the
     * two-finger move keeps dragging.
     */
    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // Movement is divided by curScale because the translation is applied before the scale:
            // a 100 px move at scale 2 adds 50 grid units, which shows as 100 px again.
            drgx = (event.getX() - startPoint.x) / curScale + dx;
            drgy = (event.getY() - startPoint.y) / curScale + dy;
            invalidate();
        } else if (mode == ZOOM) {
            final float newDis = DataUtils.distance(event);
            if (newDis > 10f) {
                // Example: the fingers go from 100 to 200 px apart starting at orgScale 1.5,
                // giving 2 × 1.5 = 3, which is then clamped to the range minScale..10.
                curScale = newDis / oriDis * orgScale;
                if (curScale >= 10) {
                    curScale = 10;
                }
                if (curScale <= minScale) {
                    curScale = minScale;
                }
                invalidate();
            }
        }
    }

    /**
     * The four subscriptions differ only in class name; pushes from all of them reach the same
     * receiver.
     */
    private void subscribeRealTimeMap() {
        subscribeData("clean_realtime");
    }

    private void subscribeVirFbd() {
        subscribeData("forbid_area_setting");
    }

    private void subscribeCleanArea() {
        subscribeData("clean_area_info");
    }

    private void subscribeMapIDChange() {
        subscribeData("robot_map_id");
    }

    /**
     * Subscribes to the class data filtered by this device id; on success the shared receiver is
     * registered, and a failure is only logged.
     */
    private void subscribeData(String className) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_id", deviceId);
        AC.classDataMgr().subscribe(className, map, 15, new VoidCallback() {
            @Override
            public void success() {
                AC.classDataMgr().registerDataReceiver(dataReceiver);
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "subscribeData error " + e.toString());
            }
        });
    }

    /**
     * Routes a push by the keys it contains, so one message with several keys reaches several
     * handlers. Each handler parses the raw text again, and a JSON error is only logged.
     */
    private void initDataReceiver() {
        dataReceiver = new ACClassDataMgr.ClassDataReceiver() {
            @Override
            public void onReceive(String s, int i, String msg) {
                MyLog.e(TAG, "initDataReceiver onReceive:" + msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    if (jsonObject.has("clean_data")) {
                        getRealTimeData(msg);
                    }
                    if (jsonObject.has("forbid_area_setting")) {
                        getVirFbdData(msg);
                    }
                    if (jsonObject.has("clean_area")) {
                        getCleanAreaData(msg);
                    }
                    if (jsonObject.has("map_id")) {
                        getMapByMapID(msg);
                    }
                } catch (JSONException e) {
                    MyLog.e(TAG, "JSONException e = " + e.toString());
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Parses one realtime push under the view's lock. Byte 0 must be 0x02 and points start at
     * offset 2 as 4-byte groups (x then y), read while a whole group remains. Points are scaled as
     * 750 + v × 224 / 100, e.g. 100 → 974 and -100 → 526, and all points of one push form one new
     * polyline.
     */
    private void getRealTimeData(String msg) {
        MyLog.e(TAG, "get onReceive data clean_realtime:" + msg);
        synchronized (this) {
            Gson gson = new Gson();
            RealTimeMapInfo rtInfo = gson.fromJson(msg, RealTimeMapInfo.class);
            if (canvas_slam == null) {
                return;
            }
            if (rtInfo.getPackage_num() == 1) {
                bytes_subscribe = Base64.decode(rtInfo.getClean_data(), Base64.DEFAULT);
            }
            if (bytes_subscribe != null && bytes_subscribe.length > 0 && bytes_subscribe[0] == 0x02) {
                ArrayList<Integer> values = new ArrayList<>();
                info.setQuery(false);
                int length = bytes_subscribe.length;
                for (int i = 2; i <= length - 4; i = i + 4) {
                    int realX = DataUtils.bytesToInt(new byte[]{bytes_subscribe[i], bytes_subscribe[i + 1]}, 0);
                    int realY = DataUtils.bytesToInt(new byte[]{bytes_subscribe[i + 2], bytes_subscribe[i + 3]}, 0);
                    // The pair 32767, 32767 clears the realtime map, both route lists and the
                    // counters. Points read before it in the same packet are still appended,
                    // because values is added after the loop.
                    boolean isClear = realX == 32767 & realY == 32767;
                    if (isClear) {
                        MyLog.e(TAG, "test clear the map 清除地图实时路径:" + realX + "<->" + realY);
                        workTime = 0;
                        cleanArea = 0;
                        clearRealSlam();
                    } else {
                        values.add(750 + realX * 224 / 100);
                        values.add(750 + realY * 224 / 100);
                    }
                }
                if (values.size() > 0) {
                    packageLists.add(values);
                }
            }
            invalidate();
            // From the first push on, the end of a history route no longer gets a position dot and
            // history loads no longer force a redraw.
            isFirsts = false;
            workTime = rtInfo.getReal_clean_time();
            cleanArea = rtInfo.getReal_clean_area();
            info.setArea(cleanArea);
            info.setTime(workTime);
            // The counters come from the push itself, so they replace the zeros set by a clear,
            // and the shared info object is posted with them.
            EventBus.getDefault().post(info);
            MyLog.e(TAG, "test map road data getEvent subcrib==:" + cleanArea + "<->" + workTime + "<->" + packageLists.size());
        }
    }

    /**
     * Decodes barriers and zones. Byte 0 is the barrier enable flag and byte 1 the barrier count,
     * with 8-byte records from offset 2. Byte 82 is the zone enable flag and byte 83 the zone
     * count, with 17-byte records from offset 84. Both lists are cleared only when the decoded
     * array is non-empty.
     */
    private void getVirFbdData(String msg) {
        MyLog.e(TAG, "get onReceive data forbid_area_setting:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String fbd = jsonObject.getString("forbid_area_setting");
            if (!TextUtils.isEmpty(fbd)) {
                byte[] fbdBytes = Base64.decode(fbd, Base64.DEFAULT);
                if (fbdBytes != null && fbdBytes.length > 0) {
                    vtInfoList.clear();
                    fbdInfoList.clear();
                    // The count is a signed byte, so a value above 127 reads as negative and no
                    // records are read.
                    int virNum = fbdBytes.length > 1 ? fbdBytes[1] : 0;
                    if (virNum != 0) {
                        // i indexes the last byte of a record (9 for bytes 2..9); the loop stops
                        // at the count or at the first record that runs past the array. x is
                        // offset by 750 and y is flipped as 750 minus the value, giving canvas
                        // units.
                        for (int i = 9; i < 2 + 8 * virNum && i < fbdBytes.length; i += 8) {
                            int virX1 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 7], fbdBytes[i - 6]}, 0) + 750;
                            int virY1 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 5], fbdBytes[i - 4]}, 0);
                            int virX2 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 3], fbdBytes[i - 2]}, 0) + 750;
                            int virY2 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 1], fbdBytes[i]}, 0);
                            int[] virData = new int[]{virX1, virY1, virX2, virY2};
                            VirTualInfo virTualInfo = new VirTualInfo();
                            virTualInfo.setVirData(virData);
                            virTualInfo.setEnable(fbdBytes[0]);
                            vtInfoList.add(virTualInfo);
                        }
                    }
                    int fbdNum = fbdBytes.length > 83 ? fbdBytes[83] : 0;
                    if (fbdNum != 0) {
                        for (int i = 100; i < 84 + 17 * fbdNum && i < fbdBytes.length; i += 17) {
                            // The first byte of a zone record is read unsigned, then 4 is
                            // subtracted and the result is shifted right by 4: 0x14 (20) gives 1,
                            // 0x04 gives 0.
                            int type = (((fbdBytes[i - 16] + 256) & 0xff) - 4) >> 4;
                            int fbdX1 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 15], fbdBytes[i - 14]}, 0) + 750;
                            int fbdY1 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 13], fbdBytes[i - 12]}, 0);
                            int fbdX2 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 11], fbdBytes[i - 10]}, 0) + 750;
                            int fbdY2 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 9], fbdBytes[i - 8]}, 0);
                            int fbdX3 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 7], fbdBytes[i - 6]}, 0) + 750;
                            int fbdY3 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 5], fbdBytes[i - 4]}, 0);
                            int fbdX4 = DataUtils.bytesToInt(new byte[]{fbdBytes[i - 3], fbdBytes[i - 2]}, 0) + 750;
                            int fbdY4 = 750 - DataUtils.bytesToInt(new byte[]{fbdBytes[i - 1], fbdBytes[i]}, 0);
                            int[] fbdData = new int[]{fbdX1, fbdY1, fbdX2, fbdY2, fbdX3, fbdY3, fbdX4, fbdY4};
                            ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                            forbiddenInfo.setFbdType(type);
                            forbiddenInfo.setFbdData(fbdData);
                            forbiddenInfo.setEnable(fbdBytes[82]);
                            fbdInfoList.add(forbiddenInfo);
                        }
                    }
                    invalidate();
                }
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "JSONException e = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Needs at least 16 bytes: four corners with two 2-byte values each, x offset by 750 and y
     * flipped as 750 minus the value. The list is cleared first, so an all-zero payload removes
     * the zone. The zone is stored as type 2, and drawMap draws it without checking an enable
     * value.
     */
    private void getCleanAreaData(String msg) {
        MyLog.e(TAG, "get onReceive data clean_area_info:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String fbd = jsonObject.getString("clean_area");
            if (!TextUtils.isEmpty(fbd)) {
                byte[] fbdBytes = Base64.decode(fbd, Base64.DEFAULT);
                if (fbdBytes != null && fbdBytes.length >= 16) {
                    whgInfoList.clear();
                    int whgX1 = DataUtils.bytesToInt(new byte[]{fbdBytes[0], fbdBytes[1]}, 0);
                    int whgY1 = DataUtils.bytesToInt(new byte[]{fbdBytes[2], fbdBytes[3]}, 0);
                    int whgX2 = DataUtils.bytesToInt(new byte[]{fbdBytes[4], fbdBytes[5]}, 0);
                    int whgY2 = DataUtils.bytesToInt(new byte[]{fbdBytes[6], fbdBytes[7]}, 0);
                    int whgX3 = DataUtils.bytesToInt(new byte[]{fbdBytes[8], fbdBytes[9]}, 0);
                    int whgY3 = DataUtils.bytesToInt(new byte[]{fbdBytes[10], fbdBytes[11]}, 0);
                    int whgX4 = DataUtils.bytesToInt(new byte[]{fbdBytes[12], fbdBytes[13]}, 0);
                    int whgY4 = DataUtils.bytesToInt(new byte[]{fbdBytes[14], fbdBytes[15]}, 0);
                    if (whgX1 != 0 || whgY1 != 0 || whgX3 != 0 || whgY3 != 0 || whgX2 != 0 || whgY2 != 0 || whgX4 != 0 || whgY4 != 0) {
                        int[] whgData = new int[]{750 + whgX1, 750 - whgY1, 750 + whgX2, 750 - whgY2, 750 + whgX3, 750 - whgY3, 750 + whgX4, 750 - whgY4};
                        ForbiddenInfo whgInfo = new ForbiddenInfo();
                        whgInfo.setFbdType(2);
                        whgInfo.setFbdData(whgData);
                        whgInfoList.add(whgInfo);
                    }
                    invalidate();
                }
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "JSONException e = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Forwards the whole push, unparsed, as a GetMapidMap event.
     */
    private void getMapByMapID(String msg) {
        MyLog.e(TAG, "get onReceive data robot_map_id:" + msg);
        EventBus.getDefault().post(new GetMapidMap(msg));
    }

    /**
     * Asks the service for the realtime map and its bounds; errors are only logged. Whether the
     * view is fitted depends on what comes back: a map with positive bounds and auto-fit on is
     * fitted; no map with non-degenerate bounds only recentres; no map with degenerate bounds fits
     * the selected map.
     */
    private void getRealTimeMap() {
        ACMsg req_getRealTimeMap = new ACMsg();
        req_getRealTimeMap.setName("searchCleanRealTime");
        req_getRealTimeMap.put("device_id", deviceId);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, req_getRealTimeMap, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                String data = acMsg.getString("slam_map");
                real_xmax = acMsg.getInt("slam_x_max");
                real_xmin = acMsg.getInt("slam_x_min");
                real_ymax = acMsg.getInt("slam_y_max");
                real_ymin = acMsg.getInt("slam_y_min");
                MyLog.e(TAG, "test clear map berfor clean-->getRealTimeMap:" + real_xmax + "," + real_xmin + "," + real_ymax + "," + real_ymin);
                // The size is captured on the first response that finds both values zero; if the
                // view is not measured yet, a later response captures it.
                if (svWidth == 0 && svHeight == 0) {
                    svWidth = getMeasuredWidth();
                    svHeight = getMeasuredHeight();
                }
                if (!TextUtils.isEmpty(data)) {
                    slamBytes = Base64.decode(data, Base64.DEFAULT);
                    MyLog.e(TAG, "test clear map berfor clean-->获取到实时地图:" + slamBytes.length + "," + isAutoScale + "," + isFirst);
                    if (isAutoScale && real_xmax > 0 && real_xmin > 0 && real_ymax > 0 && real_ymin > 0) {
                        MyLog.e(TAG, "test clear map berfor clean-->控件画布宽高:" + svWidth + "," + svHeight + "," +
                                canvas_slam.getWidth() + "," + canvas_slam.getHeight());
                        if (svWidth > 0 && svHeight > 0 && canvas_slam.getWidth() > 0 && canvas_slam.getHeight() > 0) {
                            // With a selected map present, the fit uses the four values
                            // DataUtils.getMaxMin returns from both sets of bounds, so both maps
                            // stay in view.
                            if (mapidBytes != null) {
                                int[] maxMin = DataUtils.getMaxMin(new int[]{real_xmax, real_ymax, real_xmin, real_ymin, mapid_xmax, mapid_ymax, mapid_xmin, mapid_ymin});
                                setMidAndScale(maxMin[0], maxMin[1], maxMin[2], maxMin[3], svWidth, svHeight);
                                MyLog.e(TAG, "test clear map berfor clean-->自动缩放地图 取最大最小值:" + maxMin[0] + "," + maxMin[1] + "," + maxMin[2] + "," + maxMin[3] + "," + rectMid.x + "," + rectMid.y);
                            } else {
                                setMidAndScale(real_xmax, real_xmin, real_ymax, real_ymin, svWidth, svHeight);
                                MyLog.e(TAG, "test clear map berfor clean-->自动缩放地图 实时地图值:" + real_xmax + "," + real_xmin + "," + real_ymax + "," + real_ymin + "," + rectMid.x + "," + rectMid.y);
                            }
                            // Only the first fit forces a redraw; later fits show up on the next
                            // redraw from another cause.
                            if (isFirst) {
                                invalidate();
                                isFirst = false;
                            }
                            MyLog.e(TAG, "test clear map berfor clean-->自动缩放地图:" + (real_xmax - real_xmin) + "," + (real_ymax - real_ymin) + "," + curScale);
                        }
                    }
                } else {
                    // Without map bytes, the view is only recentred on the realtime bounds and the
                    // scale is kept.
                    if (real_xmax - real_xmin != 0 && real_ymax - real_ymin != 0) {
                        rectMid.set((real_xmax + real_xmin) / 2, 1500 - (real_ymax + real_ymin) / 2);
                        MyLog.e(TAG, "test clear map berfor clean-->无Slam实时地图的平移:" + curScale);
                    } else {
                        if (isAutoScale && mapidBytes != null && svWidth > 0 && svHeight > 0 && canvas_mapid.getWidth() > 0 && canvas_mapid.getHeight() > 0) {
                            setMidAndScale(mapid_xmax, mapid_xmin, mapid_ymax, mapid_ymin, svWidth, svHeight);
                            if (isFirst) {
                                invalidate();
                                isFirst = false;
                            }
                            MyLog.e(TAG, "test clear map berfor clean-->无实时地图有选择地图:" + (real_xmax - real_xmin) + "," + (real_ymax - real_ymin) + "," + curScale);
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap error " + e.toString());
            }
        });
    }

    /**
     * Example: x 600..900 and y 700..800 give rectMid (750, 1500 - 750) = (750, 750).
     */
    private void setMidAndScale(int xmax, int xmin, int ymax, int ymin, int width, int height) {
        rectMid.set((xmax + xmin) / 2, 1500 - (ymax + ymin) / 2);
        setScale(xmax, xmin, ymax, ymin, width, height);
    }

    /**
     * Requests one page of history routes, sorts it with OderByTime and turns each record into one
     * polyline using the same scaling as realtime pushes.
     */
    private void getHistoryRoad() {
        ACMsg req_getCleanRoad = new ACMsg();
        req_getCleanRoad.setName("searchCleanRoadDataMore");
        req_getCleanRoad.put("device_id", deviceId);
        req_getCleanRoad.put("pageNo", pageNo);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, req_getCleanRoad, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "test map road data getHistoryRoad==:" + pageNo + "," + acMsg.toString());
                ArrayList<ACObject> data = (ArrayList<ACObject>) acMsg.get("data");
                if (data != null) {
                    if (data.size() > 0) {
                        Collections.sort(data, new OderByTime());
                        for (ACObject device : data) {
                            String path = device.getString("clean_data");
                            byte[] roadBytes = Base64.decode(path, Base64.DEFAULT);
                            if (roadBytes != null) {
                                int length = roadBytes.length;
                                if (length > 0) {
                                    // A 6-byte record is only logged and is never drawn.
                                    if (length == 6) {
                                        MyLog.e(TAG, "cleardatas==:" + roadBytes[0] + "," + roadBytes[1] + "," + roadBytes[2] + "," + roadBytes[3] + "," + roadBytes[4] + "," + roadBytes[5]);
                                    } else {
                                        // Other records need (length - 2) divisible by 4, so the
                                        // points starting at offset 2 are whole 4-byte groups; any
                                        // other length is skipped.
                                        if ((length - 2) % 4 == 0) {
                                            ArrayList<Integer> values = new ArrayList<>();
                                            for (int i = 2; i < length; i = i + 4) {
                                                int realX = DataUtils.bytesToInt(new byte[]{roadBytes[i], roadBytes[i + 1]}, 0);
                                                int realY = DataUtils.bytesToInt(new byte[]{roadBytes[i + 2], roadBytes[i + 3]}, 0);
                                                values.add(750 + realX * 224 / 100);
                                                values.add(750 + realY * 224 / 100);
                                            }
                                            if (values.size() > 0) {
                                                roadPoints.add(values);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (isFirsts) {
                            invalidate();
                        }

                        // A page of exactly 1000 records triggers a request for the next page, so
                        // loading continues until a page comes back shorter.
                        if (data.size() == 1000) {
                            pageNo++;
                            getHistoryRoad();
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getHistoryRoad error==:" + e.toString());
            }
        });

    }

    /**
     * Drops the selected map, the room names and its bounds, and in a no-work mode also the shared
     * base point so the icon hides. It does not request a redraw.
     */
    public void clearMapidSlam() {
        mapidBytes = null;
        nameList.clear();
        mapid_xmax = 0;
        mapid_ymax = 0;
        mapid_xmin = 0;
        mapid_ymin = 0;
        if (isNoWorkMode() && MapActivity_901.chPoint.x != 0 && MapActivity_901.chPoint.y != 0) {
            MapActivity_901.chPoint.x = 0;
            MapActivity_901.chPoint.y = 0;
        }
    }

    public void clearRoad() {
        packageLists.clear();
        roadPoints.clear();
    }

    /**
     * Called when the clear sentinel arrives, so both route lists are emptied along with the
     * realtime map.
     */
    private void clearRealSlam() {
        slamBytes = null;
        packageLists.clear();
        roadPoints.clear();
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    /**
     * True for the work mode codes 1, 2, 9, 11, 17 and 18.
     */
    public boolean isNoWorkMode() {
        return workMode == 1 || workMode == 2 || workMode == 9 || workMode == 11
                || workMode == 17 || workMode == 18;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // On focus, unless in a no-work mode, history is reloaded from page 1; the list is cleared
        // first so pages are not appended twice. The device is then sent 1 on gain and 0 on loss.
        if (hasWindowFocus) {
            if (!isNoWorkMode()) {
                roadPoints.clear();
                pageNo = 1;
                getHistoryRoad();
            }
            upLoadMsg((byte) 1);
        } else {
            upLoadMsg((byte) 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        drgx = 0;
        drgy = 0;
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so polling stays stopped even if the
            // view is attached again.
            timer.cancel();
        }
        slamBytes = null;
        mapidBytes = null;
    }

    public void upLoadMsg(byte data) {
        // Sends command code 0x4d with the single given byte as its payload.
        ACDeviceMsg msg = new ACDeviceMsg(0x4d, new byte[]{data});
        sendToDeviceWithOption(msg, physicalDeviceId);
    }

    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId) {
        // Both callbacks are empty, so results and failures are ignored.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {

            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    public boolean isHaveRoad() {
        return (packageLists != null && packageLists.size() > 0) || (roadPoints != null && roadPoints.size() > 0);
    }

    /**
     * Sets the selected map and its bounds. It refits only when there is no realtime map, using
     * the size cached by onDraw; before the first draw that size is 0, so setScale computes 0 and
     * the scale is clamped to minScale 0.5.
     */
    public void setEditData(byte[] mapidBytes, int xmax, int xmin, int ymax, int ymin) {
        this.mapidBytes = null;
        this.mapidBytes = mapidBytes;
        mapid_xmax = xmax;
        mapid_xmin = xmin;
        mapid_ymax = ymax;
        mapid_ymin = ymin;
        if (slamBytes == null) {
            setMidAndScale(xmax, xmin, ymax, ymin, width, height);
        }
        invalidate();
    }

    /**
     * Replaces the shared room labels with a copy of the given entries; it needs nameList to have
     * been created by an instance's init.
     */
    public static void setRoomName(HashMap<Integer, RoomNameInfo> roomNames) {
        nameList.clear();
        for (Map.Entry<Integer, RoomNameInfo> entry : roomNames.entrySet()) {
            Integer key = entry.getKey();
            RoomNameInfo value = entry.getValue();
            nameList.put(key, value);
        }
    }

    /**
     * Fits the larger span to the given width. Example: width 1080 with spans 400 by 300 gives
     * 2.7, while a 100 by 100 span gives 10.8, which is capped at 5. A zero span keeps the
     * previous scale but still clamps it and commits orgScale.
     */
    private void setScale(int xmax, int xmin, int ymax, int ymin, int width, int height) {
        int mapWidth = xmax - xmin;
        int mapHeight = ymax - ymin;
        if (mapWidth != 0 && mapHeight != 0) {
            int pictureSide = (mapWidth > mapHeight) ? mapWidth : mapHeight;
            curScale = (float) ((width * 1.0) / pictureSide);
        }
        if (curScale >= maxScale) {
            curScale = maxScale;
        }
        if (curScale <= minScale) {
            curScale = minScale;
        }
        orgScale = curScale;
    }

}
