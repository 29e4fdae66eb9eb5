/*
 * Renders a stored map record as a pannable, pinch-zoomable view. The constructor decodes a list
 * of Base64 records once, and each onDraw then paints a grid of cells and a polyline from the
 * decoded data. Records whose third byte is 1 supply the grid origin, the row width and run-length
 * cell data, which go into dataList. Records whose third byte is 2 are joined into roadbt, which
 * is then split into x/y pairs in ptlist. onTouch updates dragx, dragy and curScale and calls
 * invalidate, so onDraw rebuilds the transform from those fields. The fields x, y and count are
 * shared drawing cursors that onDraw resets after walking the cells.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;

import java.util.ArrayList;

public class HistoryDetailView800 extends View implements View.OnTouchListener {

    private final String TAG = HistoryDetailView800.class.getSimpleName();
    private ArrayList<String> mList;
    /**
     * Zoom factor used by onDraw, clamped to [minScale, 10] in doDragOrZoom; orgScale holds the
     * factor from the start of the current pinch.
     */
    private float curScale = 1.0f;

    private String mSubdomain;
    private float orgScale = 1.0f;
    float oriDis = 1f;

    private float minScale = 0.1f;
    int mode = 0;

    private Paint brPaint;
    private Paint drPaint;
    private Paint pr;
    private Paint pt;

    /**
     * Pixels per map cell: every cell and road coordinate is multiplied by this before drawing,
     * and it is also the stroke width of the cell paints.
     */
    private int space = 6;
    private int width;
    private int height;
    private boolean isFirst;

    private ArrayList<Byte> mBytes;

    /**
     * Pan offset in unscaled map pixels; dx/dy keep the offset reached when the last finger
     * lifted, so the next drag continues from it.
     */
    private float dragx, dragy;
    private float dx, dy;
    byte[] roadbt;

    private byte tempdata = (byte) 0;

    private byte mapdata = (byte) 0;
    private int x;
    private int y;
    /**
     * True until the first type-2 record has been stored in roadbt.
     */
    boolean isNm1 = true;
    int counts = 1;
    private Point centerP;
    public static final int NONE = 1;// 初始模式
    public static final int DRAG = 2;// 移动模式
    public static final int ZOOM = 3;// 缩放模式
    private int mLength;
    private int rowWid;
    private ArrayList<Integer> dataList;
    private ArrayList<Integer> ptlist;
    int mapLength;
    int mapHight;
    private int count;
    private boolean dcFinish;
    private int absX;
    private int absY;
    private Paint paint;
    PointF startPoint;
    PointF midPoint;

    private Paint canvas_paint;
    private Paint road_paint;
    private Matrix matrix;

    public HistoryDetailView800(Context context, String subdomain, ArrayList<String> mList) {
        super(context);
        this.mList = mList;
        mSubdomain = subdomain;
        init();
        getData();
        setOnTouchListener(this);
    }

    private void init() {
        isFirst = true;
        dataList = new ArrayList<Integer>();
        ptlist = new ArrayList<Integer>();
        startPoint = new PointF();
        centerP = new Point(0, 0);
        matrix = new Matrix();
        paint = new Paint();
        canvas_paint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_bg));
        road_paint = DisplayUtil.getMapPaint(getResources().getColor(R.color.road_color));
        road_paint.setStrokeCap(Paint.Cap.ROUND);
        brPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_br));
        brPaint.setStrokeWidth((float) space);
        drPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.paint_dr));
        drPaint.setStrokeWidth((float) space);
        pr = new Paint();
        pr.setColor(Color.GREEN);
        pr.setStrokeWidth(2.0f);
        pt = new Paint();
        pt.setColor(Color.RED);
        pt.setStrokeWidth((float) space);
    }

    /**
     * Runs once from the constructor, so dataList, ptlist and the centre stay fixed for the view's
     * life.
     */
    private void getData() {
        if (mList != null && mList.size() > 0) {
            int size = mList.size();
            for (int i = 0; i < size; i++) {
                byte[] tmp = Base64.decode(mList.get(i), Base64.DEFAULT);
                // The third byte selects how the rest of the record is read.
                byte m = tmp[2];

                if (m == 1) {
                    MyLog.e(TAG, "dataformat dataType1:" + tmp.length + "," + size);
                    // Each type-1 record overwrites the origin and row width, so the last one read
                    // wins, while its runs are appended to dataList.
                    absX = DataUtils.bytesToInt(new byte[]{tmp[3], tmp[4]}, 0);
                    absY = DataUtils.bytesToInt(new byte[]{tmp[5], tmp[6]}, 0);
                    x = absX;
                    y = absY;
                    rowWid = DataUtils.bytesToInt(new byte[]{tmp[7], tmp[8]}, 0);
                    MyLog.e(TAG, "dataformat getData length==:" + mList.size() + "<->" + i + "<->" + tmp.length + "<->" + absX + "<->" + absY + "<->" + rowWid);
                    int len = tmp.length;
                    // 每3字节一组：类型、连续点数
                    for (int j = 10; j < len; j += 3) {
                        byte first = tmp[j];
                        // Masking makes the run length unsigned, so a byte of -1 counts as 255
                        // cells.
                        int sec = tmp[j + 1] & 255;
                        dataList.add((int) first);
                        dataList.add(sec);
                        mapLength += sec;
                    }
                } else if (m == 2) {
                    MyLog.e(TAG, "dataformat dataType2:" + tmp.length + "," + size);
                    if (isNm1) {
                        roadbt = DataUtils.concats(tmp);
                        isNm1 = false;
                    } else {
                        // Later type-2 records are appended through DataUtils.concat with 3 as its
                        // last argument.
                        roadbt = DataUtils.concat(roadbt, tmp, 3);
                    }
                }
                if (i == size - 1) {
                    MyLog.e(TAG, "dataList decode size==:" + dataList.size());
                    // Reached on the last iteration, so dcFinish is set whenever mList holds at
                    // least one record, and only then are road points parsed.
                    dcFinish = true;
                }
            }
            // Rows follow from the total cell count; for example, 2000 cells with rowWid 50 give
            // mapHight 40. A zero rowWid leaves mapHight at 0.
            if (rowWid != 0) {
                mapHight = mapLength / rowWid;
            }
            // Centre in cell units, with y negated to match the drawing; for example, absX 100 and
            // rowWid 50 give 125, and absY 20 with mapHight 40 give (-20 + 20) / 2 = 0.
            int centerX = (absX + absX + rowWid) / 2;
            int centerY = (-absY + (-absY + mapHight)) /2;
            centerP = new Point(centerX, centerY);
            MyLog.e(TAG, "maplength==:" + mapLength + "<->" + mapHight + "<->" + absX + "," + absY + "<->" + centerP.x + "," + centerP.y);

        }
        if (dcFinish && roadbt != null && roadbt.length > 0) {
            int size = roadbt.length;
            // Each 4-byte group is an x then a y of two bytes each; y is negated so the points
            // share the grid's flipped vertical axis.
            for (int i = 0; i < size; i += 4) {
                int x = DataUtils.bytesToInt(new byte[]{roadbt[i], roadbt[i + 1]}, 0);
                int y = DataUtils.bytesToInt(new byte[]{roadbt[i + 2], roadbt[i + 3]}, 0);
                ptlist.add(x);
                ptlist.add(-y);
                MyLog.e(TAG, "dataformat datatype road==:" + ptlist.size());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on the first draw, after layout has measured the view.
        if (width == 0 || height == 0) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(canvas_paint);
        // Shifts the view so the map centre lands on the view centre plus the pan offset, then
        // scales around the view centre; because translation comes first, drag offsets are in
        // unscaled units.
        matrix.reset();
        matrix.postTranslate((float) (width / 2) - (float) centerP.x * space + dragx,
                (float) (height / 2) - (float) centerP.y * space + dragy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);
        // Sets the road stroke to 2 / curScale, so after the canvas scale the lines stay about 2
        // pixels wide on screen.
        setpicMatrixs(curScale);
        if (dataList != null && dataList.size() > 0) {
            MyLog.e(TAG, "dataList ondraw size==:" + dataList.size());
            int len = dataList.size();
            for (int i = 0; i < len; i += 2) {
                int index = dataList.get(i);
                int num = dataList.get(i + 1);
                // Only run types 2 and 3 are painted; any other type still advances the cursor,
                // leaving a gap of that many cells.
                if (index == 2) {
                    paint = brPaint;
                } else if (index == 3) {
                    paint = drPaint;
                }
                for (int j = 0; j < num; j++) {
                    // Wraps to the next row after rowWid cells: x returns to absX and y steps
                    // down, which the negated y draws one cell lower.
                    if (count >= rowWid) {
                        count = 0;
                        x = absX;
                        y--;
                    }

                    if (index == 2 || index == 3) {
                        canvas.drawPoint((x) * space, (-y) * space, paint);
                        canvas.save();
                    }
                    x++;
                    count++;
                }
            }
            // Restores the cursor so the next onDraw walks the cells from the origin again.
            count = 0;
            x = absX;
            y = absY;
        }

        if (ptlist != null && ptlist.size() > 0) {
            // A single pair is drawn as a dot; otherwise each consecutive pair of points is joined
            // by a line segment.
            if (ptlist.size() == 2) {
                canvas.drawPoint(ptlist.get(0) * space, ptlist.get(1) * space, road_paint);
            } else if (ptlist.size() > 2) {
                int len = ptlist.size();
                for (int i = 0; i < len - 2; i += 2) {
                    int stX = ptlist.get(i);
                    int stY = ptlist.get(i + 1);
                    int stopX = ptlist.get(i + 2);
                    int stopY = ptlist.get(i + 3);
                    canvas.drawLine(stX * space, stY * space, stopX * space, stopY * space, road_paint);
                }
            }

        }
    }

    /**
     * Clamps 1 / scale into [0.2, 0.5], stores it in matrix and sets the road stroke width; onDraw
     * resets matrix before its next use.
     */
    private void setpicMatrixs(float scale) {
        float sc = 1.0f / scale;
        if (sc > 0.5f) {
            sc = 0.5f;
        }
        if (sc < 0.2f) {
            sc = 0.2f;
        }
        matrix.reset();
        matrix.postScale(sc, sc);
        road_paint.setStrokeWidth(2.0f / scale);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking the action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match whatever pointer
        // index is packed into it.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                initDraging(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                initZooming(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Saving curScale makes the next pinch scale relative to the current zoom.
                orgScale = curScale;
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                // Remembers the pan so the next drag adds to it instead of starting from zero.
                dx = dragx;
                dy = dragy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                doDragOrZoom(event);
                break;


        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    private void initDraging(MotionEvent event) {
        startPoint.set(event.getX(), event.getY());
        mode = DRAG;

    }

    private void initZooming(MotionEvent event) {
        oriDis = DataUtils.distance(event);
        // A starting distance of 10 or less is ignored, which also keeps oriDis from being a
        // near-zero divisor.
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }

    }

    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // Screen movement is divided by curScale because the pan is applied before scaling;
            // for example, 100 px at scale 2 moves the map 50 units, which the scale turns back
            // into 100 px.
            dragx = (event.getX() - startPoint.x) / curScale + dx;
            dragy = (event.getY() - startPoint.y) / curScale + dy;
            MyLog.e(TAG, "Draging===:" + dragx + "," + dragy + "<--->" + dx + "," + dy);
            invalidate();


        } else if (mode == ZOOM) {
            MyLog.e(TAG, "Zooming===:" + "<--->" + curScale);
            float newDis = DataUtils.distance(event);
            if (newDis > 10f) {

                // Scales by the ratio of finger spreads since the pinch began; for example,
                // orgScale 1, oriDis 200 and newDis 300 give 1.5, which is then clamped to [0.1,
                // 10].
                curScale = (newDis / oriDis) * orgScale;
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
