/*
 * Displays a bundled PDF policy document in a vertically scrolling PDFView. A page counter appears
 * in a TextView that DisplayUtil.setTextCount adds inside rl_pdf, and a grey line is drawn across
 * the bottom of every page. initView must run before initData, because the PDF listeners use paint
 * and returnTextView.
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
import com.brarerex.brarerexX901.utils.LanguageUtils;

public class Protocol2Activity extends BaseActivity {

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
        String url;

        boolean zh = LanguageUtils.isZh(this);
        // The asset depends on LanguageUtils.isZh: ru_policy.pdf when it returns true,
        // ru_policy_en.pdf otherwise.
        url = zh ? "ru_policy.pdf" : "ru_policy_en.pdf";


        pdfView.fromAsset(url)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .swipeHorizontal(false)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // Pages are zero-based, and page + 1 is added as ints before the strings
                        // are joined. Page 0 of 5 shows "1/5".
                        returnTextView.setText(page + 1 + "/" + pageCount);
                    }
                })
                .onDrawAll(new OnDrawListener() {
                    @Override
                    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                        // Draws a horizontal line at y = pageHeight across the whole page width.
                        // With spacing(0) this line is the only mark between adjacent pages.
                        canvas.drawLine(0, pageHeight, pageWidth, pageHeight, paint);
                        canvas.save();
                    }
                })
                .spacing(0)
                .load();
    }

    private void initView() {
        // Prepared before any page is drawn; onLayerDrawn uses it for every page.
        paint = new Paint();
        paint.setColor(Color.parseColor("#8a8a8a"));
        paint.setStrokeWidth(17);

        image_back = findViewById(R.id.image_back);
        TextView tv_titles = findViewById(R.id.tv_titles);
        String string = getString(R.string.protocol_aty_user_protocol2);

        tv_titles.setText(string);
        // TextView.setTextSize(float) takes scaled pixels, so this is 14sp.
        tv_titles.setTextSize(14);
        pdfView = findViewById(R.id.register_pdfView);
        relativeLayout = findViewById(R.id.rl_pdf);
        returnTextView = DisplayUtil.setTextCount(this,relativeLayout);

        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
