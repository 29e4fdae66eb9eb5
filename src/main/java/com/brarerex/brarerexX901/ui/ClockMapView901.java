/*
 * Renders a run-length encoded grid map into a 1500×1500 bitmap and lets the user pan and
 * pinch-zoom it, pick rooms by tapping, or draw and edit one quadrilateral area over it. onTouch
 * routes each gesture by the static flags of CheckAreaActivity901: default mode pans and zooms,
 * room mode pans on moves over 3 px and toggles a room's colour on a tap, and area mode runs a
 * down/move/up sequence that grabs, deletes, moves, resizes, rotates or creates a shape in
 * CheckAreaActivity901.realWhgInfo. onDraw rebuilds the map bitmap from slamBytes each frame,
 * applies the shared pan offset and scale, then draws the area, its handle icons, and the enabled
 * entries of vtInfoList and fbdInfoList. Pan offset, scale, view size and map data live in static
 * fields, so setEditData can set them before the view is drawn and other code reads them directly.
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
import android.view.MotionEvent;
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.CheckAreaActivity901;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The view registers itself as its own OnTouchListener, and onTouch always returns true, so it
 * consumes every touch it receives.
 */
public class ClockMapView901 extends View implements View.OnTouchListener {
    private final String TAG = ClockMapView901.class.getSimpleName();
    /**
     * Gesture modes held in mode: NONE, DRAG and ZOOM steer map navigation, the others mark what
     * an area-edit gesture is doing; DRAWFBD is chosen while a new shape is being dragged out.
     */
    public static final int NONE = 1;// 初始状态
    public static final int DRAG = 2;// 拖动
    public static final int ZOOM = 3;// 缩放
    public static final int DRAWFBD = 5;
    static final int DELFBD = 11;
    static final int ADJFBD = 10;
    static final int DRGFBD = 9;
    static final int ROTFBD = 12;
    /**
     * Finger offset from the down point in map units during an area gesture, recomputed on each
     * move; the drag preview shifts shape corners and icon rects by it.
     */
    int trsx, trsy;
    /**
     * Accumulated pan offset in map units, added to the translation in onDraw; static so other
     * code shares the same view position.
     */
    public static float drgx = 0f;
    public static float drgy = 0f;
    /**
     * Pan offset at the end of the previous drag, copied from drgx/drgy on ACTION_UP so the next
     * drag continues from it.
     */
    private float dx = 0;
    private float dy = 0;
    private Path fbdPath;
    private Paint paint_slam;
    private Paint paint_1;
    private Paint paint_2;
    private Paint cvPaint;
    private Paint paint_virtual;
    private Paint paint_ovafbd;
    private Paint paint_mopfbd;
    private Paint paint_whg;
    private Paint paint_stroke;
    private Context context;
    private Bitmap bitmap_slam;
    private Canvas canvas_slam;
    private Canvas mCanvas;
    /**
     * matrix maps map coordinates to screen pixels and is rebuilt in onDraw; its values are read
     * back into currentValues to convert touches, so touches use the transform of the last frame
     * drawn. matrixs only scales the delete icon to measure the handle size.
     */
    private Matrix matrix = new Matrix();
    private Matrix matrixs = new Matrix();
    float currentValues[] = new float[9];
    /**
     * orgScale is the scale at the start of a pinch; curScale is the live scale, clamped to
     * minScale..10 while pinching and to minScale..3 by setEditData.
     */
    public static float orgScale = 1f;
    public static float curScale = 1f;
    public static float minScale = 0.5f;
    /**
     * View size, captured by the first onDraw that finds it still zero; setEditData reads it to
     * fit the map, so a call before the first draw sees zero.
     */
    public static int width;
    public static int height;
    /**
     * Computed top and bottom corners of a rotated shape being resized, in map coordinates.
     */
    private double mvtopx, mvtopy, mvbtmx, mvbtmy;
    private int fbdType;
    /**
     * True from an ACTION_DOWN that grabbed a shape until the first move removes it from the list,
     * so removal happens once per gesture.
     */
    private boolean firstRemove;
    private static Bitmap chb_bitmap;
    private Bitmap del_bitmap;
    private Bitmap pul_bitmap;
    private Bitmap rot_bitmap;
    /**
     * Size in map units of a handle icon at the current scale, set by setpicMatrixs each frame;
     * getDstRect and getSaveRect build icon rects from it.
     */
    private static int picWidth;
    private static int picHeight;
    public static int safedis = 25;
    public static ArrayList<VirTualInfo> vtInfoList;
    public static ArrayList<ForbiddenInfo> fbdInfoList;
    public static ArrayList<ForbiddenInfo> whgInfoList;
    /**
     * oneContains: the down touch hit an existing shape or one of its icons. twoContains: a second
     * finger went down, which turns the gesture into a zoom and blocks shape editing until
     * ACTION_UP resets both.
     */
    private boolean oneContains;
    private boolean twoContains;
    PointF midPoint;
    PointF startPoint;
    PointF rotCenterP;
    PointF preMoveP;
    PointF curMoveP;
    /**
     * Map point placed at the view centre when the pan offset is zero.
     */
    public static PointF rectMid;
    /**
     * Finger spacing when the pinch began; the zoom ratio divides by it.
     */
    float oriDis = 1f;
    int mode = 0;

    /**
     * Shape type codes stored in ForbiddenInfo; drawUnifyFbdPath picks its paints from them, and
     * shapes created here are always WHGFBD.
     */
    private int OVAFBD = 0;
    private int MOPFBD = 1;
    private int WHGFBD = 2;
    private int[] fbdPoint;
    /**
     * Corners of the grabbed shape, filled by traverseFbdList and read by compPathArea, the drag
     * preview and the drag result. Each shape is stored as eight ints: left x,y, top x,y, right
     * x,y, bottom x,y.
     */
    private Point mLeft;
    private Point mTop;
    private Point mRight;
    private Point mBottom;
    /**
     * Fixed left corner and its neighbour during a resize.
     */
    private Point adLeft;
    private Point adTop;
    /**
     * Rotation pivot and the original corners of the shape being rotated; rotated copies go into
     * rotLeft..rotBottom.
     */
    private Point centerP;
    private Point leftP;
    private Point topP;
    private Point rightP;
    private Point bottomP;
    private Point rotLeft;
    private Point rotTop;
    private Point rotRight;
    private Point rotBottom;
    /**
     * Delete, adjust and rotate icon rects of the shape being dragged; mvdRect, mvpRect and
     * mvrRect hold their shifted copies for the preview.
     */
    private Rect fbdRect;
    private Rect fbpRect;
    private Rect fbrRect;

    private Rect mvpRect;
    private Rect mvdRect;
    private Rect mvrRect;
    /**
     * Resize geometry for a rotated shape: adK is the slope of the left-to-top edge, adKInc that
     * edge's intercept, adJInc the intercept of the perpendicular edge through the left corner;
     * adK is 0 for an axis-aligned shape.
     */
    double adK, adKInc, adJInc;

    /**
     * Entry prepared on a down with an empty list and filled in on ACTION_UP when a new shape is
     * drawn.
     */
    private ForbiddenInfo fbdInfo;
    /**
     * drawHm holds the paints the map is drawn with, keyed by room key; hm and hms hold the two
     * colours a room toggles between when tapped.
     */
    public static HashMap<Integer, Paint> drawHm;
    private HashMap<Integer, Paint> hm;
    private HashMap<Integer, Paint> hms;

    /**
     * Write cursor into the map bitmap while decoding slamBytes; reset to 0 after each pass.
     */
    int x = 0;
    int y = 0;
    private float start_x;
    private float start_y;
    private float move_x;
    private float move_y;
    private float end_x;
    private float end_y;
    /**
     * Set once the grabbed shape has been taken out of the list (or deleted), so ACTION_UP knows
     * to add its edited copy back.
     */
    private boolean isRemoved;
    private int remove_fbdindex;
    /**
     * Map as triplets: one code byte and a two-byte run length, decoded by drawSlamBytes.
     */
    public static byte[] slamBytes;
    private Paint drBitPaint;
    /**
     * Source rect of the delete icon, reused for all three handle icons.
     */
    private Rect srcRect;

    /**
     * init must run before the first draw or touch, since onDraw and the touch handlers
     * dereference the points, rects, lists and bitmaps it creates.
     */
    public ClockMapView901(Context context) {
        super(context);
        this.context = context;
        init();
        initPaint();
        setOnTouchListener(this);
    }

    /**
     * Each new view replaces the static lists, so entries added through a previous instance are
     * dropped.
     */
    private void init() {
        fbdPath = new Path();
        rectMid = new PointF();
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
        whgInfoList = new ArrayList<>();
        vtInfoList = new ArrayList<>();
        fbdInfoList = new ArrayList<>();
        drBitPaint = new Paint();
        drBitPaint.setFilterBitmap(false);
        drBitPaint.setAntiAlias(false);
        // Fixed 1500×1500 map canvas from the Glide pool; it is drawn at 0,0 under the map
        // transform, so map coordinates equal its pixel coordinates.
        bitmap_slam = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_slam = new Canvas(bitmap_slam);
        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        rot_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rotate);
        srcRect = new Rect(0, 0, del_bitmap.getWidth(), del_bitmap.getHeight());
    }

    private void initPaint() {
        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_f2));
        paint_virtual = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_virtual.setStrokeWidth(2f);
        paint_ovafbd = DisplayUtil.getFbdPaint();
        paint_mopfbd = DisplayUtil.getFbdPaints();
        paint_whg = DisplayUtil.getWhgPaint();
        paint_stroke = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_stroke.setStrokeWidth(1f);
        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));
        paint_2 = DisplayUtil.getMapPaint(getResources().getColor(R.color.notclean_color));
        drawHm = DisplayUtil.getdrPainthm(context);
        hm = DisplayUtil.getdrPainthm(context);
        hms = DisplayUtil.getPainthms(context);
    }

    /**
     * Scales the delete icon by 1/scale, limited to 0.1..0.3, only to learn the handle size in map
     * units; only the scaled bitmap's dimensions are kept. At curScale 2, 0.5 is clamped to 0.3;
     * at 5 it is 0.2, so a 100 px icon spans 20 map units and shows as 100 px on screen.
     */
    private void setpicMatrixs(float scale) {
        float ss = 1.0f / scale;
        if (ss > 0.3f) {
            ss = 0.3f;
        }
        if (ss < 0.1f) {
            ss = 0.1f;
        }

        matrixs.reset();
        matrixs.postScale(ss, ss);
        Bitmap bitmaps = Bitmap.createBitmap(del_bitmap, 0, 0, del_bitmap.getWidth(),
                del_bitmap.getHeight(), matrixs, true);
        picWidth = bitmaps.getWidth();
        picHeight = bitmaps.getHeight();
        MyLog.e(TAG, "setpicMatrixs===:" + scale + "," + ss + "<->" + picWidth
                + "," + picHeight);
    }

    /**
     * Clears both canvases and fills the background before setting the map transform; everything
     * drawn after concat is in map coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        if (width == 0 || height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(cvPaint);
        // Translation is applied before scaling, so drgx/drgy are in map units. With a 1080 px
        // wide view, rectMid.x 500 and drgx 0, x shifts by 40, placing rectMid at the centre;
        // postScale about the centre then keeps it there.
        matrix.reset();
        matrix.postTranslate(width / 2 - rectMid.x + drgx, height / 2
                - rectMid.y + drgy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);
        // Must run before any icon is drawn so picWidth/picHeight match this frame's scale.
        setpicMatrixs(curScale);
        drawMap();
        if (CheckAreaActivity901.isDrawArea) {
            onDrawUnifyVirFbd();
        }
        MyLog.e(TAG, "test clock onDraw===:" + CheckAreaActivity901.isDrawArea + ","
                + CheckAreaActivity901.realWhgInfo.size());
        if (CheckAreaActivity901.isDrawArea) {
            // Icons are drawn only for entries flagged new; the flag is cleared in this same pass
            // when no gesture is running, so later frames show the bare shape.
            if (CheckAreaActivity901.realWhgInfo.size() > 0) {
                int whgSize = CheckAreaActivity901.realWhgInfo.size();
                for (int i = 0; i < whgSize; i++) {
                    ForbiddenInfo forbiddenInfo = CheckAreaActivity901.realWhgInfo.get(i);
                    int[] xyPoint = forbiddenInfo.getFbdData();
                    drawUnifyFbdPath(xyPoint[0], xyPoint[1], xyPoint[2],
                            xyPoint[3], xyPoint[4], xyPoint[5],
                            xyPoint[6], xyPoint[7], forbiddenInfo.getFbdType());
                    if (CheckAreaActivity901.isDrawArea) {
                        if (forbiddenInfo.isNewAdd()) {
                            drawFbdSmallPic(xyPoint[0], xyPoint[1], xyPoint[4],
                                    xyPoint[5], xyPoint[6], xyPoint[7]);
                            if (mode == NONE) {
                                forbiddenInfo.setNewAdd(false);
                            }
                        }
                    }
                }
            }
        }
        // Virtual walls and stored areas are drawn only when their enable value is 1, in map
        // coordinates.
        if (vtInfoList.size() > 0) {
            int vtInfoSize = vtInfoList.size();
            for (int vtSize = 0; vtSize < vtInfoSize; vtSize++) {
                VirTualInfo virTualInfo = vtInfoList.get(vtSize);
                if (virTualInfo.getEnable() == 1) {
                    int[] vtData = virTualInfo.getVirData();
                    canvas.drawLine(vtData[0], vtData[1], vtData[2], vtData[3], paint_virtual);
                }
            }
        }
        if (fbdInfoList.size() > 0) {
            int fInfoSize = fbdInfoList.size();
            for (int fSize = 0; fSize < fInfoSize; fSize++) {
                ForbiddenInfo fbdInfo = fbdInfoList.get(fSize);
                if (fbdInfo.getEnable() == 1) {
                    int[] fbdData = fbdInfo.getFbdData();
                    drawUnifyFbdPath(fbdData[0], fbdData[1], fbdData[2],
                            fbdData[3], fbdData[4], fbdData[5], fbdData[6],
                            fbdData[7], fbdInfo.getFbdType());
                }
            }
        }
    }

    /**
     * Decodes the whole map again every frame into bitmap_slam, which onDraw has just cleared,
     * then blits it at the map origin.
     */
    private void drawMap() {
        drawSlamBytes();
        mCanvas.drawBitmap(bitmap_slam, 0, 0, drBitPaint);
    }

    /**
     * Codes select the paint: 1 uses the obstacle paint, 2 and 11 the room paint under key 1,
     * codes above 11 the paint under key code−10; other codes keep the previous run's paint, and
     * code 3 cells are skipped but still advance the cursor. A triplet with code 12 draws with
     * drawHm key 2 and registers key 12 as unselected.
     */
    private void drawSlamBytes() {
        if (slamBytes == null) {
            MyLog.e(TAG, "clearLists==:");
            return;
        }
        int slamSize = slamBytes.length;
        for (int slamCount = 0; slamCount < slamSize; slamCount = slamCount + 3) {
            int cde = slamBytes[slamCount] & 0xff;
            int num = DataUtils.bytesToUInt(new byte[]{slamBytes[slamCount + 1], slamBytes[slamCount + 2]}, 0);
            if (cde == 1) {
                paint_slam = paint_1;
            } else if (cde == 2 || cde == 11) {
                paint_slam = drawHm.get(1);
            } else if (cde > 11) {
                int roomCode = cde - 10;
                paint_slam = drawHm.get(roomCode);
            }
            // Registers each room code seen in realIdHm and tempIdHm as unselected; a code 2 run
            // replaces an existing 11 key with 2. Codes 1 and 3 are not registered.
            if((cde==1)||(cde==3)){

            }else if((cde == 2) || (cde == 11)){
                if (!CheckAreaActivity901.realIdHm.containsKey(cde)) {
                    if ((cde == 2) && CheckAreaActivity901.realIdHm.containsKey(11)) {
                        CheckAreaActivity901.realIdHm.remove(11);
                        CheckAreaActivity901.realIdHm.put(2, false);
                        CheckAreaActivity901.tempIdHm.put(2, false);
                    } else {
                        CheckAreaActivity901.realIdHm.put(cde, false);
                        CheckAreaActivity901.tempIdHm.put(cde, false);
                    }
                }
            }else{
                if (!CheckAreaActivity901.realIdHm.containsKey(cde)) {
                    CheckAreaActivity901.realIdHm.put(cde, false);
                    CheckAreaActivity901.tempIdHm.put(cde, false);
                }
            }
            // Cells fill rows left to right, wrapping when x reaches 1500, and rows are stacked
            // upward at 1500−y. A run of 1600 starting at x 0 puts 1500 cells on row y 0 and 100
            // on row y 1.
            for (int i = 0; i < num; i++) {
                if (x >= 1500) {
                    x = 0;
                    y++;
                }
                if (cde != 3) {
                    canvas_slam.drawPoint(x, 1500 - y, paint_slam);
                }
                x++;
            }
        }
        // Reset so the next frame starts again from the first cell.
        x = 0;
        y = 0;
    }

    /**
     * Previews the shape being edited in map coordinates; nothing is drawn for NONE, DRAG, ZOOM or
     * DELFBD, which leaves a deleted shape out.
     */
    private void onDrawUnifyVirFbd() {
        switch (mode) {
            // Drag preview: all corners shifted by trsx/trsy, icons at the shifted icon rects.
            case DRGFBD:
                int leftx = mLeft.x + trsx;
                int lefty = mLeft.y + trsy;
                int topx = mTop.x + trsx;
                int topy = mTop.y + trsy;
                int rightx = mRight.x + trsx;
                int righty = mRight.y + trsy;
                int bottomx = mBottom.x + trsx;
                int bottomy = mBottom.y + trsy;
                drawUnifyFbdPath(leftx, lefty, topx, topy, rightx, righty,
                        bottomx, bottomy, fbdType);
                drawFbdSmallPic(mvdRect.centerX(), mvdRect.centerY(),
                        mvpRect.centerX(), mvpRect.centerY(), mvrRect.centerX(),
                        mvrRect.centerY());
                break;
            // Left corner stays fixed and the finger is the opposite corner; the rotated case uses
            // the corners computed in moveVirFbdOperete.
            case ADJFBD:
                if (adK != 0) {
                    drawUnifyFbdPath(adLeft.x, adLeft.y, (int) mvtopx,
                            (int) mvtopy, (int) move_x, (int) move_y,
                            (int) mvbtmx, (int) mvbtmy, fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x,
                            (int) move_y, (int) mvbtmx, (int) mvbtmy);
                } else {
                    drawUnifyFbdPath(adLeft.x, adLeft.y, adLeft.x, (int) move_y,
                            (int) move_x, (int) move_y, (int) move_x, adLeft.y,
                            fbdType);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x,
                            (int) move_y, (int) move_x, adLeft.y);
                }
                break;
            case ROTFBD:
                drawUnifyFbdPath(rotLeft.x, rotLeft.y, rotTop.x, rotTop.y,
                        rotRight.x, rotRight.y, rotBottom.x, rotBottom.y,
                        fbdType);
                drawFbdSmallPic(rotLeft.x, rotLeft.y, rotRight.x, rotRight.y,
                        rotBottom.x, rotBottom.y);
                break;
            // New shape from the down point to the finger, axis-aligned; icons appear only after
            // it is stored.
            case DRAWFBD:
                drawUnifyFbdPath((int) start_x, (int) start_y, (int) start_x,
                        (int) move_y, (int) move_x, (int) move_y, (int) move_x,
                        (int) start_y, fbdInfo.getFbdType());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                MyLog.e(TAG, "test on touch down=:" + CheckAreaActivity901.isDefault + "," +
                        CheckAreaActivity901.isCheckRoom + "," +
                        CheckAreaActivity901.isDrawArea);
                if (CheckAreaActivity901.isDefault) {
                    initDraging(event);
                } else {
                    doVirtualActionDownOperate(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch unless a shape is already lifted for editing.
                if (!isRemoved) {
                    initZooming(event);
                    twoContains = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                MyLog.e(TAG, "test on touch move=:" + CheckAreaActivity901.isDefault + "," +
                        CheckAreaActivity901.isCheckRoom + "," +
                        CheckAreaActivity901.isDrawArea);
                if (CheckAreaActivity901.isDefault) {
                    doDragOrZoom(event);
                } else {
                    doVirtualActionMoveOperate(event);
                }
                break;

            // Commits the pinch scale so the next pinch multiplies from it.
            case MotionEvent.ACTION_POINTER_UP:
                orgScale = curScale;
                break;

            case MotionEvent.ACTION_UP:
                MyLog.e(TAG, "test on touch up=:" + CheckAreaActivity901.isDefault + "," +
                        CheckAreaActivity901.isCheckRoom + "," +
                        CheckAreaActivity901.isDrawArea);
                // Up handling runs before the shared state is reset below, since it reads mode,
                // oneContains and twoContains.
                if (CheckAreaActivity901.isDrawArea || CheckAreaActivity901.isCheckRoom) {
                    doVirtualActionUpOperate(event);
                }
                invalidate();
                oneContains = false;
                twoContains = false;
                dx = drgx;
                dy = drgy;

                mode = NONE;
                break;
        }
        return true;
    }

    /**
     * Records the down point in map coordinates, using the transform of the last frame.
     */
    private void doVirtualActionDownOperate(MotionEvent event) {
        matrix.getValues(currentValues);
        PointF point = getMatrixValues(event);
        start_x = point.x;
        start_y = point.y;

        doDownOperate(event);
    }

    private void doDownOperate(MotionEvent event) {
        if (CheckAreaActivity901.isCheckRoom) {
            initDraging(event);
        } else if (CheckAreaActivity901.isDrawArea) {
            downUnifyFbd(CheckAreaActivity901.realWhgInfo);
        }
    }

    /**
     * With shapes present, a down must land on one of them or its icons; otherwise a toast reports
     * the limit and nothing starts, so a new shape can only be drawn while the list is empty. A
     * delete icon hit removes the shape at once. With an empty list a new WHGFBD entry is
     * prepared.
     */
    private void downUnifyFbd(ArrayList<ForbiddenInfo> fbdList) {
        if (fbdList.size() != 0) {
            oneContains = traverseFbdList(fbdList, (int) start_x, (int) start_y);
            firstRemove = oneContains;
            if (oneContains) {
                if (mode == DELFBD) {
                    CheckAreaActivity901.realWhgInfo.remove(remove_fbdindex);
                }
            }
            if (fbdList.size() >= 1 && !oneContains) {
                ToastUtils.showToast(context, context.getString(R.string.whg_max_num));
                return;
            }
        } else {
            fbdInfo = new ForbiddenInfo();
            fbdInfo.setFbdType(WHGFBD);
        }
    }

    /**
     * Checks each shape's delete, adjust and rotate icons, then its body, and stops at the first
     * hit, setting mode and the fields the move step needs. mLeft..mBottom, remove_fbdindex and
     * fbdType describe the last shape examined, which is the hit one when it returns true.
     */
    private boolean traverseFbdList(ArrayList<ForbiddenInfo> list, int x, int y) {
        boolean isContains;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int[] xyPoint = list.get(i).getFbdData();
            mLeft.set(xyPoint[0], xyPoint[1]);
            mTop.set(xyPoint[2], xyPoint[3]);
            mRight.set(xyPoint[4], xyPoint[5]);
            mBottom.set(xyPoint[6], xyPoint[7]);
            Rect fbdRect = list.get(i).getDelRect();
            Rect fbpRect = list.get(i).getPulRect();
            Rect fbrRect = list.get(i).getRotRect();
            remove_fbdindex = i;
            fbdType = list.get(i).getFbdType();
            if (fbdRect.contains(x, y)) {
                mode = DELFBD;
                isContains = true;
                return isContains;
            }
            if (fbpRect.contains(x, y)) {
                mode = ADJFBD;
                doAdjustFb(xyPoint);
                isContains = true;
                return isContains;
            }
            // Rotation pivots on the midpoint of the left–right diagonal; the down point is the
            // reference for the angle.
            if (fbrRect.contains(x, y)) {
                mode = ROTFBD;
                rotCenterP.set((xyPoint[0] + xyPoint[4]) / 2,
                        (xyPoint[1] + xyPoint[5]) / 2);
                centerP.set((xyPoint[0] + xyPoint[4]) / 2,
                        (xyPoint[1] + xyPoint[5]) / 2);
                preMoveP.set(x, y);
                leftP.set(xyPoint[0], xyPoint[1]);
                topP.set(xyPoint[2], xyPoint[3]);
                rightP.set(xyPoint[4], xyPoint[5]);
                bottomP.set(xyPoint[6], xyPoint[7]);
                isContains = true;
                return isContains;
            } else {
                // A body hit keeps the icon rects so the drag can move them with the shape.
                isContains = compPathArea(x, y);
                if (isContains) {
                    mode = DRGFBD;
                    this.fbdRect = fbdRect;
                    this.fbpRect = fbpRect;
                    this.fbrRect = fbrRect;
                    return isContains;
                }
            }

        }
        return false;
    }

    /**
     * Tests whether the point lies strictly inside the quadrilateral in mLeft..mBottom.
     * Axis-aligned shapes use a box test that works whichever way the corners were dragged out.
     */
    private boolean compPathArea(int touchx, int touchy) {
        boolean isContains = false;
        if ((mLeft.x == mTop.x) && (mLeft.y == mBottom.y)
                && (mRight.x == mBottom.x) && (mTop.y == mRight.y)) {
            if (mLeft.x < mRight.x) {
                if (mTop.y < mBottom.y) {
                    isContains = (mLeft.x < touchx) && (touchx < mRight.x)
                            && (mTop.y < touchy) && (touchy < mBottom.y);
                } else {
                    isContains = (mLeft.x < touchx) && (touchx < mRight.x)
                            && (mBottom.y < touchy) && (touchy < mTop.y);
                }
            } else {
                if (mTop.y < mBottom.y) {
                    isContains = (mRight.x < touchx) && (touchx < mLeft.x)
                            && (mTop.y < touchy) && (touchy < mBottom.y);
                } else {
                    isContains = (mRight.x < touchx) && (touchx < mLeft.x)
                            && (mBottom.y < touchy) && (touchy < mTop.y);
                }
            }
        } else {
            // Otherwise the edges are two pairs of parallel lines: slope k through left and right,
            // slope −1/k through top and bottom. The point is inside when its intercept for each
            // slope lies strictly between that pair's intercepts. Left (0,0), top (10,10), right
            // (20,0), bottom (10,−10) give k 1, b 0, b2 −20, bm 20, bm2 0; touch (10,0) gives p_b
            // −10 and p_bm 10, both between, so it is inside.
            double k = (mTop.y - mLeft.y) * 1.0 / (mTop.x - mLeft.x);
            double b = mLeft.y - k * mLeft.x;
            double b2 = mRight.y - k * mRight.x;

            double km = -1 / k;
            double bm = mTop.y - km * mTop.x;
            double bm2 = mBottom.y - km * mBottom.x;

            // intercepts of the lines through the touch point parallel to both edge directions
            double p_b = touchy - k * touchx;
            double p_bm = touchy - km * touchx;
            if (b < b2) {
                if (bm < bm2) {
                    isContains = ((p_b - b) > 0) && ((p_b - b2) < 0)
                            && ((p_bm - bm) > 0) && ((p_bm - bm2) < 0);
                } else {
                    isContains = ((p_b - b) > 0) && ((p_b - b2) < 0)
                            && ((p_bm - bm2) > 0) && ((p_bm - bm) < 0);
                }
            } else {
                if (bm < bm2) {
                    isContains = ((p_b - b2) > 0) && ((p_b - b) < 0)
                            && ((p_bm - bm) > 0) && ((p_bm - bm2) < 0);
                } else {
                    isContains = ((p_b - b2) > 0) && ((p_b - b) < 0)
                            && ((p_bm - bm2) > 0) && ((p_bm - bm) < 0);
                }
            }

        }
        return isContains;
    }

    /**
     * Stores the lines the left corner sits on so a resize keeps the shape's orientation: the edge
     * towards top with slope adK and the perpendicular edge towards bottom.
     */
    private void doAdjustFb(int[] vFbd) {
        adLeft.set(vFbd[0], vFbd[1]);
        // adK and its intercepts are set only for a rotated shape. When the shape is axis-aligned,
        // adK is set to 0.
        if (!((vFbd[0] == vFbd[2]) && (vFbd[1] == vFbd[7])
                && (vFbd[3] == vFbd[5]) && (vFbd[4] == vFbd[6]))) {
            adTop.set(vFbd[2], vFbd[3]);
            adK = (adTop.y - adLeft.y) * 1.0 / (adTop.x - adLeft.x);
            adKInc = adLeft.y - adK * adLeft.x;
            adJInc = adLeft.y - (-1 / adK) * adLeft.x;
        } else {
            adK = 0;
        }
    }

    /**
     * Updates the finger position in map coordinates and its offset from the down point before
     * dispatching.
     */
    private void doVirtualActionMoveOperate(MotionEvent event) {
        matrix.getValues(currentValues);
        PointF point = getMatrixValues(event);
        move_x = point.x;
        move_y = point.y;
        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);

        doMoveOperate(event);
    }

    private void doMoveOperate(MotionEvent event) {
        if (CheckAreaActivity901.isCheckRoom) {
            double moveDistance = Math.sqrt((event.getX() - startPoint.x)
                    * (event.getX() - startPoint.x)
                    + (event.getY() - startPoint.y)
                    * (event.getY() - startPoint.y));
            // Moves under 3 px are ignored so a tap stays a room toggle.
            if (moveDistance > 3) {
                doDragOrZoom(event);
            }
        } else if (CheckAreaActivity901.isDrawArea){
            moveVirFbdOperete(CheckAreaActivity901.realWhgInfo);
        }


    }

    /**
     * Lifts the grabbed shape out of the list on the first move, so while the finger moves only
     * the preview from onDrawUnifyVirFbd shows it; ACTION_UP adds the edited copy back. For DELFBD
     * the shape was already removed on down.
     */
    private void moveVirFbdOperete(ArrayList<ForbiddenInfo> fbdInfoList) {
        if (oneContains && !twoContains) {
            if (firstRemove) {
                if (mode == DRGFBD || mode == ADJFBD || mode == ROTFBD) {
                    fbdInfoList.remove(remove_fbdindex);
                    isRemoved = true;
                } else if (mode == DELFBD) {
                    isRemoved = true;
                }
                if (isRemoved) {
                    firstRemove = false;
                }
            }
            if (mode == DRGFBD) {
                confirmDRect(mvdRect, fbdRect);
                confirmDRect(mvpRect, fbpRect);
                confirmDRect(mvrRect, fbrRect);
                invalidate();
            } else if (mode == ADJFBD) {
                // The finger becomes the right corner. mvtop is where the line through the finger
                // with slope −1/adK meets the left–top edge; mvbtm is where the line through the
                // finger with slope adK meets the perpendicular through the left corner. Left
                // (0,0), adK 1, finger (10,0) give top (5,5) and bottom (5,−5).
                if (adK != 0) {
                    double bsx = move_y - adK * move_x;
                    double bsy = move_y - (-1.0 / adK) * move_x;
                    mvtopx = (adKInc - bsy) / ((-1.0 / adK) - adK);
                    mvtopy = (-1.0 / adK) * mvtopx + bsy;
                    mvbtmx = (adJInc - bsx) / (adK - (-1.0 / adK));
                    mvbtmy = adK * mvbtmx + bsx;
                }
                invalidate();
            } else if (mode == ROTFBD) {
                // Rotates each original corner about centerP by the angle DataUtils.getDegree
                // derives from the pivot, the down point and the finger.
                curMoveP.set(move_x, move_y);
                float degree = DataUtils.getDegree(rotCenterP, preMoveP,
                        curMoveP);
                rotLeft = SettingUtils.obtainRoationPoint(centerP, leftP, degree);
                rotTop = SettingUtils.obtainRoationPoint(centerP, topP, degree);
                rotRight = SettingUtils.obtainRoationPoint(centerP, rightP,
                        degree);
                rotBottom = SettingUtils.obtainRoationPoint(centerP, bottomP,
                        degree);
                invalidate();
            } else if (mode == DELFBD) {
                invalidate();
            }
        } else if (!oneContains && !twoContains) {
            if (fbdInfoList.size() >= 1) {
                return;
            }

            if ((Math.abs(trsx) > 20) || (Math.abs(trsy) > 20)) {
                mode = DRAWFBD;
                invalidate();
            }
        }
    }

    private void drawUnifyFbdPath(int mLeftx, int mLefty, int mTopx, int mTopy,
                                  int mRightx, int mRighty, int mBottomx, int mBottomy, int fbdType) {
        int[] vfbdData = new int[]{mLeftx, mLefty, mTopx, mTopy, mRightx,
                mRighty, mBottomx, mBottomy};
        fbdPath = DataUtils.getPath(fbdPath, vfbdData);
        // Four segments as point pairs for drawLines: left→top, top→right, right→bottom,
        // bottom→left.
        float[] srdPoints = new float[]{mLeftx, mLefty, mTopx, mTopy, mTopx,
                mTopy, mRightx, mRighty, mRightx, mRighty, mBottomx, mBottomy,
                mBottomx, mBottomy, mLeftx, mLefty};
        // Type 0 outlines with the thin stroke paint, types 1 and 2 reuse their fill paint for the
        // edges; any other type draws nothing.
        if (fbdType == OVAFBD) {
            mCanvas.drawPath(fbdPath, paint_ovafbd);
            mCanvas.drawLines(srdPoints, paint_stroke);
        } else if (fbdType == MOPFBD) {
            mCanvas.drawPath(fbdPath, paint_mopfbd);
            mCanvas.drawLines(srdPoints, paint_mopfbd);
        } else if (fbdType == WHGFBD) {
            mCanvas.drawPath(fbdPath, paint_whg);
            mCanvas.drawLines(srdPoints, paint_whg);
        }
    }

    /**
     * Writes fbRect shifted by the current finger offset into dRect, leaving fbRect unchanged.
     */
    private void confirmDRect(Rect dRect, Rect fbRect) {
        dRect.left = fbRect.left + trsx;
        dRect.top = fbRect.top + trsy;
        dRect.right = fbRect.right + trsx;
        dRect.bottom = fbRect.bottom + trsy;
    }

    /**
     * Rect of picWidth×picHeight centred on the point; getSaveRect builds the same rect for the
     * stored hit areas.
     */
    private static Rect getDstRect(int xcenter, int ycenter) {
        Rect rect = new Rect(xcenter - picWidth / 2, ycenter - picHeight / 2,
                xcenter + picWidth / 2, ycenter + picHeight / 2);
        return rect;
    }

    private static Rect getSaveRect(int xcenter, int ycenter) {
        Rect rect = new Rect(xcenter - picWidth / 2, ycenter - picHeight / 2,
                xcenter + picWidth / 2, ycenter + picHeight / 2);
        return rect;
    }

    /**
     * Same centring, sized by the charge-base bitmap instead.
     */
    private static Rect getDstRects(int xcenter, int ycenter) {
        Rect rectcb = new Rect(xcenter - chb_bitmap.getWidth() / 2, ycenter
                - chb_bitmap.getHeight() / 2, xcenter + chb_bitmap.getWidth()
                / 2, ycenter + chb_bitmap.getHeight() / 2);
        return rectcb;
    }

    /**
     * Converts the up point to map coordinates and passes its offset from the down point.
     */
    private void doVirtualActionUpOperate(MotionEvent event) {
        matrix.getValues(currentValues);
        PointF point = getMatrixValues(event);
        end_x = point.x;
        end_y = point.y;
        doUpOperate((int) (end_x - start_x), (int) (end_y - start_y), end_x,
                end_y, event);
    }

    /**
     * The trsx/trsy parameters shadow the fields and hold the down-to-up offset.
     */
    private void doUpOperate(int trsx, int trsy, float end_x, float end_y,
                             MotionEvent event) {
        if (CheckAreaActivity901.isCheckRoom) {
            double moveDistance = Math.sqrt((event.getX() - startPoint.x)
                    * (event.getX() - startPoint.x)
                    + (event.getY() - startPoint.y)
                    * (event.getY() - startPoint.y));
            // A finger that moved under 3 px from the down point counts as a tap on a room.
            if (moveDistance < 3) {
                changeMapRoomColor();
            }
        } else if (CheckAreaActivity901.isDrawArea) {
            upVirFbdOperate(CheckAreaActivity901.realWhgInfo, trsx, trsy, end_x, end_y);
        }
        invalidate();
    }

    /**
     * Reads the map pixel under the down point and toggles every room whose drawing colour matches
     * it, from its hm colour to its hms colour or back. realIdHm records the selection: key 1 maps
     * to code 2, or 11 when 2 is absent, and any other key k to code k+10, the reverse of the
     * decoding in drawSlamBytes. Changing the drawHm paint recolours the room on the next frame.
     */
    private void changeMapRoomColor() {
        int pixelX = (int) start_x;
        int pixelY = (int) start_y;
        // a tap outside the map bitmap has no pixel to read
        if (pixelX < 0 || pixelY < 0 || pixelX >= bitmap_slam.getWidth() || pixelY >= bitmap_slam.getHeight()) {
            return;
        }
        int clickColor = bitmap_slam.getPixel(pixelX, pixelY);
        for (Map.Entry<Integer, Paint> etHm : drawHm.entrySet()) {
            Paint ppr = etHm.getValue();
            int colors = ppr.getColor();
            int keys = etHm.getKey();
            if (clickColor == colors) {
                Paint realPaint = hm.get(keys);
                Paint tempPaint = hms.get(keys);
                if (clickColor == realPaint.getColor()) {
                    ppr.setColor(tempPaint.getColor());
                    if (keys == 1) {
                        if (CheckAreaActivity901.realIdHm.containsKey(2)) {
                            CheckAreaActivity901.realIdHm.put(2, true);
                        } else {
                            if (CheckAreaActivity901.realIdHm.containsKey(11)) {
                                CheckAreaActivity901.realIdHm.put(11, true);
                            }
                        }
                    } else {
                        CheckAreaActivity901.realIdHm.put(keys + 10, true);
                    }
                } else {
                    ppr.setColor(realPaint.getColor());
                    if (keys == 1) {
                        if (CheckAreaActivity901.realIdHm.containsKey(2)) {
                            CheckAreaActivity901.realIdHm.put(2, false);
                        } else {
                            if (CheckAreaActivity901.realIdHm.containsKey(11)) {
                                CheckAreaActivity901.realIdHm.put(11, false);
                            }
                        }
                    } else {
                        CheckAreaActivity901.realIdHm.put(keys + 10, false);
                    }

                }
            }
        }
    }


    private void upVirFbdOperate(ArrayList<ForbiddenInfo> fbdInfoList, int trsx,
                                 int trsy, float end_x, float end_y) {
        if (oneContains && !twoContains) {
            // A grab that never moved left the shape in the list, so there is nothing to add back.
            if (!isRemoved) {
                return;
            }
            // The moved copy gets corners and icon rects shifted by the final offset;
            // rAddDRectToMap shifts the rect objects taken from the grabbed shape in place before
            // they are attached.
            if (mode == DRGFBD) {
                ForbiddenInfo addPath = new ForbiddenInfo();
                addPath.setFbdData(new int[]{mLeft.x + trsx, mLeft.y + trsy,
                        mTop.x + trsx, mTop.y + trsy, mRight.x + trsx,
                        mRight.y + trsy, mBottom.x + trsx, mBottom.y + trsy});
                addPath.setNewAdd(true);
                addPath.setFbdType(fbdType);
                rAddDRectToMap(fbdRect);
                rAddDRectToMap(fbpRect);
                rAddDRectToMap(fbrRect);
                addPath.setDelRect(fbdRect);
                addPath.setPulRect(fbpRect);
                addPath.setRotRect(fbrRect);
                fbdInfoList.add(addPath);
                mode = NONE;
            } else if (mode == ADJFBD) {
                // The up point becomes the right corner; icon rects are rebuilt at the new
                // corners, and adK is cleared for the next gesture.
                ForbiddenInfo addPath = new ForbiddenInfo();
                if (adK != 0) {
                    int[] vFbdPnt = new int[]{adLeft.x, adLeft.y,
                            (int) mvtopx, (int) mvtopy, (int) end_x,
                            (int) end_y, (int) mvbtmx, (int) mvbtmy};
                    addPath.setFbdData(vFbdPnt);
                    addPath.setNewAdd(true);
                    addPath.setFbdType(fbdType);
                    saveForbidenPicRect(vFbdPnt, addPath);
                    adK = 0;
                } else {
                    int[] vFbdPnt = new int[]{adLeft.x, adLeft.y, adLeft.x,
                            (int) end_y, (int) end_x, (int) end_y, (int) end_x,
                            adLeft.y};
                    addPath.setFbdData(vFbdPnt);
                    addPath.setNewAdd(true);
                    addPath.setFbdType(fbdType);
                    saveForbidenPicRect(vFbdPnt, addPath);
                }
                fbdInfoList.add(addPath);
                mode = NONE;
            } else if (mode == DELFBD) {
                // The shape was already removed on down; only the mode resets.
                mode = NONE;
            } else if (mode == ROTFBD) {
                ForbiddenInfo addPath = new ForbiddenInfo();
                int[] vFbdPnt = new int[]{rotLeft.x, rotLeft.y, rotTop.x,
                        rotTop.y, rotRight.x, rotRight.y, rotBottom.x,
                        rotBottom.y};
                addPath.setFbdData(vFbdPnt);
                addPath.setNewAdd(true);
                addPath.setFbdType(fbdType);
                saveForbidenPicRect(vFbdPnt, addPath);
                fbdInfoList.add(addPath);
                mode = NONE;
            }
            if (isRemoved) {
                isRemoved = false;
            }
        } else if (!oneContains && !twoContains) {
            // New shape from the down point to the up point, stored only when the list is empty
            // and the drag exceeded 20 map units on either axis, matching the preview rule.
            fbdPoint = new int[]{(int) start_x, (int) start_y, (int) start_x,
                    (int) end_y, (int) end_x, (int) end_y, (int) end_x,
                    (int) start_y};
            if (fbdInfoList.size() >= 1) {
                return;
            }
            if ((Math.abs(end_x - start_x) > 20)
                    || (Math.abs(end_y - start_y) > 20)) {
                addForbiddenToList(fbdInfoList, fbdPoint);
            }

        }
    }

    /**
     * Stores the entry prepared on down; when none was prepared nothing is added.
     */
    private void addForbiddenToList(ArrayList<ForbiddenInfo> fbdInfoList,
                                    int[] xyPoint) {
        if (fbdInfo != null) {
            fbdInfo.setFbdData(xyPoint);
            fbdInfo.setNewAdd(true);
            saveForbidenPicRect(xyPoint, fbdInfo);
            fbdInfoList.add(fbdInfo);
        }
    }

    /**
     * Shifts by the down-to-up offset, which can differ from the last move's trsx/trsy used by the
     * preview.
     */
    private void rAddDRectToMap(Rect fbRect) {
        fbRect.left += (int) (end_x - start_x);
        fbRect.top += (int) (end_y - start_y);
        fbRect.right += (int) (end_x - start_x);
        fbRect.bottom += (int) (end_y - start_y);
    }

    /**
     * Places hit rects for delete at the left corner, adjust at the right corner and rotate at the
     * bottom corner, where drawFbdSmallPic draws the icons. Their size comes from
     * picWidth/picHeight of the last frame, so they follow the scale at save time.
     */
    public static void saveForbidenPicRect(int[] xy, ForbiddenInfo dpath) {
        dpath.setDelRect(getSaveRect(xy[0], xy[1]));
        dpath.setPulRect(getSaveRect(xy[4], xy[5]));
        dpath.setRotRect(getSaveRect(xy[6], xy[7]));
    }

    /**
     * Pan start point in screen pixels.
     */
    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    /**
     * A pinch starts only when the fingers are over 10 px apart, keeping the later ratio away from
     * a tiny divisor.
     */
    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    /**
     * Drag adds the finger's screen offset divided by curScale to the offset left by earlier
     * drags: 100 px at scale 2 adds 50 map units. Zoom multiplies the pinch start scale by the
     * spacing ratio and clamps to minScale..10: start 200 px, now 300 px, orgScale 1.5 gives 2.25.
     */
    private void doDragOrZoom(MotionEvent event) {

        if (mode == DRAG) {
            drgx = (event.getX() - startPoint.x) / curScale + dx;
            drgy = (event.getY() - startPoint.y) / curScale + dy;
            MyLog.e(TAG, "Draging===:" + drgx + "," + drgy + "<->" + dx + ","
                    + dy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:<->" + curScale);
            float newDist = DataUtils.distance(event);
            if (newDist > 10f) {
                curScale = newDist / oriDis * orgScale;
                if (curScale >= 10f) {
                    curScale = 10f;
                }
                if (curScale <= minScale) {
                    curScale = minScale;
                }
                invalidate();
            }
        }
    }

    /**
     * Inverts the last drawn transform: values[0] is the x scale, [2] and [5] the translation, and
     * the x scale serves both axes because the scale is uniform. Touch x 300 with translation 100
     * and scale 2 maps to 100.
     */
    private PointF getMatrixValues(MotionEvent event) {
        float x = (event.getX() - currentValues[2]) / currentValues[0];
        float y = (event.getY() - currentValues[5]) / currentValues[0];
        return new PointF(x, y);
    }

    /**
     * Draws the delete, adjust and rotate icons centred on three points, all with the delete
     * icon's source size.
     */
    private void drawFbdSmallPic(int delx, int dely, int pulx, int puly,
                                 int rotx, int roty) {
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(delx, dely), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(pulx, puly), null);
        mCanvas.drawBitmap(rot_bitmap, srcRect, getDstRect(rotx, roty), null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Stores the map and fits its larger extent to the matching view side, rounded to one decimal
     * and clamped to minScale..3; orgScale follows so the next pinch starts there. yMax−yMin is
     * paired with width. View 1080×1920, yMax−yMin 400, xMax−xMin 300 gives 1080/400 = 2.7. If
     * either extent is 0 the previous scale is kept; before the first draw width is 0, giving 0
     * and then minScale.
     */
    public static void setEditData(byte[] slamBytes, int yMax, int yMin, int xMax, int xMin) {
        ClockMapView901.slamBytes = slamBytes;
        int xWal = yMax - yMin;
        int yWal = xMax - xMin;
        if (xWal != 0 && yWal != 0) {
            int max = (xWal > yWal) ? xWal : yWal;
            double rateNum = (max == xWal) ? ClockMapView901.width : ClockMapView901.height;
            curScale = new BigDecimal((rateNum / max) * 1.0).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        if (curScale >= 3f) {
            curScale = 3f;
        }
        if (curScale <= minScale) {
            curScale = minScale;
        }
        orgScale = curScale;
    }

}
