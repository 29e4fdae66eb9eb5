/*
 * Lets the user name a freshly AP-configured device and then go to the main screen. onCreate binds
 * the views first, then reads the device extras, because getData needs context, the image view and
 * the name field. getData shows a model picture chosen by subdomain and pre-fills the name from
 * the physical id. The click handler validates the name, asks DeviceUtils to rename the device by
 * deviceId, and opens MainActivity.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

/**
 * ap模式配网
 * 
 */
public class FourthApActivity extends BaseActivity implements View.OnClickListener {

	final String TAG = FourthApActivity.class.getSimpleName();
	private EditText edt_name;
	private Button btn_name_done;
	private ImageView imageView;
	/**
	 * Filled only from the launching intent's extras in getData, and used later by onClick for the
	 * rename.
	 */
	private String physicalId;
	private String subdomain;
	private long deviceId;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ap_fourth);
		initView();
		getData();
	}

	private void initView() {
		context = this;
		edt_name = (EditText) findViewById(R.id.edt_name);
		btn_name_done = (Button) findViewById(R.id.btn_name_done);
		imageView= (ImageView) findViewById(R.id.image_apfourth);
		btn_name_done.setOnClickListener(this);
	}

	private void getData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				physicalId = bundle.getString("physicalId");
				subdomain = bundle.getString("subdomain");
				deviceId = bundle.getLong("deviceId");
			}
		}
		// subdomain must be non-null here because equals is called on it directly. A subdomain
		// that matches no branch loads no picture, so the image view keeps whatever the layout
		// gives it.
		if(subdomain.equals("ilifex900")||subdomain.equals("x901")||subdomain.equals("ilifex910")){
			Glide.with(context).load(R.drawable.ap_suc_900).into(imageView);
		}else if(subdomain.equals("zhiyitest")||subdomain.equals("ilifex610")||subdomain.equals("ilifex620")){
			Glide.with(context).load(R.drawable.image_x430).into(imageView);
		}else if(subdomain.equals("ilifex660")||subdomain.equals("ilifex660")){
			Glide.with(context).load(R.drawable.image_x660).into(imageView);
		}else if(subdomain.equals("ilifex782")){
			Glide.with(context).load(R.drawable.image_x782).into(imageView);
		}else if(subdomain.equals("ilifex785")){
			Glide.with(context).load(R.drawable.image_x785).into(imageView);
		}else if(subdomain.equals("ilifex786")||subdomain.equals("ilifex787")||subdomain.equals("ilifex790")){
			Glide.with(context).load(R.drawable.image_x786).into(imageView);
		}else if(subdomain.equals("ilifex800")){
			Glide.with(context).load(R.drawable.image_x800).into(imageView);
		}else if(subdomain.equals("ilifex420")){
			Glide.with(context).load(R.drawable.image_x420).into(imageView);
		}

		String deviceName = edt_name.getText().toString().trim();
		// The field is pre-filled only when it is still empty. The cursor is placed after the
		// generated text so the user can edit it at once.
		if (TextUtils.isEmpty(deviceName)) {
			String newName = UserUtils.exChange(physicalId);
			edt_name.setText(newName);
			edt_name.setSelection(newName.length());
		}
		// Applied after the pre-fill, so the filter limits what the user types, not the generated
		// default.
		UserUtils.setInputFilter(edt_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_name_done:
			// 修改设备名称  对应的设备
			String name = edt_name.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtils.showToast(context, getString(R.string.setting_aty_devName_null));
				return;
			}
			// A name that fails isNameMatch returns early and stays on this screen. A matching
			// name is sent with a null callback, and MainActivity starts as soon as renameDevice
			// returns.
			if (UserUtils.isNameMatch(name)) {
				DeviceUtils.renameDevice(context, deviceId, name, null, subdomain);
			} else {
				ToastUtils.showToast(context, getString(R.string.personal_fragment_name_wrong));
				return;
			}
			Intent intent = new Intent(FourthApActivity.this, MainActivity.class);
			startActivity(intent);
			break;
		}
	}
}
