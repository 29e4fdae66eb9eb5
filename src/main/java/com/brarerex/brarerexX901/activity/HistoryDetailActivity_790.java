/*
 * Draws a cleaning map from run-length data onto a bitmap the size of the ImageView, lets the user
 * drag and pinch-zoom it, and shows the start and stop reason codes from the intent as text.
 * decodeData joins the Base64 chunks into one byte array, and drawing waits for
 * onWindowFocusChanged, when the view has its size. The array begins with two bytes giving the
 * cells per row, followed by pairs of a color index and a run length that fill rows one cell at a
 * time. Touch events share drag offset and scale fields and rebuild the image matrix on every
 * move.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DataUtils;

import java.util.ArrayList;

/**
 * 历史记录详情
 */

public class HistoryDetailActivity_790 extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Touch modes held in mode: DRAG after the first finger goes down, ZOOM while two fingers are
     * far enough apart, NONE after a finger leaves a pinch.
     */
    static final int DRAG = 2;
    static final int NONE = 1;
    static final int ZOOM = 3;
    private final String TAG = HistoryDetailActivity_790.class.getSimpleName();
    private ArrayList<String> mapList;
    private ImageView image_back;
    private int startX = 0, startY = 0;
    private ArrayList<Integer> colors;
    private int width;
    private int height;
    private Paint paint;
    private Canvas canvas;
    private byte[] bytes;
    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * Cell size in pixels, recomputed from the view size before drawing and capped at 10.
     */
    private float SPACE = 10;
    private int lineCount;//x轴总刻度数

    private int start_reason, stop_reason;
    private TextView tv_start_reason, tv_stop_reason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_790);
        // initView comes before getData because getData writes the reason texts into the TextViews
        // that initView looks up.
        initView();
        getData();
        decodeData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The null check makes the map draw only once, the first time the window gains focus,
            // when the ImageView already has its measured width and height.
            if (bitmap == null) {
                width = imageView.getWidth();
                height = imageView.getHeight();

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                // Origin moved to the bitmap centre, so cell positions below are offsets from the
                // middle of the view.
                canvas.translate(width / 2, height / 2);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // The first two bytes, combined by DataUtils.bytesToInt2, give lineCount, the
                // cells per row.
                lineCount = DataUtils.bytesToInt2(new byte[]{bytes[0], bytes[1]}, 0);
                int totalLine = 0;
                int xLineCount = 0;//x轴当前的刻度
                // First pass only counts rows: each run advances the column, and filling past
                // lineCount wraps to column 1 of a new row. Example: lineCount 3 with runs 2 and 4
                // fills columns 1 and 2, then 3, wraps, then fills 1, 2 and 3, so totalLine is 1.
                for (int i = 2; i <= bytes.length - 2; i += 2) {
                    // The run-length byte is padded with a zero byte in front, so the count comes
                    // from that single byte.
                    byte[] indexByte = new byte[]{0, bytes[i + 1]};
                    int index = DataUtils.bytesToInt2(indexByte, 0);

                    for (int j = 0; j < index; j++) {
                        if (xLineCount < lineCount) {
                            xLineCount++;
                        } else {
                            totalLine++;
                            xLineCount = 1;
                        }
                    }
                }

                // Integer division: width 1080 and lineCount 100 give 1080*3/4 = 810, then 8. With
                // zero columns or zero rows the previous spacing, 10 at start, is kept.
                if (lineCount > 0) {
                    xSpace = width * 3 / 4 / lineCount;
                }
                if (totalLine > 0) {
                    ySpace = height * 3 / 4 / totalLine;
                }
                // Taking the smaller spacing keeps the whole map within three quarters of both
                // sides; the stroke is one pixel thinner so neighbouring cells stay apart.
                SPACE = (xSpace > ySpace) ? ySpace : xSpace;
                SPACE = (SPACE > 10) ? 10 : SPACE;
                paint.setStrokeWidth(SPACE - 1);

                // Half the columns and half the rows; drawing at (start - count) * SPACE puts
                // column 0 right of centre with later columns going left, and row 0 below centre
                // with later rows going up. With lineCount 100, column 0 sits 50 cells right and
                // column 99 sits 49 cells left.
                startX = lineCount / 2;
                startY = totalLine / 2;


                xLineCount = 0;
                int yLineCount = 0;
                for (int i = 2; i <= bytes.length - 2; i += 2) {

                    int colorIndex = bytes[i];
                    // Indexes 3 and 4 share the colour of 2. colors holds three entries, and entry
                    // 0 is the int 0, a fully transparent colour, so cells with index 0 leave the
                    // bitmap blank.
                    if (colorIndex == 4 || colorIndex == 3) {
                        colorIndex = 2;
                    }
                    paint.setColor(colors.get(colorIndex));

                    byte[] indexByte = new byte[]{0, bytes[i + 1]};
                    int index = DataUtils.bytesToInt2(indexByte, 0);

                    // Same walk as the counting pass, now drawing each cell; on a wrap the row
                    // advances, the first cell of the new row is drawn at column 0, and the column
                    // then moves to 1.
                    for (int j = 0; j < index; j++) {
                        if (xLineCount < lineCount) {
                            canvas.drawPoint((startX - xLineCount) * SPACE, (startY - yLineCount) * SPACE, paint);
                            xLineCount++;
                        } else {
                            yLineCount++;
                            xLineCount = 0;
                            canvas.drawPoint((startX - xLineCount) * SPACE, (startY - yLineCount) * SPACE, paint);
                            xLineCount = 1;
                        }
                    }
                }
                canvas.save();
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private void decodeData() {
        if (mapList != null) {
            // The first chunk is kept whole; each later chunk is appended without its first two
            // bytes, so only the first chunk's two-byte header stays at the front.
            if (mapList.size() == 1) {
                bytes = Base64.decode(mapList.get(0), Base64.DEFAULT);
            } else {
                for (int i = 0; i < mapList.size(); i++) {
                    if (i == 0) {
                        bytes = Base64.decode(mapList.get(0), Base64.DEFAULT);
                    } else {
                        byte[] bytes2 = Base64.decode(mapList.get(i), Base64.DEFAULT);
                        bytes = concat(bytes, bytes2, 2);
                    }
                }
            }
        }
    }

    /**
     * 获取数据
     */
    private void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mapList = bundle.getStringArrayList("mapList");

                // Bundle.getInt returns 0 for a missing key, which getStartStr and getStopStr turn
                // into their first reason string.
                start_reason = bundle.getInt("start_reason");
                stop_reason = bundle.getInt("stop_reason");
                tv_start_reason.setText(getString(R.string.history_aty_start_reason, getStartStr(start_reason)));
                tv_stop_reason.setText(getString(R.string.history_aty_stop_reason, getStopStr(stop_reason)));
            }
        }
    }

    /**
     * 初始化
     */
    private void initView() {

        values = new float[9];

        tv_start_reason = (TextView) findViewById(R.id.tv_start_reason);
        tv_stop_reason = (TextView) findViewById(R.id.tv_stop_reason);

        colors = new ArrayList<>();
        paint = new Paint();
        // Index 0 is transparent; indexes 1 and 2 are the two resource colours used for map cells.
        colors.add(0);
        colors.add(getResources().getColor(R.color.color_9f5948));
        colors.add(getResources().getColor(R.color.color_378fcd));

        imageView = (ImageView) findViewById(R.id.imageView);
        // Returning true marks every long press on the map as handled.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        imageView.setOnTouchListener(this);

        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.image_back) {
            finish();
        }
    }

    //-----------------------------------------

    int mode = NONE;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF downPoint = new PointF();
    PointF midPoint = new PointF();
    float oriDis = 1f;
    float xSpace = 10;
    float ySpace = 10;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index from the action so that second-finger down and up
        // events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN://多点触摸
                oriDis = distance(event);
                // A pinch starts only when the fingers are more than 10 pixels apart, which keeps
                // oriDis well away from zero before it is used as a divisor.
                if (oriDis > 10f) {
                    midPoint = midPoint(event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP://松开
                // The drag offset reached is kept so that the next drag starts from where this one
                // ended.
                originalX = dragX;
                originalY = dragY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Scale is kept for the next pinch; mode goes to NONE, so the finger still down
                // moves nothing until a new first touch.
                originalScale = scale;
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // The matrix is rebuilt on each move as a translate followed by a scale about the
                // view centre.
                matrix.reset();
                if (mode == DRAG) {//平移
                    // Finger movement is divided by scale because the later postScale multiplies
                    // the translation by scale; at scale 2 a 40-pixel move adds 20, which is shown
                    // as 40 pixels.
                    dragX = (event.getX() - downPoint.x) / scale + originalX;
                    dragY = (event.getY() - downPoint.y) / scale + originalY;

                    matrix.postTranslate(dragX, dragY);
                    matrix.postScale(scale, scale, width / 2, height / 2);
                    imageView.setImageMatrix(matrix);

                } else if (mode == ZOOM) { //缩放模式
                    float newDis = distance(event);
                    if (newDis > 10f) {
                        matrix.set(savedMatrix);
                        // The pinch ratio times the scale at the start of the pinch, limited to
                        // 0.5–2. Example: oriDis 100, newDis 150 and originalScale 1.2 give 1.8,
                        // while newDis 200 gives 2.4, held at 2.
                        scale = (newDis / oriDis) * originalScale;
                        if (scale > 2) {
                            scale = 2;
                        } else if (scale < 0.5f) {
                            scale = 0.5f;
                        }
                        matrix.postTranslate(dragX, dragY);
                        matrix.postScale(scale, scale, width / 2, height / 2);
                        imageView.setImageMatrix(matrix);
                    }
                }
                break;
        }

        return true;
    }

    float[] values;

    /**
     * Appends second to first without second's first index bytes. Example: lengths 10 and 6 with
     * index 2 give 14 bytes, the last 4 taken from second[2] to second[5].
     */
    public byte[] concat(byte[] first, byte[] second, int index) {
        byte[] result = new byte[first.length + second.length - index];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, index, result, first.length, second.length - index);
        return result;
    }

    /**
     * Both helpers read the first two pointers, so they are only called from two-finger events.
     */
    private PointF midPoint(MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2f;
        float y = (event.getY(0) + event.getY(1)) / 2f;
        return new PointF(x, y);
    }

    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    float scale = 1f;
    float originalScale = 1f;
    float dragX, dragY;
    float originalX = 0;
    float originalY = 0;

    //------------------
    public String getStartStr(int index) {
        // Codes 1 to 6 pick their own strings; any other code, including 0, shows reason 1.
        String startReason = "";
        switch (index) {
            case 1:
                startReason = getString(R.string.history_aty_start_reason1);
                break;
            case 2:
                startReason = getString(R.string.history_aty_start_reason2);
                break;
            case 3:
                startReason = getString(R.string.history_aty_start_reason3);
                break;
            case 4:
                startReason = getString(R.string.history_aty_start_reason4);
                break;
            case 5:
                startReason = getString(R.string.history_aty_start_reason5);
                break;
            case 6:
                startReason = getString(R.string.history_aty_start_reason6);
                break;
            default:
                startReason = getString(R.string.history_aty_start_reason1);
                break;
        }
        return startReason;
    }

    public String getStopStr(int index) {
        // Same mapping as getStartStr, using the stop reason strings.
        String stopReason = "";
        switch (index) {
            case 1:
                stopReason = getString(R.string.history_aty_stop_reason1);
                break;
            case 2:
                stopReason = getString(R.string.history_aty_stop_reason2);
                break;
            case 3:
                stopReason = getString(R.string.history_aty_stop_reason3);
                break;
            case 4:
                stopReason = getString(R.string.history_aty_stop_reason4);
                break;
            case 5:
                stopReason = getString(R.string.history_aty_stop_reason5);
                break;
            case 6:
                stopReason = getString(R.string.history_aty_stop_reason6);
                break;
            default:
                stopReason = getString(R.string.history_aty_stop_reason1);
                break;
        }
        return stopReason;
    }
}
