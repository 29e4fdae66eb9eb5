/*
 * Shows one history entry. The start and stop reason codes are read from the first two bytes of
 * the first Base64 chunk in the intent and written to the reason texts through
 * DeviceUtils.setCleanReason. The chunk list, with the stored subdomain, goes to a
 * HistoryDetailView800 that fills rl_map. onCreate must run getData and decodeData before
 * initView, since getData sets context and decodeData sets both reasons, and initView uses them
 * all.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.ui.HistoryDetailView800;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;

import java.util.ArrayList;

/**
 * 历史记录详情
 */

public class HistoryDetailActivity_800 extends BaseActivity implements View.OnClickListener {
    private final String TAG = HistoryDetailActivity_800.class.getSimpleName();

    private Context context;
    private String subdomain;

    private ArrayList<String> mapList;
    private ArrayList<Byte> byteList;

    private ImageView image_back;
    private LinearLayout.LayoutParams params;
    /**
     * Both reasons stay 0 when the intent carries no chunks.
     */
    private int startReason;
    private int stopReason;

    private TextView tv_start_reason;//清扫开始原因
    private TextView tv_stop_reason;//清扫结束原因

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail_900);
        getData();//获取数据
        decodeData();//解码数据
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        tv_start_reason = (TextView) findViewById(R.id.tv_start_reason_);
        tv_stop_reason = (TextView) findViewById(R.id.tv_stop_reason_);

        RelativeLayout rl_detail = (RelativeLayout) findViewById(R.id.rl_map);

        DeviceUtils.setCleanReason(context, startReason, stopReason, tv_start_reason, tv_stop_reason);

        // The view receives the chunk strings as they came in the intent, not the decoded bytes.
        HistoryDetailView800 historyDetailView800 = new HistoryDetailView800(this, subdomain, mapList);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        historyDetailView800.setLayoutParams(params);
        rl_detail.addView(historyDetailView800);

        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);

    }

    /**
     * 获取mapList
     */
    private void getData() {
        context = this;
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
     * 解码开始结束原因
     */
    private void decodeData() {
        if (mapList != null && mapList.size() > 0) {
            byte[] bytes = Base64.decode(mapList.get(0), 0);
            // Java bytes are signed, so a code above 127 arrives here as a negative number.
            startReason = (int) bytes[0];
            stopReason = (int) bytes[1];
            MyLog.e(TAG, "dataformat detail==:" + mapList);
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
