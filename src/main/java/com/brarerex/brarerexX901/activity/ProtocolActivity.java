/*
 * Shows the bundled ru_register_en.pdf in a vertically scrolling PDFView, whatever the device
 * language. It adds a page counter from DisplayUtil.setTextCount and draws a grey line along the
 * bottom edge of each page. initView runs first so that paint and returnTextView exist before the
 * PDF listeners use them.
 */
package com.brarerex.brarerexX901.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DisplayUtil;

public class ProtocolActivity extends BaseActivity {
    private PDFView pdfView;
    private RelativeLayout relativeLayout;
    private TextView returnTextView;
    private ImageView image_back;
    private Paint paint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        initView();
        initData();
    }

    private void initData() {
        pdfView.fromAsset("ru_register_en.pdf")
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // The page index is zero-based, and the ints are added before
                        // concatenation. The third of 12 pages reads "3/12".
                        returnTextView.setText(page + 1 + "/" + pageCount);
                    }
                })
                .onDrawAll(new OnDrawListener() {
                    @Override
                    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                        // Draws across the full width at the page's bottom y; with no spacing
                        // between pages, this line separates them.
                        canvas.drawLine(0, pageHeight, pageWidth, pageHeight, paint);
                        canvas.save();
                    }
                })
                .swipeHorizontal(false)
                .spacing(0)
                .load();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#8a8a8a"));
        paint.setStrokeWidth(17);
        image_back = findViewById(R.id.image_back);
        TextView tv_titles = findViewById(R.id.tv_titles);
        relativeLayout = findViewById(R.id.rl_pdf);
        pdfView = findViewById(R.id.register_pdfView);
        // The counter view is created inside rl_pdf rather than looked up from the layout.
        returnTextView = DisplayUtil.setTextCount(this,relativeLayout);

        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
