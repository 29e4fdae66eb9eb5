/*
 * Draws a cleaning device's map and lets the user pan, zoom and edit virtual walls on it. The
 * constructor starts three data paths, and all of them end in invalidate(). A timer polls a
 * run-length SLAM map into slamBytes every 3 seconds. A paged request fills roadPoints with
 * history routes. A class-data subscription appends realtime route packages to packageLists.
 * onDraw builds a translate-then-scale matrix and rasterises the map into a 1500-unit grid whose y
 * axis is flipped. It then draws routes, the charging base and the walls. Touch handlers invert
 * that matrix to get map coordinates. Static flags on MapActivity_900 choose between pan/zoom and
 * editing the walls in the static vtInfoList.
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
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.MapActivity_900;
import com.brarerex.brarerexX901.entity.RealTimeMapInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.BitmapUtils;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.OderByTime;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * The view registers itself as its own touch listener, and onTouch always returns true, so it
 * consumes every gesture.
 */
public class MapView900 extends View implements View.OnTouchListener {

    private static final String TAG = "MapView900";

    private static boolean isSaveSuccess;
    /**
     * Set through sendExitEditTag. While true, the next onDraw rebuilds every wall's hit
     * rectangles at the current icon size and then clears the flag.
     */
    private static boolean isExitSuccess;

    /**
     * Offscreen raster of the SLAM map. canvas_slam draws into it. Each onDraw clears it and
     * redraws it from slamBytes.
     */
    private Bitmap bitmap_slam;
    private Canvas canvas_slam;
    /**
     * Latest decoded map from the timer poll. A null value makes drawSlamBytes draw nothing, and
     * clearLists sets it to null.
     */
    private byte[] slamBytes;
    private String subdomain;
    private WeakHandler mHandler;
    /**
     * Lets the first successful auto-scale force a redraw. Later scale changes wait for the next
     * invalidate from another source.
     */
    private boolean isFirst;
    /**
     * Stays true until the first realtime package arrives. Until then, history loads trigger a
     * redraw and the device position is drawn at the end of the history route.
     */
    private boolean isFirsts;
    /**
     * Incremented before each history request, so the first request asks for page 1.
     */
    int pageNo;
    /**
     * Raster cursor for drawSlamBytes over a 1500-wide grid. It is reset to 0,0 after every pass.
     */
    int x = 0;
    int y = 0;
    private String physicalDeviceId;
    /**
     * Replaced only by packages whose package_num is 1. For any other package number, the buffer
     * kept from before is parsed again.
     */
    private byte[] bytes_subscribe;
    /**
     * Realtime route lists. Each list is flat as x0,y0,x1,y1,... in map units, already scaled and
     * offset.
     */
    private ArrayList<ArrayList<Integer>> packageLists;
    private ArrayList<ArrayList<Integer>> roadPoints;
    private ArrayList<Integer> obstaclesList;
    /**
     * Static, so every instance shares one wall list. init replaces it on construction, and the
     * touch code stops adding walls at 10.
     */
    public static ArrayList<VirTualInfo> vtInfoList;

    /**
     * Map-space coordinates produced by getMatrixValues, not screen pixels.
     */
    private float move_x, move_y, start_x, start_y, end_x, end_y;
    /**
     * drgvir_point and adjvir_point hold the array returned by getVirData for the wall being
     * edited. The up handler changes it in place and then re-adds it.
     */
    private int[] virPoint, drgvir_point, adjvir_point;
    /**
     * Preview endpoints of a wall while it is being dragged. doMoveOpearate draws them.
     */
    private int[] newVirP = new int[4];
    PointF midPoint;

    /**
     * Wall-edit modes share the mode field with DRAW, NONE, DRAG and ZOOM, so their values must
     * stay distinct from 0 to 3.
     */
    static final int ADJVIR = 5;
    static final int DRGVIR = 4;
    static final int DELVIR = 6;

    public static final int DRAW = 0;
    public static final int NONE = 1;
    public static final int DRAG = 2;
    public static  final int ZOOM = 3;

    /**
     * Starts as DRAW, which equals 0.
     */
    int mode = 0;

    /**
     * Rebuilt in every onDraw. The touch handlers copy it into values to turn screen points into
     * map points. matrixs only sizes the icons.
     */
    Matrix matrix = new Matrix();
    Matrix matrixs = new Matrix();
    /**
     * A 3x3 dump of matrix: index 0 is the uniform scale, 2 is the x translation and 5 is the y
     * translation.
     */
    float[] values = new float[9];

    /**
     * Pan offset at the start of the current drag. ACTION_UP commits drgx and drgy here.
     */
    private float orgDx;
    private float orgDy;
    /**
     * Finger spread when a pinch started. It is the divisor for the new scale.
     */
    float oriDis = 1f;
    /**
     * Pinch zoom clamps curScale to 0.5..10 and auto-scale clamps it to 0.5..5. originalScale is
     * the base for the next pinch.
     */
    private float curScale = 1f;
    private float originalScale = 1f;
    private float minScale = 0.5f;
    /**
     * Pan offset in map units. onDraw applies it before scaling, so on screen it moves by drgx
     * times curScale pixels.
     */
    public static float drgx;
    public static float drgy;

    private int translateDx;
    private int translateDy;

    /**
     * isRemoved means the edited wall has been taken out of vtInfoList and must be re-added or
     * left deleted. firstRemove means that removal is still pending.
     */
    private boolean isRemoved, firstRemove;
    /**
     * oneContains means the down event hit a wall's hit rectangle. twoContains means a second
     * finger went down during this gesture.
     */
    private boolean oneContains, twoContains;
    /**
     * Index of the last wall tested by traverseVirList. On a hit, that is the wall that matched.
     */
    private int remove_virindex;

    private Paint cvPaint, paint_road, paint_position;
    private Paint paint_slam, paint_virtual, paint_1, paint_2, paint_3;
    private Paint paint_4, paint_5, paint_6, paint_7;
    TimerTask task;
    Timer timer;

    private int svWidth;
    private int svHeight;
    private Canvas mCanvas;
    private Context context;
    private Rect srcRect, chRect;
    private PointF rectMid, startPoint;
    private TimeAreaInfo info;

    private int cleanArea, workTime;
    private long deviceId;
    private Bitmap del_bitmap;
    private Bitmap pul_bitmap;
    /**
     * These are static because the static saveRects, getDstRect and getDstRects read them.
     * setpicMatrixs resizes them on every draw.
     */
    private static Bitmap chb_bitmap;
    private static Bitmap bt;
    private static Rect svRectes, lnRect;
    private static int picWidth, picHeight;


    public MapView900(Context context, long deviceId, String physicalDeviceId, String subdomain, WeakHandler handler) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        this.mHandler = handler;
        // init must run before the timer and the network calls, because their callbacks use the
        // lists, canvas_slam and info that it creates.
        init();
        initPaint();
        // The timer's first run has zero delay, so a map poll starts at once.
        initTimer();
        getHistoryRoad();
        subscribeRealTimeMap();
        setOnTouchListener(this);
    }


    /**
     * The task runs on the Timer's own thread every 3000 ms. It skips the poll while
     * MapActivity_900.isEditVirPause is true.
     */
    public void initTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                MyLog.e(TAG, "initTimer===:" + MapActivity_900.isEditVirPause);
                if (!MapActivity_900.isEditVirPause) getRealTimeMap();
            }
        };
        timer.schedule(task, 0, 3 * 1000);
    }

    private void initPaint() {
        // getMapPaint fills the whole view background in onDraw. paint_1 and paint_2 colour
        // obstacle and other runs in drawSlamBytes.
        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_f2));//画布颜色
        paint_road = DisplayUtil.getRoadPaint(getResources().getColor(R.color.road_color));// 历史路径
        paint_virtual = DisplayUtil.getRoadPaint(Color.RED);
        paint_virtual.setStrokeWidth(1);
        // Only a slot. drawSlamBytes points it at paint_1 or paint_2 for each run.
        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));// 障碍物
        paint_2 = DisplayUtil.getMapPaint(getResources().getColor(R.color.notclean_color));// 没打扫
        paint_3 = DisplayUtil.getMapPaint(getResources().getColor(R.color.empty_color));// 已清洁
        paint_position = DisplayUtil.getHostPaint(getResources().getColor(R.color.position_color));//机器位置
    }

    private void init() {
        isFirst = true;
        isFirsts = true;
        info = new TimeAreaInfo();
        packageLists = new ArrayList<>();
        obstaclesList = new ArrayList<>();
        roadPoints = new ArrayList<>();
        // Because the list is static, building a new view discards walls left by an earlier
        // instance.
        vtInfoList = new ArrayList<>();
        rectMid = new PointF();
        startPoint = new PointF();
        svRectes = new Rect();
        bitmap_slam = BitmapUtils.getBitmap();
        canvas_slam = new Canvas(bitmap_slam);

        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
    }

    /**
     * 按照matrix的缩放比例小时图标的大小， 图片的宽高用做计算虚拟墙两端图片上的位置，大小用作绘制图片
     */
    private void setpicMatrixs(float scale) {
        // Icons scale by the inverse of the map zoom, clamped to 0.2..0.5, so they keep a nearly
        // steady screen size. For example, curScale 1 gives 0.5 and curScale 4 gives 0.25. A 60 px
        // delete icon at curScale 1 gives picWidth 30.
        float scales = 1 / scale;
        if (scales > 0.5f) scales = 0.5f;
        if (scales < 0.2f) scales = 0.2f;

        matrixs.reset();
        matrixs.postScale(scales, scales);

        MyLog.e(TAG, "setpicMatrixs===:" + scale + "," + scales);

        // The scaled copy is used only to measure picWidth and picHeight. The hit rectangles and
        // icon destinations depend on those sizes.
        Bitmap bit_t = Bitmap.createBitmap(del_bitmap, 0, 0, del_bitmap.getWidth(),
                del_bitmap.getHeight(), matrixs, true);
        picWidth = bit_t.getWidth();
        picHeight = bit_t.getHeight();

        srcRect = new Rect(0, 0, del_bitmap.getWidth(), del_bitmap.getHeight());

        bt = Bitmap.createBitmap(chb_bitmap, 0, 0, chb_bitmap.getWidth(),
                chb_bitmap.getHeight(), matrixs, true);
        chRect = new Rect(0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight());
        // Dividing by the zoom keeps route lines about 2 screen pixels wide.
        paint_road.setStrokeWidth(2f / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Kept so that drawMap and the other helpers draw through the current frame's canvas. It
        // is valid only during onDraw.
        mCanvas = canvas;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(cvPaint);

        matrix.reset();
        // Moves the map bounds centre rectMid to the view centre plus the pan, then scales about
        // the view centre. For example, with svWidth 1000, rectMid.x 750 and drgx 0, the
        // translation is -250, so map x 750 appears at screen x 500 at any zoom.
        matrix.postTranslate(svWidth / 2 - rectMid.x + drgx, svHeight / 2 - rectMid.y + drgy);
        matrix.postScale(curScale, curScale, svWidth / 2, svHeight / 2);
        canvas.concat(matrix);

        // Must run before walls are drawn or hit rectangles rebuilt, so they use this frame's icon
        // size.
        setpicMatrixs(curScale);

        drawMap();
        // Drawn after the map so the wall being edited, already removed from vtInfoList, still
        // shows as a preview.
        doMoveOpearate();
        MyLog.e(TAG, "send and save===:" + isExitSuccess + "," + isSaveSuccess);

        if (vtInfoList.size() > 0) {
            for (int index = 0; index < vtInfoList.size(); index++) {
                VirTualInfo entity = vtInfoList.get(index);
                int[] data = entity.getVirData();
                canvas.drawLine(data[0], data[1], data[2], data[3], paint_virtual);
                if (MapActivity_900.isVirtualEdit)
                    drawVirSmallPic(data[0], data[1], data[2], data[3]);
                if (MapView900.isExitSuccess) saveRects(data, entity);
            }
        }
        if (isExitSuccess) isExitSuccess = false;
    }

    /**
     * Draws an in-progress wall. A drag shows the shifted copy in newVirP. An adjust keeps the
     * first endpoint and follows the finger. A new wall is shown only while adding with mode DRAW.
     */
    private void doMoveOpearate() {
        switch (mode) {
            case DRGVIR:
                mCanvas.drawLine(newVirP[0], newVirP[1], newVirP[2], newVirP[3], paint_virtual);
                drawVirSmallPic(newVirP[0], newVirP[1], newVirP[2], newVirP[3]);
                break;
            case ADJVIR:
                mCanvas.drawLine(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y, paint_virtual);
                drawVirSmallPic(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y);
                break;
            default:
                if (MapActivity_900.isAddVir && mode == DRAW)
                    mCanvas.drawLine(start_x, start_y, move_x, move_y, paint_virtual);
                break;
        }
    }

    /* 触屏监听 */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking removes the pointer-index bits, so second-finger down and up events reach their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (MapActivity_900.isVirtualEdit)
                    doVirtualActionDownOperate(event);
                else {
                    initDraging(event);
                    MapActivity_900.isAutoScale = false;
                    // Outside edit mode, a new touch cancels the pending handler message 8 that
                    // ACTION_UP posts 15 seconds later.
                    mHandler.removeMessages(8);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isRemoved) {
                    // If a second finger lands mid-edit, a dragged or adjusted wall is put back at
                    // its last committed endpoints. A wall removed through the delete icon stays
                    // deleted.
                    if (mode == DRGVIR || mode == ADJVIR)
                        virtualUniStep(mode == DRGVIR ? drgvir_point : adjvir_point);
                    isRemoved = false;
                }
                initZooming(event);
                twoContains = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Makes the next pinch continue from the current zoom instead of jumping back.
                originalScale = curScale;
                break;
            case MotionEvent.ACTION_MOVE:
                if (MapActivity_900.isVirtualEdit) doVirtualActionMoveOperate(event);
                else doDragOrZoom(event);
                break;

            case MotionEvent.ACTION_UP:
                if (MapActivity_900.isVirtualEdit) doVirtualActionUpOperate(event);
                else mHandler.sendEmptyMessageDelayed(8, 15 * 1000);
                oneContains = twoContains = false;
                mode = NONE;
                // Commits the pan so the next drag adds to it.
                orgDx = drgx;
                orgDy = drgy;
                invalidate();
                break;
            default:
               break;
        }
        return true;
    }

    private void doVirtualActionDownOperate(MotionEvent event) {
        // Takes the matrix from the last draw so getMatrixValues can invert it.
        matrix.getValues(values);
        PointF downMapiont = getMatrixValues(event);
        start_x = downMapiont.x;
        start_y = downMapiont.y;

        MyLog.e(TAG, "action down===:" + start_x + "," + start_y + "<-->" + event.getX() + "," + event.getY());

        if (MapActivity_900.isAddVir) {
            // While adding with no walls, oneContains stays false, so move and up treat the
            // gesture as a new wall.
            if (vtInfoList.size() == 0) return;
            // While adding, a touch on an existing wall edits that wall instead of starting a new
            // one.
            oneContains = firstRemove = traverseVirList((int) start_x, (int) start_y);
            if (vtInfoList.size() >= 10)
                ToastUtils.showToast(context, context.getString(R.string.vir_max_num));
        } else {
            if (vtInfoList.size() == 0) {
                initDraging(event);
                return;
            } else oneContains = firstRemove = traverseVirList((int) start_x, (int) start_y);
            // Repeats the same hit test with the same point, so it gives the same result. A miss
            // starts a pan.
            if (!traverseVirList((int) start_x, (int) start_y)) {
                initDraging(event);
            }
        }
    }

    /**
     * Tests each wall in list order against its body, then its adjust icon, then its delete icon.
     * The first match sets mode and wins. On a miss, mode is left unchanged.
     */
    private boolean traverseVirList(int x, int y) {
        for (int i = 0; i < vtInfoList.size(); i++) {
            Rect virRect = vtInfoList.get(i).getVirRect();
            Rect pulRect = vtInfoList.get(i).getPulRect();
            Rect delRect = vtInfoList.get(i).getDelRect();
            remove_virindex = i;
            if (virRect.contains(x, y)) {
                mode = DRGVIR;
                drgvir_point = vtInfoList.get(i).getVirData();
                return true;
            } else if (pulRect.contains(x, y)) {
                mode = ADJVIR;
                adjvir_point = vtInfoList.get(i).getVirData();
                return true;
            } else if (delRect.contains(x, y)) {
                mode = DELVIR;
                return true;
            } else MyLog.e(TAG, "not in the Virtual Rect");
        }
        return false;
    }

    private void doVirtualActionMoveOperate(MotionEvent event) {
        MyLog.e(TAG, "compare move==:" + MapActivity_900.isAddVir + "," + MapActivity_900.isAddFbr);
        matrix.getValues(values);
        PointF pto = getMatrixValues(event);
        move_x = pto.x;
        move_y = pto.y;
        // Total map-unit displacement since the down event, not since the previous move.
        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);

        if (oneContains && !twoContains) {
            if (firstRemove) {
                // A dragged or adjusted wall leaves the list on its first move of at least one
                // unit. A delete-icon hit removes the wall on any move event, so a tap with no
                // move deletes nothing.
                if ((mode == DRGVIR || mode == ADJVIR) && (Math.abs(trsx) >= 1 || Math.abs(trsy) >= 1)) {
                    vtInfoList.remove(remove_virindex);
                    isRemoved = true;
                } else if (mode == DELVIR) {
                    vtInfoList.remove(remove_virindex);
                    isRemoved = true;
                }
                if (isRemoved) firstRemove = false;
            }
            if (firstRemove) return;
            else if (mode == DRGVIR) {
                newVirP[0] = drgvir_point[0] + trsx;
                newVirP[1] = drgvir_point[1] + trsy;
                newVirP[2] = drgvir_point[2] + trsx;
                newVirP[3] = drgvir_point[3] + trsy;
                invalidate();
            } else if (mode == ADJVIR || mode == DELVIR) invalidate();
            return;
        } else if (!(oneContains || twoContains)) {
            if (MapActivity_900.isAddVir) {
                if (vtInfoList.size() >= 10) return;
                // A new wall is previewed only after the finger travels more than 20 map units on
                // either axis, and only while fewer than 10 walls exist.
                if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                    mode = DRAW;
                    invalidate();
                }
            } else {
                doDragOrZoom(event);
            }
        } else if (twoContains && !MapActivity_900.isAddVir) {
            doDragOrZoom(event);
        }
    }

    private int trsx, trsy;

    /**
     * Returns an icon-sized rectangle centred on the point. Integer halving trims odd sizes:
     * picWidth 31 gives a width of 30.
     */
    private static Rect getDstRect(int px, int py) {
        Rect dstRect = new Rect(px - picWidth / 2, py - picHeight / 2,
                px + picWidth / 2, py + picHeight / 2);
        return dstRect;
    }

    /**
     * Same centring for the charging-base icon, sized from the scaled copy bt.
     */
    private static Rect getDstRects(int px, int py) {
        Rect dstRect = new Rect(px - bt.getWidth() / 2,
                py - bt.getHeight() / 2, px + bt.getWidth() / 2,
                py + bt.getHeight() / 2);
        return dstRect;
    }

    /**
     * Commits the gesture at the lift point. If nothing was removed, for example a tap with no
     * movement, the list is left as it was.
     */
    private void doVirtualActionUpOperate(MotionEvent event) {
        matrix.getValues(values);
        PointF upMapiont = getMatrixValues(event);
        end_x = upMapiont.x;
        end_y = upMapiont.y;
        MyLog.e(TAG, "action up===:" + end_x + "," + end_y + "<-->" + event.getX() + "," + event.getY());
        int dx = (int) (end_x - start_x);
        int dy = (int) (end_y - start_y);
        if (oneContains && !twoContains) {
            if (!isRemoved) return;
            else if (mode == DRGVIR) {
                // A drag shifts all four coordinates by the same total displacement, so the wall
                // keeps its length and angle.
                drgvir_point[0] += dx;
                drgvir_point[1] += dy;
                drgvir_point[2] += dx;
                drgvir_point[3] += dy;
                virtualUniStep(drgvir_point);
            } else if (mode == ADJVIR) {
                // An adjust moves only the second endpoint to the finger. The first endpoint stays
                // fixed.
                adjvir_point[2] = (int) end_x;
                adjvir_point[3] = (int) end_y;
                virtualUniStep(adjvir_point);
            } else if (mode == DELVIR) mode = NONE;
            if (isRemoved) isRemoved = false;
        } else if (!oneContains && !twoContains) {
            if (MapActivity_900.isAddVir) {
                // For example, a press at (100,100) and a lift at (130,105) give dx 30, which is
                // more than 20, so the wall is added.
                virPoint = new int[]{(int) start_x, (int) start_y, (int) end_x, (int) end_y};
                if (vtInfoList.size() >= 10) return;
                if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20)
                    addVirtualToList(virPoint);
            }
        }
    }

    /**
     * Re-adds an edited wall as a new entry at the end of the list, so edited walls move to the
     * end of the hit-test order. It does not redraw; the ACTION_UP handler does.
     */
    private void virtualUniStep(int[] virPoint) {
        VirTualInfo entity = new VirTualInfo();
        entity.setVirData(virPoint);
        saveRects(virPoint, entity);
        vtInfoList.add(entity);
        MyLog.e(TAG, "virtual byte array mapview中==:" + virPoint[0] + "," + virPoint[1] + "," + virPoint[2] + "," + virPoint[3] + "<-->");
        mode = NONE;
    }

    public static void saveRects(int[] virPoint, VirTualInfo entity) {
        MyLog.e(TAG, "saveVirtualPicRect===:" + virPoint[0] + "<--->" + virPoint[1] + "<--->" + virPoint[2] + "<--->" + virPoint[3]);
        // The adjust hit rectangle reaches a full icon height above the second endpoint and half
        // an icon below it. The delete rectangle is centred on the first endpoint.
        Rect pulRect = new Rect(virPoint[2] - picWidth / 2, virPoint[3] - picHeight,
                virPoint[2] + picWidth / 2, virPoint[3] + picHeight / 2);
        Rect delRect = new Rect(virPoint[0] - picWidth / 2, virPoint[1] - picHeight / 2,
                virPoint[0] + picWidth / 2, virPoint[1] + picHeight / 2);

        entity.setPulRect(pulRect);
        entity.setDelRect(delRect);

        // For a nearly vertical or horizontal wall, the body rectangle is an icon-wide band. It
        // stops icon size plus 20 units short of the second endpoint, so the body test, which runs
        // first, does not take touches meant for the adjust icon.
        if (Math.abs(virPoint[0] - virPoint[2]) < 5) {// 竖直方向 x坐标一直，y坐标不同
            // If a wall is shorter than that gap, the rectangle is empty, and Rect.contains never
            // matches it, so only the icons can grab the wall.
            if (virPoint[1] < virPoint[3]) lnRect = new Rect(virPoint[0] - picWidth / 2, virPoint[1],
                    virPoint[2] + picWidth / 2, virPoint[3] - picHeight - 20);
            else lnRect = new Rect(virPoint[0] - picWidth / 2, virPoint[3] + picHeight + 20,
                    virPoint[2] + picWidth / 2, virPoint[1]);
        } else if (Math.abs(virPoint[1] - virPoint[3]) < 5) {// 水平方向 y坐标相同 x坐标不同
            if (virPoint[0] < virPoint[2]) lnRect = new Rect(virPoint[0], virPoint[1] - picHeight / 2,
                    virPoint[2] - picWidth - 20, virPoint[3] + picHeight / 2);
            else lnRect = new Rect(virPoint[2] + picWidth + 20, virPoint[1] - picHeight / 2,
                    virPoint[0], virPoint[3] + picHeight / 2);
        } else {// 倾斜方向
            if (virPoint[0] < virPoint[2]) {
                svRectes.left = virPoint[0];
                svRectes.right = virPoint[2];
            } else {
                svRectes.left = virPoint[2];
                svRectes.right = virPoint[0];
            }
            if (virPoint[3] < virPoint[1]) {
                svRectes.top = virPoint[3];
                svRectes.bottom = virPoint[1];
            } else {
                svRectes.top = virPoint[1];
                svRectes.bottom = virPoint[3];
            }
            // A diagonal wall uses the middle half of its bounding box. For example,
            // (0,0)-(100,40) gives joinLen 25 and joinHei 10, so the body rectangle is
            // (25,10,75,30).
            int joinLen = Math.abs(virPoint[2] - virPoint[0]) / 4;
            int joinHei = Math.abs(virPoint[3] - virPoint[1]) / 4;
            lnRect = new Rect(svRectes.left + joinLen, svRectes.top + joinHei, svRectes.right
                    - joinLen, svRectes.bottom - joinHei);
            MyLog.e(TAG, "ACTION_MOVE drawLine and save Rect===:" + lnRect.left
                    + "<--->" + lnRect.top + "<--->" + lnRect.right
                    + "<--->" + lnRect.bottom);
        }
        entity.setVirRect(lnRect);
    }

    /**
     * Used for new walls. Unlike virtualUniStep it redraws itself and leaves mode alone; ACTION_UP
     * then sets NONE.
     */
    private void addVirtualToList(int[] virPoint) {
        VirTualInfo entity = new VirTualInfo();
        entity.setVirData(virPoint);
        saveRects(virPoint, entity);
        vtInfoList.add(entity);
        invalidate();
    }

    private void initDraging(MotionEvent event) {
        // Stores screen pixels. doDragOrZoom divides the pixel difference by curScale to get map
        // units.
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        // Zoom mode starts only when DataUtils.distance gives more than 10. Otherwise the previous
        // mode stays.
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // For example, at curScale 2 a 100 px finger move adds 50 map units, which shows as
            // 100 px after scaling.
            drgx = (event.getX() - startPoint.x) / curScale + orgDx;
            drgy = (event.getY() - startPoint.y) / curScale + orgDy;
            MyLog.e(TAG, "Draging===:" + drgx + "," + drgy + "<--->" + trsx + "," + trsy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:<--->" + curScale);
            float newDis = DataUtils.distance(event);
            if (newDis > 10f) {
                // The new scale is proportional to the spread change. For example, originalScale
                // 1.5 with the spread going from 200 to 300 gives 2.25.
                curScale = newDis / oriDis * originalScale;
                if (curScale >= 10) curScale = 10;
                if (curScale <= minScale) curScale = minScale;
                invalidate();
            }
        }
    }

    private void subscribeRealTimeMap() {
        Map<String, Object> filters = new HashMap<>();
        filters.put("device_id", deviceId);
        // Subscribes to the clean_realtime class filtered by device id. The data receiver is
        // registered only after the subscription succeeds.
        AC.classDataMgr().subscribe("clean_realtime", filters, 15, new VoidCallback() {
            @Override
            public void success() {
                AC.classDataMgr().registerDataReceiver(new ACClassDataMgr.ClassDataReceiver() {
                    @Override
                    public void onReceive(String s, int i, String payload) {

                        // Locks the receiver instance, so payloads handled by this receiver are
                        // processed one at a time.
                        synchronized (this) {
                            Gson gson = new Gson();
                            RealTimeMapInfo temp = gson.fromJson(payload, RealTimeMapInfo.class);
                            byte[] clean_data = Base64.decode(temp.getClean_data(), Base64.DEFAULT);
                            MyLog.e(TAG, "temp is not null:" + clean_data.length);
                            if (canvas_slam == null) return;
                            if (temp.getPackage_num() == 1)
                                bytes_subscribe = Base64.decode(temp.getClean_data(), Base64.DEFAULT);

                            // Only buffers whose first byte is 2 are route data. Points are read
                            // as 4-byte records from offset 2. The loop bound length-4 keeps j+3
                            // inside the array.
                            if (bytes_subscribe != null && bytes_subscribe.length > 0
                                    && bytes_subscribe[0] == 2) {
                                ArrayList<Integer> list = new ArrayList<>();
                                int len = bytes_subscribe.length - 4;
                                for (int j = 2; j <= len; j += 4) {
                                    int x = DataUtils.bytesToInt(new byte[]{
                                            bytes_subscribe[j], bytes_subscribe[j + 1]}, 0);
                                    int y = DataUtils.bytesToInt(new byte[]{
                                            bytes_subscribe[j + 2], bytes_subscribe[j + 3]}, 0);
                                    // A record with both coordinates at Short.MAX_VALUE is a clear
                                    // marker. It wipes the map, the routes and the walls, flags
                                    // info for a query, and starts an immediate map poll.
                                    boolean isClear = x == Short.MAX_VALUE & y == Short.MAX_VALUE;

                                    if (isClear) {
                                        MyLog.e(TAG, "clear all map===:" + x + "<--->" + y);
                                        workTime = 0;
                                        cleanArea = 0;
                                        clearLists();
                                        info.setQuery(true);
                                        getRealTimeMap();
                                    } else {
                                        // Raw units become map units by 224/100 with truncation,
                                        // offset to the grid centre 750. For example, raw 100
                                        // becomes 974, raw 1 becomes 752 and raw 0 becomes 750.
                                        list.add(x * 224 / 100 + 750);
                                        list.add(y * 224 / 100 + 750);
                                    }
                                }
                                if (list.size() > 0) packageLists.add(list);
                            }
                            invalidate();
                            // After the first package, the history route stops drawing the
                            // position dot; the realtime route draws it instead.
                            isFirsts = false;
                            workTime = temp.getReal_clean_time();
                            cleanArea = temp.getReal_clean_area();
                            info.setArea(cleanArea);
                            info.setTime(workTime);
                            // Publishes the running time and area on the EventBus.
                            EventBus.getDefault().post(info);
                            MyLog.e(TAG, "temp is not null:" + workTime + "<->" + cleanArea);
                        }
                    }
                });
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "subscribeRealTimeMap error " + e.toString());
            }
        });
    }

    private void getRealTimeMap() {
        MyLog.e(TAG, "getRealTimeMap======");
        ACMsg msg = new ACMsg();
        msg.setName("searchCleanRealTime");
        msg.put("device_id", deviceId);
        // Sends searchCleanRealTime to the service named from the subdomain. The reply carries the
        // map and its bounds.
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "getMapReal:" + acMsg.toString());
                String strMap = acMsg.getString("slam_map");
                // 每张地图拼接后的 多边形的 左右坐标 和上下坐标
                int x_max = acMsg.getInt("slam_x_max");
                int x_min = acMsg.getInt("slam_x_min");
                int y_max = acMsg.getInt("slam_y_max");
                int y_min = acMsg.getInt("slam_y_min");

                MyLog.e(TAG, "realtimemap rect==:xMin:" + x_min + "---xMax:" + x_max + "---yMin:" +
                        y_min + "---yMax:" + y_max + "<->" + MapActivity_900.isAutoScale);
                // The bounds centre, with y flipped to match drawing at 1500 - y. For example, x
                // 600..900 and y 500..700 give (750, 900).
                rectMid.set((x_max + x_min) / 2, 1500 - (y_max + y_min) / 2);

                if (!TextUtils.isEmpty(strMap)) {
                    slamBytes = Base64.decode(strMap, Base64.DEFAULT);
                    // The view size is read once, at the first non-empty map. Later size changes
                    // are not picked up.
                    if (svWidth == 0 && svHeight == 0) {
                        svWidth = getMeasuredWidth();
                        svHeight = getMeasuredHeight();
                    }
                    // Auto-scale runs only while isAutoScale is set, every bound is positive, and
                    // both the view and the raster have a size. A touch outside edit mode clears
                    // isAutoScale.
                    if (MapActivity_900.isAutoScale && x_max > 0 && x_min > 0 && y_max > 0
                            && y_min > 0 && svWidth > 0 && svHeight > 0
                            && canvas_slam.getWidth() > 0 && canvas_slam.getHeight() > 0) {
                        int distenceX = x_max - x_min;
                        int distenceY = y_max - y_min;
                        if (distenceX != 0 && distenceY != 0) { //如果有效距离为0，scale不能设置
                            int maxDistence = distenceY;
                            if (distenceX > distenceY)
                                maxDistence = distenceX;
                            // The longer span is fitted to the matching view side; equal spans use
                            // the width. For example, a 300-unit x span in a 1000 px wide view
                            // gives 3.333. setScale with mode 4 (ROUND_HALF_UP) rounds it to 3.3.
                            double scale = maxDistence == distenceX ? svWidth : svHeight;
                            BigDecimal bd = new BigDecimal((scale * 1.0) / (maxDistence * 1.0));
                            curScale = bd.setScale(1, 4).floatValue();
                        }
                        if (curScale >= 5) curScale = 5;
                        if (curScale <= minScale) curScale = minScale;
                        originalScale = curScale;
                        if (isFirst) {
                            invalidate();
                            isFirst = false;
                        }
                        MyLog.e(TAG, "Scale distence:" + distenceX + ":" + distenceY + "==" + curScale);
                    }

                } else MyLog.e(TAG, "strMap is null");
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap  getSlamMap error " + e.toString());
            }
        });
    }


    /**
     * Loads one page of history routes. The page counter advances before the request.
     */
    private void getHistoryRoad() {
        ACMsg msg = new ACMsg();
        pageNo++;
        msg.setName("searchCleanRoadDataMore");
        msg.put("device_id", deviceId);
        msg.put("pageNo", pageNo);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                ArrayList<ACObject> result = (ArrayList<ACObject>) acMsg.get("data");
                if (result != null && result.size() > 0) {
                    Collections.sort(result, new OderByTime());
                    for (ACObject acObject : result) {
                        String clean_data = acObject.getString("clean_data");
                        byte[] bytes = Base64.decode(clean_data, Base64.DEFAULT);
                        int len = bytes.length;
                        // An empty record stops processing of this page and stops all further
                        // paging.
                        if (len == 0) {
                            MyLog.e(TAG, "bytes is null");
                            return;
                        } else if (len == 6) {
                            MyLog.e(TAG, "cleardatas==:" + (int) bytes[0] + "---" + (int) bytes[1] +
                                    "---" + (int) bytes[2] + "---" + (int) bytes[3] + "---" +
                                    (int) bytes[4] + "---" + (int) bytes[5]);
                        } else if ((len - 2) % 4 == 0) {
                            ArrayList<Integer> list = new ArrayList<>();
                            for (int i = 2; i < len; i += 4) {
                                int x = DataUtils.bytesToInt(new byte[]{bytes[i], bytes[i + 1]}, 0);
                                int y = DataUtils.bytesToInt(new byte[]{bytes[i + 2], bytes[i + 3]}, 0);
                                list.add(x * 224 / 100 + 750);
                                list.add(y * 224 / 100 + 750);
                            }
                            if (list.size() > 0) roadPoints.add(list);
                        } else {
                            MyLog.e(TAG, "bytes is not null222：" + bytes.length);
                        }
                    }
                    if (isFirsts) invalidate();
                    // A page of exactly 1000 records is treated as full, so the next page is
                    // requested.
                    if (result.size() == 1000) getHistoryRoad();
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getHistoryRoad error==:" + e.toString());
            }
        });
    }


    /**
     * Drawing order sets what overlays what: raster map, history routes, realtime routes, then the
     * charging base. The base is skipped when either of its coordinates is 0.
     */
    private void drawMap() {
        drawSlamBytes();
        mCanvas.drawBitmap(bitmap_slam, 0, 0, paint_1);
        drawHistoryRoad();
        drawRealTimeRoad();
        MyLog.e(TAG, "drawMap===:" + MapActivity_900.chPoint.x + "," + MapActivity_900.chPoint.y);
        if (MapActivity_900.chPoint.x != 0 && MapActivity_900.chPoint.y != 0) {
            mCanvas.drawBitmap(chb_bitmap, chRect, getDstRects(MapActivity_900.chPoint.x, MapActivity_900.chPoint.y), null);
        }
    }

    /**
     * slamBytes holds 3-byte runs: a type byte, then a 2-byte unsigned count. Runs fill rows of
     * 1500 cells left to right, and each row is drawn at 1500 - y. Type 1 uses the obstacle paint
     * and type 3 advances without drawing. A trailing partial run is ignored.
     */
    private void drawSlamBytes() {
        if (slamBytes == null) {
            MyLog.e(TAG, "clearLists==:");
            return;
        }
        int mapLength = slamBytes.length;
        for (int i = 0; i + 2 < mapLength; i += 3) {
            byte startLocation = slamBytes[i];
            byte tempList1 = slamBytes[i + 1];
            byte tempList2 = slamBytes[i + 2];
            int count = DataUtils.bytesToUInt(new byte[]{tempList1, tempList2}, 0);

            if (startLocation == 1) paint_slam = paint_1;
            else paint_slam = paint_2;

            for (int j = 0; j < count; j++) {
                // Wraps before drawing, so a run of 1499 followed by a run of 3 fills row 0 to x
                // 1499, then draws x 0 and 1 of row 1.
                if (x >= 1500) {
                    x = 0;
                    y += 1;
                }
                if (startLocation != 3) {
                    canvas_slam.drawPoint(x, 1500 - y, paint_slam);
                }
                x++;
            }
        }
        x = 0;
        y = 0;
    }

    private void drawHistoryRoad() {
        drawRoad(roadPoints, 1);
    }


    private void drawRealTimeRoad() {
        drawRoad(packageLists, 2);
    }

    /**
     * Joins consecutive points of each list with lines, flipping y. A list with one point draws no
     * segment. The position dot goes at the last point of the last list.
     */
    private void drawRoad(ArrayList<ArrayList<Integer>> packageLists, int typeRoad) {
        int listSize = packageLists.size();
        if (listSize > 0) {
            for (ArrayList<Integer> road : packageLists) {
                int lSize = road.size() - 2;
                for (int i = 0; i < lSize; i += 2) {
                    mCanvas.drawLine(road.get(i), 1500 - road.get(i + 1), road.get(i + 2), 1500 - road.get(i + 3), paint_road);
                }
            }
            if (typeRoad == 1) {
                // History routes mark the position only until realtime data arrives. Realtime
                // routes always mark it.
                if (isFirsts) drawPosition(packageLists.get(listSize - 1));
            } else {
                drawPosition(packageLists.get(listSize - 1));
            }
        }
    }

    private void drawPosition(ArrayList<Integer> pList) {
        // The last two entries of the list are the newest x and y.
        int x1 = pList.get(pList.size() - 2);
        int y1 = pList.get(pList.size() - 1);
        mCanvas.drawCircle(x1, 1500 - y1, 5, paint_position);
        mCanvas.save();
    }

    private void drawVirSmallPic(int x1, int y1, int x2, int y2) {
        // The delete icon sits on the first endpoint and the adjust icon on the second, matching
        // the hit rectangles from saveRects.
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(x1, y1), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(x2, y2), null);
    }

    private void clearLists() {
        slamBytes = null;
        packageLists.clear();
        roadPoints.clear();
        // Also clears the static wall list, so the clear marker removes every user wall.
        vtInfoList.clear();
    }

    /**
     * 将屏幕的位置经过matrix转换后变成地图上对应的位置
     */
    private PointF getMatrixValues(MotionEvent event) {
        // Inverts the translate-and-uniform-scale matrix using only the scale and translation
        // entries. values must be refreshed first. For example, with scale 2 and x translation
        // -300, screen x 500 maps to 400.
        float x = (event.getX() - values[2]) / values[0];
        float y = (event.getY() - values[5]) / values[0];
        return new PointF(x, y);
    }

    /**
     * The flag is read by the next onDraw.
     */
    public static void sendExitEditTag(boolean isExit) {
        isExitSuccess = isExit;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap_slam != null && !bitmap_slam.isRecycled()) {
            bitmap_slam.recycle();
            bitmap_slam = null;
        }
        // Stops the map polls. The bitmap is recycled first, and its field is set to null.
        timer.cancel();
    }

}
