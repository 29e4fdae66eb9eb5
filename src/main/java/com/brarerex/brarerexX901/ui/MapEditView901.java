/*
 * Renders an editable map: run-length encoded byte arrays are painted cell by cell into two 1500
 * by 1500 offscreen bitmaps, which onDraw shows under a translate-and-scale matrix together with
 * the charging base, host position, room name labels, virtual wall segments and four-cornered
 * forbidden areas. Touches are mapped back into map coordinates by inverting that matrix. They are
 * then routed by the static edit flags of MapEditActivity901 to panning and pinch zoom, to tapping
 * rooms to select or name them, or to drawing, dragging, resizing, rotating and deleting walls and
 * areas. An edited item leaves its list on the down or first move event, is previewed on each move
 * from shared fields such as mode, start_x and trsx, and is re-added as a new object on the up
 * event. The item lists and colour maps are public static fields, and each new instance replaces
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

import com.glidebitmappool.GlideBitmapPool;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.MapEditActivity901;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RoomKeyCoordinate;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The view registers itself as its own touch listener in the constructor and consumes every event,
 * so it receives each move and up event of a gesture.
 */
public class MapEditView901 extends View implements View.OnTouchListener {

    public static final String TAG = "MapEditView901";
    private Context context;
    public static int dis = 5;
    public static int virdis = 20;
    /**
     * The value 10 in virMaxSize is the cap passed for the wall list and also for the mop and oval
     * area list, while the whg paths pass a literal 1 as their cap.
     */
    private final int virMaxSize = 10, fbdMaxSize = 10, whgMaxSize = 1;
    /**
     * Passed as roadNum to drawMapByBytes, where only the value 1 (the mapid layer) records room
     * ids through saveRoomID.
     */
    private final int MAPIDMAP = 1, REAlMAP = 2;
    /**
     * Type tags stored on each ForbiddenInfo; drawUnifyFbdPath picks the fill and outline paints
     * by comparing against these three values.
     */
    private int OVAFBD = 0, MOPFBD = 1, WHGFBD = 2;
    /**
     * virtual line for normal operate in map.
     */
    private Paint paint_virtual;
    /**
     * forbidden area for operate in map.
     */
    private Paint paint_ovafbd, paint_mopfbd, paint_whgfbd, paint_stroke;
    /**
     * common paint for do not operation
     */
    private Paint paint_position, paint_slam;

    /**
     * Offscreen layers, one cell per pixel; the mapid layer also serves as the lookup image whose
     * pixel colour identifies the room under a tap.
     */
    private Bitmap bitmap_slam, bitmap_mapid;
    private Canvas canvas_slam, canvas_mapid;
    /**
     * Delete, adjust, rotate and charge icons decoded once; they are always drawn scaled into
     * destination rects rather than at their native size.
     */
    private Bitmap del_bitmap, pul_bitmap, rot_bitmap, chb_bitmap;
    /**
     * srcRect covers the whole delete icon and is used as the source rectangle for all three edit
     * icons; the mv rects hold the icon positions previewed while an area is dragged.
     */
    private Rect srcRect, mvdRect, mvpRect, mvrRect, chRect;

    /**
     * paint_1 colours type 1 cells in drawMapByBytes and is also the paint passed when a finished
     * layer is drawn onto the view canvas.
     */
    private Paint paint_1;
    private Paint paint_2;

    /**
     * 禁区调整时的斜率与截距
     */
    double adK, adKInc, adJInc;
    /**
     * Top and bottom corners computed by gettopbotPoint while a rotated area is resized; read by
     * the preview and by the up handler.
     */
    private double mvtopx, mvtopy, mvbtmx, mvbtmy;
    /**
     * touch状态
     */
    public static final int NONE = 1, DRAG = 2, ZOOM = 3;
    /**
     * 操作标识
     */
    public static final int DRAWVIR = 4, DRAWFBD = 5;
    /**
     * Values written to mode by the hit tests; the move and up handlers branch on them, and the up
     * handler resets mode to NONE.
     */
    static final int DRGVIR = 6, ADJVIR = 7, DELVIR = 8, DRGFBD = 9, ADJFBD = 10,
            DELFBD = 11, ROTFBD = 12;
    /**
     * 绘制matrix
     */
    private Matrix matrix = new Matrix(), matrixs = new Matrix();
    /**
     * Filled from matrix at each touch event, before getMatrixValues reads the scale and
     * translation out of it.
     */
    float[] values = new float[9];
    /**
     * A single instance is reused and posted on the EventBus each time a room is picked for
     * naming.
     */
    private RoomKeyCoordinate info;
    /**
     * 虚拟墙及禁区点array
     */
    private int[] virPoint, mn, newVirP = new int[4], drgvir_point, adjvir_point, fbdPoint, keyP;
    /**
     * 保存虚拟墙，禁区信息
     */
    public static ArrayList<VirTualInfo> vtInfoList;
    /**
     * Holds the whg areas, capped at one by the edit paths; fbdInfoList below holds both mop and
     * oval areas. init recreates all three lists, so constructing another view empties them.
     */
    public static ArrayList<ForbiddenInfo> whgInfoList;
    public static ArrayList<ForbiddenInfo> fbdInfoList;
    /**
     * touch point.
     */
    private float start_x, start_y, end_x, end_y, dx, dy, drgx, drgy, move_x, move_y;
    /**
     * zoom
     */
    private float curScale = 1, orgScale = 1, distance, minScale = 0.1f, maxScale = 10;
    /**
     * Finger spacing when a pinch started; the zoom ratio is measured against it.
     */
    float oriDis = 1;

    /**
     * x and y form the scan cursor of drawMapByBytes: column across a 1500-cell row and row count
     * from the bottom. They are reset after each array.
     */
    int mode = 0, x = 0, y = 0;
    /**
     * flag for check active.
     */
    private boolean oneContains, twoContains, firstRemove, isRemoved;

    /**
     * jugPath holds the outline of the last area examined by the hit test, fbdPath is rebuilt for
     * every area drawn, and the host and charge paths are small circles used to test overlap with
     * areas.
     */
    private Path jugPath, fbdPath, hostPH, chargePH;
    private Paint.FontMetrics fontMetrics;

    private Paint pt_oval, pt_text;

    private RectF tvRectF;
    private Rect textRect;

    /**
     * drawHm holds the paints that render room cells and are recoloured on selection; hm gives the
     * base colour to compare and restore; hms gives the selected colour. rmidHm maps room id to
     * its selected flag, and nameList maps room id to its label.
     */
    public static HashMap<Integer, Paint> hm;
    public static HashMap<Integer, Paint> hms;
    public static HashMap<Integer, Boolean> rmidHm;
    public static HashMap<Integer, Paint> drawHm;

    public static HashMap<Integer, RoomNameInfo> nameList;


    /**
     * Set by the hit tests to the index being examined, so when a test returns true it is the
     * index of the hit item.
     */
    private int remove_virindex, remove_fbdindex;

    /**
     * The icon rects of the area picked for dragging; fbdRegion is reused for the point-in-area
     * test.
     */
    private Rect fbdRect, fbpRect, fbrRect;
    private Region fbdRegion;

    /**
     * With filtering and anti-aliasing off, each map cell stays a sharp square when the canvas is
     * scaled up.
     */
    private Paint drBitPaint;

    /**
     * startPoint is in screen pixels and feeds panning and the tap threshold; the rotation points
     * are in map units and are fixed at the down event.
     */
    PointF startPoint, rotCenterP, preMoveP, curMoveP;
    private Point mLeft, mTop, mRight, mBottom, adLeft, adTop, centerP, leftP, topP, rightP, bottomP, mchargeP, mhostP;
    /**
     * fbdType is the type of the area picked by the hit test; trsx and trsy are the map-space
     * offset of the finger since the down event, truncated to int.
     */
    private int fbdType, trsx, trsy;
    private byte[] mapidBytes;
    private byte[] slamBytes;
    /**
     * Canvas of the onDraw call in progress; every drawing helper paints on it, so they must only
     * run from within onDraw.
     */
    private Canvas mCanvas;
    private Point rotLeft, rotTop, rotRight, rotBottom;
    /**
     * Map point placed at the centre of the view before the pan offset and scale are applied.
     */
    private PointF mcenterP;

    /**
     * Area being drawn from scratch: created with its type on the down event by initfbdast, then
     * filled with corners and added to a list on the up event.
     */
    private ForbiddenInfo fbdInfo;

    /**
     * init runs first so that the paths, points, bitmaps and lists exist before the paints are set
     * up and touches can arrive.
     */
    public MapEditView901(Context context) {
        super(context);
        this.context = context;
        init();
        initPaint();
        setOnTouchListener(this);
    }

    /**
     * Allocates every reusable object, so the touch and draw paths only overwrite fields instead
     * of creating them.
     */
    private void init() {
        info = new RoomKeyCoordinate();
        jugPath = new Path();
        fbdPath = new Path();
        hostPH = new Path();
        chargePH = new Path();
        tvRectF = new RectF();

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
        mcenterP = new PointF();
        mchargeP = new Point();
        mhostP = new Point();


        fbdRegion = new Region();

        vtInfoList = new ArrayList<>();
        whgInfoList = new ArrayList<>();
        fbdInfoList = new ArrayList<>();
        rmidHm = new HashMap<Integer, Boolean>();
        nameList = new HashMap<Integer, RoomNameInfo>();

        // Sized 1500 by 1500 to match the 1500-cell rows that drawMapByBytes wraps on and the 1500
        // - y flip used for drawing and labels.
        bitmap_slam = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_slam = new Canvas(bitmap_slam);
        bitmap_mapid = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_mapid = new Canvas(bitmap_mapid);

        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        rot_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rotate);
        srcRect = new Rect(0, 0, del_bitmap.getWidth(), del_bitmap.getHeight());
        chRect = new Rect(0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight());

    }

    /**
     * Static so the static getSaveRect can size hit rects; setpicMatrixs rewrites them on every
     * draw from the current zoom.
     */
    private static int picW, picH;
    private int width, height;
    private Paint cvPaint;

    private Bitmap bt;

    /**
     * Paints come from DisplayUtil factories; room paints are fetched as three maps so that drawHm
     * can be recoloured while hm and hms keep the reference colours.
     */
    private void initPaint() {

        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_f2));

        paint_position = DisplayUtil.getHostPaint(getResources().getColor(R.color.position_color));
        paint_virtual = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_virtual.setStrokeWidth(1);
        paint_stroke = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_stroke.setStrokeWidth(1);
        paint_ovafbd = DisplayUtil.getFbdPaint();
        paint_mopfbd = DisplayUtil.getFbdPaints();
        paint_whgfbd = DisplayUtil.getWhgPaint();
        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));
        paint_2 = DisplayUtil.getMapPaint(getResources().getColor(R.color.notclean_color));

        drBitPaint = new Paint();
        drBitPaint.setFilterBitmap(false);
        drBitPaint.setAntiAlias(false);
        drawHm = DisplayUtil.getdrPainthm(context);
        hm = DisplayUtil.getdrPainthm(context);

        hms = DisplayUtil.getPainthms(context);

        pt_oval = DisplayUtil.getMapPaint(getResources().getColor(R.color.pa_oval));
        pt_oval.setStyle(Paint.Style.FILL);
        pt_oval.setAntiAlias(true);
        pt_text = DisplayUtil.getMapPaint(-1);
        pt_text.setTextSize(10);
        pt_text.setAntiAlias(true);
        pt_text.setTextAlign(Paint.Align.CENTER);
        // distance is the offset from a box centre down to the text baseline that centres the
        // glyphs vertically; for example top -10 and bottom 3 give 13 / 2 - 3 = 3.5.
        fontMetrics = pt_text.getFontMetrics();
        distance = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        textRect = new Rect();


    }

    /**
     * Sets the icon size in map units as the inverse of the zoom, clamped to 0.1 through 0.3. For
     * example curScale 2 gives 0.5, clamped to 0.3; curScale 5 gives 0.2; curScale 20 gives 0.05,
     * raised to 0.1. Within the clamp the icons keep a constant on-screen size.
     */
    private void setpicMatrixs(float scaleNum) {
        float cscale = 1 / scaleNum;
        if (cscale > 0.3f) {
            cscale = 0.3f;

        }
        if (cscale < 0.1f) {
            cscale = 0.1f;
        }

        matrixs.reset();
        matrixs.postScale(cscale, cscale);
        // The scaled copy is used only for its width and height; drawing scales the original icon
        // into a rect of picW by picH.
        Bitmap newBitmap = Bitmap.createBitmap(del_bitmap, 0, 0, del_bitmap.getWidth(), del_bitmap.getHeight(), matrixs, true);

        picW = newBitmap.getWidth();
        picH = newBitmap.getHeight();
        MyLog.e(TAG, "setpicMatrixs===:" + scaleNum + "," + cscale + "<->" + picW + "," + picH + "<->" + virdis);

        // The same factor sizes the charge icon, giving chgWidth and chgHeight for getDstRects.
        bt = Bitmap.createBitmap(chb_bitmap, 0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight(), matrixs, true);

        chgWidth = bt.getWidth();
        chgHeight = bt.getHeight();

    }

    private int chgWidth, chgHeight;

    /**
     * Order matters: the screen is cleared, the matrix is applied, icon sizes and map layers
     * follow, then labels, live previews, walls, areas and whg areas, each drawn over the
     * previous.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;

        // Width and height are cached on the first draw; setEditData reads width to fit the map,
        // so a call before the first draw sees 0.
        if (width == 0 || height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The offscreen layers are cleared here, and rebuilt in drawMap under the same condition,
        // only outside of dragging, zooming and wall or area editing; otherwise the last rendered
        // layers are reused as they stand.
        if (mode != DRAG && mode != ZOOM && !MapEditActivity901.isVirEdit) {
            if (!MapEditActivity901.isMopFbdEdit) {
                if (!MapEditActivity901.isOvaFbdEdit && !MapEditActivity901.isWhgEdit) {
                    canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas_mapid.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
            }
        }

        canvas.drawPaint(cvPaint);

        // Translation then scaling about the view centre. With width 1000, mcenterP.x 750 and no
        // pan, x moves by 500 - 750 = -250, so map x 750 lands on screen x 500, which the scale
        // about 500 leaves in place.
        matrix.reset();
        matrix.postTranslate(width / 2 - mcenterP.x + drgx,
                height / 2 - mcenterP.y + drgy);//平移
        matrix.postScale(curScale, curScale, width / 2, height / 2);//缩放
        // From here on, everything is drawn in map coordinates, and the touch handlers invert this
        // same matrix.
        canvas.concat(matrix);
        setpicMatrixs(curScale);

        drawMap();

        if (null != nameList && nameList.size() > 0) {
            for (Map.Entry<Integer, RoomNameInfo> entry : nameList.entrySet()) {

                RoomNameInfo roomNameInfo = entry.getValue();
                String roomName = roomNameInfo.getRoomname();
                if (!roomName.equals("")) {
                    int[] namecoordinate = roomNameInfo.getNamecoordinate();
                    int namex = namecoordinate[0];
                    // Label y is stored from the bottom, so it is flipped with 1500 - y to match
                    // the flip used when the cells are drawn.
                    int originy = 1500 - namecoordinate[1];

                    pt_text.getTextBounds(roomName, 0, roomName.length(), textRect);
                    // The pill background is the text bounds plus 5 map units of padding on each
                    // side, and the text is centred on it using distance.
                    tvRectF.left = namex - textRect.width() / 2 - 5;
                    tvRectF.top = originy - textRect.height() / 2 - 5;
                    tvRectF.right = namex + textRect.width() / 2 + 5;
                    tvRectF.bottom = originy + textRect.height() / 2 + 5;
                    float baseline = tvRectF.centerY() + distance;
                    canvas.drawRoundRect(tvRectF, 50, 50, pt_oval);//绘制实心圆角背景
                    canvas.drawText(roomName, tvRectF.centerX(), baseline, pt_text);
                }
            }
        }

        // Live previews of the item under the finger are drawn only when not in the move mode.
        if (!MapEditActivity901.isUnifyMove) {
            doEditMoveOpearate();
        }


        //获取所有虚拟墙信息
        if (vtInfoList.size() > 0) {
            int size = vtInfoList.size();
            for (int i = 0; i < size; i++) {

                VirTualInfo vt = vtInfoList.get(i);
                int[] virPoint = vt.getVirData();
                canvas.drawLine(virPoint[0], virPoint[1], virPoint[2],
                        virPoint[3], paint_virtual);

                /**
                 * We have to draw bitmap when add virtual or not do touch operate.
                 * so use modifyed state to decide draw bitmap or not.
                 */
                if (MapEditActivity901.isVirEdit || MapEditActivity901.isMopFbdEdit
                        || MapEditActivity901.isOvaFbdEdit) {
                    boolean modifyed = vt.isNewAdd();
                    if (modifyed) {
                        drawVirSmallPic(virPoint[0], virPoint[1], virPoint[2],
                                virPoint[3]);
                        if (mode == NONE) {
                            vt.setNewAdd(false);
                        }
                    }
                }

            }
        }


        // Corners are stored left, top, right, bottom; the icons sit at left (delete), right
        // (adjust) and bottom (rotate), the same spots saveForbidenPicRect records as hit rects.
        if (fbdInfoList.size() > 0) {
            int size = fbdInfoList.size();
            for (int i = 0; i < size; i++) {

                ForbiddenInfo fbd = fbdInfoList.get(i);
                int[] fbdpointInfo = fbd.getFbdData();
                drawUnifyFbdPath(fbdpointInfo[0], fbdpointInfo[1],
                        fbdpointInfo[2], fbdpointInfo[3], fbdpointInfo[4], fbdpointInfo[5],
                        fbdpointInfo[6], fbdpointInfo[7], fbd.getFbdType());


                if (MapEditActivity901.isVirEdit || MapEditActivity901.isMopFbdEdit
                        || MapEditActivity901.isOvaFbdEdit) {
                    boolean modifyed = fbd.isNewAdd();
                    if (modifyed) {
                        drawFbdSmallPic(fbdpointInfo[0], fbdpointInfo[1], fbdpointInfo[4],
                                fbdpointInfo[5], fbdpointInfo[6], fbdpointInfo[7]);
                        if (mode == NONE) {
                            fbd.setNewAdd(false);
                        }
                    }
                }

            }
        }


        // whg areas are always drawn, but their icons are shown only while isWhgEdit is set.
        if (whgInfoList.size() > 0) {
            int size = whgInfoList.size();
            for (int i = 0; i < size; i++) {

                ForbiddenInfo fbd = whgInfoList.get(i);
                int[] fbdpointInfo = fbd.getFbdData();
                drawUnifyFbdPath(fbdpointInfo[0], fbdpointInfo[1],
                        fbdpointInfo[2], fbdpointInfo[3], fbdpointInfo[4], fbdpointInfo[5],
                        fbdpointInfo[6], fbdpointInfo[7], fbd.getFbdType());
                /**
                 * We have to draw bitmap when add virtual or not do touch operate.
                 * so use modifyed state to decide draw bitmap or not.
                 */
                if (MapEditActivity901.isWhgEdit) {
                    boolean modifyed = fbd.isNewAdd();
                    if (modifyed) {
                        drawFbdSmallPic(fbdpointInfo[0], fbdpointInfo[1], fbdpointInfo[4],
                                fbdpointInfo[5], fbdpointInfo[6], fbdpointInfo[7]);
                        if (mode == NONE) {
                            fbd.setNewAdd(false);
                        }
                    }
                }

            }
        }

    }

    /**
     * The mapid layer is drawn first and the slam layer over it, both at the map origin.
     */
    private void drawMap() {
        if (mode != DRAG && mode != ZOOM && !MapEditActivity901.isVirEdit) {
            if (!MapEditActivity901.isMopFbdEdit) {
                if (!MapEditActivity901.isOvaFbdEdit && !MapEditActivity901.isWhgEdit) {
                    drawMapByBytes(mapidBytes, bitmap_mapid, canvas_mapid, MAPIDMAP);
                    drawMapByBytes(slamBytes, bitmap_slam, canvas_slam, REAlMAP);
                }
            }
        }


        mCanvas.drawBitmap(bitmap_mapid, 0, 0, drBitPaint);

        mCanvas.drawBitmap(bitmap_slam, 0, 0, drBitPaint);

        // The charge icon is skipped if either coordinate is 0, and the host dot likewise; the dot
        // radius 15 / curScale keeps it about 15 screen pixels wide.
        if (mchargeP.x != 0 && mchargeP.y != 0) {
            mCanvas.drawBitmap(chb_bitmap, chRect, getDstRects(mchargeP.x, mchargeP.y), null);
        }

        if (mhostP.x != 0 && mhostP.y != 0) {
            mCanvas.drawCircle(mhostP.x, mhostP.y, 15 / curScale, paint_position);
        }


    }


    /**
     * Reads the array in steps of three bytes: a type, then a run count from the next two bytes
     * via DataUtils.bytesToUInt. Each run paints count cells in row order. Type 1 uses paint_1,
     * types 2 and 11 use drawHm key 1, types above 11 use key type - 10 (12 gives key 2), and any
     * other type keeps the previous paint. Type 3 cells are skipped but still advance the cursor.
     */
    private void drawMapByBytes(byte[] tmpData, Bitmap bitmap, Canvas roadCanvas, int roadNum) {
        if (null != tmpData) {
            int length = tmpData.length;

            for (int i = 0; i < length; i += 3) {
                int type = (tmpData[i] & 0xFF);//索引
                int counts = DataUtils.bytesToUInt(new byte[]{tmpData[i + 1], tmpData[i + 2]}, 0);
                if (type == 1) {
                    paint_slam = paint_1;
                } else if (type == 2 || type == 11) {
                    paint_slam = drawHm.get(1);

                } else if (type > 11) {
                    paint_slam = drawHm.get(type - 10);
                }
                if (roadNum == 1) {
                    saveRoomID(type);
                }


                // A run can cross rows: with x at 1498 and count 5, cells 1498 and 1499 go on row
                // y, and cells 0, 1 and 2 on row y + 1.
                for (int j = 0; j < counts; j++) {
                    if (x >= 1500) {
                        x = 0;
                        y++;
                    }
                    if (type != 3) {
                        // The row counter is flipped with 1500 - y, so the first row of data lands
                        // at the bottom of the bitmap.
                        roadCanvas.drawPoint(x, 1500 - y, paint_slam);
                    }
                    x++;
                }
            }
            // The cursor is reset after each array so that the next layer starts at the origin.
            x = 0;
            y = 0;
        }
        mCanvas.drawBitmap(bitmap, 0, 0, paint_1);
    }

    /**
     * Only in partition edit, records each room id seen as unselected. Types 1 and 3 are ignored,
     * and 2 and 11 are treated as one room: when 2 appears while 11 is stored, 11 is replaced by
     * 2.
     */
    private void saveRoomID(int spyId) {
        if (MapEditActivity901.isPatEdit && spyId != 1 && spyId != 3) {
            if (spyId == 2 || spyId == 11) {
                if (!rmidHm.containsKey(spyId)) {
                    if (spyId == 2 && rmidHm.containsKey(11)) {
                        rmidHm.remove(11);
                        rmidHm.put(2, false);
                    } else {
                        rmidHm.put(spyId, false);
                    }

                }


            } else {
                if (!rmidHm.containsKey(spyId)) {
                    rmidHm.put(spyId, false);
                }

            }
        }
    }

    private void doEditMoveOpearate() {
        if (MapEditActivity901.isVirEdit || MapEditActivity901.isMopFbdEdit
                || MapEditActivity901.isOvaFbdEdit || MapEditActivity901.isWhgEdit) {
            onDrawUnifyVirFbd();

        }
    }

    /**
     * Draws the preview for the current mode. A new area is an axis-aligned rectangle from the
     * down point to the finger, in left, top, right, bottom order; a dragged area is offset by
     * trsx and trsy; a resized area takes its far corner from the finger, with computed side
     * corners when adK is set; a rotated area uses the rotated corners.
     */
    private void onDrawUnifyVirFbd() {
        switch (mode) {
            case DRAWVIR:
                if (MapEditActivity901.isVirEdit) {
                    mCanvas.drawLine(start_x, start_y, move_x, move_y, paint_virtual);
                }

                break;
            case DRGVIR:
                mCanvas.drawLine(newVirP[0], newVirP[1], newVirP[2], newVirP[3], paint_virtual);
                drawVirSmallPic(newVirP[0], newVirP[1], newVirP[2], newVirP[3]);

                break;
            case ADJVIR:
                mCanvas.drawLine(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y, paint_virtual);
                drawVirSmallPic(adjvir_point[0], adjvir_point[1], (int) move_x, (int) move_y);

                break;
            case DRAWFBD:
                if (!MapEditActivity901.isVirEdit && (MapEditActivity901.isMopFbdEdit
                        || MapEditActivity901.isOvaFbdEdit || MapEditActivity901.isWhgEdit)) {
                    drawUnifyFbdPath((int) start_x, (int) start_y, (int) start_x, (int) move_y, (int) move_x, (int) move_y,
                            (int) move_x, (int) start_y, fbdInfo.getFbdType());
                }

                break;
            case DRGFBD:
                drawUnifyFbdPath(mLeft.x + trsx, mLeft.y + trsy, mTop.x + trsx, mTop.y + trsy, mRight.x + trsx, mRight.y + trsy,
                        mBottom.x + trsx, mBottom.y + trsy, fbdType);
                // The icons follow the preview rects moved by confirmDRect, not the stored rects,
                // which stay put until release.
                drawFbdSmallPic(mvdRect.centerX(), mvdRect.centerY(), mvpRect.centerX(), mvpRect.centerY(), mvrRect.centerX(), mvrRect.centerY());
                break;
            case ADJFBD:
                if (adK == 0) {
                    drawUnifyFbdPath(adLeft.x, adLeft.y, adLeft.x, (int) move_y,
                            (int) move_x, (int) move_y, (int) move_x, adLeft.y, fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                } else {
                    drawUnifyFbdPath(adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy,
                            (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy, fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                }
                break;
            case ROTFBD:
                drawUnifyFbdPath(rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x,
                        rotRight.y, rotBottom.x, rotBottom.y, fbdType);
                drawFbdSmallPic(rotLeft.x, rotLeft.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
                break;
            case DELFBD:
                break;
            case DELVIR:
                break;
            default:
                break;
        }
    }

    /**
     * Always returns true so the remaining events of the gesture keep arriving.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (MapEditActivity901.isUnifyMove) {// Draging map network.
                    initDraging(event);
                } else {// Draw ! Operate room virtual network or forbidden area.
                    doVirtualActionDownOperate(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch fixes the reached scale as the base for the next
                // pinch.
                orgScale = curScale;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!oneContains) {
                    initZooming(event);
                }
                // Once a second finger is down, the edit move handler is ignored and the up
                // handler only finishes an item already picked up, until ACTION_UP clears this
                // flag.
                twoContains = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (MapEditActivity901.isUnifyMove) {// Draging map network.
                    doDragOrZoom(event);
                } else {// Draw ! Operate room virtual network or forbidden area.
                    doVirtualActionMoveOperate(event);
                }

                break;

            case MotionEvent.ACTION_UP:
                if (!MapEditActivity901.isUnifyMove) {// operate virtual network or forbidden area.
                    doVirtualActionUpOperate(event);
                }
                // After the up handler, the pan is stored in dx and dy so the next drag continues
                // from it, and mode returns to NONE.
                invalidate();
                oneContains = false;
                twoContains = false;
                dx = drgx;
                dy = drgy;
                mode = NONE;
                break;
            default:
                break;
        }
        return true;
    }

    private void doVirtualActionDownOperate(MotionEvent event) {
        // values must be refreshed before getMatrixValues, which reads the scale and translation
        // from it.
        matrix.getValues(values);  //获取数值
        PointF pointF = getMatrixValues(event);
        start_x = pointF.x;
        start_y = pointF.y;

        MyLog.e(TAG, "action down===:" + start_x + "," + start_y + "<-->" + event.getX() + "," + event.getY() + "<->"
                + MapEditActivity901.isUnifyMove);

        doDownOperate(event);


    }

    /**
     * In wall edit, walls are tested before areas and the or stops at the first hit. Items hit on
     * a delete icon or body are removed from their list at once; adjusted and rotated items are
     * removed on the first move.
     */
    private void doDownOperate(MotionEvent event) {
        if (MapEditActivity901.isVirEdit) {
            if (vtInfoList.size() != 0 || fbdInfoList.size() != 0) {
                oneContains = traverseVirList((int) start_x, (int) start_y)
                        || traverseFbdList(fbdInfoList, (int) start_x, (int) start_y);
                firstRemove = oneContains;
                if (oneContains && (mode == DELVIR || mode == DRGVIR)) {
                    vtInfoList.remove(remove_virindex);
                }
                if (oneContains && (mode == DELFBD || mode == DRGFBD)) {
                    fbdInfoList.remove(remove_fbdindex);
                }
                int vsize = vtInfoList.size();
                if (vsize >= virMaxSize) {
                    ToastUtils.showToast(context, context.getString(R.string.vir_max_num));
                }

            }

        } else if (MapEditActivity901.isMopFbdEdit) {
            downUnifyFbd(fbdInfoList, virMaxSize, MOPFBD);
        } else if (MapEditActivity901.isOvaFbdEdit) {
            downUnifyFbd(fbdInfoList, virMaxSize, OVAFBD);
        } else if (MapEditActivity901.isPatEdit || MapEditActivity901.isPatNameEdit) {
            initDraging(event);
        } else if (MapEditActivity901.isWhgEdit) {
            // whg areas use their own list with a cap of one.
            downUnifyFbd(whgInfoList, 1, WHGFBD);
        }
    }

    /**
     * In the non-whg branch both tests always run, and mode keeps the value of the last hit, so
     * when both a wall and an area are hit only the area is removed or edited. A new area is
     * prepared whenever no area was hit and the list is below its cap.
     */
    private void downUnifyFbd(ArrayList<ForbiddenInfo> fbdInfoList, int maxSize, int fbdType) {
        if (MapEditActivity901.isWhgEdit) {//if add waterhinder only.
            if (fbdInfoList.size() != 0) {
                boolean oncontainsFbd = traverseFbdList(fbdInfoList, (int) start_x, (int) start_y);
                oneContains = oncontainsFbd;
                firstRemove = oneContains;
                if (oneContains && (mode == DELFBD || mode == DRGFBD)) {
                    whgInfoList.remove(remove_fbdindex);
                }
                if (fbdInfoList.size() >= maxSize && !oncontainsFbd) {
                    ToastUtils.showToast(context, context.getString(R.string.whg_max_num));
                }

            } else {
                initfbdast(fbdType);
            }
        } else {
            if (vtInfoList.size() == 0 && fbdInfoList.size() == 0) {
                initfbdast(fbdType);
            } else {
                boolean oncontainsVir = traverseVirList((int) start_x, (int) start_y);
                boolean oncontainsFbd = traverseFbdList(fbdInfoList, (int) start_x, (int) start_y);

                oneContains = oncontainsVir || oncontainsFbd;
                firstRemove = oneContains;
                //if the touch down point is in virtual wall and the mode is one of touch menu selected.
                if (oneContains && (mode == DELVIR || mode == DRGVIR)) {
                    vtInfoList.remove(remove_virindex);
                }
                if (oneContains && (mode == DELFBD || mode == DRGFBD)) {
                    fbdInfoList.remove(remove_fbdindex);
                }
                int fbdsize = fbdInfoList.size();
                if (fbdsize >= maxSize && !oncontainsFbd) {
                    ToastUtils.showToast(context, context.getString(R.string.fbr_max_num));
                } else if (!oncontainsFbd) {
                    initfbdast(fbdType);
                }
            }
        }
    }

    private void initfbdast(int fbdType) {
        fbdInfo = new ForbiddenInfo();
        fbdInfo.setFbdType(fbdType);
    }

    /**
     * For each wall in list order, tests the adjust icon, then the delete icon, then closeness to
     * the segment via DataUtils; the first match sets mode and returns.
     */
    private boolean traverseVirList(int x, int y) {
        for (int i = 0; i < vtInfoList.size(); i++) {
            Rect pulRect = vtInfoList.get(i).getPulRect();
            Rect delRect = vtInfoList.get(i).getDelRect();
            int[] virpoint = vtInfoList.get(i).getVirData();
            remove_virindex = i;
            if (pulRect.contains(x, y)) {
                mode = ADJVIR;
                adjvir_point = vtInfoList.get(i).getVirData();
                return true;
            }
            if (delRect.contains(x, y)) {
                mode = DELVIR;
                return true;
            }
            if (DataUtils.getPointToLineDistence(virpoint[0], virpoint[1],
                    virpoint[2], virpoint[3], x, y)) {
                mode = DRGVIR;
                drgvir_point = vtInfoList.get(i).getVirData();
                return true;
            }
        }
        return false;
    }

    /**
     * For each area in list order, loads its corners, type, bounds and outline into fields before
     * testing, so after a hit they describe that area. The delete icon is tested first, then
     * adjust, then rotate, then the interior.
     */
    private boolean traverseFbdList(ArrayList<ForbiddenInfo> fbdInfoList, int x, int y) {
        for (int j = 0; j < fbdInfoList.size(); j++) {
            int[] fbdpInfo = fbdInfoList.get(j).getFbdData();
            mLeft.set(fbdpInfo[0], fbdpInfo[1]);
            mTop.set(fbdpInfo[2], fbdpInfo[3]);
            mRight.set(fbdpInfo[4], fbdpInfo[5]);
            mBottom.set(fbdpInfo[6], fbdpInfo[7]);
            Rect delRect = fbdInfoList.get(j).getDelRect();
            Rect pulRect = fbdInfoList.get(j).getPulRect();
            Rect rotRect = fbdInfoList.get(j).getRotRect();
            remove_fbdindex = j;
            fbdType = fbdInfoList.get(j).getFbdType();
            mn = DataUtils.getMaxMin(fbdpInfo);
            jugPath = DataUtils.getPath(jugPath, fbdpInfo);

            if (delRect.contains(x, y)) {
                mode = DELFBD;
                return true;
            }
            if (pulRect.contains(x, y)) {
                mode = ADJFBD;
                doAdjustFb(fbdpInfo);
                return true;
            }
            if (rotRect.contains(x, y)) {
                mode = ROTFBD;

                // The rotation centre is the midpoint of the left and right corners, the centre of
                // the quadrilateral; for example left (100,100) and right (200,300) give
                // (150,200).
                rotCenterP.set((fbdpInfo[0] + fbdpInfo[4]) / 2, (fbdpInfo[1] + fbdpInfo[5]) / 2);
                centerP.set((fbdpInfo[0] + fbdpInfo[4]) / 2, (fbdpInfo[1] + fbdpInfo[5]) / 2);
                preMoveP.set(x, y);
                leftP.set(fbdpInfo[0], fbdpInfo[1]);
                topP.set(fbdpInfo[2], fbdpInfo[3]);
                rightP.set(fbdpInfo[4], fbdpInfo[5]);
                bottomP.set(fbdpInfo[6], fbdpInfo[7]);
                return true;
            }
            boolean compPathArea = compPathArea(x, y);
            if (compPathArea) {
                mode = DRGFBD;
                fbdRect = delRect;
                fbpRect = pulRect;
                fbrRect = rotRect;
                return true;
            }
        }
        return false;
    }

    /**
     * The region is first set to the bounds in mn, used as left, top, right, bottom, and then
     * reduced to the outline, so contains tests the true shape rather than its box.
     */
    private boolean compPathArea(int x, int y) {
        fbdRegion.set(mn[1], mn[3], mn[0], mn[2]);
        fbdRegion.setPath(jugPath, fbdRegion);
        return fbdRegion.contains(x, y);
    }

    /**
     * The left corner stays fixed while resizing. If the corners do not form an axis-aligned
     * rectangle in stored order, the slope of the left-to-top edge and the intercepts of that edge
     * and of its perpendicular through the left corner are kept for gettopbotPoint; otherwise adK
     * keeps its value.
     */
    private void doAdjustFb(int[] fbdpInfo) {
        adLeft.set(fbdpInfo[0], fbdpInfo[1]);
        if (fbdpInfo[0] != fbdpInfo[2] || fbdpInfo[1] != fbdpInfo[7] || fbdpInfo[3] != fbdpInfo[5] || fbdpInfo[4] != fbdpInfo[6]) {
            adTop.set(fbdpInfo[2], fbdpInfo[3]);
            adK = (adTop.y - adLeft.y) * 1.0 / (adTop.x - adLeft.x);
            adKInc = adLeft.y - adK * adLeft.x;
            adJInc = adLeft.y - (-1 / adK) * adLeft.x;
        }

    }

    /**
     * trsx and trsy are measured from the down point in map units, so every preview is drawn
     * relative to where the gesture began.
     */
    private void doVirtualActionMoveOperate(MotionEvent event) {
        matrix.getValues(values);  //获取数值
        PointF pointF = getMatrixValues(event);
        move_x = pointF.x;
        move_y = pointF.y;
        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);
        doMoveOperate(event);

    }


    private void doMoveOperate(MotionEvent event) {
        if (MapEditActivity901.isVirEdit || MapEditActivity901.isMopFbdEdit || MapEditActivity901.isOvaFbdEdit) {
            moveVirFbdOperete(vtInfoList, fbdInfoList, virMaxSize);
        } else if (MapEditActivity901.isPatEdit || MapEditActivity901.isPatNameEdit) {
            // In partition modes the map only pans after the finger moves more than 3 pixels,
            // which lets the up handler treat a shorter motion as a tap.
            if (DataUtils.distance2Point(event.getX(), event.getY(), startPoint.x, startPoint.y) > 3) {
                doDragOrZoom(event);
            }
        } else if (MapEditActivity901.isWhgEdit) {
            moveVirFbdOperete(vtInfoList, whgInfoList, 1);
        }


    }

    /**
     * With a hit and one finger, the first move removes adjusted or rotated items (dragged and
     * deleted ones left at down) and clears firstRemove, then updates preview state for the mode.
     * Without a hit, drawing begins once the finger is more than 20 map units from the start on
     * either axis and the list is below its cap.
     */
    private void moveVirFbdOperete(ArrayList<VirTualInfo> vtInfoList, ArrayList<ForbiddenInfo> fbdInfoList, int maxSize) {
        if (oneContains && !twoContains) {

            MyLog.e(TAG, "moveeeeee:" + firstRemove + "," + remove_fbdindex);
            //if delete or drage the virtual wall. remove this wall and reput the wall to list.
            if (firstRemove) {
                if (mode == ADJVIR) {
                    vtInfoList.remove(remove_virindex);
                    isRemoved = true;
                } else if (mode == DRGVIR || mode == DELVIR) {
                    isRemoved = true;
                }
                if (mode == ADJFBD || mode == ROTFBD) {
                    fbdInfoList.remove(remove_fbdindex);

                    isRemoved = true;

                } else if (mode == DRGFBD || mode == DELFBD) {

                    isRemoved = true;

                }
                if (isRemoved) {
                    firstRemove = false;
                }
            }

            if (mode == DRGVIR) {//draging virtual network
                newVirP[0] = drgvir_point[0] + trsx;
                newVirP[1] = drgvir_point[1] + trsy;
                newVirP[2] = drgvir_point[2] + trsx;
                newVirP[3] = drgvir_point[3] + trsy;
                invalidate();
            } else if (mode == ADJVIR) {//adjust virtual network
                int vx = adjvir_point[0];
                int vy = adjvir_point[1];

                float distanceXV = Math.abs(vx - move_x);
                float distanceYV = Math.abs(vy - move_y);
                double dis = Math.sqrt(distanceXV * distanceXV + distanceYV * distanceYV);
                // When the finger comes within 20 map units of the fixed end, the end point is
                // replaced by the point DataUtils.getRadiusPoint returns for the anchor and
                // finger.
                if (dis < 20) {

                    PointF pointF = DataUtils.getRadiusPoint(vx, vy, (int) move_x, (int) move_y);
                    move_x = pointF.x;
                    move_y = pointF.y;
                    MyLog.e(TAG, "dfddfdfdf move:" + dis + "<->" + move_x + "<->" + move_y);
                }
                invalidate();

            } else if (mode == DELVIR) {
                invalidate();

            } else if (mode == DRGFBD) {
                confirmDRect(mvdRect, fbdRect);
                confirmDRect(mvpRect, fbpRect);
                confirmDRect(mvrRect, fbrRect);
                invalidate();
            } else if (mode == ADJFBD) {
                int fx = adLeft.x;
                int fy = adLeft.y;

                float distanceXF = Math.abs(fx - move_x);
                float distanceYF = Math.abs(fy - move_y);

                double disF = Math.sqrt(distanceXF * distanceXF + distanceYF * distanceYF);
                if (disF < 20) {
                    PointF pointF = DataUtils.getRadiusPoint(fx, fy, (int) move_x, (int) move_y);
                    move_x = pointF.x;
                    move_y = pointF.y;
                    if (adK != 0) {
                        gettopbotPoint();
                    }
                } else {
                    if (adK != 0) {
                        gettopbotPoint();
                    }
                }
                invalidate();

            } else if (mode == DELFBD) {
                invalidate();

            } else if (mode == ROTFBD) {
                curMoveP.set(move_x, move_y);
                // The angle is measured from the down point to the finger about the centre, and
                // the original corners are rotated by it each time, so it is the total since the
                // down event, not a step.
                float theta = DataUtils.getDegree(rotCenterP, preMoveP, curMoveP);
                rotLeft = SettingUtils.obtainRoationPoint(centerP, leftP, theta);
                rotTop = SettingUtils.obtainRoationPoint(centerP, topP, theta);
                rotRight = SettingUtils.obtainRoationPoint(centerP, rightP, theta);
                rotBottom = SettingUtils.obtainRoationPoint(centerP, bottomP, theta);
                invalidate();

            }
        } else if (!oneContains && !twoContains) {//Draw virtual and forbidden network.
            if (MapEditActivity901.isVirEdit) {
                if (vtInfoList.size() >= maxSize) {
                    return;
                }
                if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                    mode = DRAWVIR;
                    invalidate();

                }
            } else if (MapEditActivity901.isMopFbdEdit || MapEditActivity901.isOvaFbdEdit
                    || MapEditActivity901.isWhgEdit) {
                if (fbdInfoList.size() >= maxSize) {
                    return;
                }
                if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                    mode = DRAWFBD;
                    invalidate();
                }
            }
        }
    }

    /**
     * Intersects the edge line through the left corner with the perpendicular through the finger
     * to get the top corner, and the perpendicular through the left corner with the parallel
     * through the finger to get the bottom corner. For adK 1, left (0,0) and finger (10,0), top is
     * (5,5) and bottom is (5,-5).
     */
    private void gettopbotPoint() {
        double serK = -1 / adK;
        double serKInc = move_y - serK * move_x;
        double serJInc = move_y - adK * move_x;
        mvtopx = (adKInc - serKInc) / (serK - adK);
        mvtopy = serK * mvtopx + serKInc;
        mvbtmx = (adJInc - serJInc) / (adK - serK);
        mvbtmy = adK * mvbtmx + serJInc;
    }


    /**
     * Fills the outline built by DataUtils.getPath, then draws the four edges as point pairs:
     * left-top, top-right, right-bottom, bottom-left. The oval type outlines with paint_stroke;
     * the other types reuse their fill paint.
     */
    private void drawUnifyFbdPath(int lx, int ly, int tx, int ty, int rx, int ry, int bx, int by, int fbdType) {

        int[] maxmin = {lx, ly, tx, ty, rx, ry, bx, by};
        fbdPath = DataUtils.getPath(fbdPath, maxmin);
        float[] pof = {lx, ly, tx, ty, tx, ty, rx, ry, rx, ry,
                bx, by, bx, by, lx, ly};

        if (fbdType == OVAFBD) {
            mCanvas.drawPath(fbdPath, paint_ovafbd);
            mCanvas.drawLines(pof, paint_stroke);
        } else if (fbdType == MOPFBD) {
            mCanvas.drawPath(fbdPath, paint_mopfbd);
            mCanvas.drawLines(pof, paint_mopfbd);
        } else if (fbdType == WHGFBD) {
            mCanvas.drawPath(fbdPath, paint_whgfbd);
            mCanvas.drawLines(pof, paint_whgfbd);
        }

    }


    /**
     * Writes an offset copy into the preview rect, leaving the stored rect unchanged until
     * release.
     */
    private void confirmDRect(Rect wrRect, Rect rect) {
        wrRect.left = rect.left + trsx;
        wrRect.top = rect.top + trsy;
        wrRect.right = rect.right + trsx;
        wrRect.bottom = rect.bottom + trsy;
    }


    /**
     * Centred on the point with integer halves, so picW 25 gives a rect from x - 12 to x + 12.
     */
    private Rect getDstRect(int x, int y) {
        return new Rect((int) (x - picW / 2), (int) (y - picH / 2), (int) (x + picW / 2), (int) (y + picH / 2));
    }

    /**
     * Static twin of getDstRect, used when hit rects are saved, so the touchable area matches the
     * icon size at the zoom in effect when the item was stored.
     */
    private static Rect getSaveRect(int x, int y) {
        return new Rect((int) (x - picW / 2), (int) (y - picH / 2), (int) (x + picW / 2), (int) (y + picH / 2));
    }

    private Rect getDstRects(int x, int y) {
        return new Rect((int) (x - chgWidth / 2), (int) (y - chgHeight / 2), (int) (x + chgWidth / 2), (int) (y + chgHeight / 2));
    }

    /**
     * The total offset from the down point is passed as ints, while the release point keeps its
     * fraction for the distance checks.
     */
    private void doVirtualActionUpOperate(MotionEvent event) {
        matrix.getValues(values);  //获取数值
        PointF pointF = getMatrixValues(event);
        end_x = pointF.x;
        end_y = pointF.y;
        MyLog.e(TAG, "action up===:" + end_x + "," + end_y + "<-->" + event.getX() + "," + event.getY());
        doUpOperate((int) (end_x - start_x), (int) (end_y - start_y), end_x, end_y, event);

    }

    private void doUpOperate(int jx, int jy, float end_x, float end_y, MotionEvent event) {
        if (MapEditActivity901.isVirEdit || MapEditActivity901.isMopFbdEdit || MapEditActivity901.isOvaFbdEdit) {
            upVirFbdOperate(fbdInfoList, virMaxSize, jx, jy, end_x, end_y);
        } else if (MapEditActivity901.isPatEdit || MapEditActivity901.isPatNameEdit) {
            // A release within 3 pixels of the down point counts as a tap: it toggles a room in
            // partition edit or picks the room to name.
            if (DataUtils.distance2Point(event.getX(), event.getY(), startPoint.x, startPoint.y) < 3) {
                if (MapEditActivity901.isPatEdit) {
                    changeMapRoomColorPat();
                } else if (MapEditActivity901.isPatNameEdit) {
                    changeMapRoomColorName();
                }
            }
        } else if (MapEditActivity901.isWhgEdit) {
            upVirFbdOperate(whgInfoList, 1, jx, jy, end_x, end_y);
        }
        invalidate();
    }

    /**
     * Coordinates outside the bitmap are rejected because getPixel throws there. The pixel colour
     * is matched against the current room paints. A room still at its base colour switches to the
     * selected colour and is flagged true; otherwise it is restored and flagged false. Paint key k
     * maps to room id k + 10, and key 1 maps to whichever of 2 or 11 is stored.
     */
    private void changeMapRoomColorPat() {
        if (start_x < 0 || start_y < 0
                || start_x >= bitmap_mapid.getWidth() || start_y >= bitmap_mapid.getHeight()) {
            return;
        }


        int touch_color = bitmap_mapid.getPixel((int) start_x, (int) start_y);
        for (Map.Entry<Integer, Paint> entry : drawHm.entrySet()) {

            int key = entry.getKey();
            Paint value1 = entry.getValue();
            if (touch_color == value1.getColor()) {
                Paint value = hm.get(key);
                Paint hmPaint = hms.get(key);
                if (touch_color == value.getColor()) {
                    value1.setColor(hmPaint.getColor());
                    if (key == 1) {
                        if (rmidHm.containsKey(2)) {
                            rmidHm.put(2, true);
                        } else {
                            if (rmidHm.containsKey(11)) {
                                rmidHm.put(11, true);
                            }
                        }
                    } else {
                        rmidHm.put(key + 10, true);
                    }


                } else {
                    value1.setColor(value.getColor());
                    if (key == 1) {
                        if (rmidHm.containsKey(2)) {
                            rmidHm.put(2, false);
                        } else {
                            if (rmidHm.containsKey(11)) {
                                rmidHm.put(11, false);
                            }
                        }
                    } else {
                        rmidHm.put(key + 10, false);
                    }

                }
            }

        }


    }

    /**
     * Highlights the room under the tap, restores every other room to its base colour, and posts
     * the room id (key + 10) with the release point, whose y is flipped by 1500 - y to match
     * stored label coordinates.
     */
    private void changeMapRoomColorName() {
        if (start_x < 0 || start_y < 0
                || start_x >= bitmap_mapid.getWidth() || start_y >= bitmap_mapid.getHeight()) {
            return;
        }
        int touch_color = bitmap_mapid.getPixel((int) start_x, (int) start_y);
        keyP = new int[]{(int) end_x, (int) (1500 - end_y)};
        MyLog.e(TAG, "test room name touch up:" + (int) end_x + "," + ((int) end_y));
        for (Map.Entry<Integer, Paint> entry : drawHm.entrySet()) {
            int key = entry.getKey();
            Paint value1 = entry.getValue();

            if (touch_color == value1.getColor()) {
                Paint hmPaint = hms.get(key);
                value1.setColor(hmPaint.getColor());


                info.setIdkey(key + 10);
                info.setPresscoordinate(keyP);
                EventBus.getDefault().post(info);
            } else {
                Paint value = hm.get(key);
                value1.setColor(value.getColor());


            }

        }

    }

    /**
     * An edited item is rebuilt as a new object and appended, so it moves to the end of its list.
     * A hit that was neither dragged nor moved ends in the else branch: a deleted item is already
     * gone from the down event, while an adjust or rotate tap leaves the item in place, since
     * nothing was removed.
     */
    private void upVirFbdOperate(ArrayList<ForbiddenInfo> fbdInfoList, int maxSize, int jx, int jy, float end_x, float end_y) {
        if (oneContains) {
            if (isRemoved || mode == DRGVIR || mode == DRGFBD) {
                if (mode == DRGVIR) {
                    drgvir_point[0] = drgvir_point[0] + jx;
                    drgvir_point[1] = drgvir_point[1] + jy;
                    drgvir_point[2] = drgvir_point[2] + jx;
                    drgvir_point[3] = drgvir_point[3] + jy;
                    virtualUniStep(drgvir_point);
                } else if (mode == ADJVIR) {
                    // A release within 20 map units of the fixed end keeps the end point adjusted
                    // during the move; otherwise the raw release point becomes the new end.
                    float distanceX = Math.abs(adjvir_point[0] - end_x);
                    float distanceY = Math.abs(adjvir_point[1] - end_y);
                    float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                    if (distance < 20) {
                        adjvir_point[2] = (int) move_x;
                        adjvir_point[3] = (int) move_y;
                    } else {
                        adjvir_point[2] = (int) end_x;
                        adjvir_point[3] = (int) end_y;
                    }
                    virtualUniStep(adjvir_point);
                } else if (mode == DELVIR) {
                    mode = NONE;
                } else if (mode == DRGFBD) {
                    ForbiddenInfo fbd = new ForbiddenInfo();
                    int[] dps = {mLeft.x + jx, mLeft.y + jy, mTop.x + jx, mTop.y + jy,
                            mRight.x + jx, mRight.y + jy, mBottom.x + jx, mBottom.y + jy};
                    fbd.setFbdData(dps);
                    fbd.setNewAdd(true);
                    fbd.setModifyed(true);
                    fbd.setFbdType(fbdType);
                    // The removed area's own icon rects are shifted by the release offset and
                    // attached to the new area, rather than being created again.
                    rAddDRectToMap(fbdRect);
                    rAddDRectToMap(fbpRect);
                    rAddDRectToMap(fbrRect);
                    fbd.setDelRect(fbdRect);
                    fbd.setPulRect(fbpRect);
                    fbd.setRotRect(fbrRect);
                    judgeForbiddenWithHostAndCharge(dps);
                    fbdInfoList.add(fbd);
                    mode = NONE;
                } else if (mode == ADJFBD) {
                    float distanceXF = Math.abs(adLeft.x - end_x);
                    float distanceYF = Math.abs(adLeft.y - end_y);
                    double disF = Math.sqrt(distanceXF * distanceXF + distanceYF * distanceYF);
                    ForbiddenInfo fbd = new ForbiddenInfo();

                    if (disF < 20) {
                        if (adK == 0) {

                            int[] dps = {adLeft.x, adLeft.y, adLeft.x, (int) move_y,
                                    (int) move_x, (int) move_y, (int) move_x, adLeft.y};

                            addFbdNoadk(fbd, dps);
                        } else {

                            int[] dps = {adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy,
                                    (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy};
                            addFbdNoadk(fbd, dps);
                            // adK is reset after a rotated resize, so the next adjust counts as
                            // axis-aligned unless doAdjustFb sets it again.
                            adK = 0;
                        }


                    } else {
                        if (adK == 0) {
                            int[] dps = {adLeft.x, adLeft.y, adLeft.x, (int) end_y,
                                    (int) end_x, (int) end_y, (int) end_x, adLeft.y};

                            addFbdNoadk(fbd, dps);
                        } else {
                            int[] dps = {adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy,
                                    (int) end_x, (int) end_y, (int) mvbtmx, (int) mvbtmy};
                            addFbdNoadk(fbd, dps);
                            adK = 0;
                        }
                    }
                    fbdInfoList.add(fbd);
                    mode = NONE;
                } else if (mode == DELFBD) {
                    mode = NONE;
                } else if (mode == ROTFBD) {
                    ForbiddenInfo fbd = new ForbiddenInfo();
                    int[] dps = {rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y};
                    fbd.setFbdData(dps);
                    fbd.setNewAdd(true);
                    fbd.setModifyed(true);
                    fbd.setFbdType(fbdType);

                    saveForbidenPicRect(dps, fbd);

                    judgeForbiddenWithHostAndCharge(dps);
                    fbdInfoList.add(fbd);
                    mode = NONE;
                }

                if (isRemoved) {
                    isRemoved = false;
                }


                return;
            } else {
                adK = 0;
                return;
            }

        } else if (!oneContains && !twoContains) {
            if (MapEditActivity901.isVirEdit) {
                // A new wall runs from the down point to the release point, and a new area is the
                // axis-aligned box of those points. Start (100,100) and end (150,130) pass the
                // 20-unit check and give the area {100,100,100,130,150,130,150,100}.
                virPoint = new int[]{(int) start_x, (int) start_y, (int) end_x, (int) end_y};
                if (vtInfoList.size() >= maxSize) {
                    return;
                }
                if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20) {
                    addVirtualToList(virPoint);
                }
            } else if (MapEditActivity901.isMopFbdEdit || MapEditActivity901.isOvaFbdEdit
                    || MapEditActivity901.isWhgEdit) {
                fbdPoint = new int[]{(int) start_x, (int) start_y, (int) start_x, (int) end_y,
                        (int) end_x, (int) end_y, (int) end_x, (int) start_y};
                if (fbdInfoList.size() >= maxSize) {
                    return;
                }
                if (Math.abs(end_x - start_x) > 20 || Math.abs(end_y - start_y) > 20) {

                    addForbiddenToList(fbdInfoList, fbdPoint);
                }
            }
        }


    }

    /**
     * Uses the fbdType kept from the hit test, so the resized area keeps its type.
     */
    private void addFbdNoadk(ForbiddenInfo fbd, int[] dps) {
        fbd.setFbdData(dps);
        fbd.setModifyed(true);
        fbd.setNewAdd(true);
        fbd.setFbdType(fbdType);
        saveForbidenPicRect(dps, fbd);
        judgeForbiddenWithHostAndCharge(dps);

    }

    /**
     * Warns about overlap with the host or charger but adds the wall anyway, with its icons placed
     * at the new end points.
     */
    private void virtualUniStep(int[] jdi) {
        judgeVirtualWithHostAndCharge(jdi[0], jdi[1], jdi[2], jdi[3]);
        VirTualInfo vt = new VirTualInfo();
        vt.setModifyed(true);
        vt.setNewAdd(true);
        vt.setVirData(jdi);
        saveRects(jdi, vt);
        vtInfoList.add(vt);
        mode = NONE;
    }

    /**
     * Delete icon at the first end and adjust icon at the second end, matching where the icons are
     * drawn.
     */
    public static void saveRects(int[] virPoint, VirTualInfo vt) {
        int dx = virPoint[0];
        int dy = virPoint[1];
        vt.setPulRect(getSaveRect(virPoint[2], virPoint[3]));
        vt.setDelRect(getSaveRect(dx, dy));
    }

    private void addVirtualToList(int[] vir) {
        judgeVirtualWithHostAndCharge(vir[0], vir[1], vir[2], vir[3]);
        VirTualInfo vt = new VirTualInfo();
        vt.setNewAdd(true);
        vt.setModifyed(true);
        vt.setVirData(vir);
        saveRects(vir, vt);

        vtInfoList.add(vt);
    }


    /**
     * Fills the fbdInfo created on the down event, which already carries the type chosen by the
     * edit mode.
     */
    private void addForbiddenToList(ArrayList<ForbiddenInfo> fbdInfoList, int[] fbd) {
        judgeForbiddenWithHostAndCharge(fbd);
        fbdInfo.setFbdData(fbd);
        fbdInfo.setModifyed(true);
        fbdInfo.setNewAdd(true);
        saveForbidenPicRect(fbd, fbdInfo);
        fbdInfoList.add(fbdInfo);
    }


    /**
     * Shifts a rect in place by the whole release offset from the down point.
     */
    private void rAddDRectToMap(Rect wrRect) {
        wrRect.left = wrRect.left + (int) (end_x - start_x);
        wrRect.top = wrRect.top + (int) (end_y - start_y);
        wrRect.right = wrRect.right + (int) (end_x - start_x);
        wrRect.bottom = wrRect.bottom + (int) (end_y - start_y);
    }

    /**
     * Hit rects at the left, right and bottom corners, in the same spots drawFbdSmallPic draws the
     * icons.
     */
    public static void saveForbidenPicRect(int[] fbd, ForbiddenInfo fi) {
        fi.setDelRect(getSaveRect(fbd[0], fbd[1]));
        fi.setPulRect(getSaveRect(fbd[4], fbd[5]));
        fi.setRotRect(getSaveRect(fbd[6], fbd[7]));
    }


    /**
     * Codes 1 and 2 from DataUtils select a toast only; the caller goes on to store the wall
     * either way.
     */
    public void judgeVirtualWithHostAndCharge(int x1, int y1, int x2, int y2) {
        int type = DataUtils.judgeVirAndHostCharge(x1, y1, x2, y2, mhostP, mchargeP);
        if (type == 1) {
            ToastUtils.showToast(context, context.getString(R.string.host_in_virtual));
        } else if (type == 2) {
            ToastUtils.showToast(context, context.getString(R.string.charge_in_virtual));
        }
    }

    /**
     * Codes 1 to 4 select among the host or charger being inside or close to the area; the area is
     * still stored.
     */
    private void judgeForbiddenWithHostAndCharge(int[] fbdPointInfo) {
        int type = DataUtils.judgeFbdAndHostCharge(fbdPointInfo, mhostP, mchargeP, hostPH, chargePH);
        if (type == 1) {
            ToastUtils.showToast(context, context.getString(R.string.host_in_forbidden));
        } else if (type == 2) {
            ToastUtils.showToast(context, context.getString(R.string.charg_in_forbidden));
        } else if (type == 3) {
            ToastUtils.showToast(context, context.getString(R.string.host_close_forbidden));
        } else if (type == 4) {
            ToastUtils.showToast(context, context.getString(R.string.charge_close_forbidden));
        }
    }


    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    PointF midPoint;

    /**
     * A pinch only starts when the fingers are more than 10 pixels apart, which avoids a ratio
     * against a tiny starting spacing.
     */
    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        if (oriDis > 10f) {
            //获得两个手指的中间点
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    /**
     * The pan is divided by curScale because the matrix translates before scaling; at scale 2 a
     * 100-pixel swipe moves the map by 50 units. The zoom is current spacing over starting spacing
     * times the base scale: 300 / 200 at base 1 gives 1.5, clamped to 0.1 through 10.
     */
    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            drgx = (event.getX() - startPoint.x) / curScale + dx;
            drgy = (event.getY() - startPoint.y) / curScale + dy;

            MyLog.e(TAG, "Draging===:" + drgx + "," + drgy + "<->" + dx + "," + dy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:" + "<->" + curScale);
            float distance = DataUtils.distance(event);
            if (distance > 10f) {
                curScale = distance / oriDis * orgScale;
                if (curScale >= maxScale) {
                    curScale = maxScale;
                }
                if (curScale <= minScale) {
                    curScale = minScale;
                }
                invalidate();
            }
        }
    }

    //获取触摸点在地图上的x,y坐标
    private PointF getMatrixValues(MotionEvent event) {
        float x, y;

        x = event.getX();
        y = event.getY();
        //减去x轴平移后按缩放还原
        float x0 = (x - (values[2])) / values[0];
        //减去y轴平移后按缩放还原
        float y0 = (y - (values[5])) / values[0];
        PointF pointF = new PointF(x0, y0);

        return pointF;
    }


    /**
     * Draws the delete icon at the first point and the adjust icon at the second, each sized by
     * getDstRect.
     */
    private void drawVirSmallPic(int dx, int dy, int px, int py) {
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(dx, dy), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(px, py), null);
    }


    /**
     * Draws the delete icon at the first point, the adjust icon at the second and the rotate icon
     * at the third, each sized by getDstRect.
     */
    private void drawFbdSmallPic(int dx, int dy, int px, int py, int rx, int ry) {

        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(dx, dy), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(px, py), null);
        mCanvas.drawBitmap(rot_bitmap, srcRect, getDstRect(rx, ry), null);

    }

    /**
     * Replaces the room paints with freshly built ones and clears every selected flag while
     * keeping the room ids, then redraws so the layer is rebuilt with base colours.
     */
    public void resetPatitionMapData() {
        drawHm.clear();
        drawHm = DisplayUtil.getdrPainthm(context);
        for (Map.Entry<Integer, Boolean> entry : rmidHm.entrySet()) {

            int key = entry.getKey();
            rmidHm.put(key, false);
        }

        invalidate();


    }

    /**
     * Returns true as soon as any room id is flagged selected.
     */
    public boolean isExistCheckRoom() {
        for (Map.Entry<Integer, Boolean> entry : MapEditView901.rmidHm.entrySet()) {
            boolean value = entry.getValue();
            if (value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the layer data and key points, builds 10-unit circles around the host and charger for
     * the area overlap test, and fits the larger map side to the view width. Width 1080 with a 300
     * by 200 map gives 3.6. A zero span keeps the old scale, a width still 0 gives 0 and is raised
     * to 0.5, and the result is clamped to 0.5 through 5.
     */
    public void setEditData(byte[] patDatas, byte[] slamData, PointF mp, Point p, Point mp1, int mmaxx, int mminx, int mmaxy, int mminy) {
        mapidBytes = null;
        slamBytes = null;
        this.mapidBytes = patDatas;
        this.slamBytes = slamData;
        mcenterP = mp;
        mchargeP = p;
        mhostP = mp1;
        hostPH.reset();
        hostPH.addCircle(mhostP.x, mhostP.y, 10, Path.Direction.CW);
        chargePH.reset();
        chargePH.addCircle(mchargeP.x, mchargeP.y, 10, Path.Direction.CW);

        int mapWidth = mmaxx - mminx;
        int mapHeight = mmaxy - mminy;
        if (mapWidth != 0 && mapHeight != 0) {
            int side = mapWidth > mapHeight ? mapWidth : mapHeight;

            curScale = (float) (width * 1.0 / side);
        }


        if (curScale >= 5) {
            curScale = 5;
        }
        if (curScale <= 0.5f) {
            curScale = 0.5f;
        }

        // orgScale is synced so that the next pinch starts from the fitted scale.
        orgScale = curScale;
    }

    /**
     * Replaces the shared label map, which onDraw reads on every frame.
     */
    public static void setRoomName(HashMap<Integer, RoomNameInfo> roomName) {
        nameList = roomName;
    }
}
