/*
 * Renders a stored cleaning record as a pannable, pinch-zoomable map. The constructor decodes the
 * record's wall data into virtual-wall segments and four-corner zones, and decodes its history
 * list into a run-length map, a charger position and a trajectory point list. On the first draw,
 * onDraw fits the map to the view. It then paints the run-length map into a fixed 1500 by 1500
 * off-screen bitmap and overlays the trajectory, walls, zones and charger icon through one
 * transform built from the drag offset and the scale. Touch handling updates that offset and scale
 * and calls invalidate; while a drag or pinch is in progress, the off-screen bitmap is reused
 * instead of repainted.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.HistoryRecord;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryDetailMapView extends View implements View.OnTouchListener {

    /**
     * Touch modes held in mode; onDraw skips repainting the off-screen map whenever mode is DRAG
     * or ZOOM.
     */
    public static final int NONE = 1;
    public static final int DRAG = 2;
    public static final int ZOOM = 3;

    private final String TAG = HistoryDetailMapView.class.getSimpleName();

    private Paint pt, cvPaint, paint_1, paint_history, paint_fbd,paint_ovafbd;
    private Paint paint_virtual;
    private Paint paint_mopfbd;
    private Canvas canvas_slam;

    private Bitmap bitmap_slam;

    private int width, height;

    /**
     * Pixel cursor of the run-length fill in onDraw; it advances through one repaint pass and is
     * reset to zero once all runs are painted.
     */
    int x = 0, y = 0;


    private Matrix matrix = new Matrix();
    /**
     * Scale applied to the whole drawing about the view centre; set by setMapToMid on the first
     * draw and by pinch zooming after that.
     */
    private float curScale = 1;
    /**
     * Scale at the start of a pinch; a pinch multiplies it by the finger-distance ratio, and it is
     * updated when one of several pointers lifts.
     */
    private float originalScale = 1;

    int mode = NONE; //记住按下的是单点还是多点
    // 两指捏合模式距离
    float oriDis = 1f;
    /**
     * minScale bounds both the initial fit and pinch zoom, while maxScale only caps the initial
     * fit; pinch zoom is capped at 10 instead.
     */
    private float minScale = 0.5f, maxScale = 3;//放大缩小的范围

    /**
     * Attribute byte and run length of the run currently being painted from slamBytes.
     */
    private byte attr;
    private int length;

    // 拖动起点与两只手指的中点
    PointF startPoint;
    PointF midPoint;

    /**
     * True until setMapToMid has computed the initial scale on the first draw.
     */
    private boolean isFirst;
    /**
     * Width and height of the map's bounding box from the record, used to choose the initial
     * scale.
     */
    private int mXdistance, mYdistance;
    /**
     * Centre of that bounding box with y mirrored as 1500 minus y; the draw transform places it at
     * the view centre.
     */
    private PointF mRectMid = new PointF();
    private int distance;

    /**
     * Must run before getMapData, which writes into the chargeP created here. Wall data is Base64:
     * byte 1 holds the virtual-wall count, and each wall is 8 bytes from index 2 on, four 2-byte
     * values read by DataUtils.bytesToInt; byte 82 holds the zone count, and each zone is 17 bytes
     * from index 83 on, one type byte followed by eight 2-byte values.
     */
    private void initData() {
        chargeP = new Point();
        vtInfoList = new ArrayList<>();
        fbdInfoList = new ArrayList<>();
        mMapList = mRecord.getHistoryData();
        String wall_data = mRecord.getWall_data();
        mRecord.getRoom_data();
        int slam_xMin = mRecord.getSlam_xMin();
        int slam_xMax = mRecord.getSlam_xMax();
        int slam_yMin = mRecord.getSlam_yMin();
        int slam_yMax = mRecord.getSlam_yMax();
        mXdistance = slam_xMax - slam_xMin;
        mYdistance = slam_yMax - slam_yMin;
        // Integer division of the summed bounds; for x bounds 400 and 1100 the centre x is 750.
        mRectMid.set((slam_xMax + slam_xMin) / 2, 1500 - (slam_yMax + slam_yMin) / 2);

        if (!TextUtils.isEmpty(wall_data)) {
            byte[] barray1 = android.util.Base64.decode(wall_data, android.util.Base64.DEFAULT);
            // A missing count byte counts as zero, so the wall loop is skipped.
            byte vircount = barray1.length > 1 ? barray1[1] : 0;
            if (vircount != 0) {
                // i points at the last byte of each 8-byte record, so the four values are read
                // back from i-7; with a count of 1, only i = 9 passes the bound 1*8+2 = 10,
                // reading bytes 2 to 9. The bound against the array length keeps a short array
                // from being read past its end.
                for (int i = 9; i < (vircount * 8 + 2) && i < barray1.length; i += 8) {
                    byte[] wByte1 = new byte[2];
                    wByte1[0] = barray1[i - 7];
                    wByte1[1] = barray1[i - 6];
                    // x values are shifted by adding 750, while y values are subtracted from 750,
                    // which mirrors y; a raw pair of 10 and 20 gives 760 and 730.
                    int wx1 = DataUtils.bytesToInt(wByte1, 0) + 750;

                    byte[] wByte2 = new byte[2];
                    wByte2[0] = barray1[i - 5];
                    wByte2[1] = barray1[i - 4];
                    int wy1 = 750 - DataUtils.bytesToInt(wByte2, 0);

                    byte[] wByte3 = new byte[2];
                    wByte3[0] = barray1[i - 3];
                    wByte3[1] = barray1[i - 2];
                    int wx2 = DataUtils.bytesToInt(wByte3, 0) + 750;

                    byte[] wByte4 = new byte[2];
                    wByte4[0] = barray1[i - 1];
                    wByte4[1] = barray1[i];
                    int wy2 = 750 - DataUtils.bytesToInt(wByte4, 0);

                    int[] wallData = new int[4];
                    wallData[0] = wx1;
                    wallData[1] = wy1;
                    wallData[2] = wx2;
                    wallData[3] = wy2;
                    VirTualInfo vt = new VirTualInfo();
                    vt.setVirData(wallData);
                    vtInfoList.add(vt);
                }
            }
            // The zone section starts at the fixed offset 82, whatever number of walls was read.
            byte fobcount = barray1.length > 82 ? barray1[82] : 0;
            if (fobcount != 0) {
                // i is the last byte of each 17-byte record, so the type byte is at i-16; with a
                // count of 1, only i = 99 passes the bound 1*17+83 = 100, reading bytes 83 to 99.
                for (int i = 99; i < (fobcount * 17 + 83) && i < barray1.length; i += 17) {
                    // Type is the unsigned byte minus 4, shifted right by four: 0x04 gives 0 and
                    // 0x14 gives 1, the two values drawUnifyFbdPath draws; other bytes give types
                    // it draws nothing for.
                    int fbdType = (barray1[i - 16] & 0xFF) - 0x04;
                    fbdType = fbdType >> 4;

                    byte[] fByte1 = new byte[2];
                    fByte1[0] = barray1[i - 15];
                    fByte1[1] = barray1[i - 14];
                    int fx1 = DataUtils.bytesToInt(fByte1, 0) + 750;

                    byte[] fByte2 = new byte[2];
                    fByte2[0] = barray1[i - 13];
                    fByte2[1] = barray1[i - 12];
                    int fy1 = 750 - DataUtils.bytesToInt(fByte2, 0);

                    byte[] fByte3 = new byte[2];
                    fByte3[0] = barray1[i - 11];
                    fByte3[1] = barray1[i - 10];
                    int fx2 = DataUtils.bytesToInt(fByte3, 0) + 750;

                    byte[] fByte4 = new byte[2];
                    fByte4[0] = barray1[i - 9];
                    fByte4[1] = barray1[i - 8];
                    int fy2 = 750 - DataUtils.bytesToInt(fByte4, 0);

                    byte[] fByte5 = new byte[2];
                    fByte5[0] = barray1[i - 7];
                    fByte5[1] = barray1[i - 6];
                    int fx3 = DataUtils.bytesToInt(fByte5, 0) + 750;

                    byte[] fByte6 = new byte[2];
                    fByte6[0] = barray1[i - 5];
                    fByte6[1] = barray1[i - 4];
                    int fy3 = 750 - DataUtils.bytesToInt(fByte6, 0);

                    byte[] fByte7 = new byte[2];
                    fByte7[0] = barray1[i - 3];
                    fByte7[1] = barray1[i - 2];
                    int fx4 = DataUtils.bytesToInt(fByte7, 0) + 750;

                    byte[] fByte8 = new byte[2];
                    fByte8[0] = barray1[i - 1];
                    fByte8[1] = barray1[i];
                    int fy4 = 750 - DataUtils.bytesToInt(fByte8, 0);

                    // Corners are stored in read order, so the outline drawn later joins them
                    // 1-2-3-4 and back to 1.
                    int[] fbdData = new int[8];
                    fbdData[0] = fx1;
                    fbdData[1] = fy1;
                    fbdData[2] = fx2;
                    fbdData[3] = fy2;
                    fbdData[4] = fx3;
                    fbdData[5] = fy3;
                    fbdData[6] = fx4;
                    fbdData[7] = fy4;
                    ForbiddenInfo fi = new ForbiddenInfo();
                    fi.setFbdType(fbdType);
                    fi.setFbdData(fbdData);
                    fbdInfoList.add(fi);
                }
            }
        }
    }

    private Paint paint_slam;
    private HashMap<Integer, Paint> drawHm;


    /**
     * slam地图 数据
     */
    private String slamData;
    private byte[] slamBytes;
    private byte bytes[];
    /**
     * 路径数据
     */
    private String roadData;
    private byte[] roadBytes;
    /**
     * Flat list of trajectory coordinates, x then y for each point, with y not yet mirrored.
     */
    private ArrayList<Integer> hstPointList;

    /**
     * Reused Path handed to DataUtils.getPath for each zone.
     */
    private Path fbdPath;
    private Rect chRect;
    /**
     * Charger icon scaled for the current zoom, rebuilt by setpicMatrixs on every draw; only its
     * size is used, to size the icon's destination rectangle.
     */
    private Bitmap bt;
    private Bitmap cr_bitmap;

    private Context mContext;
    private HistoryRecord mRecord;
    private ArrayList<String> mMapList;
    private ArrayList<ForbiddenInfo> fbdInfoList;
    private ArrayList<VirTualInfo> vtInfoList;

    /**
     * Decoding happens once here, in the order initData, init, getMapData; the record is not read
     * again afterwards.
     */
    public HistoryDetailMapView(Context context, HistoryRecord record) {
        super(context);
        mContext = context;
        mRecord = record;
        initData();
        init();
        getMapData();
        this.setOnTouchListener(this);
    }

    /**
     * Sets up the paints, the reusable off-screen map and the charger icon. The 1500 by 1500
     * bitmap from GlideBitmapPool fixes the map's pixel space, matching the 1500 used for wrapping
     * and mirroring in onDraw.
     */
    private void init() {
        isFirst = true;
        bytes = new byte[2];
        hstPointList = new ArrayList<>();
        fbdPath = new Path();

        startPoint = new PointF();

        paint_slam = new Paint();

        // Paint table keyed by integer attribute codes; onDraw looks up key 0x01 and key attr
        // minus 0x0a.
        drawHm = DisplayUtil.getdrPainthm(mContext);

        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.color_f2));

        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));

        paint_history = DisplayUtil.getMapPaint(getResources().getColor(R.color.road_color));
        // Round caps let a single-point trajectory show as a dot; stroke width is reset on every
        // draw to 2 / curScale, so the line stays about two screen pixels wide at any zoom.
        paint_history.setStrokeCap(Paint.Cap.ROUND);
        paint_history.setStyle(Paint.Style.STROKE);
        paint_history.setAntiAlias(true);

        bitmap_slam = GlideBitmapPool.getBitmap(1500, 1500, Bitmap.Config.ARGB_8888);
        canvas_slam = new Canvas(bitmap_slam);

        //虚拟墙绘制
        paint_virtual = DisplayUtil.getRoadPaint(0xffff0000);
        paint_virtual.setStrokeWidth(2);

        //畅扫禁区绘制
        paint_ovafbd = DisplayUtil.getFbdPaint();

        //拖地禁区绘制
        paint_mopfbd = DisplayUtil.getFbdPaints();

        //禁区绘制描边
        paint_fbd = DisplayUtil.getRoadPaint(getResources().getColor(R.color.color_vir));
        paint_fbd.setStrokeWidth(1);

        pt = new Paint();
        // Anti-aliasing and filtering are off, so the pixel map keeps hard edges when scaled.
        pt.setAntiAlias(false);
        pt.setFilterBitmap(false);
        cr_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.charge_base);
        chRect = new Rect(0, 0, cr_bitmap.getWidth(), cr_bitmap.getHeight());

    }

    /**
     * The history list holds the run-length map at index 0 and the route data at index 1. Route
     * data starts with the charger's 2-byte x and y; when both equal 32766, chargeP stays at (0,
     * 0), which onDraw does not draw. Route data shorter than four bytes is ignored entirely.
     */
    private void getMapData() {
        if (mMapList != null && mMapList.size() > 0) {
            slamData = mMapList.get(0);
            if (!TextUtils.isEmpty(slamData)) {
                slamBytes = Base64.decode(slamData, Base64.DEFAULT);
            }
            roadData = mMapList.size() > 1 ? mMapList.get(1) : null;
            if (!TextUtils.isEmpty(roadData)) {
                byte[] rb = Base64.decode(roadData, Base64.DEFAULT);
                if (rb.length >= 4) {
                    int cx = DataUtils.bytesToInt(new byte[]{rb[0], rb[1]}, 0);
                    int cy = DataUtils.bytesToInt(new byte[]{rb[2], rb[3]}, 0);
                    if (cx == 32766 && cy == 32766) {
                        MyLog.e(TAG, "chargeP 0x7ffe:");
                    } else {
                        // Same scaling as the trajectory: multiply by 224, integer-divide by 100,
                        // add 750; a raw 100 becomes 974. Only y is mirrored here, as 1500 minus
                        // the result.
                        int tempx = cx * 224 / 100 + 750;
                        int tempy = cy * 224 / 100 + 750;
                        chargeP.set(tempx, 1500 - tempy);
                    }
                    byte[] bt = new byte[rb.length - 4];
                    System.arraycopy(rb, 4, bt, 0, rb.length - 4);
                    getRoadData(bt);
                }
            }
        }
    }

    /**
     * Each point is 4 bytes, x then y; a length not divisible by 4 adds no points at all.
     * Coordinates get the same scaling as the charger, with y stored unmirrored; onDraw mirrors
     * it.
     */
    private void getRoadData(byte[] data) {
        if (data.length % 4 == 0) {
            for (int i = 0; i < data.length; i += 4) {
                byte[] px = new byte[]{data[i], data[i + 1]};
                byte[] py = new byte[]{data[i + 2], data[i + 3]};
                int xPoint = DataUtils.bytesToInt(px, 0);
                int yPointy = DataUtils.bytesToInt(py, 0);
                xPoint = xPoint * 224 / 100 + 750;
                yPointy = yPointy * 224 / 100 + 750;
                hstPointList.add(xPoint);
                hstPointList.add(yPointy);
            }
        }
    }

    /**
     * Icon factor is the reciprocal of the scale, clamped to 0.1 to 0.3: curScale 2 gives 0.5,
     * clamped to 0.3; curScale 5 gives 0.2; curScale 20 gives 0.05, raised to 0.1.
     */
    private void setpicMatrixs(float curScale) {
        float ct = 1 / curScale;
        ct = ct > 0.3f ? 0.3f : ct;
        ct = ct < 0.1f ? 0.1f : ct;
        matrixs.reset();
        matrixs.postScale(ct, ct);
        bt = Bitmap.createBitmap(cr_bitmap, 0, 0, cr_bitmap.getWidth(), cr_bitmap.getHeight(), matrixs, true);
    }

    /**
     * Rectangle of bt's size centred on the given map point; onDraw uses it for the charger icon,
     * which it draws only when both charger coordinates are nonzero, scaling the full original
     * icon into this rectangle.
     */
    private Rect getDstRects(int x, int y) {
        return new Rect(x - bt.getWidth() / 2, y - bt.getHeight() / 2,
                x + bt.getWidth() / 2, y + bt.getHeight() / 2);
    }

    /**
     * Canvas of the draw in progress, kept so drawUnifyFbdPath can draw on it; it is only
     * meaningful while onDraw runs.
     */
    private Canvas mCanvas;
    private Point chargeP;

    private Matrix matrixs = new Matrix();

    private int WorH;


    /**
     * Draw order: background, cached map bitmap, trajectory, virtual walls, zones, then the
     * charger icon, all in map coordinates under one transform.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        // Size is read on the first draw; setMapToMid needs it to fit the map.
        if (width == 0 && height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // During a drag or pinch, the off-screen map keeps its last contents and is drawn again as
        // is; it is only cleared and repainted when no gesture is active.
        if (mode != DRAG && mode != ZOOM) {
            canvas_slam.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        canvas.drawPaint(cvPaint);

        setMapToMid();
        paint_history.setStrokeWidth(2 / curScale);

        // Translate first, so the map centre lands at the view centre shifted by the drag offset,
        // then scale about the view centre; because the offset is applied before scaling, it is in
        // map units.
        matrix.reset();
        matrix.postTranslate(width / 2 - mRectMid.x + drgx, height / 2 - mRectMid.y + drgy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);

        //按缩放比例设置充电桩图片大小
        setpicMatrixs(curScale);
        if (mode != DRAG && mode != ZOOM && slamBytes != null) {

            // slamBytes is a series of 3-byte runs: an attribute byte and a 2-byte unsigned
            // length. Each run paints length consecutive pixels left to right, wrapping after 1500
            // columns, with rows going upward from the bottom via 1500 minus y. The i + 2 bound
            // skips a trailing partial run.
            for (int i = 0; i + 2 < slamBytes.length; i += 3) {
                attr = slamBytes[i];
                bytes[0] = slamBytes[i + 1];
                bytes[1] = slamBytes[i + 2];
                length = DataUtils.bytesToUInt(bytes, 0);
                // Attribute 1 uses the obstacle paint, 2 and 0x0b use table entry 0x01, and values
                // above 0x0b use entry attr minus 0x0a; for example, 0x0c uses entry 2. Any other
                // attribute, or a missing table entry, keeps the paint of the previous run.
                if (attr == 0x01) {
                    paint_slam = paint_1;
                } else if (attr == 0x02 || attr == 0x0b) {
                    paint_slam = drawHm.get(0x01);
                } else {
                    if (attr > 0x0b) {
                        Paint attrPaint = drawHm.get(attr - 0x0a);
                        if (attrPaint != null) {
                            paint_slam = attrPaint;
                        }
                    }
                }
                for (int ii = 0; ii < length; ii++) {
                    // The wrap check comes before drawing, so a run of 1502 from the origin fills
                    // 1500 pixels of row 0 and 2 pixels of row 1, ending at x = 2, y = 1.
                    if (x >= 1500) {
                        x = 0;
                        y++;
                    }
                    // Attribute 3 paints nothing but still advances the cursor, leaving those
                    // pixels clear.
                    if (attr != 0x03) {
                        canvas_slam.drawPoint(x, 1500 - y, paint_slam);
                    }
                    x++;
                }
            }
            // Reset so the next repaint starts at the origin again.
            x = 0;
            y = 0;
        }

        canvas.drawBitmap(bitmap_slam, 0, 0, pt);
        //绘制轨迹
        if (hstPointList != null && hstPointList.size() > 0) {
            // A trajectory of exactly two identical points would give a zero-length line, so it is
            // drawn as one point.
            if (hstPointList.size() == 4 && hstPointList.get(0).intValue() == hstPointList.get(2).intValue()
                    && hstPointList.get(1).intValue() == hstPointList.get(3).intValue()) {
                canvas.drawPoint(hstPointList.get(0), 1500 - hstPointList.get(1), paint_history);
            } else {
                // Each segment joins point i/2 to the next one; stopping below size - 2 keeps i +
                // 3 inside the list. A segment is drawn only if each end has |x| at most 1500 or
                // |1500 - y| at most 1500.
                for (int i = 0; i < hstPointList.size() - 2; i += 2) {
                    MyLog.e(TAG, "test raod:(" + hstPointList.get(i) + "," + (1500 - hstPointList.get(i + 1)) + ")("
                            + hstPointList.get(i + 2) + "," + (1500 - hstPointList.get(i + 3)) + ")");
                    if (((Math.abs(hstPointList.get(i)) <= 1500) || (Math.abs(1500 - hstPointList.get(i + 1)) <= 1500))
                            && ((Math.abs(hstPointList.get(i + 2)) <= 1500) || (Math.abs(1500 - hstPointList.get(i + 3)) <= 1500))) {
                        canvas.drawLine(hstPointList.get(i), 1500 - hstPointList.get(i + 1),
                                hstPointList.get(i + 2), 1500 - hstPointList.get(i + 3), paint_history);
                    }
                }
            }
        }

        canvas.save();

        //绘制虚拟墙
        if (vtInfoList.size() > 0) {
            for (int i = 0, size = vtInfoList.size(); i < size; i++) {
                int[] vrData = vtInfoList.get(i).getVirData();
                canvas.drawLine(vrData[0], vrData[1], vrData[2], vrData[3], paint_virtual);
            }
        }
        //绘制禁区
        if (fbdInfoList.size() > 0) {
            for (int i = 0, size = fbdInfoList.size(); i < size; i++) {
                ForbiddenInfo information = fbdInfoList.get(i);
                int[] fbdata = information.getFbdData();
                drawUnifyFbdPath(fbdata[0], fbdata[1], fbdata[2], fbdata[3], fbdata[4], fbdata[5], fbdata[6], fbdata[7],
                        information.getFbdType());
            }
        }
        // 绘制充电桩
        if (chargeP.x != 0 && chargeP.y != 0)
            canvas.drawBitmap(cr_bitmap, chRect, getDstRects(chargeP.x, chargeP.y), null);
    }


    //首次进入时根据地图范围设置初始缩放
    private void setMapToMid() {
        // Fits the larger bounding-box side to the view width: width 1080 and a larger side of 600
        // give 1.8, kept within 0.5 to 3. A zero-sized box uses the maximum scale, 3. The result
        // also becomes the base scale for pinching.
        if (isFirst) {
            distance = mXdistance > mYdistance ? mXdistance : mYdistance;
            if (distance == 0) {
                curScale = maxScale;
                originalScale = curScale;
                isFirst = false;
                return;
            }
            curScale = (float) (width * 1.0 / distance);
            if (curScale >= maxScale) {
                curScale = maxScale;
            }
            if (curScale <= minScale) {
                curScale = minScale;
            }
            originalScale = curScale;
            isFirst = false;
        }
    }


    /**
     * 绘制禁区
     */

    private void drawUnifyFbdPath(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int type) {
        // The path from DataUtils.getPath fills the zone; fbdp1 lists the four edges as point
        // pairs for drawLines, with the last pair closing back to the first corner.
        int[] fbd = new int[]{x1, y1, x2, y2, x3, y3, x4, y4};
        fbdPath = DataUtils.getPath(fbdPath, fbd);
        float[] fbdp1 = new float[16];
        fbdp1[0] = x1;
        fbdp1[1] = y1;
        fbdp1[2] = x2;
        fbdp1[3] = y2;
        fbdp1[4] = x2;
        fbdp1[5] = y2;
        fbdp1[6] = x3;
        fbdp1[7] = y3;
        fbdp1[8] = x3;
        fbdp1[9] = y3;
        fbdp1[10] = x4;
        fbdp1[11] = y4;
        fbdp1[12] = x4;
        fbdp1[13] = y4;
        fbdp1[14] = x1;
        fbdp1[15] = y1;
        // Type 0 fills with paint_ovafbd and outlines with paint_fbd; type 1 uses paint_mopfbd for
        // both; any other type draws nothing.
        if (type == 0) {
            mCanvas.drawPath(fbdPath, paint_ovafbd);
            mCanvas.drawLines(fbdp1, paint_fbd);
        } else if (type == 1) {
            mCanvas.drawPath(fbdPath, paint_mopfbd);
            mCanvas.drawLines(fbdp1, paint_mopfbd);
        }
    }


    /**
     * 拖动偏移量
     */
    private float drgx, drgy, orgDx, orgDy;

    /**
     * Returns true in every case, so the view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 主点按下
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //单点事件
            case MotionEvent.ACTION_DOWN:
                initDraging(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                initZooming(event);
                break;
            case MotionEvent.ACTION_MOVE:
                doDragOrZoom(event);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the last finger stores the live drag offset as the base, so the next
                // drag adds to where this one ended.
                orgDx = drgx;
                orgDy = drgy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                originalScale = curScale;
                mode = NONE;
                break;
        }
        return true;
    }

    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;
    }

    /**
     * Enters ZOOM only when DataUtils.distance reports more than 10; otherwise mode stays as it
     * was.
     */
    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }

    /**
     * 可移动,可放大
     */
    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // Finger movement is divided by the scale because the offset is applied before
            // scaling: at curScale 2, a 100-pixel move adds 50, which shows as 100 pixels on
            // screen.
            drgx = orgDx + (event.getX() - startPoint.x) / curScale;
            drgy = orgDy + (event.getY() - startPoint.y) / curScale;
            invalidate();
        } else if (mode == ZOOM) {
            float newDist = DataUtils.distance(event);
            if (newDist > 10f) {
                // Scale is the pinch-start scale times the ratio of the current finger distance to
                // the distance at pinch start: base 1.5 with the distance doubled gives 3.0, then
                // clamped to minScale through 10.
                curScale = originalScale * (newDist / oriDis);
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
}
