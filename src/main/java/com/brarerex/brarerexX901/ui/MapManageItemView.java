/*
 * Draws a thumbnail of one MapInfo. When the map has a non-zero start time, its run-length cell
 * data is painted into a 1500 by 1500 offscreen bitmap. That bitmap is then drawn centred on the
 * map midpoint and scaled to the view height, with a charge-base icon at the last point. Paints
 * come from DisplayUtil and are chosen by cell type; a zero start time draws only the background.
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
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.MapInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;

import java.util.HashMap;

public class MapManageItemView extends View {
    private final String TAG = MapManageItemView.class.getSimpleName();

    private Context context;
    private MapInfo mapInfo;

    private PointF midP;
    private Point lastP;
    private int dif;
    private Matrix matrix=new Matrix();
    private Matrix matrixs=new Matrix();
    private float sc;
    private Bitmap chb_bitmap;
    private Rect chRect;
    private Bitmap mapBitmap;
    private Canvas mapCanvas;
    private Paint cvPaint;
    private Paint paint_slam;
    private Paint paint_1;
    private HashMap<Integer, Paint> drawHm;

    private byte[] unByte;
    private int chwid,chhei;
    private int width; // 视图宽度
    private int height;// 视图高度
    private Bitmap scBitmap;
    public MapManageItemView(Context context, MapInfo mapInfo) {
        super(context);
        this.context=context;
        this.mapInfo=mapInfo;
        startTime = mapInfo.getStart_time();
        if (startTime != 0) {
            // Bitmaps and map geometry are prepared only for maps with a start time, and onDraw
            // checks the same field before using them.
            init();
        }
        initPaint();
    }

private Paint drBitPaint;
    private int x;
    private int y;
    private final long startTime;

    private void init(){
        // The offscreen canvas is taken from GlideBitmapPool at a fixed 1500 by 1500 size,
        // matching the row width and height used when painting cells.
        mapBitmap =  GlideBitmapPool.getBitmap(1500,1500, Bitmap.Config.ARGB_8888);
        mapCanvas = new Canvas(mapBitmap);
        midP=mapInfo.getMidP();
        lastP=mapInfo.getLastP();
        dif=mapInfo.getYmax()-mapInfo.getYmin();
        unByte=new byte[2];
        // The icon is scaled to a third only to measure its half-size; chb_bitmap itself is later
        // drawn into a rect of that size.
        matrixs.postScale(1/3f,1/3f);
        chb_bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.charge_base);
        chRect = new Rect(0,0,chb_bitmap.getWidth(),chb_bitmap.getHeight());
        scBitmap = Bitmap.createBitmap(chb_bitmap,0,0,chb_bitmap.getWidth(),chb_bitmap.getHeight(),matrixs,true);
        chwid=scBitmap.getWidth()/2;
        chhei=scBitmap.getHeight()/2;
    }

    private void initPaint(){
        drawHm = DisplayUtil.getdrPainthm(context);
        cvPaint = DisplayUtil.getMapPaint(getResources().getColor(R.color.all_title_color));
        paint_slam = new Paint();
        paint_1 = DisplayUtil.getMapPaint(getResources().getColor(R.color.obstacles_color));
        drBitPaint = new Paint();
        drBitPaint.setFilterBitmap(false);
        drBitPaint.setAntiAlias(false);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width ==0 || height==0){
            width =getMeasuredWidth();
            height =getMeasuredHeight();
        }
        canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
        canvas.drawPaint(cvPaint);

        if (startTime != 0) {
            if (dif > 0) {
                // Fits the map's y range into three quarters of the height, clamped to [1, 3]; for
                // example, height 800 gives 600, and dif 300 gives 2. When dif is not positive, sc
                // keeps its previous value.
                sc = (float) ((height/4*3) * 1.0 /dif);
                sc = sc>3.0f?3.0f:sc;
                sc = sc<1.0f?1.0f:sc;
            }
            matrix.reset();
            // Puts midP at the view centre, then scales around that centre.
            matrix.postTranslate(width/2-midP.x,height/2-midP.y);
            matrix.postScale(sc,sc,width/2,height/2);
            canvas.concat(matrix);
            byte[] slamData = mapInfo.getSlamData();
            if (slamData != null) {
                int len = slamData.length;
                for (int i = 0; i < len; i += 3) {
                    // Each 3-byte run holds a type byte read as unsigned and a 2-byte unsigned
                    // cell count.
                    int data = slamData[i] & 0xff;
                    unByte[0]=slamData[i + 1];
                    unByte[1]=slamData[i + 2];
                    int num = DataUtils.bytesToUInt(unByte,0);
                    // Type 1 uses the obstacle paint, types 2 and 11 use drawHm entry 1, and types
                    // above 11 use entry type - 10; any other type keeps the previous paint.
                    if (data == 1) {
                        paint_slam = paint_1;
                    }
                    else if (data ==2 || data == 11){
                        paint_slam = drawHm.get(1);
                    }
                    else if (data > 11){
                        paint_slam = drawHm.get(data-10);
                    }
                    for (int k = 0; k < num; k++) {
                        // Rows are 1500 cells wide and fill upward from the bitmap's bottom, since
                        // y is drawn at 1500 - y.
                        if (x >= 1500) {
                            x = 0;
                            y++;
                        }
                        // Type 3 cells advance the cursor without drawing.
                        if (data != 3) {
                            mapCanvas.drawPoint(x, 1500-y, paint_slam);
                        }
                        x++;

                    }
                }
                // Resets the cursor so the next draw starts from the bitmap's corner again.
                x=0;
                y = 0;
            }
            canvas.drawBitmap(mapBitmap,0f,0f,drBitPaint);
            // The icon is skipped when either coordinate of the last point is zero.
            if (lastP.x != 0 && lastP.y != 0) {
                canvas.drawBitmap(chb_bitmap,chRect,getDstRects(lastP.x,lastP.y),null);
            }
        }
    }

    private Rect getDstRects(int x, int y) {
        // Centres a rect of the scaled icon's size on the given point.
        Rect mapDst = new Rect(x -chwid, y - chhei,
                x + chwid, y + chhei);
        return mapDst;
    }
}
