/*
 * Draws a grid map from a run-length list of cell types and lets the user pan and pinch-zoom it,
 * toggle room markers, and draw, move, resize, rotate or delete one quadrilateral forbidden zone.
 * Each touch is routed by the static flags of CheckAreaActivity901 (isDefault, isCheckRoom,
 * isDrawArea) either to map drag/zoom or to the room and zone handlers. A gesture sets mode on
 * ACTION_DOWN, updates preview state on ACTION_MOVE and commits on ACTION_UP. Touch points are
 * turned into map coordinates by inverting the matrix built in onDraw, so touch handling depends
 * on an earlier draw. Map data, origin, pan offset and the zone list are static fields that
 * drawRecordMap and onDraw share.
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

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.CheckAreaActivity901;
import com.brarerex.brarerexX901.activity.ClockingActivity_partition;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RoomCheckInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Registers itself as its own touch listener and returns true for every event, so it receives the
 * whole gesture from down to up.
 */
public class ClockMapView800 extends View implements View.OnTouchListener {

    public static final String TAG = ClockMapView800.class.getSimpleName();
    /**
     * Map point that onDraw places at the view centre: it translates by width/2 - midP.x*space, so
     * the cell at midP lands in the middle before panning.
     */
    public static Point midP;
    /**
     * Drawing cursor in cells. onDraw advances it while walking mRecordMap and then resets it to
     * absX/absY, so each draw starts from the origin.
     */
    public static int x;
    public static int y;
    public static String subdomain;
    /**
     * Flat list of (type, count) pairs. Runs of type 2 and 3 are drawn with brPaint and drPaint;
     * any other type only advances the cursor.
     */
    public static ArrayList<Integer> mRecordMap;
    /**
     * Gesture modes held in mode. ZOOM and DRAG move the map, DRAWFBD previews a new zone, CHECK
     * marks a room tap, and the package-private ones act on an existing zone.
     */
    public static final int ZOOM = 3;
    public static final int DRAWFBD = 5;
    public static final int CHECK = 6;
    public static final int NONE = 1;
    public static final int DRAG = 2;
    static final int DRGFBD = 9;
    static final int ADJFBD = 10;
    static final int DELFBD = 11;
    static final int ROTFBD = 12;
    public static String serviceName;
    /**
     * Cell origin and row width. After rowWid cells the cursor returns to absX and y drops by one
     * row.
     */
    public static int absX;
    public static int absY;
    public static int rowWid;
    /**
     * Pan offset in map units, applied before scaling in onDraw. It is static, so it is zeroed in
     * onDetachedFromWindow.
     */
    public static float dragx;
    public static float dragy;
    /**
     * Stored zones. Each entry holds eight corner ints plus delete, adjust and rotate icon rects.
     * init replaces the list each time a view is built.
     */
    public static ArrayList<ForbiddenInfo> whgInfoList;
    /**
     * Pixel size of one map cell, also used as the stroke width so each drawn point fills its
     * cell.
     */
    public static int space = 6;
    public static long deviceId;
    /**
     * A new zone can be started only while the list is smaller than this, so at most one zone is
     * drawn from scratch.
     */
    private final int whgMaxSize = 1;
    /**
     * Rotation gesture points: the down point, the current finger point and the centre the angle
     * is measured about.
     */
    PointF curMoveP;
    PointF midPoint;
    PointF preMoveP;
    PointF startPoint;
    PointF rotCenterP;
    /**
     * Resize geometry for a rotated zone: adK is the slope of the anchor-to-top edge, adKInc the
     * intercept of that line through the anchor, and adJInc the intercept of the perpendicular
     * through the anchor.
     */
    double adJInc;
    double adK;
    double adKInc;
    private Context context;
    private Canvas mCanvas;
    private Matrix matrix = new Matrix();
    private Matrix matrixs;
    private Paint paint, canvas_paint;
    private Paint brPaint, drPaint, paint_whgStroke;
    private Path fbdPath;
    /**
     * Corners of the zone last tested in traverseFbdList. After a body hit they keep that zone's
     * original corners, and the drag preview and commit add offsets to them.
     */
    private Point mLeft;
    private Point mTop;
    private Point mRight;
    private Point mBottom;
    private Point adLeft;
    private Point adTop;
    /**
     * Icon rects shown while a zone is dragged, rebuilt on each move from fbdRect/fbpRect/fbrRect
     * plus trsx/trsy.
     */
    private Rect mvpRect;
    private Rect mvdRect;
    private Rect mvrRect;
    /**
     * Icon rects of the zone being dragged. On release they are shifted in place and reused by the
     * re-added zone.
     */
    private Rect fbdRect;
    private Rect fbpRect;
    private Rect fbrRect;
    private static Bitmap chb_bitmap;
    private Bitmap del_bitmap;
    private Bitmap pul_bitmap;
    private Bitmap rot_bitmap;
    private Bitmap room_checked;
    private Bitmap room_unchecked;
    private int height;
    private int width;
    /**
     * Current zoom and zoom at the start of the pinch. doDragOrZoom keeps the zoom between
     * minScale and 10.
     */
    private float curScale = 1;
    private float orgScale = 1;
    private float minScale = 0.5f;
    /**
     * isRemoved: the touched zone has been lifted out of the list for editing. oneContains: the
     * down point hit a zone. twoContains: a second finger went down. firstRemove: the zone has not
     * yet been lifted.
     */
    private boolean isRemoved;
    private boolean firstRemove;
    private boolean oneContains;
    private boolean twoContains;
    /**
     * Down, move and up positions in map coordinates, produced by getMatrixValues.
     */
    private float start_x;
    private float start_y;
    private float move_x;
    private float move_y;
    private float end_x;
    private float end_y;
    /**
     * Pan offset when the current drag started, so each drag continues from where the last one
     * ended.
     */
    private float dx;
    private float dy;
    private Rect srcRect;
    private static int picWidth;
    private static int picHeight;
    private Rect chRect;
    private Rect ckRect;
    /**
     * Offset from the down point to the current finger in map units, cut to int.
     */
    private int trsx;
    private int trsy;
    private String physicalDeviceId;
    private int[] fbdPoint;
    private boolean iscontain;
    private int count;
    private ForbiddenInfo fbdInfo;
    private double mvtopx;
    private double mvtopy;
    private double mvbtmx;
    private double mvbtmy;
    /**
     * Starts at 0, which matches no named mode, until the first gesture sets it.
     */
    private int mode = 0;
    /**
     * Centre and original corners of the zone being rotated. Each move rotates these originals, so
     * the result never builds up rounding error between moves.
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
     * Index of the zone last tested in traverseFbdList. On a hit it equals the index of the zone
     * that was hit.
     */
    private int remove_fbdindex;

    private int checkWid, checkHei;

    /**
     * The constructor stores deviceId and subdomain in static fields, so the last view built
     * overwrites the values seen by every instance.
     */
    public ClockMapView800(Context context, long deviceId, String physicalDeviceId, String subdomain) {
        super(context);
        this.context = context;
        ClockMapView800.deviceId = deviceId;
        this.physicalDeviceId = physicalDeviceId;
        ClockMapView800.subdomain = subdomain;
        init();
        initPaint();
        setOnTouchListener(this);
    }

    private void init() {
        fbdPath = new Path();
        midP = new Point();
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
        // Each new view replaces the shared zone list, so zones from an earlier view are not
        // carried over.
        whgInfoList = new ArrayList<>();
        chb_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        del_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.delete);
        pul_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.adjust);
        rot_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rotate);
        matrixs = new Matrix();
        // Icons are measured at one third of their bitmap size. Example: a 90 px icon becomes 30
        // px, so getDstRect makes a rect reaching 15+10 = 25 px from its centre, 50x50 in all.
        matrixs.postScale(0.33333334F, 0.33333334F);
        Bitmap sbitmap = Bitmap.createBitmap(del_bitmap, 0, 0, del_bitmap.getWidth(), del_bitmap.getHeight(), matrixs, true);
        picWidth = sbitmap.getWidth();
        picHeight = sbitmap.getHeight();
        // Source rect covers the whole icon. All three icons are drawn through the delete icon's
        // bounds, so they are expected to share its size.
        srcRect = new Rect(0, 0, del_bitmap.getWidth(), del_bitmap.getHeight());
        chRect = new Rect(0, 0, chb_bitmap.getWidth(), chb_bitmap.getHeight());
        room_checked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_checked);
        room_unchecked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_unclickable);
        // Same one-third scaling for the room marker, which gives checkWid and checkHei.
        Bitmap bitmap = Bitmap.createBitmap(room_checked, 0, 0, room_checked.getWidth(), room_checked.getHeight(), matrixs, true);
        checkWid = bitmap.getWidth();
        checkHei = bitmap.getHeight();
        ckRect = new Rect(0, 0, room_checked.getWidth(), room_checked.getHeight());
    }

    private void initPaint() {
        int canvasColor = getResources().getColor(R.color.color_f2);
        int color_br = getResources().getColor(R.color.paint_br);
        int color_dr = getResources().getColor(R.color.paint_dr);
        int color_fbd = getResources().getColor(R.color.color_378fcd);
        paint = new Paint();
        canvas_paint = DisplayUtil.getMapPaint(canvasColor);
        brPaint = DisplayUtil.getMapPaint(color_br);
        // Stroke width equals the cell size, so each drawPoint covers a full cell.
        brPaint.setStrokeWidth(space);
        drPaint = DisplayUtil.getMapPaint(color_dr);
        drPaint.setStrokeWidth(space);
        paint_whgStroke = DisplayUtil.getFbdStrokePaint(color_fbd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // Size is read from measurement only while either side is still 0. After that the first
        // non-zero size is kept.
        if (width == 0 || height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        // Clears the canvas and then fills it with the background paint before the map transform
        // is applied.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(canvas_paint);
        matrix.reset();
        // Example: width 1080, midP.x 100, space 6, dragx 0 gives a shift of 540 - 600 = -60, so
        // cell 100 at x 600 lands at 540, the centre. The scale is then applied about the view
        // centre.
        matrix.postTranslate(width / 2 - midP.getX() * space + dragx, height / 2 - midP.getY() * space + dragy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        // Everything after this is drawn in map coordinates, and getMatrixValues uses the same
        // matrix to map touches back.
        canvas.concat(matrix);
        if (mRecordMap != null && mRecordMap.size() > 0) {
            int size = mRecordMap.size();
            // Steps two entries at a time over the (type, count) pairs.
            for (int i = 0; i < size; i += 2) {
                int type = mRecordMap.get(i);
                int cnt = mRecordMap.get(i + 1);
                // For other types the paint stays as the previous one, but those cells are not
                // drawn, so it has no effect.
                if (type == 2) {
                    paint = brPaint;
                } else if (type == 3) {
                    paint = drPaint;
                }
                for (int j = 0; j < cnt; j++) {
                    // Row wrap. Example: rowWid 4, absX 10: after four cells x goes back to 10 and
                    // y drops by 1, giving the next row down.
                    if (count >= rowWid) {
                        count = 0;
                        x = absX;
                        y -= 1;
                    }
                    if (type == 2 || type == 3) {
                        // y is negated, so as y goes down each row, the row is drawn lower on the
                        // screen.
                        canvas.drawPoint(x * space, -y * space, paint);
                        canvas.save();
                    }
                    x += 1;
                    count += 1;
                }
            }
            // Resets the cursor so the next onDraw walks the same map from the origin.
            count = 0;
            x = absX;
            y = absY;
        }
        // Room markers are drawn into each room's own rect in map coordinates, the same space
        // compCheckarea tests touches against.
        if (CheckAreaActivity901.isCheckRoom) {
            if (ClockingActivity_partition.hmRoom != null && ClockingActivity_partition.hmRoom.size() > 0) {
                for (Map.Entry<Integer, RoomCheckInfo> entry : ClockingActivity_partition.hmRoom.entrySet()) {
                    RoomCheckInfo checkInfo = entry.getValue();
                    Rect rect = checkInfo.getRect();
                    if (checkInfo.isChecked()) {
                        canvas.drawBitmap(room_checked, ckRect, rect, null);
                    } else {
                        canvas.drawBitmap(room_unchecked, ckRect, rect, null);
                    }

                }
            }
        }
        if (CheckAreaActivity901.isDrawArea) {
            // The live preview of the current gesture is drawn first, then the stored zones.
            onDrawUnifyVirFbd();
            if (whgInfoList.size() > 0) {
                int maxCount = whgInfoList.size();
                for (int i = 0; i < maxCount; i++) {
                    ForbiddenInfo fbdInfo = whgInfoList.get(i);
                    int[] fbdPoints = fbdInfo.getFbdData();
                    drawUnifyFbdPath(fbdPoints[0], fbdPoints[1], fbdPoints[2], fbdPoints[3], fbdPoints[4], fbdPoints[5], fbdPoints[6], fbdPoints[7]);
                    // Icons appear only on a zone flagged as new. The flag is cleared on the first
                    // draw after the gesture ends (mode NONE), so later redraws show the outline
                    // alone.
                    if (fbdInfo.isNewAdd()) {
                        drawFbdSmallPic(fbdPoints[0], fbdPoints[1], fbdPoints[4], fbdPoints[5], fbdPoints[6], fbdPoints[7]);
                        if (mode == NONE) {
                            fbdInfo.setNewAdd(false);
                        }
                    }
                }
            }
        }
    }

    private void onDrawUnifyVirFbd() {
        // Chooses the preview for the current mode. Modes not listed draw no preview.
        switch (mode) {
            case DRAWFBD:
                // New-zone corners in the order left=start, top=(start_x, move_y), right=move,
                // bottom=(move_x, start_y). This order is what compPathArea and doAdjustFb read as
                // axis-aligned.
                drawUnifyFbdPath((int) start_x, (int) start_y, (int) start_x, (int) move_y, (int) move_x, (int) move_y, (int) move_x, (int) start_y);
                break;
            case DRGFBD:
                // Dragged zone: the original corners shifted by the finger offset, with icons at
                // the centres of the shifted rects.
                drawUnifyFbdPath(mLeft.x + trsx, mLeft.y + trsy, mTop.x + trsx, mTop.y + trsy, mRight.x + trsx, mRight.y + trsy, mBottom.x + trsx, mBottom.y + trsy);
                drawFbdSmallPic(mvdRect.centerX(), mvdRect.centerY(), mvpRect.centerX(), mvpRect.centerY(), mvrRect.centerX(), mvrRect.centerY());
                break;
            case ADJFBD:
                if (adK == 0) {
                    // Axis-aligned resize: the anchor stays fixed and the opposite corner follows
                    // the finger.
                    drawUnifyFbdPath(adLeft.x, adLeft.y, adLeft.x, (int) move_y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) move_x, adLeft.y);
                } else {
                    // Rotated resize: the top and bottom corners are the projections computed in
                    // moveVirFbdOperete.
                    drawUnifyFbdPath(adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                    drawFbdSmallPic(adLeft.x, adLeft.y, (int) move_x, (int) move_y, (int) mvbtmx, (int) mvbtmy);
                }

                break;
            case ROTFBD:
                // Rotated corners from the last move. These are set only in moveVirFbdOperete.
                drawUnifyFbdPath(rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
                drawFbdSmallPic(rotLeft.x, rotLeft.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking separates second-finger down/up (POINTER_DOWN/UP) from the first finger's
        // events.
        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // In default mode every gesture only pans or zooms the map.
                if (CheckAreaActivity901.isDefault) {
                    initDraging(event);
                } else {
                    doVirtualActionDownOperate(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch unless a zone is lifted for editing. twoContains
                // then turns off zone moving and committing for the rest of the gesture.
                if (!isRemoved) {
                    initZooming(event);
                    twoContains = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (CheckAreaActivity901.isDefault) {
                    doDragOrZoom(event);
                } else {
                    doVirtualActionMoveOperate(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Saves the zoom when a finger lifts, so the next pinch scales from the current
                // zoom.
                orgScale = curScale;
                break;
            case MotionEvent.ACTION_UP:
                if (CheckAreaActivity901.isDrawArea || CheckAreaActivity901.isCheckRoom) {
                    doVirtualActionUpOperate(event);
                }
                invalidate();
                oneContains = false;
                twoContains = false;
                // Saves the pan, so the next drag adds to it instead of jumping back.
                dx = dragx;
                dy = dragy;
                mode = NONE;
                break;
        }
        return true;
    }

    /***********************************   虚拟禁区绘制及其他 ************************************/
    private void doVirtualActionDownOperate(MotionEvent event) {
        // Refreshes values from the matrix of the last onDraw, so the down point is inverted with
        // the current pan and zoom.
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        start_x = pointF.x;
        start_y = pointF.y;
        MyLog.e(TAG, "action down===:" + start_x + "," + start_y + "<-->" + event.getX() + "," + event.getY() + "<->");
        doDownOperate(event);
    }

    private void doDownOperate(MotionEvent event) {
        // In room mode a press on a room toggles it. A press anywhere else pans the map.
        if (CheckAreaActivity901.isCheckRoom) {
            iscontain = compCheckarea();
            if (!iscontain) {
                initDraging(event);
            }
        } else if (CheckAreaActivity901.isDrawArea) {
            // In draw mode the press is hit-tested against the stored zones.
            downUnifyFbd(whgInfoList);
        }
    }

    private boolean compCheckarea() {
        if (ClockingActivity_partition.hmRoom != null && ClockingActivity_partition.hmRoom.size() > 0) {
            // The first room whose rect holds the down point is toggled right away on press. If
            // rooms overlap, map iteration order decides which one is toggled.
            for (Map.Entry<Integer, RoomCheckInfo> entry : ClockingActivity_partition.hmRoom.entrySet()) {
                RoomCheckInfo checkInfo = entry.getValue();
                Rect rect = checkInfo.getRect();
                if (rect.contains(((int) start_x), ((int) start_y))) {
                    boolean isChecked = checkInfo.isChecked();
                    checkInfo.setChecked(!isChecked);
                    mode = CHECK;
                    return true;
                }
            }
        }
        return false;
    }

    private void downUnifyFbd(ArrayList<ForbiddenInfo> whgInfoList) {
        if (whgInfoList.size() != 0) {
            // A hit sets mode (DRGFBD, DELFBD, ADJFBD or ROTFBD) and the corner fields.
            // firstRemove tells the next move to lift the zone out of the list once.
            oneContains = traverseFbdList(whgInfoList, (int) start_x, (int) start_y);
            firstRemove = oneContains;
            if (oneContains && mode == DELFBD) {
                // Delete takes effect on press. The zone is gone before any move or release.
                whgInfoList.remove(remove_fbdindex);
            }
            // When the list is full and the press missed every zone, a toast explains that no new
            // zone can be drawn.
            if (whgInfoList.size() >= whgMaxSize && !oneContains) {
                ToastUtils.showToast(context, context.getString(R.string.whg_max_num));
            }
        } else {
            // With no zones, a fresh ForbiddenInfo is prepared. addForbiddenToList fills it on
            // release if a new zone is drawn.
            fbdInfo = new ForbiddenInfo();
        }
    }

    private boolean traverseFbdList(ArrayList<ForbiddenInfo> whgInfoList, int x, int y) {
        int maxCount = whgInfoList.size();
        // Returns on the first match. For each zone the body is tested before the delete, adjust
        // and rotate icons.
        for (int i = 0; i < maxCount; i++) {
            ForbiddenInfo fbdInfo = whgInfoList.get(i);
            int[] fbdPoints = fbdInfo.getFbdData();
            // Corners are copied for every zone tested, so after a hit they belong to the zone
            // that was hit.
            mLeft.set(fbdPoints[0], fbdPoints[1]);
            mTop.set(fbdPoints[2], fbdPoints[3]);
            mRight.set(fbdPoints[4], fbdPoints[5]);
            mBottom.set(fbdPoints[6], fbdPoints[7]);
            Rect delRect = fbdInfo.getDelRect();
            Rect pulRect = fbdInfo.getPulRect();
            Rect rotRect = fbdInfo.getRotRect();
            // Recorded before the tests, so on a hit it is that zone's index.
            remove_fbdindex = i;
            if (compPathArea(x, y)) {
                mode = DRGFBD;
                fbdRect = delRect;
                fbpRect = pulRect;
                fbrRect = rotRect;
                return true;
            } else if (delRect.contains(x, y)) {
                mode = DELFBD;
                return true;
            } else if (pulRect.contains(x, y)) {
                mode = ADJFBD;
                doAdjustFb(fbdPoints);
                return true;
            } else if (rotRect.contains(x, y)) {
                mode = ROTFBD;
                // The centre is the midpoint of the left-right diagonal, using integer division.
                // Example: left (10,20), right (50,60) gives (30,40).
                rotCenterP.set((fbdPoints[0] + fbdPoints[4]) / 2, (fbdPoints[1] + fbdPoints[5]) / 2);
                centerP.set((fbdPoints[0] + fbdPoints[4]) / 2, (fbdPoints[1] + fbdPoints[5]) / 2);
                preMoveP.set(x, y);
                leftP.set(fbdPoints[0], fbdPoints[1]);
                topP.set(fbdPoints[2], fbdPoints[3]);
                rightP.set(fbdPoints[4], fbdPoints[5]);
                bottomP.set(fbdPoints[6], fbdPoints[7]);
                return true;
            }
        }
        return false;
    }

    private boolean compPathArea(int x, int y) {
        // Axis-aligned boxes, in the corner order DRAWFBD produces, are tested first. Their
        // left-top edge is vertical, so the slope below would be infinite. Bounds are strict, so
        // points on an edge are outside.
        if (mLeft.x == mTop.x && mLeft.y == mBottom.y && mRight.x == mBottom.x && mTop.y == mRight.y) {
            if (mLeft.x < mRight.x) {
                if (mTop.y < mBottom.y) {
                    return (mLeft.x < x && x < mRight.x && mTop.y < y && y < mBottom.y) ? true : false;
                } else {
                    return (mLeft.x < x && x < mRight.x && mBottom.y < y && y < mTop.y) ? true : false;
                }
            } else {
                if (mTop.y < mBottom.y) {
                    return (mRight.x < x && x < mLeft.x && mTop.y < y && y < mBottom.y) ? true : false;
                } else {
                    return (mRight.x < x && x < mLeft.x && mBottom.y < y && y < mTop.y) ? true : false;
                }
            }
        }
        // Rotated box: y - kx is the intercept of a line with slope k through a point. The point
        // is inside when its intercept lies strictly between those of the left and right corners,
        // and its perpendicular intercept lies strictly between those of the top and bottom
        // corners.
        double k = (mTop.y - mLeft.y) * 1.0d / (mTop.x - mLeft.x);
        double jodx = mLeft.y - k * mLeft.x;
        double ldjx = mRight.y - k * mRight.x;
        double jodk = -1 / k;
        double pdjkx = mTop.y - jodk * mTop.x;
        double pdjkx2 = mBottom.y - jodk * mBottom.x;
        double odxx = y - k * x;
        double odkyy = y - jodk * x;
        MyLog.e(TAG, "move forbiden==:compPathArea==:" + jodx + "," + ldjx + "," + odxx + "<--->" + pdjkx + "," + pdjkx2 + "," + odkyy);
        // Example: left (0,0), top (1,1), right (2,0), bottom (1,-1) give k=1 and bounds -2..0 and
        // 0..2. Point (1,0) gives -1 and 1, so it is inside. The branches below only order each
        // pair of bounds.
        if (jodx < ldjx) {
            if (pdjkx < pdjkx2) {
                return (odxx - jodx > 0 && odxx - ldjx < 0 && odkyy - pdjkx > 0 && odkyy - pdjkx2 < 0) ? true : false;
            } else {
                return (odxx - jodx > 0 && odxx - ldjx < 0 && odkyy - pdjkx2 > 0 && odkyy - pdjkx < 0) ? true : false;
            }
        } else {
            if (pdjkx < pdjkx2) {
                return (odxx - ldjx > 0 && odxx - jodx < 0 && odkyy - pdjkx > 0 && odkyy - pdjkx2 < 0) ? true : false;
            } else {
                return (odxx - ldjx > 0 && odxx - jodx < 0 && odkyy - pdjkx2 > 0 && odkyy - pdjkx < 0) ? true : false;
            }
        }
    }


    /**
     * Stores the anchor corner for a resize. For an axis-aligned box adK is set to 0 and the free
     * corner simply follows the finger. For a rotated box the
     * slopes and intercepts of the two sides through the anchor are kept so the other corners can
     * be projected during the drag.
     */
    private void doAdjustFb(int[] fbdPoints) {
        adLeft.set(fbdPoints[0], fbdPoints[1]);
        // Same axis-aligned test as compPathArea, written with the raw indices.
        if (!(fbdPoints[0] == fbdPoints[2] && fbdPoints[1] == fbdPoints[7] && fbdPoints[3] == fbdPoints[5] && fbdPoints[4] == fbdPoints[6])) {
            adTop.set(fbdPoints[2], fbdPoints[3]);
            // adK is taken from the anchor and the top corner, so it assumes those two differ in
            // x.
            adK = (adTop.y - adLeft.y) * 1.0d / (adTop.x - adLeft.x);
            adKInc = adLeft.y - adK * adLeft.x;
            adJInc = adLeft.y - (-1 / adK) * adLeft.x;
        } else {
            adK = 0;
        }
    }

    private void doVirtualActionMoveOperate(MotionEvent event) {
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        move_x = pointF.x;
        move_y = pointF.y;
        // Finger offset since the press in map units. It drives the drag preview and the 20-unit
        // start threshold.
        trsx = (int) (move_x - start_x);
        trsy = (int) (move_y - start_y);
        doMoveOperate(event);
    }

    private void doMoveOperate(MotionEvent event) {
        if (CheckAreaActivity901.isCheckRoom) {
            // A room press redraws to show the toggle. A press that missed every room pans
            // instead.
            if (!iscontain) {
                doDragOrZoom(event);
            } else {
                if (mode == CHECK) {
                    invalidate();
                }
            }
        } else if (CheckAreaActivity901.isDrawArea) {
            moveVirFbdOperete(whgInfoList);
        }
    }

    private void moveVirFbdOperete(ArrayList<ForbiddenInfo> whgInfoList) {
        if (oneContains && !twoContains) {
            // On the first move after hitting a zone, the zone is taken out of the list so only
            // the preview shows. The release handler adds the edited copy back. A deleted zone was
            // already removed on press, so only the flag is set.
            if (firstRemove) {
                if (mode == DRGFBD) {
                    whgInfoList.remove(remove_fbdindex);
                    isRemoved = true;
                } else if (mode == ADJFBD) {
                    whgInfoList.remove(remove_fbdindex);
                    isRemoved = true;
                } else if (mode == ROTFBD) {
                    whgInfoList.remove(remove_fbdindex);
                    isRemoved = true;
                } else if (mode == DELFBD) {
                    isRemoved = true;
                }
                if (isRemoved) {
                    firstRemove = false;
                }
            }
            if (mode == DRGFBD) {
                // Icon rects are rebuilt from the untouched originals plus the total offset, not
                // moved a step at a time.
                confirmDRect(mvdRect, fbdRect);
                confirmDRect(mvpRect, fbpRect);
                confirmDRect(mvrRect, fbrRect);
                invalidate();
            } else if (mode == ADJFBD) {
                // Projection: lines through the finger with slope adK and its perpendicular meet
                // the anchor's lines. Example: anchor (0,0), adK 1, finger (2,0) gives top (1,1)
                // and bottom (1,-1).
                if (adK != 0) {
                    double ikly = move_y - adK * move_x;
                    double ijdx = move_y - (-1 / adK) * move_x;
                    mvtopx = (adKInc - ijdx) / ((-1 / adK) - adK);
                    mvtopy = (-1 / adK) * mvtopx + ijdx;
                    mvbtmx = (adJInc - ikly) / (adK - (-1 / adK));
                    mvbtmy = adK * mvbtmx + ikly;
                }
                invalidate();
            } else if (mode == ROTFBD) {
                curMoveP.set(move_x, move_y);
                // The angle is measured from the press point, which is not updated, to the current
                // point about the centre. The original corners are then rotated by this total
                // angle.
                float degree = DataUtils.getDegree(rotCenterP, preMoveP, curMoveP);
                rotLeft = SettingUtils.obtainRoationPoint(centerP, leftP, degree);
                rotTop = SettingUtils.obtainRoationPoint(centerP, topP, degree);
                rotRight = SettingUtils.obtainRoationPoint(centerP, rightP, degree);
                rotBottom = SettingUtils.obtainRoationPoint(centerP, bottomP, degree);
                invalidate();
            } else if (mode == DELFBD) {
                invalidate();
            }
        } else if (!oneContains && !twoContains) {
            // No preview once the list is full. Otherwise the preview starts only after the finger
            // moves more than 20 map units on either axis, so a tap does not start a zone.
            if (whgInfoList.size() >= whgMaxSize) {
                return;
            }
            if (Math.abs(trsx) > 20 || Math.abs(trsy) > 20) {
                mode = DRAWFBD;
                invalidate();
            }
        }
    }

    private void drawUnifyFbdPath(int plx, int ply, int ptx, int pty, int prx, int pry, int pbx, int pby) {
        fbdPath.reset();
        fbdPath.moveTo(plx, ply);
        fbdPath.lineTo(ptx, pty);
        fbdPath.lineTo(prx, pry);
        fbdPath.lineTo(pbx, pby);
        fbdPath.close();
        // Draws the four edges as segments onto mCanvas, so it only works while onDraw is running.
        mCanvas.drawLines(new float[]{plx, ply, ptx, pty,
                ptx, pty, prx, pry,
                prx, pry, pbx, pby,
                pbx, pby, plx, ply}, paint_whgStroke);
    }

    private void confirmDRect(Rect mvpRect2, Rect fbpRect2) {
        // Writes the shifted copy into the first rect and leaves the source rect unchanged.
        mvpRect2.left = fbpRect2.left + trsx;
        mvpRect2.top = fbpRect2.top + trsy;
        mvpRect2.right = fbpRect2.right + trsx;
        mvpRect2.bottom = fbpRect2.bottom + trsy;
    }

    private static Rect getDstRect(int x, int y) {
        // Half of the one-third icon size plus a 10-unit margin. The same rect is used for drawing
        // the icon and for hit-testing it.
        int Width = picWidth / 2 + 10;
        int Height = picHeight / 2 + 10;
        Rect rect = new Rect(x - Width, y - Height, x + Width, y + Height);
        return rect;
    }

    private static Rect getDstRects(int x, int y) {
        // A rect the size of the charging-base bitmap, centred on (x, y).
        Rect rect = new Rect(x - chb_bitmap.getWidth() / 2, y - chb_bitmap.getHeight() / 2,
                x + chb_bitmap.getWidth() / 2, y + chb_bitmap.getHeight() / 2);
        return rect;
    }

    private void doVirtualActionUpOperate(MotionEvent event) {
        // Refreshes the inverse mapping before the release point is converted.
        matrix.getValues(values);
        PointF pointF = getMatrixValues(event);
        end_x = pointF.x;
        end_y = pointF.y;
        MyLog.e(TAG, "action up===:" + end_x + "," + end_y + "<-->" + event.getX() + "," + event.getY());
        // Passes the total displacement since the press, cut to int, along with the release point.
        doUpOperate((int) (end_x - start_x), (int) (end_y - start_y), end_x, end_y, event);
    }

    private void doUpOperate(int sx, int sy, float endx, float endy, MotionEvent event) {
        if (CheckAreaActivity901.isCheckRoom) {
            if (iscontain) {
                // Ends the room toggle gesture. The toggle itself already happened on press.
                iscontain = false;
            }
            mode = NONE;
        } else if (CheckAreaActivity901.isDrawArea) {
            upVirFbdOperate(whgInfoList, sx, sy, endx, endy);
        }
        invalidate();
    }

    private void upVirFbdOperate(ArrayList<ForbiddenInfo> whgInfoList, int sx, int sy, float endx, float endy) {
        // Commits only if the press hit a zone and no second finger joined. Nothing is re-added
        // unless the zone was actually lifted on a move.
        if (oneContains && !twoContains) {
            MyLog.e(TAG, "upeeeee:" + isRemoved + "," + remove_fbdindex);
            if (isRemoved) {
                if (mode == DRGFBD) {//拖动
                    ForbiddenInfo fbdInfo = new ForbiddenInfo();
                    // The moved zone is the original corners plus the total displacement.
                    fbdInfo.setFbdData(new int[]{mLeft.x + sx, mLeft.y + sy, mTop.x + sx, mTop.y + sy,
                            mRight.x + sx, mRight.y + sy, mBottom.x + sx, mBottom.y + sy});
                    fbdInfo.setNewAdd(true);
                    // The stored icon rects are shifted in place by the same displacement and
                    // reused by the new entry.
                    rAddDRectToMap(fbdRect);
                    rAddDRectToMap(fbpRect);
                    rAddDRectToMap(fbrRect);
                    fbdInfo.setDelRect(fbdRect);
                    fbdInfo.setPulRect(fbpRect);
                    fbdInfo.setRotRect(fbrRect);
                    whgInfoList.add(fbdInfo);
                    mode = NONE;
                } else if (mode == ADJFBD) { // 调整大小
                    ForbiddenInfo fbdInfo = new ForbiddenInfo();
                    if (adK == 0) {
                        // Axis-aligned resize: the release point becomes the corner opposite the
                        // anchor, in the same order as a newly drawn zone.
                        int[] fbdPoints = new int[]{adLeft.x, adLeft.y, adLeft.x, (int) endy, (int) endx, (int) endy, (int) endx, adLeft.y};
                        fbdInfo.setFbdData(fbdPoints);
                        fbdInfo.setNewAdd(true);
                        saveForbidenPicRect(fbdPoints, fbdInfo);
                    } else {
                        MyLog.e(TAG, "adjust fbRect up===:" + adLeft.x + "," + adLeft.y + "<->" + (int) mvtopx + "," + (int) mvtopy + "<->" + (int) endx + "," + (int) endy + "<->" + (int) mvbtmx + "," + (int) mvbtmy);
                        // Rotated resize keeps the anchor, the projected corners from the last
                        // move and the release point.
                        int[] fbdPoints = new int[]{adLeft.x, adLeft.y, (int) mvtopx, (int) mvtopy, (int) endx, (int) endy, (int) mvbtmx, (int) mvbtmy};
                        fbdInfo.setFbdData(fbdPoints);
                        fbdInfo.setNewAdd(true);
                        saveForbidenPicRect(fbdPoints, fbdInfo);
                        adK = 0;
                    }
                    whgInfoList.add(fbdInfo);
                    mode = NONE;
                } else if (mode == DELFBD) {
                    // The zone was removed on press, so there is nothing to add back.
                    mode = NONE;
                } else if (mode == ROTFBD) {
                    MyLog.e(TAG, "rotate fbRect up===:" + rotLeft.x + "," + rotLeft.y + "<->" + rotTop.x + "," + rotTop.y + "<->" + rotRight.x + "," + rotRight.y + "<->" + rotBottom.x + "," + rotBottom.y);
                    ForbiddenInfo fbdInfo = new ForbiddenInfo();
                    // The rotated zone keeps the corners from the last move, and its icon rects
                    // are recomputed around them.
                    int[] fbdPoints = new int[]{rotLeft.x, rotLeft.y, rotTop.x, rotTop.y, rotRight.x, rotRight.y, rotBottom.x, rotBottom.y};
                    fbdInfo.setFbdData(fbdPoints);
                    fbdInfo.setNewAdd(true);
                    saveForbidenPicRect(fbdPoints, fbdInfo);
                    whgInfoList.add(fbdInfo);
                    mode = NONE;
                }
                if (isRemoved) {
                    // Clearing this lets a second finger start a pinch again.
                    isRemoved = false;
                }
            }
        } else if (!oneContains && !twoContains) {
            // New zone from the press to the release point, in the corner order compPathArea reads
            // as axis-aligned.
            fbdPoint = new int[]{(int) start_x, (int) start_y, (int) start_x, (int) endy, (int) endx, (int) endy, (int) endx, (int) start_y};
            if (whgInfoList.size() >= whgMaxSize) {
                return;
            }
            // Same 20-unit threshold as the preview, but measured on the exact float release
            // point.
            if (Math.abs(endx - start_x) > 20 || Math.abs(endy - start_y) > 20) {
                addForbiddenToList(whgInfoList, fbdPoint);
            }
        }
    }

    private void addForbiddenToList(ArrayList<ForbiddenInfo> whgInfoList, int[] fbdPoint) {
        // Fills the object created on press when the list was empty.
        fbdInfo.setFbdData(fbdPoint);
        fbdInfo.setNewAdd(true);
        saveForbidenPicRect(fbdPoint, fbdInfo);
        whgInfoList.add(fbdInfo);
    }

    private void rAddDRectToMap(Rect rect) {
        // Moves the rect in place by the release displacement. The rect belongs to the zone that
        // was lifted, so its old rect objects are reused.
        rect.left += (int) (end_x - start_x);
        rect.top += (int) (end_y - start_y);
        rect.right += (int) (end_x - start_x);
        rect.bottom += (int) (end_y - start_y);
    }

    public static void saveForbidenPicRect(int[] fbdPoint, ForbiddenInfo fbdInfo) {
        // Icons are placed at the left (delete), right (adjust) and bottom (rotate) corners.
        // onDraw and the DRAWFBD preview draw them at the same corners.
        fbdInfo.setDelRect(getDstRect(fbdPoint[0], fbdPoint[1]));
        fbdInfo.setPulRect(getDstRect(fbdPoint[4], fbdPoint[5]));
        fbdInfo.setRotRect(getDstRect(fbdPoint[6], fbdPoint[7]));
    }

    /***********************************  地图的缩放以及拖动 ************************************/
    private void initDraging(MotionEvent event) {
        // Stored in screen pixels. doDragOrZoom divides the finger movement by the zoom.
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    /**
     * Finger distance when the pinch started. The new distance is divided by it.
     */
    float oriDis = 1f;

    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        // Zoom starts only if the fingers are more than 10 px apart, which keeps the divisor in
        // doDragOrZoom away from zero.
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // The translation is scaled after it is applied, so the movement is divided by the
            // zoom. Example: at zoom 2 a 100 px move adds 50, which shows as 100 px on screen.
            dragx = (event.getX() - startPoint.x) / curScale + dx;
            dragy = (event.getY() - startPoint.y) / curScale + dy;
            MyLog.e(TAG, "Draging===:" + dragx + "," + dragy + "<->" + dx + "," + dy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:" + "<->" + curScale);
            float newDis = DataUtils.distance(event);
            if (newDis > 10f) {
                // Example: orgScale 1, fingers 200 px apart at start and 300 px now give zoom 1.5,
                // kept between 0.5 and 10.
                curScale = (newDis / oriDis) * orgScale;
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
     * Filled from the draw matrix: [0] is the x scale, [2] and [5] are the translation.
     */
    float values[] = new float[9];

    private PointF getMatrixValues(MotionEvent event) {
        // The x scale is used for both axes because onDraw scales uniformly. Example: scale 2,
        // translation -100, touch x 300 gives (300+100)/2 = 200.
        float mx = (event.getX() - values[2]) / values[0];
        float my = (event.getY() - values[5]) / values[0];
        return new PointF(mx, my);
    }

    /**
     * 绘制禁区的三个操作图标
     *
     * @param plx 删除图标x坐标
     * @param ply 删除图标y坐标
     * @param ptx 调整图标x坐标
     * @param pty 调整图标y坐标
     * @param prx 旋转图标x坐标
     * @param pry 旋转图标y坐标
     */
    private void drawFbdSmallPic(int plx, int ply, int ptx, int pty, int prx, int pry) {
        // Each icon is drawn into the same getDstRect rect that saveForbidenPicRect stores for
        // hit-testing.
        mCanvas.drawBitmap(del_bitmap, srcRect, getDstRect(plx, ply), null);
        mCanvas.drawBitmap(pul_bitmap, srcRect, getDstRect(ptx, pty), null);
        mCanvas.drawBitmap(rot_bitmap, srcRect, getDstRect(prx, pry), null);
    }

    /***********************************   绘制扫地区域及其他图标 ************************************/
    public static void drawRecordMap(ArrayList<Integer> mRecordMap, int rowIndex, int plx, int ply) {
        // Only stores the map and its origin for the next onDraw. It does not trigger a redraw,
        // and it resets the cursor to the origin.
        ClockMapView800.mRecordMap = mRecordMap;
        rowWid = rowIndex;
        absX = plx;
        x = plx;
        absY = ply;
        y = ply;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the shared static pan, so the next view built starts centred on midP.
        dragx = 0;
        dragy = 0;
    }
}
