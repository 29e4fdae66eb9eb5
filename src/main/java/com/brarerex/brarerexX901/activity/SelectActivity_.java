/*
 * Shows a list of device types read from a string resource and starts setup for the one tapped.
 * initData must run before initView, because the adapter is built from strArray. A tap goes to
 * ApGuideActivity with the matching subdomain as the "subdomain" extra when Wi-Fi is connected,
 * and to WifiActivity otherwise. The back image closes the screen.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.TypeAdapter;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.WifiUtils;

public class SelectActivity_ extends BaseActivity {
    final String TAG = SelectActivity_.class.getSimpleName();
    private  String[] strArray;
    private RecyclerView recyclerView;
    private ImageView image_back;
    private String[] subdomainArray;
    public static final String KEY_SUBDOMAIN="select_subdomain";
    private TypeAdapter adapter;
    private Intent intent;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_);
        initData();
        initView();
    }
    /**
     * Loads the display names and a parallel subdomain table. The adapter position picked from the
     * strArray list is used directly as an index into subdomainArray.
     */
    public void initData(){
        strArray=getResources().getStringArray(R.array.device_name);
        subdomainArray=new String[]{"x901"};

    }

    private void initView() {
        context=this;
        adapter=new TypeAdapter(context,strArray);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        image_back=(ImageView)findViewById(R.id.image_back);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        adapter.setContentClickListener(new TypeAdapter.OnContentClickListener() {
            @Override
            public void onContentClick(int position) {
                // The Wi-Fi check decides the route. Only on a connected network is a subdomain
                // passed on to the guide; for example, position 0 sends "x901". Otherwise the user
                // is sent to WifiActivity and nothing is selected.
                if(WifiUtils.isWifiConnected(context)){
                    intent=new Intent(SelectActivity_.this,ApGuideActivity.class);
                    intent.putExtra("subdomain",subdomainArray[position]);
                    startActivity(intent);
                    MyLog.e(TAG,"select==:"+subdomainArray[position]);
                }else{
                    Intent intent=new Intent(SelectActivity_.this,WifiActivity.class);
                    startActivity(intent);
                }

            }
        });
    }
}
