/*
 * Shows the details of one stored cleaning record. getData reads a serialized HistoryRecord from
 * the launching intent and hands its start and stop reason codes to DeviceUtils, which fills the
 * two reason text views. initView then builds a HistoryDetailMapView from the same record and adds
 * it to the map container. getData must run before initView, because initView uses both context
 * and hsRecord, which getData sets. The back icon closes the screen.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.HistoryRecord;
import com.brarerex.brarerexX901.ui.HistoryDetailMapView;
import com.brarerex.brarerexX901.utils.DeviceUtils;

public class HistoryDetailActivity_900 extends BaseActivity implements View.OnClickListener{
    private final String TAG = HistoryDetailActivity_900.class.getSimpleName();
    private Context context;
    private ImageView image_back;
    private HistoryRecord hsRecord;
    private TextView tv_stop_reason;
    private TextView tv_start_reason;
    private int stopReason;
    private int startReason;
    private String wallData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail_900);
        // Must come before initView, which builds the map view from context and hsRecord.
        getData();
        initView();
    }

    private void getData() {
        context = this;
        tv_start_reason = (TextView) findViewById(R.id.tv_start_reason_);
        tv_stop_reason = (TextView) findViewById(R.id.tv_stop_reason_);

        Intent intent = getIntent();
        if (intent != null) {
            // The caller has to put the record under the extra key "Record".
            hsRecord = (HistoryRecord) intent.getSerializableExtra("Record");
            startReason = hsRecord.getStart_reason();
            stopReason = hsRecord.getStop_reason();
            // The raw reason codes are turned into display text by DeviceUtils, which writes it
            // straight into the two text views.
            DeviceUtils.setCleanReason(context,startReason,stopReason,tv_start_reason,tv_stop_reason);
        }
    }

    private void initView() {
        RelativeLayout rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        //放置地图控件
        HistoryDetailMapView mhmapView = new HistoryDetailMapView(context, hsRecord);
        // The map view is sized to fill the whole container.
        mhmapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rl_map.addView(mhmapView);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.image_back:
                finish();
                break;
        }
    }

}
