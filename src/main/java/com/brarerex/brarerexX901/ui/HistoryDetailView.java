/*
 * Draws a bit-packed grid as dots on a pannable, pinch-zoomable view centred on the grid's middle.
 * mBytes holds rows of mLength bytes, and each set bit becomes one dot. The dot spacing is fixed
 * on the first draw from the view size; touch handling changes the drag offset and scale and then
 * calls invalidate.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.MyLog;

import java.util.ArrayList;

public class HistoryDetailView extends View implements View.OnTouchListener {


    private final String TAG = HistoryDetailView.class.getSimpleName();
    private Paint canvas_paint;
    private Paint road_paint;
    private Matrix matrix;
    private float curScale = 1; //缩放拖动
    private float orgScale = 1; //缩放拖动

    private int width, height;
    private float dragx, dragy, dx, dy;
    private boolean isFirst;

    /**
     * Starts at 0, which matches none of the constants, until the first touch sets it.
     */
    int mode = 0; //记住按下的是单点还是多点
    public static final int NONE = 1; //记住没有状态
    public static final int DRAG = 2; //记住按下的是按下状态
    public static final int ZOOM = 3; //记住按下的是多点
    // 两指捏合模式距离
    float oriDis = 1f;
    private float minScale = 0.8f;//放大缩小的范围


    /**
     * Distance between dots in grid units, set on the first draw; it also sets the stroke width.
     */
    private int space = 10;
    private byte tempdata = 0;
    private byte mapdata = 0;
    private int mLength;
    private String mSubdomain;

    /**
     * 拖动起点与两只手指的中点
     */
    PointF startPoint, midPoint;

    /**
     * Length is the number of bytes per row and must be nonzero, since onDraw divides by it.
     */
    public HistoryDetailView(Context context, String Subdomain,ArrayList<Byte> mBytes,int Length) {
        super(context);
        this.mBytes=mBytes;
        this.mLength=Length;
        this.mSubdomain=Subdomain;
        init();
        this.setOnTouchListener(this);
    }

    private void init() {
        isFirst = true;
        startPoint = new PointF();
        matrix = new Matrix();
        canvas_paint = new Paint();
        canvas_paint.setColor(Color.parseColor("#ffffff"));
        road_paint = new Paint();
        road_paint.setColor(Color.parseColor("#00bdb5"));
    }




    private ArrayList<Byte> mBytes;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (width == 0 || height == 0) {//确保进来后只取一次宽高
            width = this.getMeasuredWidth();
            height = this.getMeasuredHeight();
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawPaint(canvas_paint);

        matrix.reset();
        // Translate puts the grid origin at the view centre plus the drag offset, then scale about
        // the centre.
        matrix.postTranslate(width / 2 + dragx, height / 2 + dragy);
        matrix.postScale(curScale, curScale, width / 2, height / 2);
        canvas.concat(matrix);

        // Spacing is the smaller of view width per row and view height per bit column, capped at
        // 10: 200 bytes with mLength 10 give 20 rows and 80 columns; a 1080 by 1600 view gives 54
        // and 20, capped to 10, with stroke 9. This runs before the null return, so it is skipped
        // when mBytes is null.
        if (isFirst && mBytes != null && mBytes.size() >= mLength) {
            int first = mBytes.size() / mLength;
            int row = mLength * 8;

            int second = width / first;
            int third = height / row;
            space = (second <= third) ? second : third;
            if (space >= 10) {
                space = 10;
            }
            road_paint.setStrokeWidth(space - 1);
            isFirst = false;
        }

        if (mBytes == null) return;

        int row = mBytes.size() / mLength;
        for (int i = 0; i < row; i++) {
            for (int k = 0; k < mLength; k++) {
                mapdata = mBytes.get(i * mLength + k);
                // Bits are read most significant first: j = 0 tests 0x80.
                for (int j = 0; j < 8; j++) {
                    tempdata = (byte) (0x80 >> j);
                    int n = 0;
                    // Row offset from the middle row becomes x; for subdomain ilifex800 rows run
                    // left to right, otherwise they are mirrored. With 20 rows, row 0 gives n =
                    // -10, or 10 when mirrored.
                    if (mSubdomain.equals("ilifex800")) {
                        n = (i - mBytes.size() / mLength / 2);
                    } else {
                        n = -(i - mBytes.size() / mLength / 2);
                    }
                    int startX = n * space + 1;
                    // Bit column k * 8 + j minus half of the 8 * mLength columns gives y, centring
                    // the grid vertically; the added 1 shifts each dot by one unit.
                    int startY = (k * 8 + j - mLength * 4) * space + 1;

                    if ((mapdata & tempdata) == tempdata) {
                        canvas.drawPoint(startX, startY, road_paint);
                    }

                }
            }

        }
    }


    /**
     * Lifting the last finger commits the drag offset into dx and dy; lifting one of several
     * commits the scale as the new pinch base.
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
                dx = dragx;
                dy = dragy;
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                orgScale = curScale;
                mode = NONE;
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
        if (oriDis > 10f) {
            midPoint = DataUtils.midPoint(event);
            mode = ZOOM;
        }
    }




    private void doDragOrZoom(MotionEvent event) {
        if (mode == DRAG) {
            // Movement is divided by the scale because the offset is applied before scaling.
            dragx = dx + (event.getX() - startPoint.x) / curScale;
            dragy = dy + (event.getY() - startPoint.y) / curScale;
            MyLog.e(TAG,"Draging===:"+dragx+","+dragy+"<--->"+dx+","+dy);
            invalidate();
        } else if (mode == ZOOM) {
            MyLog.e(TAG,"Zooming===:"+"<--->"+curScale);
            float newDist = DataUtils.distance(event);
            if (newDist > 10f) {
                // Scale is the pinch-start scale times the finger-distance ratio, clamped to 0.8
                // through 10.
                curScale = orgScale * (newDist / oriDis);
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
