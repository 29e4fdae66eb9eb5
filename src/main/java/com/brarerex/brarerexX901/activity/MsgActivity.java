/*
 * Shows the stored list of device error records and can add one before showing it. init opens the
 * errorInfo table through MyErrorHelper, binds an ErrorAdapter to the in-memory errorList, and
 * then reads the launching intent. With isFromMain it only loads the rows; otherwise it first
 * inserts an "ErrorTime##ErrorCode" row when both extras are non-empty. getData copies every row
 * into errorList and shows either the list or the notice text, and the database is closed in
 * onStop.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ErrorAdapter;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.db.MyErrorHelper;

import java.util.ArrayList;

/**
 * 消息记录
 */
public class MsgActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = MsgActivity.class.getSimpleName();

    private Context context;

    private ImageView image_back;
    private ListView listView;
    private TextView tv_notice;

    private MyErrorHelper dbHelper;
    private SQLiteDatabase db;
    private ErrorAdapter adapter;
    private ArrayList<String> errorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        init();
    }

    public void init() {
        // initView must come first, because the adapter is attached to listView a few lines below.
        initView();
        context = this;
        dbHelper = new MyErrorHelper(context);
        db = dbHelper.getWritableDatabase();

        errorList = new ArrayList<>();
        adapter = new ErrorAdapter(context, errorList);
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                boolean isFromMain = b.getBoolean("isFromMain");
                if (isFromMain) {
                    getData();
                } else {
                    String ErrorTime = b.getString("ErrorTime");
                    String ErrorCode = b.getString("ErrorCode");
                    if (!TextUtils.isEmpty(ErrorTime) && !TextUtils.isEmpty(ErrorCode)) {
                        // Time and code are joined with "##" into one column value, so time "t"
                        // and code "5" store "t##5".
                        String errorStr = ErrorTime + "##" + ErrorCode;
                        db.execSQL("insert into errorInfo(errorStr) values(?)", new Object[]{errorStr});
                        getData();
                    }
                }
            }
        }
    }

    public void initView() {
        image_back = (ImageView) findViewById(R.id.image_back);
        listView = (ListView) findViewById(R.id.listView);
        tv_notice = (TextView) findViewById(R.id.tv_notice);

        image_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    /**
     * Appends rows to errorList rather than replacing its contents; when the table has no rows,
     * only the notice text is made visible.
     */
    public void getData() {
        Cursor cursor = db.rawQuery("select * from errorInfo", null);
        while (cursor.moveToNext()) {
            String errorStr = cursor.getString(cursor.getColumnIndex("errorStr"));
            errorList.add(errorStr);
        }
        cursor.close();
        if (errorList.size() > 0) {
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        } else {
            tv_notice.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (db != null)
            db.close();
    }

}
