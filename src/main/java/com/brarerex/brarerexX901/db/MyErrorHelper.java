package com.brarerex.brarerexX901.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Error message store: table errorInfo, one "time##code" string per row in column errorStr.
 */
public class MyErrorHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "error.db";
    /**
     * onUpgrade is empty, so raising VERSION alone leaves the table as it is.
     */
    private static final int VERSION = 1;

    public MyErrorHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // autoincrement makes _id grow in insert order and never reuses the id of a deleted row.
        db.execSQL("create table errorInfo(_id integer primary key autoincrement, errorStr text)");
    }

    /**
     * Stores a robot error the way MsgActivity stores the one it is handed: "time##code", the time
     * in unix seconds.
     */
    public static void saveError(Context context, int errorCode) {
        // Each call opens and closes its own database, so the caller needs no helper of its own.
        SQLiteDatabase db = new MyErrorHelper(context).getWritableDatabase();
        // The time is in seconds, not milliseconds: 1234567 ms with code 5 gives "1234##5". The
        // string is bound as a parameter.
        db.execSQL("insert into errorInfo(errorStr) values(?)", new Object[]{System.currentTimeMillis() / 1000 + "##" + errorCode});
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
