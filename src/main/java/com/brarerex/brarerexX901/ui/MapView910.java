/*
 * Shows a cleaning device's map as a zoomable, draggable Android view and lets the user draw,
 * move, resize, rotate and delete straight walls and four-cornered areas on it. Map data comes
 * from three sources, and each decodes Base64 bytes into fields that onDraw reads: a 3-second
 * timer that requests the occupancy grid and its bounds, a paged request for past routes, and a
 * subscription that pushes live route points. onDraw rebuilds the grid bitmap and draws the
 * routes, then the walls and areas kept in the static vtInfoList and fbInfoList, all through one
 * matrix that centres the map and applies drag and zoom. Touch points are mapped back to map
 * coordinates with the inverse of that matrix. A down event picks a mode by hit-testing the stored
 * items, move events take the item out of its list and draw a preview, and the up event adds a
 * rebuilt item back.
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
import android.graphics.Point;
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
import com.brarerex.brarerexX901.activity.MapActivity_910;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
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

public class MapView910 extends View implements View.OnTouchListener {
    private static final String TAG = MapView910.class.getSimpleName();
    /**
     * Values for mode. DRAW is a new wall or area being drawn; DRAG and ZOOM move or scale the
     * whole map; DRGVIR, ADJVIR and DELVIR act on a wall's body, end icon or start icon; DRGFBD,
     * ADJFBD, DELFBD and ROTFBD act on an area's body or on its adjust, delete and rotate icons.
     * mode starts at 0, which is DRAW.
     */
    public static final int DRAW = 0;
    public static final int NONE = 1;
    public static final int DRAG = 2;
    public static final int ZOOM = 3;
    static final int DRGVIR = 4;
    static final int ADJVIR = 5;
    static final int DRGFBD = 6;
    static final int ADJFBD = 7;
    static final int DELVIR = 8;
    static final int DELFBD = 9;
    static final int ROTFBD = 10;
    private Context context;
    private long deviceId;
    /**
     * Set by the down handlers and read by the move, draw and up code; ACTION_UP resets it to NONE
     * after the up handler has run.
     */
    int mode = 0;
    private String physicalDeviceId;
    int pageNo;
    private WeakHandler mHandler;
    private Rect srcRect;
    /**
     * Icon size in map units, recomputed by setpicMatrixs on every draw. The fields are static, so
     * the static saveVirtualPicRect and saveForbidenPicRect build hit rectangles from the size of
     * the last frame.
     */
    private static int picWidth;
    private static int picHeight;
    /**
     * Static scratch rectangles written by saveVirtualPicRect; lnRect ends up as the drag area of
     * the last wall saved.
     */
    private static Rect lnRect;
    private static Rect svRectes;
    private Point topP;
    private Point leftP;
    private Point bottomP;
    private Point rightP;
    /**
     * Rotation state for ROTFBD: centre of the area, finger position at down and now, the original
     * corners, and the rotated corners computed on each move.
     */
    private PointF rotCenterP;
    private Point centerP;
    private PointF preMoveP;
    private PointF curMoveP;
    private Point rotTop;
    private Point rotLeft;
    private Point rotRight;
    private Point rotBottom;
    PointF startPoint;
    private int trsx;
    private int trsy;
    /**
     * Public static, so other classes and every instance share the same lists. Each entry holds
     * corner data plus the hit rectangles of its icons, in map coordinates; the add paths stop at
     * 10 entries per list.
     */
    public static ArrayList<VirTualInfo> vtInfoList;
    public static ArrayList<ForbiddenInfo> fbInfoList;
    private boolean isFirst;
    private boolean isFirsts;
    private boolean isRemoved;
    private boolean firstRemove;
    private boolean oneContains;
    private boolean twoContains;
    /**
     * Run-length encoded grid from the latest poll; null means drawSlamBytes has nothing to draw.
     */
    private byte[] slamBytes;
    /**
     * Route segments, each a flat list x0,y0,x1,y1,… in map units before the y flip. packageLists
     * holds live packets and roadPoints holds history pages.
     */
    private ArrayList<ArrayList<Integer>> packageLists;
    private ArrayList<ArrayList<Integer>> roadPoints;
    private Path fbdPath;
    private int translateDx;
    private int translateDy;
    /**
     * Drag offset in map units added to the matrix translation; orgDx and orgDy hold the value at
     * the start of the current drag.
     */
    public static float drgx;
    public static float drgy;
    private float orgDx;
    private float orgDy;
    private float start_x;
    private float start_y;
    private float end_x;
    private float end_y;
    private float move_x;
    private float move_y;
    /**
     * When set, the next onDraw recomputes the icon rectangles of every wall and area at the
     * current icon size and then clears the flag.
     */
    private static boolean isSaveSuccess;
    private static boolean isExitSuccess;
    private int[] virPoint;
    private int[] frbPoint;
    private int[] drgvir_point;
    private int[] adjvir_point;
    /**
     * Corners of a wall being dragged, drawn as its preview.
     */
    private int[] newVirP = new int[4];
    private int remove_virindex;
    private int remove_fbdindex;
    private Rect fbdRect;
    private Rect fbpRect;
    private Rect fbrRect;
    private Point mLeft;
    private Point mTop;
    private Point mRight;
    private Point mBottom;
    private Point adLeft;
    private Point adTop;
    /**
     * Slope of the left-to-top edge of the area being resized; 0 marks an upright area. adKInc and
     * adJInc are the intercepts of that edge and of its perpendicular through the fixed corner.
     */
    double adK;
    double adKInc;
    double adJInc;
    /**
     * The two corners of a tilted area recomputed on each ADJFBD move so that the shape stays a
     * rectangle.
     */
    private double mvtopx;
    private double mvtopy;
    private double mvbtmx;
    private double mvbtmy;
    private Rect mvpRect;
    private Rect mvdRect;
    private Rect mvrRect;
    private PointF rectMid;
    private Canvas mCanvas;
    /**
     * Pixel cursor used by drawSlamBytes; it is reset to 0 after each pass so the next frame
     * starts at the origin.
     */
    int x = 0;
    int y = 0;
    private Paint paint_road;
    private Paint paint_virtual;
    private Paint paint_forbid;
    private Paint paint_fbStroke;
    private Paint paint_position;
    private Paint paint_slam;

    private Paint paint_1;
    private Paint paint_2;
    private Paint paint_3;
    private Paint cvPaint;
    Matrix matrix = new Matrix();
    Matrix matrixs = new Matrix();
    private Bitmap pul_bitmap;
    private Bitmap rot_bitmap;
    private Bitmap del_bitmap;
    /**
     * The grid is painted into this offscreen bitmap through canvas_slam and then drawn onto the
     * view in one call.
     */
    private Bitmap bitmap_slam;
    private Canvas canvas_slam;
    /**
     * View size, taken once from the measured size at the first poll that returns a grid; both
     * stay 0 until then.
     */
    private int svWidth;
    private int svHeight;
    private int workTime;
    private int cleanArea;
    private TimeAreaInfo info;

    Timer timer;
    TimerTask task;
    /**
     * The last pushed packet with package_num 1; later packets with other numbers leave it as it
     * is.
     */
    private byte[] bytes_subscribe;
    private String subdomain;

    /**
     * init must run before the timer starts, because the first poll fires with no delay and its
     * callback writes rectMid and reads canvas_slam. The history and subscription requests are
     * also sent before the view can be touched.
     */
    public MapView910(Context context, long deviceId, String physicalDeviceId,String subdomain, WeakHandler mHandler) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        this.mHandler = mHandler;
        init();
        initPaint();
        initTimer();
        getHistoryRoad();
        subscribeRealTimeMap();
        setOnTouchListener(this);
    }


    /**
     * Polls the grid every 3000 ms on the Timer's own thread and skips a tick while
     * MapActivity_910.isEditVirPause is set. onDetachedFromWindow cancels the Timer.
     */
    public void initTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                MyLog.e(TAG, "initTimer===:" + MapActivity_910.isEditVirPause);
                if (!MapActivity_910.isEditVirPause) {
                    getRealTimeMap();
                }
            }
        };
        timer.schedule(task, 0, 3000);
    }

    /**
     * paint_slam is only a holder; drawSlamBytes points it at paint_1 or paint_2 for each run.
     */
    private void initPaint() {
        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_f2));
        paint_road = DisplayUtil.getRoadPaint(getResources().getColor(R.color.road_color));
        paint_virtual = DisplayUtil.getRoadPaint(Color.RED);
        paint_forbid = DisplayUtil.getFbdPaint();
        paint_fbStroke = DisplayUtil.getFbdStrokePaint(Color.RED);
        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));
        paint_2 = DisplayUtil.getMapPaint(getResources().getColor(R.color.notclean_color));
        paint_3 = DisplayUtil.getMapPaint(getResources().getColor(R.color.empty_color));
        paint_position = DisplayUtil.getHostPaint(getResources().getColor(R.color.position_color));
    }

    /**
     * isFirst lets the first auto-scale redraw the view, and isFirsts keeps the history route's
     * position dot until a live packet arrives.
     */
    private void init() {
        isFirst = true;
        isFirsts = true;
        info = new TimeAreaInfo();
        packageLists = new ArrayList<>();
        roadPoints = new ArrayList<>();
        vtInfoList = new ArrayList<>();
        fbInfoList = new ArrayList<>();
        fbdPath = new Path();
        mLeft = new Point();
        mTop = new Point();
        mRight = new Point();
        mBottom = new Point();
        rectMid = new PointF();
        startPoint = new PointF();
        rotCenterP = new PointF();
        centerP = new Point();
        preMoveP = new PointF();
        curMoveP = new PointF();
        leftP = new Point();
        topP = new Point();
        rightP = new Point();
        bottomP = new Point();

        adLeft = new Point();
        adTop = new Point();
        mvpRect = new Rect();
        mvdRect = new Rect();
        mvrRect = new Rect();
        svRectes = new Rect();

        bitmap_slam = BitmapUtils.getBitmap();
        canvas_slam = new Canvas(bitmap_slam);
        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        rot_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rotate);
    }

    /**
     * The icon scale is the inverse of the map zoom, clamped to 0.2–0.5, which keeps icons near
     * one size on screen. For example, curScale 4 gives 0.25, curScale 1 gives 1 which is clamped
     * to 0.5, and curScale 10 gives 0.1 which is raised to 0.2.
     */
    private void setpicMatrixs(float scaleX) {
        float scale;
        scale = 1 / scaleX;
        if(scale>0.5f){
            scale = 0.5f;
        }
         if(scale<0.2f){
            scale = 0.2f;
        }

        matrixs.reset();
        matrixs.postScale(scale, scale);
        MyLog.e(TAG,"setpicMatrixs===:"+scaleX+","+scale);
        // The scaled bitmap is only used for its size. All three icon draws use srcRect, which is
        // taken from del_bitmap's size.
        Bitmap newbm = Bitmap.createBitmap(rot_bitmap, 0, 0,
                rot_bitmap.getWidth(),rot_bitmap.getHeight(), matrixs, true);
        picWidth = newbm.getWidth();
        picHeight = newbm.getHeight();
        srcRect = new Rect(0,0,del_bitmap.getWidth(),del_bitmap.getHeight());
    }

    /**
     * oriDis is the finger distance when a pinch starts and orgScale is the zoom at that moment.
     * curScale is clamped to minScale–10 by pinching and to minScale–5 by auto-scale, and values
     * receives the matrix entries used by getMatrixValues.
     */
    float oriDis = 1.0f;
    private float curScale = 1.0f;
    private float orgScale = 1.0f;
    private float minScale = 0.5f;
    float[] values = new float[9];

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // Both the view canvas and the grid bitmap are cleared on every frame, because
        // drawSlamBytes rebuilds the grid from slamBytes each time.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(cvPaint);

        matrix.reset();
        // Puts rectMid at the view centre, then adds the drag offset. For example, svWidth 1080,
        // rectMid.x 750 and drgx 0 give an x translation of 540 − 750 = −210.
        matrix.postTranslate((svWidth / 2)-rectMid.x+drgx, (svHeight / 2)-rectMid.y+drgy);
        // Scaling about the view centre keeps the centred map point fixed while zooming.
        matrix.postScale(curScale, curScale, (float)(svWidth / 2), (float)(svHeight / 2));
        canvas.concat(matrix);

        // The icon size must be set before any icon is drawn or any rectangle is saved in this
        // frame.
        setpicMatrixs(curScale);
        drawMap();
        // The item being edited has already been removed from its list, so this preview is its
        // only drawing during the gesture.
        doMoveOpearate();

        if (vtInfoList.size() > 0) {
            int size = vtInfoList.size();
            for (int i = 0; i < size; i++) {
                VirTualInfo virTualInfo = vtInfoList.get(i);
                int[] til = virTualInfo.getVirData();
                canvas.drawLine(til[0], til[1], til[2], til[3], paint_virtual);
                if (MapActivity_910.isVirtualEdit == true) {
                    drawVirSmallPic(til[0], til[1], til[2], til[3]);
                }
                // Rectangles are refreshed while isExitSuccess is set, so the hit areas match the
                // current zoom.
                if (isExitSuccess == true) {
                    saveVirtualPicRect(til, virTualInfo);
                }
            }
        }
        if (fbInfoList.size() > 0) {
            int size = fbInfoList.size();
            for (int i = 0; i < size; i++) {
                ForbiddenInfo forbiddenInfo = fbInfoList.get(i);
                int[] fbInfo = forbiddenInfo.getFbdData();

                drawForbidenPath(fbInfo[0], fbInfo[1], fbInfo[2], fbInfo[3], fbInfo[4], fbInfo[5], fbInfo[6], fbInfo[7]);
                if (MapActivity_910.isVirtualEdit == true) {
                    drawFbdSmallPic(fbInfo[0],fbInfo[1], fbInfo[4],fbInfo[5], fbInfo[6],fbInfo[7]);
                }
                if (isExitSuccess == true) {
                    saveForbidenPicRect(fbInfo, forbiddenInfo);
                }
            }
        }
        // The flag is cleared only after both loops, so each wall and area is refreshed once.
        if (isExitSuccess == true) {
            isExitSuccess = false;
        }
    }

    /**
     * Draws the preview that matches mode from the fields set by the move handler. ROTFBD draws
     * only once firstRemove is false, because the rotated corners are first computed by the move
     * that removed the area.
     */
    private void doMoveOpearate() {
        if (mode != ROTFBD) {
            switch (mode) {
                case DRGVIR:
                    mCanvas.drawLine(newVirP[0], newVirP[1], newVirP[2], newVirP[3], paint_virtual);
                    drawVirSmallPic(newVirP[0], newVirP[1], newVirP[2], newVirP[3]);
                    break;
                case ADJVIR:
                    mCanvas.drawLine(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y, paint_virtual);
                    drawVirSmallPic(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y);
                    break;
                case DRGFBD:

                    // Shows the original corners shifted by the offset from the down point; the
                    // icons follow the rectangles moved by confirmDRect.
                    drawForbidenPath(mLeft.x + trsx, mLeft.y + trsy, mTop.x + trsx, mTop.y + trsy,
                            mRight.x + trsx, mRight.y + trsy, mBottom.x + trsx, mBottom.y + trsy);
                    drawFbdSmallPic(mvdRect.centerX(), mvdRect.centerY(), mvpRect.centerX(), mvpRect.centerY(), mvrRect.centerX(), mvrRect.centerY());
                    break;
                case ADJFBD:
                    // Upright area: adLeft stays fixed and the finger is the opposite corner, with
                    // the other two corners taken from their coordinates.
                    if (adK == 0) {
                        drawForbidenPath(adLeft.x, adLeft.y, adLeft.x, (int) move_y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                        drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                    } else {
                        drawForbidenPath(adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                        drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                    }
                    break;
                // DRAW, NONE, DRAG, ZOOM and the delete modes end up here; only DRAW with an add
                // flag draws, as a line or as an upright box from the down point to the finger.
                default:
                    if (MapActivity_910.isAddVir == true) {
                        if (mode == DRAW) {
                            mCanvas.drawLine(start_x, start_y, move_x, move_y, paint_virtual);
                        }
                    } else if (MapActivity_910.isAddFbr == true) {
                        if (mode == DRAW) {
                            drawForbidenPath((int) start_x, (int) start_y, (int) start_x, (int) move_y, (int) move_x, (int) move_y, (int) move_x, (int) start_y);
                        }
                    }
                    break;
            }
        } else if (firstRemove == false) {
            drawForbidenPath(rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
            drawFbdSmallPic(rotLeft.x, rotLeft.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
        }

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Masking the action lets the second-finger down and up events be told apart from the
        // first finger's.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://主点按下
                if (MapActivity_910.isVirtualEdit == true) {
                    doVirAndFbrToActionDownOperate(event);
                } else {
                    // Outside edit mode a touch starts a map drag, turns off auto-scale so later
                    // polls do not resize the map, and cancels a pending message 8.
                    initDraging(event);
                    MapActivity_910.isAutoScale = false;
                    mHandler.removeMessages(8);
                }

                break;
            case MotionEvent.ACTION_MOVE://移动
                if (MapActivity_910.isVirtualEdit == true) {
                    doVirAndFbrToActionMoveOperate(event);
                } else {
                    doDragOrZoom(event);
                }
                break;
            case MotionEvent.ACTION_UP://主点离开
                if (MapActivity_910.isVirtualEdit == true) {
                    doVirAndFbrToActionUpOperate(event);
                } else {
                    // Message 8 is posted after 15 s; the next down removes it before it fires.
                    mHandler.sendEmptyMessageDelayed(8, 15000);
                }
                // The contain flags reset for the next gesture, and the drag offset becomes the
                // base for the next drag.
                oneContains = false;
                twoContains = false;
                orgDx = drgx;
                orgDy = drgy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP://副点离开
                // Saving the current zoom lets the next pinch continue from it instead of jumping
                // back.
                orgScale = curScale;
                break;
            case MotionEvent.ACTION_POINTER_DOWN://副点按下
                // A wall or area already taken out of its list is finished by the main finger, so
                // a second finger does not start a zoom then.
                if (isRemoved == false) {
                    initZooming(event);
                    twoContains = true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Uses the matrix from the last draw to turn the screen point into map coordinates and stores
     * it as the gesture start.
     */
    private void doVirAndFbrToActionDownOperate(MotionEvent event) {
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        start_x = (float) pointF.x;
        start_y = (float) pointF.y;
        MyLog.e(TAG, "action down===:" + start_x + "," + start_y + "<-->" + event.getX() + "," + event.getY());
        downVirAndFbdOperate(start_x, start_y, event);
    }

    /**
     * Walls are hit-tested before areas, so a wall wins where both overlap. firstRemove mirrors
     * oneContains: the hit item stays in its list until the first move removes it. At the 10-item
     * limit the toast is shown but the hit-test still runs, so existing items can still be edited.
     * In plain edit mode a touch that hits nothing drags the map.
     */
    private void downVirAndFbdOperate(float start_x, float start_y, MotionEvent event) {
        if (MapActivity_910.isAddVir == true) {
            if (fbInfoList.size() != 0 || vtInfoList.size() != 0) {
                oneContains = doEditModeVirOperate(start_x, start_y) || doEditModeFbdOperate(start_x, start_y);
                firstRemove = oneContains;

                if (vtInfoList.size() >= 10) {
                    ToastUtils.showToast(context, context.getString(R.string.vir_max_num));
                }
            }
        } else if (MapActivity_910.isAddFbr == true) {
            if (fbInfoList.size() != 0 || vtInfoList.size() != 0) {
                oneContains = doEditModeVirOperate(start_x, start_y) || doEditModeFbdOperate(start_x, start_y);
                firstRemove = oneContains;
                if (fbInfoList.size() >= 10) {
                    ToastUtils.showToast(context, context.getString(R.string.fbr_max_num));
                }
            }
        } else {
            if (vtInfoList.size() == 0 && fbInfoList.size() == 0) {
                initDraging(event);
            } else {
                oneContains = doEditModeVirOperate(start_x, start_y) || doEditModeFbdOperate(start_x, start_y);
                firstRemove = oneContains;
                if (!doEditModeVirOperate(start_x, start_y) && !doEditModeFbdOperate(start_x, start_y)) {
                    initDraging(event);
                }
            }
        }
        MyLog.e(TAG, "moveVirAndFbdOperate111==:" + oneContains + "<->" + twoContains + "<->" + firstRemove);
    }

    /**
     * Truncates the map point to int for the Rect hit-test.
     */
    private boolean doEditModeVirOperate(float start_x, float start_y) {
        boolean isIn = false;
        int x = (int) start_x;
        int y = (int) start_y;
        isIn = traverseVirList(x, y);
        return isIn;
    }

    private boolean doEditModeFbdOperate(float start_x, float start_y) {
        boolean isIn = false;
        int x = (int) start_x;
        int y = (int) start_y;
        isIn = traverseFbdList(x, y);
        return isIn;
    }

    /**
     * Checks each wall in list order for its body, then its end icon, then its start icon, and the
     * first hit decides mode. remove_virindex keeps the index of the last wall checked, which is
     * the hit wall when this returns true.
     */
    private boolean traverseVirList(int start_x, int start_y) {
        int size = vtInfoList.size();
        for (int index = 0; index < size; index++) {
            Rect rect = vtInfoList.get(index).getVirRect();
            Rect rectv = vtInfoList.get(index).getPulRect();
            Rect rectb = vtInfoList.get(index).getDelRect();
            remove_virindex = index;
            if (rect.contains(start_x, start_y)) {//is drag virtual opearate
                mode = DRGVIR;
                drgvir_point = vtInfoList.get(index).getVirData();
                return true;
            } else if (rectv.contains(start_x, start_y)) {//is adjust virtual opearate
                mode = ADJVIR;
                adjvir_point = vtInfoList.get(index).getVirData();
                return true;
            } else if (rectb.contains(start_x, start_y)) {//is delete virtual operate

                mode = DELVIR;
                return true;
            }
            MyLog.e(TAG, "not in the Virtual Rect");
        }
        return false;
    }

    /**
     * Loads each area's corners into mLeft, mTop, mRight and mBottom before testing; after a hit
     * they still hold that area's corners, which the DRGFBD preview and up code use. The body is
     * tested first, then the delete, adjust and rotate icons.
     */
    private boolean traverseFbdList(int start_x, int start_y) {
        int size = fbInfoList.size();
        for (int index = 0; index < size; index++) {
            int[] rect = fbInfoList.get(index).getFbdData();
            mLeft.set(rect[0], rect[1]);
            mTop.set(rect[2], rect[3]);
            mRight.set(rect[4], rect[5]);
            mBottom.set(rect[6], rect[7]);

            Rect rectb = fbInfoList.get(index).getDelRect();
            Rect rectv = fbInfoList.get(index).getPulRect();
            Rect rectr = fbInfoList.get(index).getRotRect();
            remove_fbdindex = index;
            if (compPathArea(start_x, start_y)) {
                mode = DRGFBD;
                fbdRect = rectb;
                fbpRect = rectv;
                fbrRect = rectr;
                return true;
            } else if (rectb.contains(start_x, start_y)) {
                mode = DELFBD;
                return true;
            } else if (rectv.contains(start_x, start_y)) {
                mode = ADJFBD;
                doAdjustFb(rect);
                return true;
            } else if (rectr.contains(start_x, start_y)) {//is rotate forbidden area
                mode = ROTFBD;
                // Corners 0 and 2 of the area are diagonal, so their midpoint is its centre; both
                // centre fields get this point.
                rotCenterP.set((rect[0] + rect[4]) / 2, (rect[1] + rect[5]) / 2);
                centerP.set((rect[0] + rect[4]) / 2, (rect[1] + rect[5]) / 2);
                preMoveP.set(start_x, start_y);
                leftP.set(rect[0], rect[1]);
                topP.set(rect[2], rect[3]);
                rightP.set(rect[4], rect[5]);
                bottomP.set(rect[6], rect[7]);
                return true;
            }
            MyLog.e(TAG, "not in the Forbidden Rect");
        }
        return false;
    }

    /*
     *is include the start point in the path
     */
    private boolean compPathArea(int start_x, int start_y) {
        // This corner pattern is the one built for upright areas: corner 1 shares x with corner 0,
        // corner 3 shares y with it, and so on.
        if (mLeft.x == mTop.x && mLeft.y == mBottom.y && mRight.x == mBottom.x && mTop.y == mRight.y) {
            if (mLeft.x < mRight.x) {
                if (mTop.y < mBottom.y) {
                    if (mLeft.x < start_x && start_x < mRight.x && mTop.y < start_y && start_y < mBottom.y) {
                        return true;
                    }
                } else {
                    if (mLeft.x < start_x && start_x < mRight.x && mBottom.y < start_y && start_y < mTop.y) {
                        return true;
                    }
                }
            } else {
                if (mTop.y < mBottom.y) {
                    if (mRight.x < start_x && start_x < mLeft.x && mTop.y < start_y && start_y < mBottom.y) {
                        return true;
                    }
                } else {
                    if (mRight.x < start_x && start_x < mLeft.x && mBottom.y < start_y && start_y < mTop.y) {
                        return true;
                    }
                }
            }
        } else {
            // k1 is the slope of the left-to-top edge; c1 and c2 are the intercepts of the two
            // sides parallel to it, through left and right.
            double k1 = (mTop.y - mLeft.y) * 1.00 / (mTop.x - mLeft.x);
            double c1 = mLeft.y - k1 * mLeft.x;

            double k2 = (mTop.y - mLeft.y) * 1.00 / (mTop.x - mLeft.x);
            double c2 = mRight.y - k2 * mRight.x;

            // k3 is the perpendicular slope; m1 and m2 are the intercepts of the two other sides,
            // through top and bottom.
            double k3 = -1 / k1;
            double m1 = mTop.y - k3 * mTop.x;
            double m2 = mBottom.y - k3 * mBottom.x;

            double n1 = start_y - k1 * start_x;
            double n2 = start_y - k3 * start_x;
            MyLog.e(TAG,"move forbiden==:compPathArea==:"+c1+","+c2+","+n1+"<--->"+m1+","+m2+","+n2);
            // These branches only order each pair of bounds so the point's intercept can be tested
            // between them.
            if (c1 < c2) {
                if (m1 < m2) {
                    if ((n1 - c1 > 0 && n1 - c2 < 0) && (n2 - m1 > 0 && n2 - m2 < 0)) {
                        return true;
                    }
                } else {
                    if ((n1 - c1 > 0 && n1 - c2 < 0) && (n2 - m2 > 0 && n2 - m1 < 0)) {
                        return true;
                    }
                }
            } else {
                if (m1 < m2) {
                    if ((n1 - c2 > 0 && n1 - c1 < 0) && (n2 - m1 > 0 && n2 - m2 < 0)) {
                        return true;
                    }
                } else {
                    if ((n1 - c2 > 0 && n1 - c1 < 0) && (n2 - m2 > 0 && n2 - m1 < 0)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Keeps corner 0 fixed for resizing. For a tilted area it stores the edge slope and the
     * intercepts of the edge and of its perpendicular through that corner. Example: corner 0
     * (0,10) and corner 1 (10,0) give adK −1, adKInc 10, adJInc 10.
     */
    private void doAdjustFb(int[] data) {
        adLeft.set(data[0], data[1]);
        // An axis-aligned area sets adK to 0, and the ADJFBD move, draw and up code then treats
        // the dragged corner as the opposite corner of an upright rectangle.
        if (data[0] == data[2] && data[1] == data[7] && data[3] == data[5] && data[4] == data[6]) {
            adK = 0;
            return;
        }
        adTop.set(data[2], data[3]);
        adK = (adTop.y - adLeft.y) * 1.0 / (adTop.x - adLeft.x);
        adKInc = adLeft.y - adK * adLeft.x;
        adJInc = adLeft.y - (-1 / adK) * adLeft.x;
    }


    /**
     * trsx and trsy are the total offset from the down point in map units, not the step since the
     * last move.
     */
    private void doVirAndFbrToActionMoveOperate(MotionEvent event) {

        MyLog.e(TAG, "compare move==:" + MapActivity_910.isAddVir+","+MapActivity_910.isAddFbr);
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        move_x = (float) pointF.x;
        move_y = (float) pointF.y;

        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);
        moveVirAndFbdOperate(trsx, trsy, event);
    }

    /**
     * The hit item is taken out of its list on the first move of at least one map unit, or at once
     * for a delete, and the preview code draws it until the up handler adds it back.
     */
    private void moveVirAndFbdOperate(int trsx, int trsy, MotionEvent event) {
        MyLog.e(TAG, "moveVirAndFbdOperate222==:" + trsx + "," + trsy + "<->" + oneContains + "<->" + twoContains + "<->" + firstRemove);
        if (oneContains == true && twoContains == false) {
            if (firstRemove == true) {
                if (mode == DRGVIR || mode == ADJVIR) {
                    // A move under one unit leaves the wall in place, so the preview does not
                    // start.
                    if (Math.abs(trsx) >= 1 || Math.abs(trsy) >= 1) {
                        vtInfoList.remove(remove_virindex);
                        isRemoved = true;
                    }
                } else if (mode == DELVIR) {
                    vtInfoList.remove(remove_virindex);
                    isRemoved = true;
                }

                if (mode == DRGFBD || mode == ADJFBD || mode == ROTFBD) {
                    if (Math.abs(trsx) >= 1 || Math.abs(trsy) >= 1) {
                        fbInfoList.remove(remove_fbdindex);
                        isRemoved = true;
                    }
                } else if (mode == DELFBD) {
                    fbInfoList.remove(remove_fbdindex);
                    isRemoved = true;
                }
                // Clearing firstRemove makes sure the removal happens once per gesture.
                if (isRemoved == true) {
                    firstRemove = false;
                }
            }
            // Until the item is removed, nothing is previewed, so it is not drawn twice.
            if (firstRemove == true) {
                return;
            }
            if (mode == DRGVIR) {
                newVirP[0] = drgvir_point[0] + trsx;
                newVirP[1] = drgvir_point[1] + trsy;
                newVirP[2] = drgvir_point[2] + trsx;
                newVirP[3] = drgvir_point[3] + trsy;
                invalidate();
            } else if (mode == ADJVIR) {
                invalidate();
            } else if (mode == DELVIR) {

                invalidate();
            } else if (mode == DRGFBD) {
                // Moves the three icon hit rectangles by the same offset as the corners so the
                // preview icons follow the area.
                confirmDRect(mvdRect, fbdRect);
                confirmDRect(mvpRect, fbpRect);
                confirmDRect(mvrRect, fbrRect);
                invalidate();
            } else if (mode == ADJFBD) {
                // Finds the two moving corners as crossings of lines through the fixed corner and
                // the finger. Example: adK −1, adKInc 10, adJInc 10 and finger (20,10) give mla 30
                // and mmb −10, so the top corner is (10,0) and the bottom corner is (10,20).
                if (adK != 0) {
                    double mla, mmb;
                    mla = move_y - adK * move_x;
                    mmb = move_y - (-1 / adK) * move_x;

                    mvtopx = (adKInc - mmb) / (-1 / adK - adK);
                    mvtopy = -1 / adK * mvtopx + mmb;

                    mvbtmx = (adJInc - mla) / (adK - (-1 / adK));
                    mvbtmy = adK * mvbtmx + mla;
                }
                invalidate();
            } else if (mode == ROTFBD) {
                // The angle comes from DataUtils.getDegree for the down point and the current
                // point around the centre, and each original corner is rotated by it. Because
                // preMoveP stays at the down point, this is the whole rotation since down.
                curMoveP.set(move_x, move_y);
                float degree = DataUtils.getDegree(rotCenterP, preMoveP, curMoveP);
                rotLeft = DataUtils.obtainRoationPoint(centerP, leftP, degree);
                rotTop = DataUtils.obtainRoationPoint(centerP, topP, degree);
                rotRight = DataUtils.obtainRoationPoint(centerP, rightP, degree);
                rotBottom = DataUtils.obtainRoationPoint(centerP, bottomP, degree);
                invalidate();
            } else if (mode == DELFBD) {
                invalidate();
            }

        } else if (oneContains == false && twoContains == false) {
            // A new wall or area needs a move of more than 20 map units on either axis, and
            // nothing is drawn once its list holds 10.
            if (MapActivity_910.isAddVir == true) {
                if (vtInfoList.size() >= 10) {
                } else {
                    if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                        mode = DRAW;
                        invalidate();
                    }
                }
            } else if (MapActivity_910.isAddFbr == true) {
                if (fbInfoList.size() >= 10) {
                } else {
                    if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                        mode = DRAW;
                        invalidate();
                    }
                }
            } else {
                doDragOrZoom(event);
            }

        } else if (twoContains == true) {
            // With a second finger down, the map zooms or drags unless an add mode is on.
            if (MapActivity_910.isAddVir == false && MapActivity_910.isAddFbr == false) {
                doDragOrZoom(event);
            }
        }
    }

    /**
     * Fills the four-cornered shape, then draws its outline as four separate segments with the
     * stroke paint.
     */
    private void drawForbidenPath(int fx, int fy, int slx, int sly, int smx, int smy, int stx, int sty) {
        fbdPath.reset();
        fbdPath.moveTo(fx, fy);
        fbdPath.lineTo(slx, sly);
        fbdPath.lineTo(smx, smy);
        fbdPath.lineTo(stx, sty);
        fbdPath.close();
        mCanvas.drawPath(fbdPath, paint_forbid);

        float[] results = new float[]{fx, fy, slx, sly, slx, sly, smx, smy, smx, smy, stx,
                sty, stx, sty, fx, fy};
        mCanvas.drawLines(results, paint_fbStroke);
    }

    /**
     * Sets rect1 to rect2 shifted by the current move offset, leaving rect2 as it is.
     */
    private void confirmDRect(Rect rect1, Rect rect2) {
        rect1.left = rect2.left + trsx;
        rect1.top = rect2.top + trsy;
        rect1.right = rect2.right + trsx;
        rect1.bottom = rect2.bottom + trsy;
    }

    /**
     * Returns an icon-sized box centred on the point. For example, picWidth and picHeight 40
     * around (100,100) give (80,80,120,120).
     */
    private static Rect getDstRect(int sfx, int sfy) {
        Rect r1 = new Rect(sfx - picWidth / 2, sfy - picHeight / 2, sfx + picWidth / 2, sfy + picHeight / 2);
        return r1;
    }

    /**
     * The end point is mapped with the matrix of the last draw, like the down point.
     */
    private void doVirAndFbrToActionUpOperate(MotionEvent event) {
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        end_x = (float) pointF.x;
        end_y = (float) pointF.y;
        MyLog.e(TAG, "action up===:" + end_x + "," + end_y + "<-->" + event.getX() + "," + event.getY());
        upVirAndFbdOperate((int) (end_x - start_x), (int) (end_y - start_y), end_x, end_y);
    }

    /**
     * A tap without movement leaves isRemoved false and returns at once, so the item keeps its
     * place. Otherwise the removed item is rebuilt from the whole-gesture offset or from the end
     * point and added at the end of its list; delete modes add nothing. The host and charger
     * checks only show a toast, and the item is added either way.
     */
    private void upVirAndFbdOperate(int trsx, int trsy, float end_x, float end_y) {
        if (oneContains == true && twoContains == false) {
            if (isRemoved == false) {
                return;
            }
            if (mode == DRGVIR) {
                // Shifts the stored corner array in place by the total offset, then the step after
                // it re-saves the wall.
                drgvir_point[0] = drgvir_point[0] + trsx;
                drgvir_point[1] = drgvir_point[1] + trsy;
                drgvir_point[2] = drgvir_point[2] + trsx;
                drgvir_point[3] = drgvir_point[3] + trsy;
                MyLog.e(TAG, "drawLines DRGVIR up===:"+trsx+","+trsy);
                doDrgAndAdjVirStep(drgvir_point);
            } else if (mode == ADJVIR) {
                // Only the end point moves; the start, where the delete icon sits, stays fixed.
                adjvir_point[2] = (int) end_x;
                adjvir_point[3] = (int) end_y;
                doDrgAndAdjVirStep(adjvir_point);
            } else if (mode == DELVIR) {
                mode = NONE;
            } else if (mode == DRGFBD) {
                ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                int[] real_frp_point = new int[8];
                real_frp_point[0] = mLeft.x + trsx;
                real_frp_point[1] = mLeft.y + trsy;
                real_frp_point[2] = mTop.x + trsx;
                real_frp_point[3] = mTop.y + trsy;
                real_frp_point[4] = mRight.x + trsx;
                real_frp_point[5] = mRight.y + trsy;
                real_frp_point[6] = mBottom.x + trsx;
                real_frp_point[7] = mBottom.y + trsy;
                forbiddenInfo.setFbdData(real_frp_point);
                // Shifts the area's existing icon rectangles in place and reuses them, rather than
                // computing new ones at the current icon size.
                rAddDRectToMap(fbdRect);
                rAddDRectToMap(fbpRect);
                rAddDRectToMap(fbrRect);
                forbiddenInfo.setDelRect(fbdRect);
                forbiddenInfo.setPulRect(fbpRect);
                forbiddenInfo.setRotRect(fbrRect);
                judgeForbiddenWithHostAndCharge(real_frp_point);
                fbInfoList.add(forbiddenInfo);
                mode = NONE;
            } else if (mode == ADJFBD) {
                ForbiddenInfo adjustInfo = new ForbiddenInfo();
                if (adK == 0) {
                    int[] real_frp_point = new int[8];
                    real_frp_point[0] = adLeft.x;
                    real_frp_point[1] = adLeft.y;
                    real_frp_point[2] = adLeft.x;
                    real_frp_point[3] = (int) end_y;
                    real_frp_point[4] = (int) end_x;
                    real_frp_point[5] = (int) end_y;
                    real_frp_point[6] = (int) end_x;
                    real_frp_point[7] = adLeft.y;
                    adjustInfo.setFbdData(real_frp_point);
                    saveForbidenPicRect(real_frp_point, adjustInfo);
                    judgeForbiddenWithHostAndCharge(real_frp_point);
                } else {
                    MyLog.e(TAG, "adjust fbRect up===:" + adLeft.x + "," + adLeft.y + "<->" + (int) mvtopx + "," + (int) mvtopy
                            + "<->" + (int) end_x + "," + (int) end_y + "<->" + (int) mvbtmx + "," + (int) mvbtmy);
                    int[] real_frp_point = new int[8];
                    real_frp_point[0] = adLeft.x;
                    real_frp_point[1] = adLeft.y;
                    real_frp_point[2] = (int) mvtopx;
                    real_frp_point[3] = (int) mvtopy;
                    real_frp_point[4] = (int) end_x;
                    real_frp_point[5] = (int) end_y;
                    real_frp_point[6] = (int) mvbtmx;
                    real_frp_point[7] = (int) mvbtmy;
                    adjustInfo.setFbdData(real_frp_point);
                    saveForbidenPicRect(real_frp_point, adjustInfo);
                    judgeForbiddenWithHostAndCharge(real_frp_point);
                    // Resetting adK keeps the next adjustment from using this slope until
                    // doAdjustFb sets it again.
                    adK = 0;
                }
                fbInfoList.add(adjustInfo);
                mode = NONE;
            } else if (mode == DELFBD) {
                mode = NONE;
            } else if (mode == ROTFBD) {
                MyLog.e(TAG, "rotate fbRect up===:" + rotLeft.x + "," + rotLeft.y + "<->" + rotTop.x + "," + rotTop.y
                        + "<->" + rotRight.x + "," + rotRight.y + "<->" + rotBottom.x + "," + rotBottom.y);
                ForbiddenInfo fb = new ForbiddenInfo();
                int[] fbData = new int[8];
                fbData[0] = rotLeft.x;
                fbData[1] = rotLeft.y;
                fbData[2] = rotTop.x;
                fbData[3] = rotTop.y;
                fbData[4] = rotRight.x;
                fbData[5] = rotRight.y;
                fbData[6] = rotBottom.x;
                fbData[7] = rotBottom.y;
                fb.setFbdData(fbData);
                saveForbidenPicRect(fbData, fb);
                judgeForbiddenWithHostAndCharge(fbData);
                fbInfoList.add(fb);
                mode = NONE;
            }
            if (isRemoved == true) {
                isRemoved = false;
            }

        } else if (oneContains == false && twoContains == false) {
            if (MapActivity_910.isAddVir == true) {
                // The wall runs from the down point to the up point; it is kept only if it passes
                // both the limit check and the 20-unit threshold.
                virPoint = new int[]{(int) start_x, (int) start_y, (int) end_x, (int) end_y};
                if (vtInfoList.size() >= 10) {
                    return;
                }
                if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20) {
                    judgeVirtualWithHostAndCharge((int) start_x, (int) start_y, (int) end_x, (int) end_y);
                    addVirToHashMap(virPoint);
                }
            } else if (MapActivity_910.isAddFbr == true) {
                // Corner order (start), (start.x,end.y), (end), (end.x,start.y) is the upright
                // pattern that compPathArea and doAdjustFb recognise.
                frbPoint = new int[]{(int) start_x, (int) start_y, (int) start_x, (int) end_y, (int) end_x, (int) end_y, (int) end_x, (int) start_y};
                if (fbInfoList.size() >= 10) {
                    return;
                }
                if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20) {
                    judgeForbiddenWithHostAndCharge(frbPoint);
                    addFBRectToHashMap(frbPoint);
                }
            }
        }
    }

    /**
     * Checks the wall against the host, rebuilds its hit rectangles at the current icon size and
     * adds it back to the end of the list.
     */
    private void doDrgAndAdjVirStep(int[] checkPoint) {
        judgeVirtualWithHostAndCharge(checkPoint[0], checkPoint[1], checkPoint[2], checkPoint[3]);
        VirTualInfo virInfo = new VirTualInfo();
        virInfo.setVirData(checkPoint);
        saveVirtualPicRect(checkPoint, virInfo);
        vtInfoList.add(virInfo);
        MyLog.e(TAG, "virtual byte array mapview中==:" + checkPoint[0] + "," + checkPoint[1] + "," + checkPoint[2] + "," + checkPoint[3] + "<-->");
        mode = NONE;
    }

    /**
     * The delete rectangle sits on the start point and the adjust rectangle on the end point. The
     * drag area depends on the direction: for near-vertical or near-horizontal walls (under 5
     * units off the axis) it is a strip that stops picHeight or picWidth plus 20 short of the end.
     * Otherwise it is the middle half of the bounding box; for example, (0,0)-(100,40) gives
     * (25,10,75,30).
     */
    public static void saveVirtualPicRect(int[] virData, VirTualInfo virTualInfo) {
        MyLog.e(TAG, "saveVirtualPicRect===:"+virData[0]+"<--->"+virData[1]+"<--->"+virData[2]+"<--->"+virData[3]);
        Rect rectv = new Rect(virData[2] - picWidth / 2, virData[3] - picHeight , virData[2] + picWidth / 2, virData[3] + picHeight / 2);
        Rect rectb = new Rect(virData[0] - picWidth / 2, virData[1] - picHeight / 2,virData[0] + picWidth / 2, virData[1]+ picHeight / 2);

        if(Math.abs(virData[0]-virData[2])<5){//竖线
           if(virData[1]<virData[3]){
               lnRect = new Rect(virData[0] - picWidth / 2, virData[1] ,virData[2] + picWidth / 2, virData[3] - picHeight-20);
           }else{
               lnRect = new Rect(virData[0] - picWidth / 2, virData[3] + picHeight+20,virData[2] + picWidth / 2, virData[1]);
           }
        }else if(Math.abs(virData[1]-virData[3])<5){//横线
            if(virData[0]<virData[2]){
                lnRect = new Rect(virData[0] , virData[1] - picHeight / 2, virData[2] - picWidth-20, virData[3] + picHeight / 2);
            }else{
                lnRect = new Rect(virData[2] + picWidth+20, virData[1] - picHeight / 2,virData[0] , virData[3] + picHeight / 2);
            }
        }else{//斜线
            if(virData[0]<virData[2]){
                svRectes.left = virData[0];
                svRectes.right = virData[2];
            }else{
                svRectes.left = virData[2];
                svRectes.right = virData[0];
            }
            if(virData[3]<virData[1]){
                svRectes.top = virData[3];
                svRectes.bottom = virData[1];
            }else{
                svRectes.top = virData[1];
                svRectes.bottom = virData[3];
            }
            int valuesw =  (Math.abs(virData[2]-virData[0]))/4;
            int valuesh  = (Math.abs(virData[3]-virData[1]))/4;
            lnRect = new Rect(svRectes.left+valuesw , svRectes.top+valuesh, svRectes.right-valuesw,svRectes.bottom-valuesh);
            MyLog.e(TAG, "ACTION_MOVE drawLine and save Rect===:"+lnRect.left+"<--->"+lnRect.top+"<--->"+lnRect.right+"<--->"+lnRect.bottom);
        }

        virTualInfo.setPulRect(rectv);
        virTualInfo.setDelRect(rectb);
        virTualInfo.setVirRect(lnRect);
    }


    /**
     * Moves the given Rect in place by the whole-gesture offset from the down point to the up
     * point.
     */
    private void rAddDRectToMap(Rect rect) {
        rect.left = rect.left + (int) (end_x - start_x);
        rect.top = rect.top + (int) (end_y - start_y);
        rect.right = rect.right + (int) (end_x - start_x);
        rect.bottom = rect.bottom + (int) (end_y - start_y);
    }


    /*
     * 判断虚拟墙与Host的位置是否重合
     */
    public void judgeVirtualWithHostAndCharge(int startx, int starty, int endx, int endy) {
        double res = DataUtils.judgedVirtual(startx, starty, endx, endy, MapActivity_910.hostPoint);
        if (res >= 0) {
            MyLog.e(TAG, "get host position==333:" + MapActivity_910.hostPoint.x + "<-->" + MapActivity_910.hostPoint.y);
            ToastUtils.showToast(context,context.getString(R.string.host_in_virtual));
            return;
        }
    }

    /**
     * Builds the shared nPath from the four corners and intersects it with the host path; a
     * non-empty result only shows a toast. The test runs only when both the host and charger paths
     * are non-empty.
     */
    private void judgeForbiddenWithHostAndCharge(int[] point) {

        MapActivity_910.nPath.reset();
        MapActivity_910.nPath.moveTo(point[0], point[1]);
        MapActivity_910.nPath.lineTo(point[2], point[3]);
        MapActivity_910.nPath.lineTo(point[4], point[5]);
        MapActivity_910.nPath.lineTo(point[6], point[7]);
        MapActivity_910.nPath.close();
        if (!MapActivity_910.pathHost.isEmpty() && !MapActivity_910.pathCharge.isEmpty() && !MapActivity_910.nPath.isEmpty()) {
            //判断与Host有交集
            MapActivity_910.comHPath.op(MapActivity_910.nPath, MapActivity_910.pathHost, Path.Op.INTERSECT);
            if (!MapActivity_910.comHPath.isEmpty()) {
                ToastUtils.showToast(context,context.getString(R.string.host_in_forbidden));
                return;
            }
        }

    }

    /**
     * Despite the name, appends to vtInfoList after computing the icon rectangles, then redraws.
     */
    private void addVirToHashMap(int[] checkPoint) {
        VirTualInfo vtInfo = new VirTualInfo();
        vtInfo.setVirData(checkPoint);
        saveVirtualPicRect(checkPoint, vtInfo);
        vtInfoList.add(vtInfo);
        invalidate();
    }

    private void addFBRectToHashMap(int[] checkPoint) {
        ForbiddenInfo fbInfo = new ForbiddenInfo();
        fbInfo.setFbdData(checkPoint);
        saveForbidenPicRect(checkPoint, fbInfo);
        fbInfoList.add(fbInfo);
        invalidate();
    }

    /**
     * Puts the delete icon on corner 0, the adjust icon on corner 2 and the rotate icon on corner
     * 3, matching drawFbdSmallPic.
     */
    public static void saveForbidenPicRect(int[] fbData, ForbiddenInfo fbInfo) {

        Rect r1 = getDstRect(fbData[0], fbData[1]);
        Rect r2 = getDstRect(fbData[4], fbData[5]);
        Rect r3 = getDstRect(fbData[6], fbData[7]);

        fbInfo.setDelRect(r1);
        fbInfo.setPulRect(r2);
        fbInfo.setRotRect(r3);
    }


    /**
     * Stores the start in screen pixels; doDragOrZoom divides by the zoom to turn the finger's
     * movement into map units.
     */
    private void initDraging(MotionEvent event) {

        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    /**
     * A pinch whose fingers start 10 px or less apart does not enter ZOOM, and mode stays as it
     * was.
     */
    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        if (oriDis > 10.0f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }

    }

    /**
     * A drag converts screen movement to map units. For example, 100 px at curScale 2 adds 50 to
     * orgDx. A zoom scales orgScale by the distance ratio: fingers going from 200 to 300 px at
     * orgScale 2 give 3, clamped to minScale–10.
     */
    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            drgx = (event.getX() - startPoint.x) / curScale + orgDx;
            drgy = (event.getY() - startPoint.y) / curScale + orgDy;
            MyLog.e(TAG,"Draging===:"+drgx+","+drgy+"<--->"+trsx+","+trsy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG,"Zooming===:"+"<--->"+curScale);
            float newDist = DataUtils.distance(event);
            if (newDist > 10.0f) {
                curScale = (newDist / oriDis) * orgScale;
                if (curScale >= 10.0f) {
                    curScale = 10.0f;
                }
                if (curScale <= minScale) {
                    curScale = minScale;
                }
                invalidate();
            }
        }
    }

    PointF midPoint;

    /**
     * Subscribes to clean_realtime for this device; on success it registers a receiver that turns
     * each pushed object into route points and time and area totals.
     */
    private void subscribeRealTimeMap() {

        Map<String, Object> value = new HashMap<>();
        value.put("device_id", deviceId);
        AC.classDataMgr().subscribe("clean_realtime", value, 15, new VoidCallback() {

            @Override
            public void success() {

                AC.classDataMgr().registerDataReceiver(new ACClassDataMgr.ClassDataReceiver() {

                    @Override
                    public void onReceive(String className, int op, String objectJson) {
                        synchronized (this) {
                            RealTimeMapInfo realTimeMapInfo = new Gson().fromJson(objectJson, RealTimeMapInfo.class);
                            byte[] bytes = Base64.decode(realTimeMapInfo.getClean_data(), Base64.DEFAULT);
                            MyLog.e(TAG, "temp is not null:" + bytes.length);
                            if (canvas_slam == null) {
                                return;
                            }
                            // Only a packet with package_num 1 replaces bytes_subscribe; the parse
                            // below reads bytes_subscribe, not the bytes decoded above.
                            if (realTimeMapInfo.getPackage_num() == 1) {
                                bytes_subscribe = Base64.decode(realTimeMapInfo.getClean_data(), Base64.DEFAULT);
                            }
                            if (bytes_subscribe[0] == 2) {
                                ArrayList<Integer> coordList = new ArrayList<>();
                                int lens = bytes_subscribe.length;
                                // Points start after a 2-byte header, 4 bytes each: 2 for x and 2
                                // for y. A 10-byte packet yields points at offsets 2 and 6.
                                for (int i = 2; i <= lens - 4; i += 4) {
                                    byte[] xbyte = new byte[]{bytes_subscribe[i], bytes_subscribe[i + 1]};
                                    int rx = DataUtils.bytesToInt(xbyte, 0);
                                    byte[] ybyte = new byte[]{bytes_subscribe[i + 2], bytes_subscribe[i + 3]};
                                    int ry = DataUtils.bytesToInt(ybyte, 0);

                                    // A point with both values at Short.MAX_VALUE is a marker that
                                    // clears the grid, the routes, the walls, the areas and the
                                    // totals; it adds no point.
                                    if ((rx == Short.MAX_VALUE) & (ry == Short.MAX_VALUE)) {
                                        MyLog.e(TAG, "clear all map===:" + rx + "<--->" + ry);
                                        workTime = 0;
                                        cleanArea = 0;
                                        clearLists();
                                        continue;
                                    }
                                    // Converts device units to map units: x·224/100 + 750. For
                                    // example, rx 100 gives 224 + 750 = 974, and rx 0 gives the
                                    // map centre 750.
                                    int cx = rx * 224 / 100 + 750;
                                    int cy = ry * 224 / 100 + 750;
                                    coordList.add(cx);
                                    coordList.add(cy);
                                }
                                if (coordList.size() > 0) {
                                    packageLists.add(coordList);
                                }
                            }
                            invalidate();
                            // After the first live packet, only the live route draws the position
                            // dot.
                            isFirsts = false;
                            workTime = realTimeMapInfo.getReal_clean_time();
                            cleanArea = realTimeMapInfo.getReal_clean_area();
                            info.setArea(cleanArea);
                            info.setTime(workTime);
                            // Hands the cleaning time and area to EventBus subscribers in a
                            // TimeAreaInfo object.
                            EventBus.getDefault().post(info);
                            MyLog.e(TAG, "getEvent==:" + cleanArea + "<->" + workTime);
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

    /**
     * Requests the current grid and its bounds. The callback stores the bytes and the map centre;
     * it redraws only on the first auto-scale, so later grids show at the next redraw from another
     * source.
     */
    private void getRealTimeMap() {
        MyLog.e(TAG, "getRealTimeMap======");
        ACMsg request = new ACMsg();
        request.setName("searchCleanRealTime");
        request.put("device_id", deviceId);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, request, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                String slam_map = acMsg.getString("slam_map");
                int xMax = acMsg.getInt("slam_x_max");
                int xMin = acMsg.getInt("slam_x_min");
                int yMax = acMsg.getInt("slam_y_max");
                int yMin = acMsg.getInt("slam_y_min");
                MyLog.e(TAG, "realtimemap==:"
                        + "xMin:" + xMin + "---" + "xMax:" + xMax
                        + "---" + "yMin:" + yMin + "---" + "yMax:" + yMax
                                + "autoScale:" + MapActivity_910.isAutoScale);

                // The centre of the bounds, with y flipped against 1500 as in every other drawing.
                // Bounds 600–900 and 700–800 give (750, 750).
                rectMid.set((xMax + xMin) / 2, (1500-((yMax + yMin) / 2)));
                if (!TextUtils.isEmpty(slam_map)) {
                    slamBytes = Base64.decode(slam_map, Base64.DEFAULT);

                    if (svWidth == 0 && svHeight == 0) {
                        svWidth = getMeasuredWidth();
                        svHeight = getMeasuredHeight();
                    }
                    // Fits the larger span of the bounds to the matching view side and rounds to
                    // one decimal. A 300×100 span in a 1080-wide view gives 3.6; the result is
                    // clamped to minScale–5 and becomes the base for the next pinch.
                    if (MapActivity_910.isAutoScale == true) {
                        if(xMax>0&&xMin>0&&yMax>0&&yMin>0
                                &&svWidth>0&&svHeight>0
                                &&canvas_slam.getWidth()>0&&canvas_slam.getHeight()>0) {
                            int valuesx = xMax - xMin;
                            int valuesy = yMax - yMin;
                            if (valuesx != 0 && valuesy != 0) {
                            int da_value = (valuesx > valuesy) ? valuesx : valuesy;
                            double Camera_value = (valuesx == da_value) ? svWidth : svHeight;
                            double value_head = Camera_value * 1.0 / da_value;

                            BigDecimal b = new BigDecimal(value_head);
                            float f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).
                                    floatValue();
                             curScale = f1;
                            }
                            if (curScale >= 5.0f) {
                                curScale = 5.0f;
                            }
                            if (curScale <= minScale) {
                                curScale = minScale;
                            }
                            orgScale = curScale;
                            if (isFirst == true) {
                                invalidate();
                                isFirst = false;
                            }
                            MyLog.e(TAG, "autoScale==:" + valuesx + "," + valuesy + "," + curScale);
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap  getSlamMap error " + e.toString());
            }
        });
    }


    /**
     * Each call requests the next page by raising pageNo, sorts the entries with OderByTime and
     * appends one coordinate list per entry to roadPoints.
     */
    private void getHistoryRoad() {
        ACMsg request = new ACMsg();
        pageNo++;
        request.setName("searchCleanRoadDataMore");
        request.put("device_id", deviceId);
        request.put("pageNo", pageNo);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, request, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg msg) {

                ArrayList<ACObject> beans = (ArrayList<ACObject>) msg.get("data");
                if (beans != null && beans.size() > 0) {
                    Collections.sort(beans, new OderByTime());
                    for (ACObject ac : beans) {
                        byte[] bytes = Base64.decode(ac.getString("clean_data"),Base64.DEFAULT);
                        int byteLen = bytes.length;
                        if (byteLen == 0) {
                            MyLog.e(TAG,"bytes is null");
                            return;
                        }
                        // A 6-byte entry is only logged and adds no points.
                        if(byteLen == 6){

                            MyLog.e(TAG,"cleardatas==:"+(int)bytes[0]+"---"+(int)bytes[1]+"---"+(int)bytes[2]+"---"+(int)bytes[3]+"---"+(int)bytes[4]+"---"+(int)bytes[5]);
                        }else if((byteLen - 2) % 4 == 0) {
                            ArrayList<Integer> coordList = new ArrayList<>();
                            for (int i = 2; i < byteLen; i += 4) {
                                byte[] xByte = new byte[]{bytes[i], bytes[i + 1]};
                                int x = DataUtils.bytesToInt(xByte, 0);
                                byte[] yByte = new byte[]{bytes[i + 2], bytes[i + 3]};
                                int y = DataUtils.bytesToInt(yByte, 0);
                                int cx = x * 224 / 100 + 750;
                                int cy = y * 224 / 100 + 750;
                                coordList.add(cx);
                                coordList.add(cy);
                            }
                            if (coordList.size() > 0) {
                                roadPoints.add(coordList);
                            }

                        }else{
                            MyLog.e(TAG, "bytes is not null222：" + bytes.length);
                        }
                    }
                    if (isFirsts == true) {
                        invalidate();
                    }
                    // A full page of 1000 entries triggers a request for the next page.
                    if (beans.size() == 1000) {
                        getHistoryRoad();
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
     * The grid is drawn first so the routes and position dot appear on top.
     */
    private void drawMap() {
        drawSlamBytes();
        mCanvas.drawBitmap(bitmap_slam, 0, 0, paint_1);
        drawHistoryRoad();
        drawRealTimeRoad();
    }

    /**
     * slamBytes is a run-length list of 3-byte entries: a type byte and a 2-byte count. Runs fill
     * 1500-pixel rows left to right, drawn with y flipped. Type 1 uses paint_1, type 3 is left
     * clear and any other type uses paint_2. For example, a type-1 run of count 3 starting at x
     * 1499 paints (1499,row), then (0,row+1) and (1,row+1).
     */
    private void drawSlamBytes() {
        if (slamBytes == null) {
            MyLog.e(TAG, "clearLists==:");
            return;
        }
        int byteLen = slamBytes.length;
        for (int index = 0; index + 2 < byteLen && y <= 1500; index = index + 3) {
            byte b = slamBytes[index];
            byte[] byteValue = {slamBytes[index + 1], slamBytes[index + 2]};
            int colorInt = DataUtils.bytesToUInt(byteValue, 0);
            if (b == 1) {
                paint_slam = paint_1;
            } else {
                paint_slam = paint_2;
            }
            for (int j = 0; j < colorInt; j++) {
                if (x >= 1500) {
                    x = 0;
                    y += 1;
                    if (y > 1500) {
                        break;
                    }
                }
                if (b == 3) {
                } else {
                    canvas_slam.drawPoint(x, 1500 - y, paint_slam);
                }
                x += 1;
            }
        }
        x = 0;
        y = 0;
    }

    private void drawHistoryRoad() {
        drawRoad(roadPoints,1);
    }

    private void drawRealTimeRoad() {
        drawRoad(packageLists,2);
    }


    /**
     * Joins consecutive points of each list with road lines and marks each segment's start with a
     * dot. The position dot goes on the last point of the last list: always for live routes, for
     * history only until the first live packet.
     */
    private void drawRoad(ArrayList<ArrayList<Integer>> pLists, int roadType) {
        int dlist = pLists.size();
        if (dlist > 0) {
            for (ArrayList<Integer> coordList : pLists) {
                int clen = coordList.size();
                // Stops two entries before the end so that i+3 stays inside the list; a list with
                // a single point draws nothing.
                for (int i = 0; i < clen - 2; i = i + 2) {
                    mCanvas.drawLine(coordList.get(i), 1500 - coordList.get(i + 1), coordList.get(i + 2), 1500 - coordList.get(i + 3), paint_road);
                    mCanvas.drawPoint(coordList.get(i), 1500 - coordList.get(i + 1), paint_virtual);
                }
            }
            if (roadType == 1) {
                if (isFirsts == true) {
                    drawPosition(pLists.get(dlist - 1));
                }
            } else {
                drawPosition(pLists.get(dlist - 1));
            }
        }
    }

    /**
     * Draws the position as a radius-5 circle at the last x,y pair, with y flipped.
     */
    private void drawPosition(ArrayList<Integer> leastList) {
        int pLen = leastList.size();
        int cx = leastList.get(pLen - 2);
        int cy = leastList.get(pLen - 1);
        mCanvas.drawCircle(cx, 1500 - cy, 5, paint_position);
        mCanvas.save(); //保存画布
    }

    /**
     * Delete icon at the start and adjust icon at the end, where saveVirtualPicRect puts their hit
     * rectangles.
     */
    private void drawVirSmallPic(int strx, int stry, int endx, int endy) {
        Rect r1 = getDstRect(strx, stry);
        Rect r2 = getDstRect(endx, endy);
        mCanvas.drawBitmap(del_bitmap, srcRect, r1, null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, r2, null);
    }

    private void drawFbdSmallPic(int sfx, int sfy, int slx, int sly, int smx, int smy) {
        Rect r1 = getDstRect(sfx, sfy);
        Rect r2 = getDstRect(slx, sly);
        Rect r3 = getDstRect(smx, smy);
        mCanvas.drawBitmap(del_bitmap, srcRect, r1, null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, r2, null);
        mCanvas.drawBitmap(rot_bitmap, srcRect, r3, null);
    }

    /**
     * Drops the grid, both route lists and every wall and area.
     */
    private void clearLists() {
        slamBytes = null;
        packageLists.clear();
        roadPoints.clear();
        vtInfoList.clear();
        fbInfoList.clear();
    }


    /**
     * Asks the next onDraw to rebuild the icon rectangles of every wall and area.
     */
    public static void sendExitEditTag(boolean isExit) {
        isExitSuccess = isExit;
    }

    public static void sendSaveSuccessTag(boolean isSave) {
        isSaveSuccess = isSave;
    }

    /**
     * Inverts the draw matrix: (screen − translation) / scale. The scale is uniform, so MSCALE_X
     * serves for y too. For example, screen x 500 with translation −210 and scale 2 gives map x
     * 355.
     */
    private PointF getMatrixValues(MotionEvent event) {
        float tx = (event.getX() - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float ty = (event.getY() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_X];
        PointF pointF = new PointF(tx, ty);
        return pointF;
    }

    /**
     * Recycles the grid bitmap and cancels the polling Timer once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap_slam != null && !bitmap_slam.isRecycled()) {
            bitmap_slam.recycle();
            bitmap_slam = null;
        }
        timer.cancel();
    }
}
