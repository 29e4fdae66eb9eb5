/*
 * Shows the map for one history entry. Base64 chunks from the launching intent are decoded, each
 * chunk's first byte is taken as lengths, and its remaining bytes are appended to one byte list.
 * These, with the stored subdomain, build a HistoryDetailView that fills rl_detail. onCreate must
 * read the extras and decode them before initView, because the view is constructed from the
 * decoded results.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.ui.HistoryDetailView;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;

import java.util.ArrayList;

/**
 * 历史记录详情
 */

public class HistoryDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = HistoryDetailActivity.class.getSimpleName();
    private String subdomain;
    private ArrayList<String> mapList;
    private ArrayList<Byte> byteList;
    /**
     * First byte of the last decoded chunk; each chunk overwrites it, and it stays 0 when there
     * are no chunks.
     */
    private int lengths;
    private ImageView image_back;
    private LinearLayout.LayoutParams params;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        getData();//获取数据
        decodeData();//解码数据
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        RelativeLayout rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
        HistoryDetailView historyDetailView = new HistoryDetailView(this, subdomain, byteList, lengths);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        historyDetailView.setLayoutParams(params);
        rl_detail.addView(historyDetailView);

        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);

    }

    /**
     * 获取mapList
     */
    private void getData() {
        subdomain = SpUtils.getSpString(this, "subdomain");
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mapList = bundle.getStringArrayList("mapList");
            }
        }
    }


    /**
     * 解码数据
     */
    private void decodeData() {
        byteList = new ArrayList<>();
        // With no extras or an empty list, byteList stays empty and the view is built with no map
        // bytes.
        if (mapList != null && mapList.size() > 0) {
            for (int i = 0; i < mapList.size(); i++) {
                byte[] bytes = Base64.decode(mapList.get(i), 0);
                // A Java byte is signed, so a first byte above 127 gives a negative value here.
                lengths = bytes[0];
                for (int j = 1; j < bytes.length; j++) {
                    byteList.add(bytes[j]);
                }
            }
            MyLog.e(TAG, "length:" + lengths + "---byteList.size:" + byteList.size());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.image_back) {
            finish();
        }
    }
}
