/*
 * Renders a device map and lets the user pan, zoom and edit virtual walls, forbidden areas and one
 * unique area on it. onDraw builds one matrix from the map center midP, the pan dragx/dragy and
 * the zoom curScale. It then draws, in map-pixel space (map unit × space), the point lists held by
 * MapActivity_800, the room labels and check icons, the charging base, the stored walls and areas,
 * and any in-progress edit preview picked by mode. onTouch sends down, move and up events either
 * to pan/zoom or to the edit handlers. The edit handlers share mode, start_x/start_y, oneContains,
 * firstRemove and isRemoved, so the down handler must run before the move and up handlers. Many
 * fields are static, so every instance, and callers such as drawRecordMap and setAutoScale, share
 * them.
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
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.badoo.mobile.util.WeakHandler;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.MapActivity_800;
import com.brarerex.brarerexX901.activity.MapEditActivity800;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.LineInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RoomCheckInfo;
import com.brarerex.brarerexX901.entity.RoomKeyCoordinate;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 显示地图的画布
 */

public class CanvasView800 extends View implements View.OnTouchListener {

    public static final String TAG = CanvasView800.class.getSimpleName();

    private Paint paint;
    /**
     * Touch and edit modes held in mode; the edit-specific values declared further down share this
     * same int space.
     */
    public static final int NONE = 1;
    public static final int DRAG = 2;
    public static final int ZOOM = 3;
    public static final int DRAWVIR = 4;
    public static final int DRAWFBD = 5;
    public static final int CHECK = 6;
    /**
     * Map paints: br_paint and dr_paint draw the two barrier-map point kinds, road_paint draws
     * line segments and pt_oval/pt_text draw room name pills.
     */
    private Paint road_paint, br_paint, dr_paint, pt_oval;
    private Paint canvas_paint, pt_text;
    private Paint host_paint, pt_road, road_80paint;
    /**
     * Host marker position in map units; it is multiplied by space when drawn.
     */
    private long finalX, finalY;
    /**
     * Caps on list sizes passed to the down, move and up handlers; the unique-area list is capped
     * at one entry.
     */
    private final int virMaxSize = 10;
    private final int fbdMaxSize = 10;
    private final int whgMaxSize = 1;
    /**
     * Area type codes stored in ForbiddenInfo; drawUnifyFbdPath picks the fill paint from them.
     */
    private int OVAFBD = 0;
    private int MOPFBD = 1;
    private int WHGFBD = 2;
    private Paint.FontMetrics fontMetrics;
    /**
     * Offset from a rectangle's vertical center to the text baseline, so a label drawn at centerY
     * + distance appears vertically centered.
     */
    private float distance;
    /**
     * Offset in map pixels from the touch-down point to the current finger point, updated on every
     * edit move.
     */
    private int trsx;
    private int trsy;
    /**
     * Charging base bitmap rescaled on every onDraw by setpicMatrixs; getDstRects sizes the base's
     * destination rectangle from it.
     */
    public static Bitmap bt;
    private static Bitmap chb_bitmap;
    private Bitmap del_bitmap, pul_bitmap;
    private Bitmap rot_bitmap;
    /**
     * chRect is not assigned in this class, so it stays null and drawBitmap uses the whole
     * charging base bitmap as its source.
     */
    private Rect chRect, srcRect;

    /**
     * Cell cursor used while drawing the run-length record map; reset to absX/absY after each
     * pass.
     */
    public static int x, y;
    /**
     * One third of the delete icon's decoded size, set in init; used for icon destination rects
     * and touch hit rects.
     */
    private static int picW, picH;
    private Bitmap room_checked, room_unchecked;
    private Rect ckRect;
    /**
     * Size of the room check icon at one quarter scale, used to pad room name pills.
     */
    private int checkWid, checkHei;
    /**
     * Measured view size, cached on the first onDraw that sees zero; static, so setAutoScale reads
     * it too.
     */
    public static int width, height;
    /**
     * Snapshot of the last onDraw matrix, refreshed in the touch handlers before screen points are
     * converted to map pixels.
     */
    float[] values = new float[9];
    private Matrix matrix = new Matrix();
    private float move_x, move_y;
    /**
     * Grid origin of the record map; x and y return here after every drawing pass.
     */
    public static int absX, absY;
    private float start_x, start_y;
    private float end_x, end_y;
    private float dx, dy;
    private int count;
    /**
     * Number of cells per record map row; the cursor wraps to the next row after this many cells.
     */
    public static int rowWid;
    /**
     * Accumulated pan in unscaled map pixels; dx/dy keep the value reached at the last finger up
     * so the next drag continues from it.
     */
    public static float dragx, dragy;
    /**
     * Extents from DataUtils.getMaxAndMin; setAutoScale takes indices 0 and 1 as the x pair and 2
     * and 3 as the y pair and uses their differences as extents.
     */
    public static int[] mam;
    /**
     * Current zoom. Pinch zoom clamps it to [minScale, 10]; setAutoScale clamps it to [minScale,
     * 1].
     */
    public static float curScale = 1;
    /**
     * Padding added around icon hit rects; setpicMatrixs sets it to min(5, 5 / scale) on every
     * frame.
     */
    public static int dis = 5;
    /**
     * adLeft is the fixed corner while adjusting an area; centerP and leftP..bottomP hold the
     * rotation pivot and the original corners.
     */
    private Point adLeft, adTop, centerP, leftP, topP, rightP, bottomP;
    PointF rotCenterP, preMoveP, curMoveP;
    /**
     * Type of the area last examined by traverseFbdList; the rebuilt ForbiddenInfo takes it on
     * finger up.
     */
    private int fbdType;
    /**
     * Corners of the area last examined in traverseFbdList; after a hit the loop stops, so they
     * describe the picked area.
     */
    private Point mLeft, mTop, mRight, mBottom;
    private Point rotLeft, rotTop, rotRight, rotBottom;
    private int[] adjvir_point, drgvir_point;
    /**
     * Area being created by a fresh drag: initfbdast makes it on down and addForbiddenToList fills
     * and stores it on up.
     */
    private ForbiddenInfo fbdInfo;
    private Path jugPath;
    private Path fbdPath;

    /**
     * minScale is the zoom floor. orgScale is the zoom at the start of a pinch; pinch ratios
     * multiply it.
     */
    public static float minScale = 0.1f;
    public static float orgScale = 1f;
    /**
     * Pixels per map unit; every map coordinate is multiplied by it before drawing.
     */
    public static int space = 6;
    static final int DRGFBD = 9;
    static final int ADJFBD = 10;
    static final int ROTFBD = 12;
    static final int ADJVIR = 7;
    static final int DRGVIR = 6;
    static final int DELVIR = 8;
    static final int DELFBD = 11;
    /**
     * Map point kept at the view center. setAutoScale or drawRecordMap sets it, and onDraw
     * translates by it.
     */
    public static Point midP;
    /**
     * Indices of the picked wall and area. traverseVirList and traverseFbdList set them on every
     * loop pass, so after a miss they hold the last index examined.
     */
    private int remove_virindex;
    private int remove_fbdindex;
    /**
     * firstRemove is set on down when an item is hit. On the first move that item is taken out of
     * its list and isRemoved becomes true. Finger up rebuilds the item only if isRemoved is true.
     */
    private boolean isRemoved;
    private boolean firstRemove;
    /**
     * Icon rects of the area being dragged, shifted by the current offset for the live preview.
     */
    private Rect mvpRect, mvdRect, mvrRect;
    /**
     * Static scratch corners and path used by saveRects to build a wall's touch band.
     */
    private static Point pointA;
    private static Point pointB;
    private static Point pointC;
    private static Point pointD;
    private static Path virPath;
    private Region fbdRegion;

    /**
     * adK is the slope of the left-to-top edge. adKInc is the intercept of that line through the
     * left corner, and adJInc is the intercept of its perpendicular through the left corner.
     */
    double adK, adKInc, adJInc;
    /**
     * Projected top and bottom corners of an area being adjusted along non-axis-aligned edges.
     */
    private double mvtopx, mvtopy, mvbtmx, mvbtmy;
    /**
     * Half-width of a wall's touch band for vertical or horizontal walls, kept in [10, 20] by
     * setpicMatrixs.
     */
    public static int virdis = 20;

    public static ArrayList<VirTualInfo> vtInfoList = null; // 存放虚拟墙矩形以及设备相关数据
    public static ArrayList<ForbiddenInfo> whgInfoList = null; // 存放唯一区域矩形
    public static ArrayList<ForbiddenInfo> fbdInfoList = null; // 存放禁区矩形以及设备相关数据
    /**
     * Flat run-length list read in pairs (cell type, cell count); only types 2 and 3 are painted.
     */
    public static ArrayList<Integer> mRecordMap;
    public static HashMap<Integer, RoomNameInfo> nameList = null; //存放房间名称

    /**
     * Icon rects of the area picked for dragging; on finger up they are shifted in place and
     * attached to the rebuilt area.
     */
    private Rect fbdRect, fbpRect, fbrRect;

    /**
     * oneContains means the touch-down hit an existing wall, area or icon. twoContains means a
     * second finger went down. Both are cleared on finger up.
     */
    private boolean oneContains, twoContains;

    /**
     * Screen point where the current drag started; pan offsets are measured from it.
     */
    PointF startPoint, midPoint;


    /**
     * Static, so each new instance overwrites the values that other instances and static helpers
     * read.
     */
    public static long deviceId;
    private String physicalDeviceId;
    public static String subdomain;


    private static Rect svRectes;
    /**
     * Device type read from preferences in init; a value of 130 selects barrier-map drawing.
     */
    private int devType;
    private static boolean isBarrierMap = false;

    /**
     * One-shot flag set through sendExitEditTag; the next onDraw recomputes hit rects for every
     * wall and area and then clears it.
     */
    private static boolean isExitSuccess = false;
    private Paint paint_virtual;

    private Paint firstP, midPaint;

    private static Rect lnRect;

    private int[] virPoint, fbdPoint;
    /**
     * True while a room-edit touch started on a room check icon; move then skips panning.
     */
    private boolean iscontain;
    private Paint paint_ovafbd, paint_mopfbd, paint_whg;
    private Paint paint_fbdStroke, paint_whgStroke;
    /**
     * Single object reused for every EventBus post about a toggled room.
     */
    private RoomKeyCoordinate rmCord;
    private RoomCheckInfo roomInfo;
    private WeakHandler mHandler;
    /**
     * Starts at 0, which matches none of the mode constants, until the first touch sets it.
     */
    int mode = 0;

    private Context context;
    /**
     * 缩放初始时两个手指的距离
     */
    float oriDis = 1f;

    /**
     * Canvas of the current onDraw; the drawing helpers write to it, so they only work while
     * onDraw runs.
     */
    private Canvas mCanvas;
    /**
     * Scale applied to the charging base bitmap, rebuilt in setpicMatrixs.
     */
    private Matrix matrixs = new Matrix();
    /**
     * Live endpoints of a wall being dragged, drawn as the preview in DRGVIR mode.
     */
    private int[] newVirP = new int[4];

    /**
     * physicalDeviceId must be stored before init, because init builds the preference key for the
     * device type from it; the touch listener sends all events to onTouch.
     */
    public CanvasView800(Context context, long deviceId, String physicalDeviceId, String subdomain, WeakHandler mHandler) {
        super(context);
        this.context = context;
        this.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        this.mHandler = mHandler;
        init();
        initPaint();
        setOnTouchListener(this);
    }

    /**
     * Creates scratch objects and assigns new empty static wall, area, record and name
     * collections, so building a view discards the data of any earlier instance.
     */
    private void init() {
        svRectes = new Rect();
        jugPath = new Path();
        fbdPath = new Path();
        midP = new Point();
        virPath = new Path();

        startPoint = new PointF();
        rotCenterP = new PointF();
        preMoveP = new PointF();
        curMoveP = new PointF();

        mLeft = new Point();
        mTop = new Point();
        mRight = new Point();
        mBottom = new Point();
        adLeft = new Point();
        adTop = new Point();
        centerP = new Point();
        leftP = new Point();
        topP = new Point();
        rightP = new Point();
        bottomP = new Point();

        mvpRect = new Rect();
        mvdRect = new Rect();
        mvrRect = new Rect();
        pointA = new Point();
        pointB = new Point();
        pointC = new Point();
        pointD = new Point();
        fbdRegion = new Region();
        vtInfoList = new ArrayList<>();
        whgInfoList = new ArrayList<>();
        fbdInfoList = new ArrayList<>();
        mRecordMap = new ArrayList<>();
        nameList = new HashMap<>();
        rmCord = new RoomKeyCoordinate();
        devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
        // A stored type of 130 switches to barrier-map drawing; any other value, including a
        // missing entry, uses cleaning-path drawing.
        isBarrierMap = (devType == 130) ? true : false;

        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        rot_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rotate);


        // matrixs_ is a field initialized before the constructor body runs, so it is ready here.
        // The delete icon is measured at one third scale only to get picW/picH; full-size bitmaps
        // are still drawn, scaled into rects of that size.
        matrixs_.postScale(0.33333334f, 0.33333334f);
        Bitmap del = Bitmap.createBitmap(del_bitmap, 0, 0, del_bitmap.getWidth(), del_bitmap.getHeight(), matrixs_, true);
        picW = del.getWidth();
        picH = del.getHeight();

        // Bounds of the full delete bitmap, reused as the source rect for the delete, adjust and
        // rotate icons.
        srcRect = new Rect(0, 0, del_bitmap.getWidth(), del_bitmap.getHeight());
        room_checked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_checked);
        room_unchecked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_unclickable);
        Matrix matrix = new Matrix();
        // Room check icons are measured at quarter scale; the full bitmaps are drawn into each
        // room's stored rect.
        matrix.postScale(0.25f, 0.25f);
        Bitmap checked = Bitmap.createBitmap(room_checked, 0, 0, room_checked.getWidth(), room_checked.getHeight(), matrix, true);
        checkWid = checked.getWidth();
        checkHei = checked.getHeight();
        ckRect = new Rect(0, 0, room_checked.getWidth(), room_checked.getHeight());
    }

    private void initPaint() {
        paint = new Paint();
        canvas_paint = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.paint_bg));
        road_paint = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.road_color));
        // Starts at space - 5, which is 1, but setpicMatrixs replaces it with 2 / scale on every
        // frame.
        road_paint.setStrokeWidth(space - 5);
        road_paint.setStrokeCap(Paint.Cap.ROUND);

        road_80paint = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.color_378fcd));
        road_80paint.setStrokeWidth(space - 2);
        br_paint = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.paint_br));
        br_paint.setStrokeWidth(space);
        dr_paint = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.paint_dr));
        dr_paint.setStrokeWidth(space);
        host_paint = DisplayUtil.getHostPaint(this.getResources().getColor(R.color.position_color));
        paint_virtual = DisplayUtil.getRoadPaint(Color.RED);
        pt_road = DisplayUtil.getRoadPaint(Color.RED);
        pt_road.setStrokeWidth(1);
        paint_ovafbd = DisplayUtil.getFbdPaint();
        paint_mopfbd = DisplayUtil.getFbdPaints();
        paint_whg = DisplayUtil.getWhgPaint();
        paint_fbdStroke = DisplayUtil.getFbdStrokePaint(Color.RED);
        paint_whgStroke = DisplayUtil.getFbdStrokePaint(this.getResources().getColor(R.color.color_378fcd));
        firstP = new Paint();
        firstP.setColor(Color.RED);
        firstP.setStrokeWidth(12);
        midPaint = new Paint();
        midPaint.setColor(Color.GREEN);
        midPaint.setStrokeWidth(12);

        pt_oval = DisplayUtil.getMapPaint(this.getResources().getColor(R.color.pa_oval));
        pt_oval.setStyle(Paint.Style.FILL);//充满
        pt_text = DisplayUtil.getMapPaint(Color.WHITE);
        pt_text.setTextSize(26);
        pt_text.setAntiAlias(true);
        pt_text.setTextAlign(Paint.Align.LEFT);
        fontMetrics = pt_text.getFontMetrics();
        // Half the text height minus the bottom offset gives the baseline shift from center; for
        // example, with top -24 and bottom 6, distance is 30 / 2 - 6 = 9.
        distance = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
    }

    private Matrix matrixs_ = new Matrix();

    /**
     * Rescales per-frame sizes so icons and strokes stay readable at any zoom. For scale 2: temp
     * 0.5, dis 2, virdis 10. For scale 0.5: temp 2 is clamped to 0.5, dis 10 is capped at 5, and
     * virdis 40 is capped at 20. For scale 4: temp 0.25, dis 1, and virdis 5 is raised to 10.
     */
    private void setpicMatrixs(float scale) {
        dis = 5;
        virdis = 20;
        float temp = 1 / scale;
        if (temp > 0.5f)
            temp = 0.5f;
        if (temp < 0.2f)
            temp = 0.2f;
        matrixs.reset();
        matrixs.postScale(temp, temp);
        dis = (int) (dis / scale);
        dis = dis <= 5 ? dis : 5;
        virdis = (int) (virdis / scale);
        virdis = virdis <= 20 ? virdis : 20;
        virdis = virdis >= 10 ? virdis : 10;

        MyLog.e(TAG, "setpicMatrixs===:" + scale + "," + temp + "<->" + dis + "<->" + virdis);

        // The charging base is rebuilt on each frame at factor clamp(1 / scale, 0.2, 0.5), so it
        // does not grow without limit when zoomed in.
        bt = Bitmap.createBitmap(chb_bitmap, 0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight(), matrixs, true);

        // The canvas is scaled by curScale, so a width of 2 / scale keeps roads and walls about 2
        // pixels wide on screen.
        road_paint.setStrokeWidth(2 / scale);
        paint_virtual.setStrokeWidth(2 / scale);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // Size is read only while the cached static values are zero, so the first drawn instance
        // sets them.
        if (width == 0 || height == 0) {
            width = this.getMeasuredWidth();
            height = this.getMeasuredHeight();
        }

        MyLog.e(TAG, "dfdfdfdfdfd:" + isBarrierMap + "," + devType);
        // In cleaning-path mode the background paint is recolored to the road color, and the paint
        // keeps that color afterwards.
        if (!isBarrierMap)
            canvas_paint.setColor(getResources().getColor(R.color.road_color));

        // Clears the canvas before filling it, so nothing from a previous frame shows through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(canvas_paint);
        matrix.reset();
        // 设置画布中需要居中的内容坐标
        if (isBarrierMap)
            matrix.postTranslate(width / 2 - midP.getX() * space + dragx, height / 2 - midP.getY() * space + dragy);
        else
            matrix.postTranslate(width / 2 - -midP.getX() * space + dragx, height / 2 - midP.getY() * space + dragy);
        // Scaling happens after the pan, about the view center, so the center stays fixed while
        // zooming and dragx stays in unscaled units.
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);
        // Recomputed on every frame, so dis and virdis always match the current zoom when hit
        // rects are built later in this pass.
        setpicMatrixs(curScale);

        if (isBarrierMap) {
            // Barrier points are drawn with y negated, so map y grows upward on screen.
            if (MapActivity_800.brlist != null && MapActivity_800.brlist.size() > 0) {
                int size = MapActivity_800.brlist.size();
                for (int i = 0; i < size; i++) {
                    long brx = MapActivity_800.brlist.get(i).x;
                    long bry = -MapActivity_800.brlist.get(i).y;
                    canvas.drawPoint(brx * space, bry * space, br_paint);

                }
            }
            if (MapActivity_800.drlist != null && MapActivity_800.drlist.size() > 0) {
                int size = MapActivity_800.drlist.size();
                for (int i = 0; i < size; i++) {
                    long drx = MapActivity_800.drlist.get(i).x;
                    long dry = -MapActivity_800.drlist.get(i).y;

                    canvas.drawPoint(drx * space, dry * space, dr_paint);
                }
            }

            // Each segment is drawn from start to end with its start point marked; distances are
            // not used for drawing.
            if (MapActivity_800.lineInfos != null && MapActivity_800.lineInfos.size() > 0) {//绘线
                int size = MapActivity_800.lineInfos.size();
                for (int i = 0; i < size; i++) {
                    long sx = MapActivity_800.lineInfos.get(i).sx;
                    long sy = -MapActivity_800.lineInfos.get(i).sy;
                    long ex = MapActivity_800.lineInfos.get(i).ex;
                    long ey = -MapActivity_800.lineInfos.get(i).ey;
                    long pt_x = sx - ex;
                    long pt_y = sy - ey;

                    double r = Math.sqrt(pt_x * pt_x + pt_y * pt_y);
                    canvas.drawLine(sx * space, sy * space, ex * space, ey * space, road_paint);
                    canvas.drawPoint(sx * space, sy * space, pt_road);
                }
            }

            // The host marker goes at the end of the last segment.
            if (MapActivity_800.lineInfos.size() > 0) {//绘制当前位置图标（终点）
                LineInfo lnInfo = MapActivity_800.lineInfos.get(MapActivity_800.lineInfos.size() - 1);
                finalX = lnInfo.ex;
                finalY = -lnInfo.ey;
                canvas.drawCircle(finalX * space, finalY * space, space, host_paint);
            }

            if (mRecordMap == null)
            {
                MyLog.e(TAG,"fsdfsasd is null:mRecordMap is null");
            }else
                MyLog.e(TAG,"fsdfsasd not null:"+mRecordMap.size());

            // Walks the run-length pairs across a grid that wraps every rowWid cells. Example:
            // rowWid 3, origin (0, 5), list [2, 4] draws (0,5), (1,5), (2,5), then wraps to (0,4).
            // Types other than 2 and 3 only advance the cursor.
            if (mRecordMap != null && mRecordMap.size() > 0) {
                int size = mRecordMap.size();
                for (int i = 0; i < size; i += 2) {
                    int type = mRecordMap.get(i);
                    int value = mRecordMap.get(i + 1);

                    // Reassigns the shared paint field, so later cells of type 2 or 3 use the
                    // paint for their own type.
                    if (type == 2)
                        paint = br_paint;
                    else if (type == 3)
                        paint = dr_paint;

                    for (int j = 0; j < value; j++) {
                        if (count >= rowWid) {
                            count = 0;
                            x = absX;
                            y--;
                        }
                        if (type == 2 || type == 3) {
                            canvas.drawPoint(x * space, -y * space, paint);
                            canvas.save();
                        }

                        x++;
                        count++;
                    }
                }
                // Resets the cursor so the next frame starts again at the grid origin.
                count = 0;
                x = absX;
                y = absY;
            }

            // Room names become rounded pills that start half a check icon plus 15 pixels left of
            // the name coordinate and extend past the text; empty names are skipped.
            if (nameList != null && nameList.size() > 0) {
                for (Map.Entry<Integer, RoomNameInfo> roomname : nameList.entrySet()) {
                    RoomNameInfo value = roomname.getValue();
                    String name = value.getRoomname();
                    if (!name.equals("")) {
                        int[] namecoordinate = value.getNamecoordinate();
                        // This local width is the text width and hides the view width field inside
                        // the loop.
                        float width = pt_text.measureText(name);
                        RectF rectF = new RectF(namecoordinate[0] * space - checkWid / 2 - 15, namecoordinate[1] * space - checkHei / 2 - 10,
                                namecoordinate[0] * space + checkWid / 2 + width + 15, namecoordinate[1] * space + checkHei / 2 + 10);
                        float baseLineY = rectF.centerY() + distance;
                        canvas.drawRoundRect(rectF, 50, 50, pt_oval);
                        canvas.drawText(name, rectF.centerX() - 5, baseLineY, pt_text);
                    }
                }
            }
            // Each room's check icon is drawn into its stored rect, checked or unchecked by the
            // state that compCheckarea toggles.
            if ((MapEditActivity800.hmPst != null) && (MapEditActivity800.hmPst.size() > 0)) {
                for (Map.Entry<Integer, RoomCheckInfo> check : MapEditActivity800.hmPst.entrySet()) {
                    RoomCheckInfo checkInfo = check.getValue();
                    if (checkInfo.isChecked())
                        canvas.drawBitmap(room_checked, ckRect, checkInfo.getRect(), null);
                    else
                        canvas.drawBitmap(room_unchecked, ckRect, checkInfo.getRect(), null);
                }
            }
        } else {
            // Cleaning-path points are drawn with x negated, matching the sign used in the
            // centering translate.
            if (MapActivity_800.ptlist != null && MapActivity_800.ptlist.size() > 0) {//绘点(清洁路径点)
                int size = MapActivity_800.ptlist.size();
                for (int i = 0; i < size; i++) {
                    long pt_x = -MapActivity_800.ptlist.get(i).x;
                    long pt_y = MapActivity_800.ptlist.get(i).y;
                    canvas.drawPoint(pt_x * space, pt_y * space, road_80paint);
                }

                // A host position of (0,0) means no position is known, so the last path point is
                // used instead.
                if (MapActivity_800.host_point.getX() == 0 && MapActivity_800.host_point.getY() == 0) {    // 如果小车坐标为0，则绘制的小车坐标为最末端的清洁坐标
                    finalX = -MapActivity_800.ptlist.get(MapActivity_800.ptlist.size() - 1).x;
                    finalY = MapActivity_800.ptlist.get(MapActivity_800.ptlist.size() - 1).y;
                } else {
                    finalX = -MapActivity_800.host_point.getX();
                    finalY = MapActivity_800.host_point.getY();
                }
                canvas.drawCircle(finalX * space, finalY * space, space, host_paint);

            }
        }


        // The base is drawn only when both coordinates are nonzero; a zero on either axis skips
        // it.
        if (MapActivity_800.chPoint.x != 0 && MapActivity_800.chPoint.y != 0) {    // 绘制充电桩

            canvas.drawBitmap(chb_bitmap, chRect, getDstRects(MapActivity_800.chPoint.x, MapActivity_800.chPoint.y), null);

        }

        // Edit previews are skipped while the editor is in pan mode.
        if (!MapEditActivity800.isUnifyMove)
            doEditMoveOpearate();

        // Walls are stored in map pixels, so they are drawn without multiplying by space.
        if (vtInfoList.size() > 0) {   // 绘制虚拟墙
            int size = vtInfoList.size();
            for (int i = 0; i < size; i++) {
                VirTualInfo virTualInfo = vtInfoList.get(i);
                int[] newPoint = virTualInfo.getVirData();
                canvas.drawLine(newPoint[0], newPoint[1], newPoint[2], newPoint[3], paint_virtual);
                if (MapActivity_800.isVirtualEdit) {
                    // Icons appear only on walls flagged new. Once mode is NONE the flag is
                    // cleared in this same frame, so later frames draw the line alone.
                    if ((MapEditActivity800.isVirEdit || MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit) && virTualInfo.isNewAdd()) {
                        drawVirSmallPic(newPoint[0], newPoint[1], newPoint[2], newPoint[3]);
                        if (mode == NONE)
                            virTualInfo.setNewAdd(false);
                    }
                }
                // After sendExitEditTag, hit rects are rebuilt with this frame's dis and virdis.
                if (isExitSuccess)
                    saveRects(newPoint, virTualInfo);
            }
        }

        if (whgInfoList.size() > 0) {   // 绘制唯一区域
            int size = whgInfoList.size();
            for (int i = 0; i < size; i++) {
                ForbiddenInfo forbiddenInfo = whgInfoList.get(i);
                int[] fbdNewPoint = forbiddenInfo.getFbdData();
                drawUnifyFbdPath(fbdNewPoint[0], fbdNewPoint[1], fbdNewPoint[2], fbdNewPoint[3],
                        fbdNewPoint[4], fbdNewPoint[5], fbdNewPoint[6], fbdNewPoint[7], forbiddenInfo.getFbdType());

                if (MapActivity_800.isVirtualEdit) {
                    // Unique-area icons are shown only in unique-area edit.
                    if (MapEditActivity800.isWhgEdit && forbiddenInfo.isNewAdd()) {
                        drawFbdSmallPic(fbdNewPoint[0], fbdNewPoint[1], fbdNewPoint[4], fbdNewPoint[5], fbdNewPoint[6], fbdNewPoint[7]);
                        if (mode == NONE)
                            forbiddenInfo.setNewAdd(false);
                    }
                }

                if (isExitSuccess)
                    saveForbidenPicRect(fbdNewPoint, forbiddenInfo);
            }
        }

        if (fbdInfoList.size() > 0) {   // 绘制禁区
            int size = fbdInfoList.size();
            for (int i = 0; i < size; i++) {
                ForbiddenInfo fbd = fbdInfoList.get(i);
                int[] fbdNewPoint = fbd.getFbdData();
                drawUnifyFbdPath(fbdNewPoint[0], fbdNewPoint[1], fbdNewPoint[2], fbdNewPoint[3],
                        fbdNewPoint[4], fbdNewPoint[5], fbdNewPoint[6], fbdNewPoint[7], fbd.getFbdType());

                if (MapActivity_800.isVirtualEdit) {
                    // Forbidden-area icons appear during wall or forbidden-area editing but not
                    // during unique-area editing.
                    if ((MapEditActivity800.isVirEdit || MapEditActivity800.isMopFbdEdit
                            || MapEditActivity800.isOvaFbdEdit) && fbd.isNewAdd()) {
                        drawFbdSmallPic(fbdNewPoint[0], fbdNewPoint[1], fbdNewPoint[4], fbdNewPoint[5], fbdNewPoint[6], fbdNewPoint[7]);
                        if (mode == NONE)
                            fbd.setNewAdd(false);
                    }
                }

                if (isExitSuccess)
                    saveForbidenPicRect(fbdNewPoint, fbd);
            }
        }

        // Cleared after all three lists are processed, so the rebuild covers one full frame.
        if (isExitSuccess)
            isExitSuccess = false;
    }

    /**
     * 进行编辑时移动操作
     */
    private void doEditMoveOpearate() {
        // Previews are drawn only when one of the four edit modes is active.
        if (MapEditActivity800.isVirEdit || MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit
                || MapEditActivity800.isWhgEdit)
            onDrawUnifyVirFbd();
    }

    /**
     * 移动添加过程绘制
     */
    private void onDrawUnifyVirFbd() {
        // Draws the shape under the finger according to mode; the move handler has already updated
        // the coordinates it reads.
        switch (mode) {
            case DRGVIR://拖动虚拟墙时的移动距离
                mCanvas.drawLine(newVirP[0], newVirP[1], newVirP[2], newVirP[3], paint_virtual);
                drawVirSmallPic(newVirP[0], newVirP[1], newVirP[2], newVirP[3]);
                break;
            case ADJVIR://添加虚拟墙后的调整
                // The wall's first endpoint stays fixed while the second follows the finger.
                mCanvas.drawLine(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y, paint_virtual);
                drawVirSmallPic(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y);
                break;

            case DRGFBD:
                // The picked area's corners are shifted by the offset from touch-down; its icons
                // come from the shifted rects.
                drawUnifyFbdPath(mLeft.x + trsx, mLeft.y + trsy, mTop.x + trsx, mTop.y + trsy, mRight.x + trsx, mRight.y + trsy,
                        mBottom.x + trsx, mBottom.y + trsy, fbdType);
                drawFbdSmallPic(mvdRect.centerX(), mvdRect.centerY(), mvpRect.centerX(), mvpRect.centerY(),
                        mvrRect.centerX(), mvrRect.centerY());
                break;
            case ADJFBD:
                // With adK 0 the area is treated as axis-aligned: adLeft stays fixed and the
                // finger becomes the opposite corner.
                if (adK == 0) {
                    drawUnifyFbdPath(adLeft.x, adLeft.y, adLeft.x, (int) move_y, (int) move_x, (int) move_y, (int) move_x,
                            adLeft.y, fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                } else {
                    // Otherwise the projected corners keep the edges parallel to the original
                    // ones.
                    drawUnifyFbdPath(adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy, (int) move_x, (int) move_y, (int) mvbtmx,
                            (int) mvbtmy, fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                }
                break;
            case ROTFBD:
                drawUnifyFbdPath(rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y, fbdType);
                drawFbdSmallPic(rotLeft.x, rotLeft.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
                break;

            default:
                if (MapEditActivity800.isVirEdit) {//虚拟墙编辑
                    if (mode == DRAWVIR)
                        mCanvas.drawLine(start_x, start_y, move_x, move_y, paint_virtual);
                } else if (MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit
                        || MapEditActivity800.isWhgEdit) {
                    if (mode == DRAWFBD) {
                        // Corner order is start, (start_x, move_y), finger, (move_x, start_y), the
                        // same order stored on finger up; fbdInfo was created on touch down.
                        drawUnifyFbdPath((int) start_x, (int) start_y, (int) start_x, (int) move_y, (int) move_x, (int) move_y, (int) move_x, (int) start_y, fbdInfo.getFbdType());
                        MyLog.e(TAG, "drawforbidden test==:" + (int) start_x + "<->" + (int) start_y + "<->" + (int) start_x + "<->"
                                + (int) move_y + "<->" + (int) move_x + "<->" + (int) move_y + "<-><->" + (int) move_x
                                + "<->" + (int) start_y + "<->" + fbdInfo.getFbdType());
                    }
                }
                break;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Masking the action lets the secondary-finger events be told apart.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (MapActivity_800.isVirtualEdit) {
                    doVirtualActionDownOperate(motionEvent);
                } else {
                    initDraging(motionEvent);
                    // Any touch outside edit mode turns off auto-scaling, so setAutoScale stops
                    // re-centering the map.
                    MapActivity_800.isAutoScale = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (MapActivity_800.isVirtualEdit) {
                    doVirtualActionMoveOperate(motionEvent);
                } else
                    doDragOrZoom(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Once an item has been taken out of its list, a second finger is ignored so that
                // a pinch cannot start mid-edit.
                if (isRemoved)
                    break;
                initZooming(motionEvent);
                // Marks the gesture as multi-touch, so the edit move and up handlers skip wall and
                // area changes.
                twoContains = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Keeps the reached zoom as the base for the next pinch.
                orgScale = curScale;
                break;
            case MotionEvent.ACTION_UP:
                if (MapActivity_800.isVirtualEdit)
                    doVirtualActionUpOperate(motionEvent);
                invalidate();
                oneContains = false;
                twoContains = false;
                // Keeps the reached pan so the next drag adds to it instead of jumping back.
                dx = dragx;
                dy = dragy;
                mode = NONE;
                break;
        }
        // Always consumes the event so that later events of the same gesture keep arriving.
        return true;
    }

    /**
     * 单手指点击在虚拟墙、禁区编辑时操作
     */
    private void doVirtualActionDownOperate(MotionEvent motionEvent) {
        // Reads the matrix from the last onDraw so the touch can be converted into the same
        // map-pixel space that walls and areas use.
        matrix.getValues(values);
        PointF point = getMatrixValues(motionEvent);
        start_x = point.x;
        start_y = point.y;
        MyLog.e(TAG, "action down===:" + start_x + "," + start_y + "<-->" + motionEvent.getX() + "," + motionEvent.getY()
                + "<->" + MapEditActivity800.isUnifyMove);
        doDownOperate(motionEvent);
    }

    /**
     * 点击屏幕操作
     */
    private void doDownOperate(MotionEvent motionEvent) {
        if (MapEditActivity800.isUnifyMove)
            initDraging(motionEvent);
        else if (MapEditActivity800.isVirEdit) {
            // Walls are tested before forbidden areas, and when a wall is hit no area is tested.
            if (vtInfoList.size() != 0 || fbdInfoList.size() != 0) {
                oneContains = traverseVirList((int) start_x, (int) start_y) || traverseFbdList(fbdInfoList, (int) start_x, (int) start_y);
                firstRemove = oneContains;
                // A delete icon removes its item at once on down; the later move and up steps only
                // reset state.
                if (oneContains && mode == DELVIR)
                    vtInfoList.remove(remove_virindex);
                if (oneContains && mode == DELFBD)
                    fbdInfoList.remove(remove_fbdindex);
                // The limit toast appears on any touch-down once 10 or more walls exist, even one
                // that hits an existing wall.
                if (vtInfoList.size() >= 10) {
                    ToastUtils.showToast(context, context.getString(R.string.vir_max_num));
                }
            }
        } else if (MapEditActivity800.isMopFbdEdit)
            downUnifyFbd(fbdInfoList, fbdMaxSize, MOPFBD);
        else if (MapEditActivity800.isOvaFbdEdit)
            downUnifyFbd(fbdInfoList, fbdMaxSize, OVAFBD);
        else if (MapEditActivity800.isPatEdit) {//是否在房间图标内部
            // A touch on a room icon toggles that room; any other touch starts a pan.
            iscontain = compCheckarea();
            if (!iscontain)
                initDraging(motionEvent);
        } else if (MapEditActivity800.isWhgEdit)
            downUnifyFbd(whgInfoList, whgMaxSize, WHGFBD);
    }

    /**
     * 判断是否在房间图标矩形内
     * @return true/false
     */
    private boolean compCheckarea() {
        // Toggles the first room whose icon rect holds the touch and posts the room key, or 0 when
        // unchecked, with its rect. Returns true only on a hit, and sets mode to CHECK.
        boolean yn = false;
        if (MapEditActivity800.hmPst != null && MapEditActivity800.hmPst.size() > 0) {
            for (Map.Entry<Integer, RoomCheckInfo> info : MapEditActivity800.hmPst.entrySet()) {
                int key = info.getKey();
                roomInfo = info.getValue();
                Rect ckrect = roomInfo.getRect();
                if (ckrect.contains((int) start_x, (int) start_y)) {
                    roomInfo.setChecked(!roomInfo.isChecked());
                    if (roomInfo.isChecked())
                        rmCord.setIdkey(key);
                    else
                        rmCord.setIdkey(0);
                    rmCord.setPtRect(ckrect);
                    EventBus.getDefault().post(rmCord);
                    mode = CHECK;
                    yn = true;
                    break;
                }
            }
        }
        return yn;
    }

    /**
     * 如果是唯一区域按照最大数处理（唯一区域目前只能添加一个）
     * 禁区则按照最大数处理。
     */
    private void downUnifyFbd(ArrayList<ForbiddenInfo> infoList, int maxSize, int wfbType) {
        // Unique-area edit hit-tests only the unique-area list. When that list is empty, a new
        // area is prepared; when it is full and the touch hits nothing, only a toast is shown.
        if (MapEditActivity800.isWhgEdit) {
            if (infoList.size() != 0) {
                oneContains = traverseFbdList(infoList, (int) start_x, (int) start_y);
                firstRemove = oneContains;
                if (oneContains && mode == DELFBD)
                    whgInfoList.remove(remove_fbdindex);
                if (infoList.size() >= maxSize) {
                    if (!oneContains) {
                        ToastUtils.showToast(context, context.getString(R.string.whg_max_num));
                    }
                }
            } else
                initfbdast(wfbType);
        } else {
            // For forbidden areas, both traversals run. When a touch hits both a wall and an area,
            // the mode set by traverseFbdList wins because it runs second.
            if (vtInfoList.size() == 0 && infoList.size() == 0)
                initfbdast(wfbType);
            else {
                boolean virSelect = traverseVirList((int) start_x, (int) start_y);
                boolean fbdSelect = traverseFbdList(infoList, (int) start_x, (int) start_y);
                oneContains = virSelect || fbdSelect;
                firstRemove = oneContains;
                if (oneContains && mode == DELVIR) {
                    vtInfoList.remove(remove_virindex);
                }
                if (oneContains && mode == DELFBD)
                    infoList.remove(remove_fbdindex);
                // A new area is prepared only when the touch missed every area and the list is
                // below its limit, even if the touch hit a wall.
                if (infoList.size() >= maxSize) {
                    if (!fbdSelect) {
                        ToastUtils.showToast(context, context.getString(R.string.fbr_max_num));
                    }
                } else if (!fbdSelect) {
                    initfbdast(wfbType);
                }
            }
        }
    }

    /**
     * Creates the area that a drawing gesture will fill; its corners are set on finger up.
     */
    private void initfbdast(int wfbType) {
        fbdInfo = new ForbiddenInfo();
        fbdInfo.setFbdType(wfbType);
    }

    /**
     * 判断是否点击在某个虚拟墙上，是否可以进行移动，判断点击是否是删除或者更改位置
     * @return true/false
     */
    private boolean traverseVirList(int crdx, int crdy) {
        // For each wall in list order it tests the adjust icon (second endpoint), then the delete
        // icon (first endpoint), then the body band. The first hit sets mode and ends the loop.
        boolean res = false;
        for (int i = 0; i < vtInfoList.size(); i++) {
            Rect pul = vtInfoList.get(i).getPulRect();
            Rect del = vtInfoList.get(i).getDelRect();
            Region region = vtInfoList.get(i).getRegion();
            remove_virindex = i;
            if (pul.contains(crdx, crdy)) {
                mode = ADJVIR;
                adjvir_point = vtInfoList.get(i).getVirData();
                res = true;
                break;
            }
            if (del.contains(crdx, crdy)) {
                mode = DELVIR;
                res = true;
                MyLog.e(TAG, "bianlijihe shanchu:在矩形内");
                break;
            }
            if (region.contains(crdx, crdy)) {
                mode = DRGVIR;
                drgvir_point = vtInfoList.get(i).getVirData();
                res = true;
                MyLog.e(TAG, "bianlijihe yidong:在矩形内");
                break;
            }
        }
        return res;
    }

    /**
     * Before testing each area it loads that area's corners, type, bounds and outline into fields,
     * so after a hit those fields describe the picked area.
     */
    private boolean traverseFbdList(ArrayList<ForbiddenInfo> infoList, int crdx, int crdy) {
        boolean res = false;
        int size = infoList.size();
        for (int i = 0; i < size; i++) {
            int[] fbdNewPoint = infoList.get(i).getFbdData();
            mLeft.set(fbdNewPoint[0], fbdNewPoint[1]);
            mTop.set(fbdNewPoint[2], fbdNewPoint[3]);
            mRight.set(fbdNewPoint[4], fbdNewPoint[5]);
            mBottom.set(fbdNewPoint[6], fbdNewPoint[7]);

            Rect del = infoList.get(i).getDelRect();
            Rect pul = infoList.get(i).getPulRect();
            Rect rot = infoList.get(i).getRotRect();
            remove_fbdindex = i;
            fbdType = infoList.get(i).getFbdType();
            mn = DataUtils.getMaxMin(fbdNewPoint);
            jugPath.reset();
            jugPath.moveTo(fbdNewPoint[0], fbdNewPoint[1]);
            jugPath.lineTo(fbdNewPoint[2], fbdNewPoint[3]);
            jugPath.lineTo(fbdNewPoint[4], fbdNewPoint[5]);
            jugPath.lineTo(fbdNewPoint[6], fbdNewPoint[7]);
            jugPath.close();
            // The body is tested before the icons, so a touch on the part of an icon that lies
            // inside the shape starts a drag.
            if (compPathArea(crdx, crdy)) {
                mode = DRGFBD;
                fbdRect = del;
                fbpRect = pul;
                fbrRect = rot;
                res = true;
                break;
            }
            if (del.contains(crdx, crdy)) {
                mode = DELFBD;
                res = true;
                break;
            }
            if (pul.contains(crdx, crdy)) {
                mode = ADJFBD;
                doAdjustFb(fbdNewPoint);
                res = true;
                break;
            }
            if (rot.contains(crdx, crdy)) {
                mode = ROTFBD;
                // The pivot is the midpoint of the left-right diagonal; for example, corners (0,0)
                // and (100,60) give (50,30). The touch point becomes the reference for the
                // rotation angle.
                rotCenterP.set((fbdNewPoint[0] + fbdNewPoint[4]) / 2, (fbdNewPoint[1] + fbdNewPoint[5]) / 2);
                centerP.set((fbdNewPoint[0] + fbdNewPoint[4]) / 2, (fbdNewPoint[1] + fbdNewPoint[5]) / 2);
                preMoveP.set(crdx, crdy);

                leftP.set(fbdNewPoint[0], fbdNewPoint[1]);
                topP.set(fbdNewPoint[2], fbdNewPoint[3]);
                rightP.set(fbdNewPoint[4], fbdNewPoint[5]);
                bottomP.set(fbdNewPoint[6], fbdNewPoint[7]);
                res = true;
                break;
            }
        }
        return res;
    }

    private int[] mn;

    /**
     * Returns whether the touch lies strictly inside the current area.
     */
    private boolean compPathArea(int crdx, int crdy) {
        boolean contain = false;
        // Fast path for an axis-aligned layout. Example: left (10,10), top (10,50), right (60,50),
        // bottom (60,10) tests 10 < x < 60 and 10 < y < 50. Both corner orderings are handled.
        if (mLeft.x == mTop.x && mLeft.y == mBottom.y && mRight.x == mBottom.x && mTop.y == mRight.y) {
            if (mLeft.x < mRight.x) {
                if (mTop.y < mBottom.y)
                    contain = mLeft.x < crdx && crdx < mRight.x && mTop.y < crdy && crdy < mBottom.y;
                else
                    contain = mLeft.x < crdx && crdx < mRight.x && mBottom.y < crdy && crdy < mTop.y;
            } else {
                if (mTop.y < mBottom.y)
                    contain = mRight.x < crdx && crdx < mLeft.x && mTop.y < crdy && crdy < mBottom.y;
                else
                    contain = mRight.x < crdx && crdx < mLeft.x && mBottom.y < crdy && crdy < mTop.y;
            }

        } else {
            // Otherwise the outline is rasterized into a Region clipped to its bounds; the values
            // are passed as left, top, right, bottom, so mn is read as maxX, minX, maxY, minY.
            fbdRegion.set(mn[1], mn[3], mn[0], mn[2]);
            fbdRegion.setPath(jugPath, fbdRegion);
            contain = fbdRegion.contains(crdx, crdy);
        }

        return contain;
    }


    /**
     * 选取调节点后，对四点坐标值做x点正序或点序判定以及记录反向线延长线的常数项
     * @param actFbPoint ：矩形四点坐标数组
     */
    private void doAdjustFb(int[] actFbPoint) {
        adLeft.set(actFbPoint[0], actFbPoint[1]);
        // Intercepts are only computed when the four points are not in the axis-aligned layout
        // (left.x==top.x, left.y==bottom.y, top.y==right.y, right.x==bottom.x). Otherwise adK
        // is set to 0, and the drag treats the shape as axis-aligned while adK is 0.
        if (actFbPoint[0] != actFbPoint[2] || actFbPoint[1] != actFbPoint[7] || actFbPoint[3] != actFbPoint[5]
                || actFbPoint[4] != actFbPoint[6]) {
            adTop.set(actFbPoint[2], actFbPoint[3]);
            // Example: left (0,0) and top (10,10) give adK 1, adKInc 0 and adJInc 0.
            adK = (adTop.y - adLeft.y) * 1.0 / (adTop.x - adLeft.x);
            adKInc = adLeft.y - adK * adLeft.x;
            adJInc = adLeft.y - (-1.0 / adK) * adLeft.x;
        } else
            adK = 0;
    }

    /**
     * 单手指点击后处于移动操作
     */
    private void doVirtualActionMoveOperate(MotionEvent motionEvent) {
        // Converts the finger to map pixels and records the offset from touch-down that the
        // previews use.
        matrix.getValues(values);
        PointF point = getMatrixValues(motionEvent);
        move_x = point.x;
        move_y = point.y;
        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);
        doMoveOperate(motionEvent);
    }

    /**
     * 点击在屏幕上的移动距离
     */
    private void doMoveOperate(MotionEvent motionEvent) {
        // Dispatches by edit mode. Walls and forbidden areas share fbdInfoList, while unique areas
        // use their own list and limit.
        if (MapEditActivity800.isUnifyMove)
            doDragOrZoom(motionEvent);
        else if (MapEditActivity800.isVirEdit) {
            moveVirFbdOperete(vtInfoList, fbdInfoList, virMaxSize);
        } else if (MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit) {
            moveVirFbdOperete(vtInfoList, fbdInfoList, fbdMaxSize);
        } else if (MapEditActivity800.isPatEdit) {
            if (!iscontain)
                doDragOrZoom(motionEvent);
            else {
                if (mode == CHECK)
                    invalidate();
            }
        } else if (MapEditActivity800.isWhgEdit) {
            moveVirFbdOperete(vtInfoList, whgInfoList, whgMaxSize);
        }
    }


    private void moveVirFbdOperete(ArrayList<VirTualInfo> virlistInfo, ArrayList<ForbiddenInfo> infoList, int maxSize) {
        // Only a single-finger gesture that started on an existing item edits it.
        if (oneContains && !twoContains) {
            MyLog.e(TAG, "moveeeeee:" + firstRemove + "," + remove_fbdindex);
            // On the first move the picked item is taken out of its list so only the preview is
            // drawn; a deleted item was already removed on down.
            if (firstRemove) {
                if (mode == DRGVIR || mode == ADJVIR) {
                    virlistInfo.remove(remove_virindex);
                    isRemoved = true;
                } else if (mode == DELVIR)
                    isRemoved = true;
                if (mode == DRGFBD || mode == ADJFBD || mode == ROTFBD) {
                    infoList.remove(remove_fbdindex);
                    isRemoved = true;
                } else if (mode == DELFBD)
                    isRemoved = true;
                if (isRemoved)
                    firstRemove = false;
            }
            // The dragged wall keeps its length; both endpoints shift by the same offset.
            if (mode == DRGVIR) {
                newVirP[0] = drgvir_point[0] + trsx;
                newVirP[1] = drgvir_point[1] + trsy;
                newVirP[2] = drgvir_point[2] + trsx;
                newVirP[3] = drgvir_point[3] + trsy;
                invalidate();
            } else if (mode == ADJVIR || mode == DELVIR) {
                invalidate();
            } else if (mode == DRGFBD) {
                confirmDRect(mvdRect, fbdRect);
                confirmDRect(mvpRect, fbpRect);
                confirmDRect(mvrRect, fbrRect);
                invalidate();
            } else if (mode == ADJFBD) {
                if (adK != 0) {//设置调节点虚点的延长线
                    // Lines through the finger, parallel and perpendicular to the left-top edge,
                    // are intersected with the matching lines through the left corner. Example:
                    // adK 1, left (0,0), finger (10,0) gives corners (5,5) and (5,-5), which form
                    // a square.
                    double bkInc = move_y - adK * move_x;
                    double bjInc = move_y - (-1.0 / adK) * move_x;
                    mvtopx = (adKInc - bjInc) / ((-1.0 / adK) - (adK));
                    mvtopy = (-1.0 / adK) * mvtopx + bjInc;
                    mvbtmx = (adJInc - bkInc) / ((adK) - (-1.0 / adK));
                    mvbtmy = adK * mvbtmx + bkInc;
                }
                invalidate();
            } else if (mode == ROTFBD) {
                curMoveP.set(move_x, move_y);
                // The angle is measured from the down point, and each move rotates the original
                // corners again, so rotations do not accumulate step by step.
                float degree = DataUtils.getDegree(rotCenterP, preMoveP, curMoveP);
                rotLeft = SettingUtils.obtainRoationPoint(centerP, leftP, degree);
                rotTop = SettingUtils.obtainRoationPoint(centerP, topP, degree);
                rotRight = SettingUtils.obtainRoationPoint(centerP, rightP, degree);
                rotBottom = SettingUtils.obtainRoationPoint(centerP, bottomP, degree);
                invalidate();
            } else if (mode == DELFBD) {
                invalidate();
            }
        } else {
            // A new wall or area starts only once the finger has moved more than 20 map pixels on
            // either axis and the list is below its limit.
            if (!oneContains && !twoContains) {
                if (MapEditActivity800.isVirEdit) {
                    if (virlistInfo.size() >= maxSize)
                        return;
                    if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                        mode = DRAWVIR;
                        invalidate();
                    }
                } else if (MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit || MapEditActivity800.isWhgEdit) {
                    if (infoList.size() >= maxSize)
                        return;
                    if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                        mode = DRAWFBD;
                        invalidate();
                    }
                }
            }
        }
    }

    /**
     * 绘制唯一区域或禁区
     */
    private void drawUnifyFbdPath(int mLeftX, int mLeftY, int mTopX, int mTopY, int mRightX, int mRightY,
                                  int mBottomX, int mBottomY, int fbType) {
        // Builds a closed four-corner outline in the given order and fills it with the paint for
        // its type; any other type draws nothing.
        fbdPath.reset();
        fbdPath.moveTo(mLeftX, mLeftY);
        fbdPath.lineTo(mTopX, mTopY);
        fbdPath.lineTo(mRightX, mRightY);
        fbdPath.lineTo(mBottomX, mBottomY);
        fbdPath.close();
        float[] dsh = new float[]{mLeftX, mLeftY, mTopX, mTopY, mTopX, mTopY, mRightX, mRightY,
                mRightX, mRightY, mBottomX, mBottomY, mBottomX,

                mBottomY, mLeftX, mLeftY};
        if (fbType == OVAFBD) {
            mCanvas.drawPath(fbdPath, paint_ovafbd);
        } else if (fbType == MOPFBD) {
            mCanvas.drawPath(fbdPath, paint_mopfbd);
        } else if (fbType == WHGFBD) {
            mCanvas.drawPath(fbdPath, paint_whg);
        }
    }


    /**
     * 按当前移动距离平移源矩形，结果写入目标矩形
     */
    private void confirmDRect(Rect desRect, Rect srcRect) {
        desRect.left = srcRect.left + trsx;
        desRect.top = srcRect.top + trsy;
        desRect.right = srcRect.right + trsx;
        desRect.bottom = srcRect.bottom + trsy;
    }

    /**
     * Icon drawing rect: the icon size plus a 10-pixel margin, centered on the point. Example:
     * picW and picH 30 at (100,100) give (75,75,125,125).
     */
    private static Rect getDstRect(int x, int y) {
        return new Rect(x - picW / 2 - 10, y - picH / 2 - 10, x + picW / 2 + 10, y + picH / 2 + 10);
    }

    /**
     * Hit rect around an icon, padded by dis (at most 5), so the touch target shrinks as the zoom
     * grows.
     */
    private static Rect getSaveRect(int x, int y) {
        return new Rect(x - picW / 2 - dis, y - picH / 2 - dis, x + picW / 2 + dis, y + picH / 2 + dis);
    }

    /**
     * Relies on bt having been rebuilt earlier in the same onDraw.
     */
    private static Rect getDstRects(int x, int y) {
        return new Rect(x - bt.getWidth() / 2, y - bt.getHeight() / 2, x + bt.getWidth() / 2, y + bt.getHeight() / 2);
    }

    /**
     * 单手指点击时抬起后判断
     */
    private void doVirtualActionUpOperate(MotionEvent motionEvent) {
        // Deltas are truncated to ints before use, so every stored coordinate is a whole map
        // pixel.
        matrix.getValues(values);
        PointF point = getMatrixValues(motionEvent);
        end_x = point.x;
        end_y = point.y;
        MyLog.e(TAG, "action up===:" + end_x + "," + end_y + "<-->" + motionEvent.getX() + "," + motionEvent.getY());
        doUpOperate((int) (end_x - start_x), (int) (end_y - start_y), end_x, end_y);
    }

    private void doUpOperate(int mv_x, int mv_y, float end_x, float end_y) {
        // Wall, mop-area and oval-area editing commit to fbdInfoList; unique-area editing commits
        // to whgInfoList with its limit of one.
        if (MapEditActivity800.isVirEdit || MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit) {
            upVirFbdOperate(fbdInfoList, fbdMaxSize, mv_x, mv_y, end_x, end_y);
        } else if (MapEditActivity800.isPatEdit) {
            if (iscontain)
                iscontain = false;
            mode = NONE;
        } else if (MapEditActivity800.isWhgEdit) {
            upVirFbdOperate(whgInfoList, whgMaxSize, mv_x, mv_y, end_x, end_y);
        }
        invalidate();
    }

    /**
     * 抬起时按当前模式把调整后的虚拟墙或区域加入集合，或新建虚拟墙、区域
     *
     * @param fbdListP  ： 集合
     * @param maxSize    ： 集合最大
     */
    private void upVirFbdOperate(ArrayList<ForbiddenInfo> fbdListP, int maxSize, int mv_x, int mv_y, float end_x, float end_y) {
        // If an item was picked but never moved, isRemoved is still false and the item stays in
        // its list unchanged.
        if (oneContains && !twoContains) {
            MyLog.e(TAG, "upeeeee:" + isRemoved + "," + remove_fbdindex);
            if (!isRemoved)
                return;
            // Shifts the picked wall's stored array by the whole drag and adds it back as a new
            // entry.
            if (mode == DRGVIR) {
                drgvir_point[0] += mv_x;
                drgvir_point[1] += mv_y;
                drgvir_point[2] += mv_x;
                drgvir_point[3] += mv_y;
                virtualUniStep(drgvir_point);
            } else if (mode == ADJVIR) {
                // The finger's end point replaces the wall's second endpoint.
                adjvir_point[2] = (int) end_x;
                adjvir_point[3] = (int) end_y;
                virtualUniStep(adjvir_point);
            } else if (mode == DELVIR) {
                mode = NONE;
            } else if (mode == DRGFBD) {
                ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                int[] newPoint = {mLeft.x + mv_x, mLeft.y + mv_y, mTop.x + mv_x, mTop.y + mv_y, mRight.x + mv_x,
                        mRight.y + mv_y, mBottom.x + mv_x, mBottom.y + mv_y};
                forbiddenInfo.setFbdData(newPoint);
                forbiddenInfo.setNewAdd(true);
                forbiddenInfo.setFbdType(fbdType);
                // The old icon rects are shifted in place by the whole drag and reused by the new
                // entry.
                rAddDRectToMap(fbdRect);
                rAddDRectToMap(fbpRect);
                rAddDRectToMap(fbrRect);
                forbiddenInfo.setDelRect(fbdRect);
                forbiddenInfo.setPulRect(fbpRect);
                forbiddenInfo.setRotRect(fbrRect);
                judgeForbiddenWithHostAndCharge(newPoint);
                fbdListP.add(forbiddenInfo);
                mode = NONE;
            } else if (mode == ADJFBD) {
                ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                // Axis-aligned rebuild with adLeft fixed and the finger as the opposite corner.
                if (adK == 0) {
                    int[] newPoint = {adLeft.x, adLeft.y, adLeft.x, (int) end_y, (int) end_x, (int) end_y, (int) end_x, adLeft.y};
                    forbiddenInfo.setFbdData(newPoint);
                    forbiddenInfo.setNewAdd(true);
                    forbiddenInfo.setFbdType(fbdType);
                    saveForbidenPicRect(newPoint, forbiddenInfo);
                    judgeForbiddenWithHostAndCharge(newPoint);
                } else {
                    MyLog.e(TAG, "adjust fbRect up===:" + adLeft.x + "," + adLeft.y + "<->" + (int) mvtopx + "," + (int) mvtopy
                            + "<->" + (int) end_x + "," + (int) end_y + "<->" + (int) mvbtmx + "," + (int) mvbtmy);
                    int[] newPoint = {adLeft.x,adLeft.y,(int) mvtopx,(int) mvtopy,(int) end_x, (int) end_y,
                            (int) mvbtmx, (int) mvbtmy};
                    forbiddenInfo.setFbdData(newPoint);
                    forbiddenInfo.setNewAdd(true);
                    forbiddenInfo.setFbdType(fbdType);
                    saveForbidenPicRect(newPoint, forbiddenInfo);
                    judgeForbiddenWithHostAndCharge(newPoint);
                    // Resets the slope so the next adjustment starts from doAdjustFb again.
                    adK = 0;
                }
                fbdListP.add(forbiddenInfo);
                mode = NONE;
            } else if (mode == DELFBD) {
                mode = NONE;
            } else if (mode == ROTFBD) {
                MyLog.e(TAG, "rotate fbRect up===:" + rotLeft.x + "," + rotLeft.y + "<->" + rotTop.x + "," + rotTop.y
                        + "<->" + rotRight.x + "," + rotRight.y + "<->" + rotBottom.x + "," + rotBottom.y);
                ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                int[] newPoint = {rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y};
                forbiddenInfo.setFbdData(newPoint);
                forbiddenInfo.setNewAdd(true);
                forbiddenInfo.setFbdType(fbdType);
                saveForbidenPicRect(newPoint, forbiddenInfo);
                judgeForbiddenWithHostAndCharge(newPoint);
                fbdListP.add(forbiddenInfo);
                mode = NONE;
            }
            // Cleared so the next gesture starts with no pending removal.
            if (isRemoved)
                isRemoved = false;
        } else {
            if (!oneContains && !twoContains) {
                if (MapEditActivity800.isVirEdit) {
                    // A tap shorter than 20 pixels on both axes adds nothing, which leaves taps
                    // for icon hits.
                    virPoint = new int[]{(int) start_x, (int) start_y, (int) end_x, (int) end_y};
                    if (vtInfoList.size() >= maxSize)
                        return;
                    if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20) {
                        addVirtualToList(virPoint);
                    }
                } else if (MapEditActivity800.isMopFbdEdit || MapEditActivity800.isOvaFbdEdit || MapEditActivity800.isWhgEdit) {
                    // Corners follow the same order as the preview, starting and ending on the
                    // down point's coordinates.
                    fbdPoint = new int[]{(int) start_x, (int) start_y, (int) start_x, (int) end_y, (int) end_x, (int) end_y,
                            (int) end_x, (int) start_y};
                    if (fbdListP.size() >= maxSize)
                        return;
                    if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20)
                        addForbiddenToList(fbdListP, fbdPoint);
                }
            }
        }
    }

    /**
     * 当虚线画好或者扩展完成后，对其进行mode模式归一
     *
     * @param newPoint ：数组
     */
    private void virtualUniStep(int[] newPoint) {
        // Warns if the wall touches the charging base but adds it anyway, rebuilding its hit rects
        // and resetting mode.
        judgeVirtualWithHostAndCharge(newPoint[0], newPoint[1], newPoint[2], newPoint[3]);
        VirTualInfo virInfo = new VirTualInfo();
        virInfo.setNewAdd(true);
        virInfo.setVirData(newPoint);
        saveRects(newPoint, virInfo);
        vtInfoList.add(virInfo);
        mode = NONE;
    }


    /**
     * 放大所有的矩形用于点击判定
     */
    public static void saveRects(int[] newPoint, VirTualInfo virInfo) {
        int firstx = newPoint[0];
        int firsty = newPoint[1];
        int secondx = newPoint[2];
        int secondy = newPoint[3];
        virInfo.setPulRect(new Rect(secondx - picW / 2 - dis, secondy - picH / 2 - dis, picW / 2 + secondx + dis,
                picH / 2 + secondy + dis));
        virInfo.setDelRect(new Rect(firstx - picW / 2 - dis, firsty - picH / 2 - dis, picW / 2 + firstx + dis,
                picH / 2 + firsty + dis));

        if (Math.abs(firstx - secondx) < 3) {
            if (firsty < secondy) {
                // Example: (100,100) to (100,300) with picH 30 and virdis 20 gives a band from
                // (80,135) to (120,265).
                pointA.set(virdis + firstx, picH / 2 + firsty + virdis);
                pointB.set(virdis + firstx, secondy - picH / 2 - virdis);
                pointC.set(firstx - virdis, secondy - picH / 2 - virdis);
                pointD.set(firstx - virdis, firsty + picH / 2 + virdis);
            } else {
                pointA.set(firstx - virdis, firsty - picH / 2 - virdis);
                pointB.set(firstx - virdis, picH / 2 + secondy + virdis);
                pointC.set(virdis + firstx, secondy + picH / 2 + virdis);
                pointD.set(firstx + virdis, firsty - picH / 2 - virdis);
            }
        } else if (Math.abs(firsty - secondy) < 3) {
            if (firstx < secondx) {
                pointA.set(picW / 2 + firstx + virdis, firsty - virdis);
                pointB.set(secondx - picW / 2 - virdis, firsty - virdis);
                pointC.set(secondx - picW / 2 - virdis, firsty + virdis);
                pointD.set(firstx + picW / 2 + virdis, firsty + virdis);
            } else {
                pointA.set(firstx - picW / 2 - virdis, firsty + virdis);
                pointB.set(picW / 2 + secondx + virdis, firsty + virdis);
                pointC.set(secondx + picW / 2 + virdis, firsty - virdis);
                pointD.set(firstx - picW / 2 - virdis, firsty - virdis);
            }
        } else {
            double xieLen = Math.sqrt((secondy - firsty) * (secondy - firsty) + (secondx - firstx) * (secondx - firstx));

            // The offsets run perpendicular to the wall, with half-width virdis / 2 (integer
            // division). Example: (0,0) to (30,40) with virdis 20: length 50, spy 8, spx 6,
            // corners (8,-6), (38,34), (22,46), (-8,6).
            int spy = (int) Math.abs(virdis / 2 * (secondy - firsty) / xieLen);    // 两点y坐标差
            int spx = (int) Math.abs(virdis / 2 * ((secondx - firstx)) / xieLen);    // 两点x座标差
            // 偏移方向与线段垂直，x方向用y差值，y方向用x差值
            if (secondx > firstx && secondy < firsty) {
                pointA.set(firstx - spy, firsty - spx);
                pointB.set(secondx - spy, secondy - spx);
                pointC.set(secondx + spy, secondy + spx);
                pointD.set(firstx + spy, firsty + spx);
            } else if (secondx < firstx && secondy > firsty) {
                pointA.set(firstx + spy, firsty + spx);
                pointB.set(secondx + spy, secondy + spx);
                pointC.set(secondx - spy, secondy - spx);
                pointD.set(firstx - spy, firsty - spx);
            } else if (secondx > firstx && secondy > firsty) {
                pointA.set(firstx + spy, firsty - spx);
                pointB.set(secondx + spy, secondy - spx);
                pointC.set(secondx - spy, secondy + spx);
                pointD.set(firstx - spy, firsty + spx);
            } else if (secondx < firstx && secondy < firsty) {
                pointA.set(firstx - spy, firsty + spx);
                pointB.set(secondx - spy, secondy + spx);
                pointC.set(secondx + spy, secondy - spx);
                pointD.set(firstx + spy, firsty - spx);
            }

        }

        virPath.reset();
        virPath.moveTo(pointA.x, pointA.y);
        virPath.lineTo(pointB.x, pointB.y);
        virPath.lineTo(pointC.x, pointC.y);
        virPath.lineTo(pointD.x, pointD.y);
        virPath.close();
        int[] mn = DataUtils.getMaxMin(new int[]{pointA.x, pointA.y, pointB.x, pointB.y, pointC.x, pointC.y,
                pointD.x, pointD.y});
        // The band is rasterized inside its bounding box so that Region.contains can test touches
        // against it.
        Region region = new Region(mn[1], mn[3], mn[0], mn[2]);
        region.setPath(virPath, region);
        virInfo.setRegion(region);

    }

    /**
     * Stores a newly drawn wall; the charging-base warning does not block adding it.
     */
    private void addVirtualToList(int[] lnPoint) {
        judgeVirtualWithHostAndCharge(lnPoint[0], lnPoint[1], lnPoint[2], lnPoint[3]);
        VirTualInfo virInfo = new VirTualInfo();
        virInfo.setNewAdd(true);
        virInfo.setVirData(lnPoint);
        saveRects(lnPoint, virInfo);
        vtInfoList.add(virInfo);
    }

    /**
     * Fills the fbdInfo prepared on touch-down, so a down that created it must come first.
     */
    private void addForbiddenToList(ArrayList<ForbiddenInfo> fbdListP, int[] fbPoint) {
        judgeForbiddenWithHostAndCharge(fbPoint);
        fbdInfo.setFbdData(fbPoint);
        fbdInfo.setNewAdd(true);
        saveForbidenPicRect(fbPoint, fbdInfo);
        fbdListP.add(fbdInfo);
    }


    /**
     * 移动结束后按拖动距离平移矩形
     *
     * @param drRect 参数
     */
    private void rAddDRectToMap(Rect drRect) {
        // Shifts by the whole untruncated drag from down to up, in place on the shared rect.
        drRect.left += (int) (end_x - start_x);
        drRect.top += (int) (end_y - start_y);
        drRect.right += (int) (end_x - start_x);
        drRect.bottom += (int) (end_y - start_y);
    }

    /**
     * Area icons sit at the first, third and fourth corners: delete, adjust and rotate, the same
     * spots where the drag preview draws them.
     */
    public static void saveForbidenPicRect(int[] newPoint, ForbiddenInfo fbdInfo) {
        fbdInfo.setDelRect(getSaveRect(newPoint[0], newPoint[1]));
        fbdInfo.setPulRect(getSaveRect(newPoint[4], newPoint[5]));
        fbdInfo.setRotRect(getSaveRect(newPoint[6], newPoint[7]));
    }

    public void judgeVirtualWithHostAndCharge(int x1, int y1, int x2, int y2) {
        // A result of 0 or more from DataUtils counts as the wall touching the charging base; the
        // only effect is a toast.
        double judgedVirtual = DataUtils.judgedVirtual_(x1, y1, x2, y2, MapActivity_800.chPoint);
        if (judgedVirtual >= 0)
            ToastUtils.showToast(context, context.getString(R.string.charg_in_virtual));

    }

    private void judgeForbiddenWithHostAndCharge(int[] newPoint) {
        // Rebuilds the shared area path and intersects it with the charging base outline; a
        // nonempty intersection only shows a toast.
        MapActivity_800.nPath.reset();
        MapActivity_800.nPath.moveTo(newPoint[0], newPoint[1]);
        MapActivity_800.nPath.lineTo(newPoint[2], newPoint[3]);
        MapActivity_800.nPath.lineTo(newPoint[4], newPoint[5]);
        MapActivity_800.nPath.lineTo(newPoint[6], newPoint[7]);
        MapActivity_800.nPath.close();
        if (!MapActivity_800.chPath.isEmpty() && !MapActivity_800.nPath.isEmpty()) {
            MapActivity_800.comCPath.op(MapActivity_800.nPath, MapActivity_800.chPath, Path.Op.INTERSECT);
            if (!MapActivity_800.comCPath.isEmpty()) {
                ToastUtils.showToast(context, context.getString(R.string.charg_in_forbidden));
            }
        }
    }

    private void initDraging(MotionEvent event) {
        // Uses raw screen coordinates, because pan offsets are measured in screen pixels.
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        // Spacing of 10 pixels or less leaves mode unchanged, so no zoom starts.
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // The pan is applied before scaling, so finger motion is divided by the zoom. Example:
            // at curScale 2, a 100-pixel move adds 50 to dragx, which shows as 100 pixels on
            // screen.
            dragx = (event.getX() - startPoint.x) / curScale + dx;
            dragy = (event.getY() - startPoint.y) / curScale + dy;
            MyLog.e(TAG, "Draging===:" + dragx + "," + dragy + "<->" + dx + "," + dy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:" + "<->" + curScale);
            float dis = DataUtils.distance(event);
            if (dis > 10f) {
                float newDist = dis;
                // The new zoom is the ratio of spacings times the zoom at pinch start. Example:
                // 200 to 300 pixels with orgScale 1 gives 1.5.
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

    private PointF getMatrixValues(MotionEvent event) {
        // Undoes the draw matrix, giving (screen - translation) / scale. The scale is uniform, so
        // the x factor serves both axes.
        float realX = (event.getX() - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float realY = (event.getY() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_X];

        return new PointF(realX, realY);
    }

    /**
     * 添加虚拟墙小标脚时，产生变化的几何参照像素点
     */
    private void drawVirSmallPic(int firstx, int firsty, int secondx, int secondy) {
        // Delete icon at the first endpoint, adjust icon at the second, matching the hit rects
        // from saveRects.
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(firstx, firsty), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(secondx, secondy), null);
    }

    private void drawFbdSmallPic(int fpfx, int fpfy, int pul_x, int pul_y, int rot_x, int rot_y) {
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(fpfx, fpfy), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(pul_x, pul_y), null);
        mCanvas.drawBitmap(rot_bitmap, srcRect, getDstRect(rot_x, rot_y), null);
    }

    /**
     * 初次进入时，设置缩放到全清洁路径百分比
     */
    public static void doAutoAcale() {
        // Runs the fit only when the active mode's point list has points.
        if (isBarrierMap) {
            if (MapActivity_800.brlist != null && MapActivity_800.brlist.size() > 0) {
                setAutoScale();
            }
        } else {
            if (MapActivity_800.ptlist != null && MapActivity_800.ptlist.size() > 0) {
                setAutoScale();
            }
        }
    }

    /**
     * Centers on the middle of the point extents and fits the larger extent to the matching view
     * side. Example: 1080-pixel width and an x range of 400 units (2400 pixels) gives 0.45, which
     * rounds to 0.5. A smaller range such as 600 pixels gives 1.8, which is clamped to 1.0.
     */
    public static void setAutoScale() {
        MyLog.e(TAG, "setAutoScale before:" + MapActivity_800.isAutoScale + "," + width + "," + height);
        if (MapActivity_800.isAutoScale) {
            if (isBarrierMap) {
                mam = DataUtils.getMaxAndMin(MapActivity_800.brlist);

            } else {
                mam = DataUtils.getMaxAndMin(MapActivity_800.ptlist);
            }
            midP.setX((mam[0] + mam[1]) / 2);
            // Barrier maps draw y negated, so the center y is negated to match.
            if (isBarrierMap)
                midP.setY(-(mam[2] + mam[3]) / 2);
            else
                midP.setY((mam[2] + mam[3]) / 2);
            int widthlen = (mam[0] - mam[1]) * space;
            int heightlen = (mam[2] - mam[3]) * space;
            // When either extent is zero, the previous zoom is kept and then only clamped.
            if (widthlen != 0 && heightlen != 0) {
                int twolen = widthlen > heightlen ? widthlen : heightlen;
                int twoslen = twolen == widthlen ? width : height;
                curScale = new BigDecimal(twoslen * 1.0 / twolen).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                MyLog.e(TAG, "setAutoScale scale:" + widthlen + "<->" + heightlen + "<->" + twoslen + "<->" + curScale
                        + "<--->" + midP.getX() + "," + midP.getY());
            }
            if (curScale >= 1.0f) {
                curScale = 1.0f;
            }
            if (curScale <= minScale) {
                curScale = minScale;
            }
            // Stores the fitted zoom as the base for the next pinch.
            orgScale = curScale;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Sends status byte 1 when the window gains focus and 0 when it loses focus.
        if (hasWindowFocus)
            upLoadMsg((byte) 0x01);
        else
            upLoadMsg((byte) 0x00);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Resets the static pan so that the next view starts centered.
        dragx = 0.0f;
        dragy = 0.0f;
    }

    /**
     * 告诉设备当前地图页面是否获得焦点
     *
     * @param msgStatus
     */
    public void upLoadMsg(byte msgStatus) {
        // The message carries command code 77 and a single status byte.
        ACDeviceMsg intMsg = new ACDeviceMsg(77, new byte[]{msgStatus});
        sendToDeviceWithOption(intMsg, physicalDeviceId);
    }

    public void sendToDeviceWithOption(ACDeviceMsg acdevicemsg, String physicalDeviceId) {
        // Both callbacks are empty, so success and failure of the send are both ignored.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acdevicemsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    public static void sendExitEditTag(boolean isExitSuccess) {
        // Takes effect on the next onDraw, which rebuilds every hit rect and then clears the flag.
        CanvasView800.isExitSuccess = isExitSuccess;
    }

    public static void sendDeviceType(int devType) {
        // Overrides the type read from preferences for every instance, because the flag is static.
        CanvasView800.isBarrierMap = (devType == 130) ? true : false;
    }

    /**
     * Stores the record map and seeds the grid cursor and the map center; nothing is redrawn until
     * the next onDraw.
     */
    public static void drawRecordMap(ArrayList<Integer> mList, int rowWidth, int pointX, int pointY, Point point) {
        mRecordMap = null;
        mRecordMap = mList;
        rowWid = rowWidth;
        midP.setX(point.x);
        midP.setY(point.y);
        absX = pointX;
        x = pointX;
        absY = pointY;
        y = pointY;
    }

    public static void setRoomName(HashMap<Integer, RoomNameInfo> roomList) {
        // Keeps the caller's map itself, so later changes to it show up on the next draw.
        nameList = roomList;
    }
}
