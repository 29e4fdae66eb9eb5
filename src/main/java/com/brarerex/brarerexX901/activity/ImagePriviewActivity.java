/*
 * Shows one image full-screen. It parses the "picUri" string extra into a Uri and has Glide load
 * it into the image view, and the back icon closes the activity.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;

public class ImagePriviewActivity extends BaseActivity {

    @Override	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priview);
        ImageView image = (ImageView) findViewById(R.id.iv_priview);
        ImageView back = (ImageView) findViewById(R.id.image_back);
        Intent intent = getIntent();
        if(intent!=null){
            String picUri = intent.getStringExtra("picUri");
            Uri uri = Uri.parse(picUri);
            // Glide loads the image asynchronously and ties the request to this activity's
            // lifecycle, so onCreate returns before the image appears.
            Glide.with(this)
                    .load(uri)
                    .into(image);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }



}
