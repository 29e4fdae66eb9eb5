package com.brarerex.brarerexX901.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of every screen. It is an AppCompatActivity, so screens get the support fragment manager
 * and can show the appcompat AlertDialog.
 */
public class BaseActivity extends AppCompatActivity {
}
