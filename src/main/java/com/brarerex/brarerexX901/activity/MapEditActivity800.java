/*
 * Lets the user edit a saved cleaning map in one of three modes picked by the EDIT_TAG extra:
 * drawing virtual walls and forbidden zones, choosing and naming rooms, or drawing one target
 * area. On create it reads the device identity from shared preferences and adds a CanvasView800 to
 * the layout. It then fetches the device property that holds the saved map id, downloads that
 * record map's run-length data and, in room mode, the room key points and names. Tool choices live
 * in public static flags, drawn shapes come back through CanvasView800's static lists, and the
 * selected room arrives as an EventBus RoomKeyCoordinate event. Save packs the shapes or checked
 * room keys into byte payloads and sends them to the device; on success the shared lists are
 * cleared and the screen finishes.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RoomCheckInfo;
import com.brarerex.brarerexX901.entity.RoomKeyCoordinate;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.CanvasView800;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑地图
 */

public class MapEditActivity800 extends BaseActivity implements View.OnClickListener {

	private final String TAG = MapEditActivity800.class.getSimpleName();
	/**
	 * Tags passed through the send methods; the success callback only writes the tag to the log.
	 */
	static final int SEND_DATA = 1;
	static final int EXIT_EDIT = 2;
	private Context context;
	private long deviceId;
	private String physicalDeviceId;
	private String subdomain;
	/**
	 * True until the forbidden tool is first tapped; that first tap opens the function dialog, and
	 * later taps re-enable the flag for the remembered functionTag instead.
	 */
	private boolean isFirstSelect;
	private String serviceName;
	/**
	 * Buffer for realtime map bytes that grows across records and pages; isNm1 marks that the next
	 * record starts a new buffer.
	 */
	private byte[] dataBt;
	private String patName;
	/**
	 * Public static so the current tool state can be read outside this class; clear() resets all
	 * of them, and initEditLayout and onClick set them.
	 */
	public static boolean isVirEdit, isMopFbdEdit, isOvaFbdEdit, isUnifyMove ,
			isPatEdit, isWhgEdit, isPatNameEdit;
	private LayoutInflater inflater;
	/**
	 * checkWid and checkHei are the check-mark size after quarter scaling, used to build room
	 * marker rects and to recover their centers; selectKey is the room key from the last canvas
	 * event, 0 meaning none.
	 */
	private int checkWid, checkHei, selectKey;
	private Bitmap room_checked;
	/**
	 * Grid coordinates (pixel divided by space) of the selected room's name, filled by getEvent
	 * and sent by sendPatitionName.
	 */
	private int[] nameCoordinate;
	/**
	 * Pixels per map grid unit: device coordinates are multiplied by it for drawing and divided by
	 * it for sending, so grid x 10 becomes 60 pixels and back.
	 */
	public static int space = 6;
	/**
	 * cleanMode stays 6 and cleanTime cycles 1, 2, 3 through iv_count; both are appended to the
	 * room and area payloads.
	 */
	private int editTag, cleanMode, cleanTime, functionTag;
	/**
	 * Page counter for getRealTimeMap, incremented before each request, so the first request asks
	 * for page 1.
	 */
	private int pageNo;
	private boolean isNm1;

	//记录地图
	private boolean isGetDown;
	/**
	 * Flat pairs of (cell value, repeat count) read from the record map, in record order.
	 */
	private ArrayList<Integer> dataList;
	/**
	 * mapLength sums the repeat counts, so mapLength divided by rowWid gives the row count
	 * mapHight.
	 */
	int mapLength, mapHight;
	private int rowWid, absX, absY, centerX, centerY;

	/**
	 * 地图中心点
	 */
	private Point centerP;

	//绘制矩形框
	public static HashMap<Integer, RoomCheckInfo> hmPst;
	/**
	 * Room key to name and name coordinate, serialized whole as JSON when a name is saved.
	 */
	private HashMap<Integer, RoomNameInfo> nameList;

	//数据发送
	private int total;
	private ImageView iv_edit_exit, iv_edit_save;
	private TextView tv_title, tv_red_tips;
	private RelativeLayout rl_edit_bottom, rl_editmap;
	//虚拟地图
	private LinearLayout.LayoutParams params;
	private CanvasView800 cvView;
	private LinearLayout ll_virfbd, ll_pat, ll_whg;
	private RelativeLayout rl_vir_move, rl_vir_fbd, rl_pat_name, rl_pat, rl_whg, rl_whg_move;
	private ImageView iv_vir_move, iv_vir_fbd, iv_pat_name, iv_pat, iv_whg, iv_whg_move, iv_count;
	private TextView tv_vir_move, tv_vir_fbd, tv_pat_name, tv_pat, tv_whg, tv_whg_move;

	//设置名称
	private Dialog patnameDialog, loadingDialog;
	private TextView btn_liveroom, btn_bedroom, btn_cookroom, btn_bathroom, btn_custom;
	private ImageView iv_cancle;

	//发送数据
	private Dialog sendDatadialog, exitEditdialog;
	private Dialog tipsDialog;

	//功能选择
	private Dialog functionDialog;
	private RelativeLayout rl_vir, rl_mopfbd, rl_ovafbd;
	private ImageView iv_vir, iv_mopfbd, iv_ovafbd;
	private TextView tv_vir, tv_mopfbd, tv_ovafbd;

	//自定义房间名称
	private Dialog inputDialog;
	private EditText edt_input_name;
	private TextView tv_input_confirm;
	/**
	 * Message code for the delayed room-name fetch posted by getMapInfo.
	 */
	private final int ADD_EMPTY_TO_NAMELIST = 1;
	/**
	 * Edit modes read from the EDIT_TAG extra; they pick the title, toolbar and save path.
	 */
	private final int VIR_FBD = 1;//虚拟和禁区
	private final int PAT_ROM = 2;//分区清扫
	private final int DRA_ARE = 3;//画区域

	/**
	 * Function tags for the forbidden tool; functionTag keeps the last choice across dialog
	 * openings.
	 */
	private final int VIR = 1;//虚拟
	private final int MOP = 2;//拖地禁区
	private final int OVA = 3;//越障禁区

	/**
	 * Map id set by getMapInfo once room keys are loaded; the room-name requests use it.
	 */
	private int curMapid;

	/**
	 * Handler built in the constructor; its callback runs getRooNameInfo when
	 * ADD_EMPTY_TO_NAMELIST arrives and returns false for every message.
	 */
	private WeakHandler handler;

	public MapEditActivity800() {
		// The delayed message is posted one second after getMapInfo fills nameList with blank
		// names, so names are merged into entries that already exist.
		handler = new WeakHandler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == ADD_EMPTY_TO_NAMELIST) {
					getRooNameInfo();
				}
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_map_layout);
		// Registered before any request is made so canvas RoomKeyCoordinate events reach getEvent;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
		// getTag must run before initView, whose title and toolbar setup switch on editTag, and
		// getDeviceInfo must run before it too, because the canvas takes deviceId and the tips
		// dialog uses inflater.
		getTag();
		getDeviceInfo();
		initView();
		// Both branches fetch the device property, which leads to the record map download.
		if (editTag == VIR_FBD) {
			getDeviceProperty();
		}else {
			getDeviceProperty();
		}
	}
	/**
	 * Asks the service for saved room names of curMapid; room_info_data is a JSON object keyed by
	 * room key strings, each value carrying "roomname". Keys go through Integer.valueOf and must
	 * match the keys getMapInfo put into nameList.
	 */
	private void getRooNameInfo() {
		ACMsg mm = new ACMsg();
		mm.setName("getRoomInfo");// 获取房间名称信息
		mm.put("device_id", deviceId);
		mm.put("map_id", curMapid);
		serviceName = DeviceUtils.getServiceName(subdomain);
		AC.sendToService("", serviceName, 1, mm, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg acMsg) {
				// Names are written into the existing entries, which keep their coordinates.
				MyLog.e(TAG, "getPatitionName success:" + acMsg);
				String roomInfoData = acMsg.getString("room_info_data");
				if (!TextUtils.isEmpty(roomInfoData)) {
					try {
						JSONObject jo = new JSONObject(roomInfoData);
						Iterator<String> key = jo.keys();
						while (key.hasNext()) {
							String ke = key.next();
							JSONObject roomname = (JSONObject) jo.get(ke);
							String roomname1 = roomname.getString("roomname");
							// Blank names are skipped so the placeholder entry keeps its empty
							// name.
							if(TextUtils.isEmpty(roomname1)){
								continue;
							}
							RoomNameInfo nameIn = nameList.get(Integer.valueOf(ke));
							nameIn.setRoomname(roomname1);
							nameList.put(Integer.valueOf(ke), nameIn);
						}
						cvView.invalidate();
					} catch (JSONException e) {
						MyLog.e(TAG, "JSONException e = " + e.toString());
						e.printStackTrace();
					}
				}
				// The map goes to the canvas even when the response had no room data or failed to
				// parse.
				CanvasView800.setRoomName(nameList);
				cvView.invalidate();
			}

			@Override
			public void error(ACException e) {
				ToastUtils.showErrorToast(context, e.getErrorCode());
				MyLog.e(TAG, "getPatitionName error:" + e.toString());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In wall and zone mode the device is queried on every resume, and the reply replaces the
		// canvas lists.
		if(editTag == VIR_FBD){
			getVirtualAndForbiddenInfo();
		}
	}

	private void getTag() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing extra leaves editTag at 0, which matches no mode: no title is set and
				// no toolbar is shown.
				editTag = bundle.getInt("EDIT_TAG");
			}
		}
	}

	private void initView() {

		// True so the first realtime record starts a fresh buffer.
		isNm1 = true;
		hmPst = new HashMap<>();
		dataList = new ArrayList<>();
		nameList = new HashMap<>();
		cleanMode = 6;
		cleanTime = 1;
		functionTag = VIR;
		isFirstSelect = true;
		nameCoordinate = new int[2];

		// The bitmap is scaled by a quarter only to measure it; a resource decoded at 80x80 gives
		// checkWid and checkHei of 20.
		Matrix matrix = new Matrix();
		matrix.postScale(1f / 4, 1f / 4);
		room_checked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_checked);

		Bitmap bitmap = Bitmap.createBitmap(room_checked, 0, 0, room_checked.getWidth(),
				room_checked.getHeight(), matrix, true);
		checkWid = bitmap.getWidth();
		checkHei = bitmap.getHeight();

		iv_edit_exit = (ImageView) findViewById(R.id.iv_edit_exit);
		iv_edit_save = (ImageView) findViewById(R.id.iv_edit_save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_edit_bottom = (RelativeLayout) findViewById(R.id.rl_edit_bottom);

		ll_virfbd = (LinearLayout) findViewById(R.id.ll_virfbd);
		rl_vir_move = (RelativeLayout) findViewById(R.id.rl_vir_move);
		iv_vir_move = (ImageView) findViewById(R.id.iv_vir_move);
		tv_vir_move = (TextView) findViewById(R.id.tv_vir_move);
		rl_vir_fbd = (RelativeLayout) findViewById(R.id.rl_vir_fbd);
		iv_vir_fbd = (ImageView) findViewById(R.id.iv_vir_fbd);
		tv_vir_fbd = (TextView) findViewById(R.id.tv_vir_fbd);

		ll_pat = (LinearLayout) findViewById(R.id.ll_pat);
		rl_pat_name = (RelativeLayout) findViewById(R.id.rl_pat_name);
		iv_pat_name = (ImageView) findViewById(R.id.iv_pat_name);
		tv_pat_name = (TextView) findViewById(R.id.tv_pat_name);
		rl_pat = (RelativeLayout) findViewById(R.id.rl_pat);
		iv_pat = (ImageView) findViewById(R.id.iv_pat);
		tv_pat = (TextView) findViewById(R.id.tv_pat);

		ll_whg = (LinearLayout) findViewById(R.id.ll_whg);
		rl_whg_move = (RelativeLayout) findViewById(R.id.rl_whg_move);
		iv_whg_move = (ImageView) findViewById(R.id.iv_whg_move);
		tv_whg_move = (TextView) findViewById(R.id.tv_whg_move);
		rl_whg = (RelativeLayout) findViewById(R.id.rl_whg);
		iv_whg = (ImageView) findViewById(R.id.iv_whg);
		tv_whg = (TextView) findViewById(R.id.tv_whg);

		RelativeLayout rl_count_tips = (RelativeLayout) findViewById(R.id.rl_count_tips);
		iv_count = (ImageView) findViewById(R.id.iv_count);
		tv_red_tips = (TextView) findViewById(R.id.tv_red_tips);

		rl_editmap = (RelativeLayout) findViewById(R.id.rl_editmap);
		// The canvas is made in code with the ids read by getDeviceInfo and fills rl_editmap.
		cvView = new CanvasView800(this, deviceId, physicalDeviceId, subdomain, null);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		cvView.setLayoutParams(params);
		rl_editmap.addView(cvView);

		// initEditLayout calls clear(), which touches the toolbar views, so the views must be
		// found first.
		setTitleName();
		setListener();
		initEditLayout();
	}

	/**
	 * Square marker centered on (x, y); with a 20x20 check mark, (60, -30) gives left 50, top -40,
	 * right 70, bottom -20, and getEvent adds half the size back to get 60.
	 */
	private Rect getRect(int x, int y) {
		return new Rect(x - checkWid / 2, y - checkHei / 2, x + checkWid / 2, y + checkHei / 2);
	}

	/**
	 * Sets context and inflater, which later dialogs and toasts depend on, and reads the device
	 * ids stored in shared preferences.
	 */
	private void getDeviceInfo() {
		context = this;
		inflater = LayoutInflater.from(context);
		physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
		subdomain = SpUtils.getSpString(context, "subdomain");
		deviceId = SpUtils.getLong(context, "deviceId");
	}

	private void setTitleName() {
		// No default case, so an unknown tag keeps the layout's title.
		switch (editTag) {
			case VIR_FBD:
				tv_title.setText(R.string.edit_menu_vir);
				break;
			case PAT_ROM:
				tv_title.setText(R.string.edit_menu_patition);
				break;
			case DRA_ARE:
				tv_title.setText(R.string.edit_menu_wherego);
				break;
		}
	}

	private void setListener() {
		iv_edit_exit.setOnClickListener(this);
		iv_edit_save.setOnClickListener(this);

		rl_vir_fbd.setOnClickListener(this);
		rl_vir_move.setOnClickListener(this);

		rl_pat.setOnClickListener(this);
		rl_pat_name.setOnClickListener(this);

		rl_whg.setOnClickListener(this);
		rl_whg_move.setOnClickListener(this);

		iv_count.setOnClickListener(this);
	}

	private void initEditLayout() {
		// The flags are static and outlive any one screen, so they are reset before the mode sets
		// its own.
		clear();
		switch (editTag) {
			case VIR_FBD:
				// Wall mode shows the tips dialog and starts with the move tool selected.
				showTipsDialog();
				isUnifyMove = true;
				ll_virfbd.setVisibility(View.VISIBLE);
				iv_vir_move.setSelected(true);
				tv_vir_move.setSelected(true);
				break;
			case PAT_ROM:
				// Room mode starts in room-select state and shows the clean-count button.
				isPatEdit = true;
				ll_pat.setVisibility(View.VISIBLE);
				iv_count.setVisibility(View.VISIBLE);
				iv_pat.setSelected(true);
				tv_pat.setSelected(true);
				break;
			case DRA_ARE:
				// Area mode starts with the move tool and shows the clean-count button.
				isUnifyMove = true;
				ll_whg.setVisibility(View.VISIBLE);
				iv_count.setVisibility(View.VISIBLE);
				iv_whg_move.setSelected(true);
				tv_whg_move.setSelected(true);
				break;
		}
	}

	/**
	 * Runs on the main thread. It turns the marker rect reported by the canvas back into its
	 * center, then into grid units: left 50 with checkWid 20 gives 60, and 60 / 6 gives 10.
	 * Division truncates toward zero, so -31 / 6 gives -5.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEvent(RoomKeyCoordinate data) {
		Rect ptRect1 = data.getPtRect();
		int cx = ptRect1.left + checkWid / 2;
		int cy = ptRect1.top + checkHei / 2;
		nameCoordinate[0] = cx / space;
		nameCoordinate[1] = cy / space;
		selectKey = data.getIdkey();
		MyLog.e(TAG, "getEvent data:" + selectKey);
	}

	private void showTipsDialog() {
		View views = inflater.inflate(R.layout.dialog_edit_tips, null);
		tipsDialog = DialogUtils.showTipsDialog(context, views);
		// Outside touches are ignored, so only the button closes the tips.
		tipsDialog.setCanceledOnTouchOutside(false);
		TextView tv_tips_title = (TextView) views.findViewById(R.id.tv_tips_title);
		TextView tv_tips_type = (TextView) views.findViewById(R.id.tv_tips_type);

		Button bnt_know = (Button) views.findViewById(R.id.bnt_know);
		tipsDialog.show();
		bnt_know.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipsDialog.dismiss();
			}
		});
	}


	/**
	 * 获取实时地图
	 */
	private void getRealTimeMap() {

		// Fetches one page of realtime cleaning records; a full page of 1000 triggers the next
		// page, and an empty page falls back to getDeviceProperty.
		ACMsg mm = new ACMsg();
		pageNo++;
		mm.setName("searchCleanRealTimeMore");
		mm.put("device_id", deviceId);
		mm.put("pageNo", pageNo);
		serviceName = DeviceUtils.getServiceName(subdomain);
		AC.sendToService("", serviceName, 1, mm, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg msg) {
				ArrayList<ACObject> data = (ArrayList<ACObject>) msg.get("data");
				if (null != data && data.size() != 0) {
					// Each non-empty page clears MapActivity_800's point lists before its records
					// are merged.
					MapActivity_800.clearList();
					int size1 = data.size();
					for (int i = 0; i < size1; i++) {
						ACObject acObject = data.get(i);
						String clean_data = acObject.getString("clean_data");
						byte[] decode = Base64.decode(clean_data, Base64.DEFAULT);

						// Records of exactly 8 bytes are read only for bytes 4-5 and 6-7; the
						// 32767 pair is logged and nothing else is done.
						if (decode.length == 8) {
							byte[] decode1 = new byte[]{decode[4], decode[5]};
							byte[] decode2 = new byte[]{decode[6], decode[7]};
							int aa1 = DataUtils.bytesToInt(decode1, 0);
							int aa2 = DataUtils.bytesToInt(decode2, 0);

							if (aa1 == 32767 && aa2 == 32767) {
								//清除地图
								MyLog.e(TAG, "getMapPoints 清除地图==" + aa1 + "," + aa2);
							}
						} else {

							// The first record starts the buffer through DataUtils.concats_ and
							// later ones are added with DataUtils.concat at offset 4; isNm1 is
							// never set back, so later pages keep adding to the same buffer.
							if (isNm1) {
								dataBt = DataUtils.concats_(decode);
								isNm1 = false;
							} else {
								dataBt = DataUtils.concat(dataBt, decode, 4);
							}

							// Only after the page's last record is the whole buffer walked in
							// 6-byte points: x in bytes 0-1, y in 2-3, type in byte 5. With 20
							// bytes, points start at 0, 6 and 12, and the last 2 bytes are
							// ignored.
							if (i == size1 - 1) {
								int n2 = dataBt.length;
								for (int i2 = 0; i2 + 5 < n2; i2 += 6) {
									byte[] decode1 = {dataBt[i2], dataBt[i2 + 1]};
									int ux = DataUtils.bytesToInt(decode1, 0);
									byte[] decode2 = {dataBt[i2 + 2], dataBt[i2 + 3]};
									int uy = DataUtils.bytesToInt(decode2, 0);
									Point rpoint = new Point(ux, uy);
									byte doof = dataBt[i2 + 5];
									getBaryData(rpoint, doof, i2, n2);
								}
							}
						}
					}

					if (size1 == 1000) {
						getRealTimeMap();
					}
				} else {
					getDeviceProperty();
				}
			}

			@Override
			public void error(ACException e) {
				MyLog.e(TAG, "getRealTimeMap error:" + e.toString());
			}
		});
	}

	/**
	 * 接收数据及处理
	 * 00-->从drlist移除
	 * 02-->加入brlist
	 * 03-->加入drlist
	 * 处理到最后一个点时重绘
	 */
	private void getBaryData(Point point, int doof, int i2, int n2) {

		if (doof == 0) {
			if (MapActivity_800.drlist.contains(point)) {
				MapActivity_800.drlist.remove(point);
			}
		} else if (doof == 2) {
			if (!MapActivity_800.brlist.contains(point)) {
				MapActivity_800.brlist.add(point);
			}
		} else if (doof == 3) {
			if (!MapActivity_800.drlist.contains(point)) {
				MapActivity_800.drlist.add(point);
			}
		}

		// Redraws only when this is the last point of a buffer whose length is a multiple of 6:
		// with 18 bytes, i2 12 triggers; with 20 bytes, the last i2 is 12, not 14, so nothing
		// redraws.
		if (i2 == n2 - 6) {
			CanvasView800.doAutoAcale();
			cvView.invalidate();
		}
	}


	/**
	 * Parses the current property JSON with Gson, base64-decodes map_save and builds the map id
	 * from its first four bytes; an id of 0, an empty value or fewer than 4 bytes loads no map.
	 */
	private void getDeviceProperty() {
		//获取设备属性
		AC.deviceDataMgr().fetchCurrentProperty(subdomain,
				deviceId, new PayloadCallback<String>() {
					@Override
					public void success(String s) {
						MyLog.e(TAG, "getDeviceProperty success==:" + s);
						Gson gson = new Gson();
						DevicePropertyInfo_ propertyInfo = gson.fromJson(s, DevicePropertyInfo_.class);
						String map_save = propertyInfo.getMap_save();
						if (!TextUtils.isEmpty(map_save)) {
							byte[] decode = Base64.decode(map_save, Base64.DEFAULT);
							if (decode != null && decode.length >= 4) {
								int mapID = DataUtils.getMapID(decode[0], decode[1], decode[2], decode[3]);
								if (mapID != 0) {
									getRecordMap(mapID);
								}
								MyLog.e(TAG, "MapEdit getDeviceProperty success:" + mapID);
							}
						}
					}

					@Override
					public void error(ACException e) {
						MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
					}
				});
	}


	@Override
	public void onClick(View view) {
		// One handler serves the toolbar and every dialog; dialog views are bound when their
		// dialog is built, so their cases fire only after that.
		switch (view.getId()) {
			// The four preset room-name buttons act as a radio group: choosing one clears the
			// other three.
			case R.id.btn_bathroom:
				if (!btn_bathroom.isSelected()) {
					btn_bathroom.setSelected(true);
					btn_cookroom.setSelected(false);
					btn_bedroom.setSelected(false);
					btn_liveroom.setSelected(false);
				}
				break;
			case R.id.btn_bedroom:
				if (!btn_bedroom.isSelected()) {
					btn_bedroom.setSelected(true);
					btn_liveroom.setSelected(false);
					btn_cookroom.setSelected(false);
					btn_bathroom.setSelected(false);
				}
				break;
			case R.id.btn_cookroom:
				if (!btn_cookroom.isSelected()) {
					btn_cookroom.setSelected(true);
					btn_bedroom.setSelected(false);
					btn_liveroom.setSelected(false);
					btn_bathroom.setSelected(false);
				}
				break;
			// Switches from the preset dialog to free text input.
			case R.id.btn_custom:
				patnameDialog.dismiss();
				initInputNameDialog();
				break;
			case R.id.btn_liveroom:
				if (!btn_liveroom.isSelected()) {
					btn_liveroom.setSelected(true);
					btn_bedroom.setSelected(false);
					btn_cookroom.setSelected(false);
					btn_bathroom.setSelected(false);
				}
				break;
			case R.id.iv_cancle:
				patnameDialog.dismiss();
				break;
			case R.id.iv_count:
				// Cycles 1, 2, 3, 1, updating the icon and showing a toast for the new count.
				if (cleanTime == 1) {
					cleanTime = 2;
					iv_count.setBackgroundResource(R.drawable.clean_count2);
					ToastUtils.showToast(context, getString(R.string.clean_count2_ts));
				} else if (cleanTime == 2) {
					cleanTime = 3;
					iv_count.setBackgroundResource(R.drawable.clean_count3);
					ToastUtils.showToast(context, getString(R.string.clean_count3_ts));
				} else if (cleanTime == 3) {
					cleanTime = 1;
					iv_count.setBackgroundResource(R.drawable.clean_count1);
					ToastUtils.showToast(context, getString(R.string.clean_count1_ts));
				}
				break;
			case R.id.iv_edit_exit:
				// Wall and area modes ask before leaving; room mode finishes at once.
				if (editTag == VIR_FBD || editTag == DRA_ARE) {
					initExitVirtualDialog();
				} else {
					finish();
				}
				break;
			case R.id.iv_edit_save:
				if (editTag == VIR_FBD) {
					//发送虚拟和禁区数据
					sendVirtualAndForbiddenData(CanvasView800.vtInfoList, CanvasView800.fbdInfoList, SEND_DATA);
				} else if (editTag == PAT_ROM) {
					// isNoSelectRoom returns true when at least one room is checked, so an empty
					// selection only shows a toast.
					if(isNoSelectRoom()){
						//发选择房间数据
						sendCheckRoomData();
					}else {
						ToastUtils.showToast(context, getString(R.string.choseroom_empty));
					}
				} else if (editTag == DRA_ARE) {
					//发送区域数据
					sendWheregoData(CanvasView800.whgInfoList, SEND_DATA);
				}
				break;

			//功能选择
			case R.id.rl_mopfbd:
				// The three function options are exclusive; picking one sets its flag and
				// functionTag and closes the dialog, whose dismiss listener updates the red hint.
				// Tapping the option already chosen does nothing and leaves the dialog open.
				if (!iv_mopfbd.isSelected()) {
					isMopFbdEdit = true;
					isVirEdit = false;
					isOvaFbdEdit = false;
					iv_mopfbd.setSelected(true);
					tv_mopfbd.setSelected(true);
					iv_vir.setSelected(false);
					tv_vir.setSelected(false);
					iv_ovafbd.setSelected(false);
					tv_ovafbd.setSelected(false);
					functionTag = MOP;
					functionDialog.dismiss();
				}
				break;

			case R.id.rl_ovafbd:
				if (!iv_ovafbd.isSelected()) {
					isOvaFbdEdit = true;
					isVirEdit = false;
					isMopFbdEdit = false;
					iv_ovafbd.setSelected(true);
					tv_ovafbd.setSelected(true);
					iv_vir.setSelected(false);
					tv_vir.setSelected(false);
					iv_mopfbd.setSelected(false);
					tv_mopfbd.setSelected(false);
					functionTag = OVA;
					functionDialog.dismiss();
				}
				break;

			case R.id.rl_pat:
				// Switches room mode back from naming to selecting.
				if (!isPatEdit) {
					isPatEdit = true;
					isPatNameEdit = false;
					iv_pat.setSelected(true);
					tv_pat.setSelected(true);

					iv_pat_name.setSelected(false);
					tv_pat_name.setSelected(false);
				}
				break;

			case R.id.rl_pat_name:
				// Naming needs a room picked on the canvas first; both branches open the name
				// dialog, and the first one also switches the tool state.
				if(selectKey == 0){
					ToastUtils.showToast(context, getString(R.string.choseroom_empty));
					break;
				}
				if (!isPatNameEdit) {
					isPatNameEdit = true;
					iv_pat_name.setSelected(true);
					tv_pat_name.setSelected(true);
					isPatEdit = false;
					iv_pat.setSelected(false);
					tv_pat.setSelected(false);
					initPatNameDialog();
				} else {
					initPatNameDialog();
				}
				break;

			case R.id.rl_vir:
				if (!iv_vir.isSelected()) {
					isVirEdit = true;
					isMopFbdEdit = false;
					isOvaFbdEdit = false;
					iv_vir.setSelected(true);
					tv_vir.setSelected(true);
					iv_mopfbd.setSelected(false);
					tv_mopfbd.setSelected(false);
					iv_ovafbd.setSelected(false);
					tv_ovafbd.setSelected(false);
					functionTag = VIR;
					functionDialog.dismiss();
				}
				break;

			case R.id.rl_vir_fbd:
				// Leaves move mode; the first time it opens the function dialog, later it
				// re-enables the flag for the remembered functionTag. Tapping it while already
				// selected reopens the dialog.
				if (!iv_vir_fbd.isSelected()) {
					isUnifyMove = false;
					iv_vir_fbd.setSelected(true);
					tv_vir_fbd.setSelected(true);

					iv_vir_move.setSelected(false);
					tv_vir_move.setSelected(false);

					if(isFirstSelect){
						initFunctionSelectDialog();
						isFirstSelect = false;
					}else {
						switch (functionTag){
							case VIR:
								isVirEdit = true;
								break;
							case MOP:
								isMopFbdEdit = true;
								break;
							case OVA:
								isOvaFbdEdit = true;
								break;
						}
					}
				} else {
					initFunctionSelectDialog();
				}

				break;

			case R.id.rl_vir_move:
				// The move tool clears every drawing flag.
				if (!isUnifyMove) {
					isUnifyMove = true;
					iv_vir_move.setSelected(true);
					tv_vir_move.setSelected(true);
					isVirEdit = false;
					isMopFbdEdit = false;
					isOvaFbdEdit = false;

					iv_vir_fbd.setSelected(false);
					tv_vir_fbd.setSelected(false);
				}
				break;

			case R.id.rl_whg:
				// Area drawing and move tools toggle each other and set isUnifyMove to match.
				if (!isWhgEdit) {
					isWhgEdit = true;
					isUnifyMove = false;
					iv_whg.setSelected(true);
					tv_whg.setSelected(true);
					iv_whg_move.setSelected(false);
					tv_whg_move.setSelected(false);
				}
				break;

			case R.id.rl_whg_move:
				if (!isUnifyMove) {
					isUnifyMove = true;
					isWhgEdit = false;
					iv_whg_move.setSelected(true);
					tv_whg_move.setSelected(true);
					iv_whg.setSelected(false);
					tv_whg.setSelected(false);
				}
				break;


			case R.id.tv_exitedit_cancel:
				exitEditdialog.dismiss();
				break;
			case R.id.tv_exitedit_confirm:
				// Wall mode sends the lists kept from the last device query instead of the canvas
				// lists; area mode sends the current canvas area.
				exitEditdialog.dismiss();

				if (editTag == VIR_FBD) {
					//发送虚拟和禁区数据
					sendVirtualAndForbiddenData(MapActivity_800.sucVir_infoList, MapActivity_800.sucFbd_infoList, EXIT_EDIT);
				} else if (editTag == DRA_ARE) {
					//发送区域数据
					sendWheregoData(CanvasView800.whgInfoList, SEND_DATA);
				}
				break;

			//自定义房间名称
			case R.id.tv_input_confirm:
				// An empty input keeps the dialog open with a toast.
				patName = edt_input_name.getText().toString();
				if (TextUtils.isEmpty(patName)) {
					ToastUtils.showToast(context, getString(R.string.room_name_empty));
					return;
				}
				inputDialog.dismiss();
				sendPatitionName();
				break;

			case R.id.tv_name_confirm:
				// patName is not cleared here, so with no preset selected it keeps what it last
				// held; the empty check stops the send only when nothing was ever set.
				if (btn_liveroom.isSelected()) {
					patName = btn_liveroom.getText().toString();
				} else if (btn_bedroom.isSelected()) {
					patName = btn_bedroom.getText().toString();
				} else if (btn_cookroom.isSelected()) {
					patName = btn_cookroom.getText().toString();
				} else if (btn_bathroom.isSelected()) {
					patName = btn_bathroom.getText().toString();
				}
				if (TextUtils.isEmpty(patName)) {
					ToastUtils.showToast(context, getString(R.string.room_name_empty));
					return;
				}

				patnameDialog.dismiss();
				sendPatitionName();
				break;
		}
	}

	/**
	 * Each call inflates a new dialog and rebinds the iv_ and tv_ fields, so the rl_vir, rl_mopfbd
	 * and rl_ovafbd cases work on the latest dialog's views.
	 */
	private void initFunctionSelectDialog() {
		View viewt = inflater.inflate(R.layout.dialog_edit_function_select, null);
		functionDialog = DialogUtils.showPatNameDialog(context, viewt, 1);
		functionDialog.setCanceledOnTouchOutside(true);
		functionDialog.show();
		rl_vir = (RelativeLayout) viewt.findViewById(R.id.rl_vir);
		iv_vir = (ImageView) viewt.findViewById(R.id.iv_vir);
		tv_vir = (TextView) viewt.findViewById(R.id.tv_vir);

		rl_mopfbd = (RelativeLayout) viewt.findViewById(R.id.rl_mopfbd);
		iv_mopfbd = (ImageView) viewt.findViewById(R.id.iv_mopfbd);
		tv_mopfbd = (TextView) viewt.findViewById(R.id.tv_mopfbd);

		rl_ovafbd = (RelativeLayout) viewt.findViewById(R.id.rl_ovafbd);
		iv_ovafbd = (ImageView) viewt.findViewById(R.id.iv_ovafbd);
		tv_ovafbd = (TextView) viewt.findViewById(R.id.tv_ovafbd);

		rl_vir.setOnClickListener(this);
		rl_mopfbd.setOnClickListener(this);
		rl_ovafbd.setOnClickListener(this);
		setInitFunction();

		functionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The red hint follows functionTag after every dismissal, including outside taps.
				if(dialog != null){
					if(functionTag == VIR){
						tv_red_tips.setText(getString(R.string.draw_vir));
					}else if(functionTag == MOP){
						tv_red_tips.setText(getString(R.string.draw_fbd_mop));
					}else if(functionTag == OVA){
						tv_red_tips.setText(getString(R.string.draw_fbd_ova));
					}
				}
			}
		});
	}

	/**
	 * Opening the dialog re-enables the drawing flag for the current functionTag as well as
	 * highlighting it.
	 */
	private void setInitFunction() {
		clearfunction();
		if(functionTag == VIR){
			isVirEdit = true;
			iv_vir.setSelected(true);
			tv_vir.setSelected(true);
		}else if(functionTag == MOP){
			isMopFbdEdit = true;
			iv_mopfbd.setSelected(true);
			tv_mopfbd.setSelected(true);
		}else if(functionTag == OVA){
			isOvaFbdEdit = true;
			iv_ovafbd.setSelected(true);
			tv_ovafbd.setSelected(true);
		}
	}

	/**
	 * Uses the dialog views, so it may only run after initFunctionSelectDialog has bound them.
	 */
	private void clearfunction() {
		isVirEdit = false;
		isMopFbdEdit = false;
		isOvaFbdEdit = false;
		iv_vir.setSelected(false);
		tv_vir.setSelected(false);
		iv_mopfbd.setSelected(false);
		tv_mopfbd.setSelected(false);
		iv_ovafbd.setSelected(false);
		tv_ovafbd.setSelected(false);
	}

	/**
	 * A new dialog is inflated on each opening and the button fields point to its views; every
	 * click goes to onClick.
	 */
	private void initPatNameDialog() {
		View view = inflater.inflate(R.layout.dialog_pat_name, null);
		patnameDialog = DialogUtils.showPatNameDialog(context, view, 1);
		patnameDialog.setCanceledOnTouchOutside(false);
		patnameDialog.show();
		iv_cancle = (ImageView) view.findViewById(R.id.iv_cancle);
		btn_liveroom = (TextView) view.findViewById(R.id.btn_liveroom);
		btn_bedroom = (TextView) view.findViewById(R.id.btn_bedroom);
		btn_cookroom = (TextView) view.findViewById(R.id.btn_cookroom);
		btn_bathroom = (TextView) view.findViewById(R.id.btn_bathroom);
		btn_custom = (TextView) view.findViewById(R.id.btn_custom);
		TextView tv_name_confirm = (TextView) view.findViewById(R.id.tv_name_confirm);

		iv_cancle.setOnClickListener(this);
		btn_liveroom.setOnClickListener(this);
		btn_bedroom.setOnClickListener(this);
		btn_cookroom.setOnClickListener(this);
		btn_bathroom.setOnClickListener(this);
		btn_custom.setOnClickListener(this);
		tv_name_confirm.setOnClickListener(this);
	}

	/**
	 * Free-text name dialog; tv_input_confirm reads edt_input_name in onClick.
	 */
	private void initInputNameDialog() {
		View viewh = inflater.inflate(R.layout.dialog_input_name, null);
		inputDialog = DialogUtils.showUnifyDialog(context, viewh);
		inputDialog.show();
		edt_input_name = (EditText) viewh.findViewById(R.id.edt_input_name);
		tv_input_confirm = (TextView) viewh.findViewById(R.id.tv_input_confirm);
		tv_input_confirm.setOnClickListener(this);
	}

	/**
	 * Exit confirmation; it can't be cancelled by an outside touch, and both choices are handled
	 * in onClick.
	 */
	private void initExitVirtualDialog() {
		View view = inflater.inflate(R.layout.dialog_exit_sp, null);
		exitEditdialog = DialogUtils.showUnifyDialog(context, view);
		exitEditdialog.show();
		exitEditdialog.setCanceledOnTouchOutside(false);
		TextView tv_exitedit_cancel = (TextView) view.findViewById(R.id.tv_exitedit_cancel);
		TextView tv_exitedit_confirm = (TextView) view.findViewById(R.id.tv_exitedit_confirm);

		tv_exitedit_cancel.setOnClickListener(this);
		tv_exitedit_confirm.setOnClickListener(this);
	}

	private void initSendVirtualDialog() {
		View view = inflater.inflate(R.layout.dialog_send_data, null);
		sendDatadialog = DialogUtils.showUnifyDialog(context, view);
		sendDatadialog.show();
		sendDatadialog.setCanceledOnTouchOutside(false);
		TextView tv_senddata_cancel = (TextView) view.findViewById(R.id.tv_senddata_cancel);
		TextView tv_senddata_confirm = (TextView) view.findViewById(R.id.tv_senddata_confirm);

		tv_senddata_cancel.setOnClickListener(this);
		tv_senddata_confirm.setOnClickListener(this);
	}


	/**
	 * 判断是否有选中的房间
	 *
	 * @return 有选中的房间时为true
	 */

	private boolean isNoSelectRoom() {
		// Returns on the first checked room; a null or empty map gives false.
		if (null != hmPst && hmPst.size() > 0) {
			for (Map.Entry<Integer, RoomCheckInfo> rci : hmPst.entrySet()) {
				RoomCheckInfo pv = rci.getValue();
				if (pv.isChecked()) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * 发送分区名
	 */
	private void sendPatitionName() {
		loadingDialog = DialogUtils.createLoadingDialog(MapEditActivity800.this);
		nameList.get(selectKey).setRoomname(patName);
		nameList.get(selectKey).setNamecoordinate(nameCoordinate);
		Gson gson = new Gson();
		String json = gson.toJson(nameList);
		MyLog.e(TAG, "sendPatitionName Gson:" + json);
		ACMsg mm = new ACMsg();
		mm.setName("setRoomInfo");
		mm.put("device_id", deviceId);
		mm.put("map_id", curMapid);
		mm.put("room_info_data", json);
		serviceName = DeviceUtils.getServiceName(subdomain);
		AC.sendToService("", serviceName, 1, mm, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg s) {
				DialogUtils.closeDialog(loadingDialog);
				ToastUtils.showToast(context, "设置名字成功！");
				MyLog.e(TAG, "sendPatitionName success:" + s);
				//更新下名称
				nameList.clear();
				selectKey = 0;
				String roomInfoData = s.getString("room_info_data");
				try {
					JSONObject jo = new JSONObject(roomInfoData);
					Iterator<String> key = jo.keys();
					String ke;
					while (key.hasNext()) {
						ke = key.next();
						JSONObject o = (JSONObject) jo.get(ke);
						String roomname = o.getString("roomname");
						JSONArray namecoordinate = o.getJSONArray("namecoordinate");
						int[] namecoordinates = new int[]{namecoordinate.getInt(0), namecoordinate.getInt(1)};
						RoomNameInfo roomNameInfo = new RoomNameInfo();
						roomNameInfo.setRoomname(roomname);
						roomNameInfo.setNamecoordinate(namecoordinates);
						nameList.put(Integer.valueOf(ke), roomNameInfo);
					}
					CanvasView800.setRoomName(nameList);

					cvView.invalidate();
				} catch (JSONException e) {
					MyLog.e(TAG, "JSONException e = " + e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void error(ACException e) {
				DialogUtils.closeDialog(loadingDialog);
				ToastUtils.showErrorToast(context, e.getErrorCode());
				MyLog.e(TAG, "sendPatitionName error:" + e.toString());
			}
		});
	}

	/**
	 * 发送选择的房间
	 */
	private void sendCheckRoomData() {
		// Six-byte payload with the room sum big-endian in bytes 0-3, cleanMode in byte 4 and
		// cleanTime in byte 5, sent with code 71. Checked keys 1 and 4 with cleanTime 2 give 00 00
		// 00 05 06 02.
		byte[] bytes = new byte[6];
		bytes[4] = (byte) cleanMode;
		bytes[5] = (byte) cleanTime;
		if (null != hmPst && hmPst.size() > 0) {

			for (Map.Entry<Integer, RoomCheckInfo> rci : hmPst.entrySet()) {
				int k = rci.getKey();
				RoomCheckInfo pv = rci.getValue();
				if (pv.isChecked()) {
					total += k;
				}
			}

			if (total != 0) {
				// Each byte is masked and shifted out; total 0x01020304 gives 01 02 03 04, and the
				// byte cast keeps only the low 8 bits even when the top shift sign-extends.
				int one = total & 0xFF000000;
				bytes[0] = (byte) (one >> 24);
				int two = total & 0x00FF0000;
				bytes[1] = (byte) (two >> 16);
				int three = total & 0x0000FF00;
				bytes[2] = (byte) (three >> 8);
				int four = total & 0x000000FF;
				bytes[3] = (byte) four;
			}
		}

		ACDeviceMsg msg = new ACDeviceMsg(71, bytes);
		sendCheckRoom(msg, physicalDeviceId);
	}

	private void sendCheckRoom(ACDeviceMsg msg, String mPhysicalId) {
		// Success resets total, clears the shared lists and hmPst, and finishes; failure resets
		// total and shows a toast while the screen stays open.
		AC.bindMgr().sendToDeviceWithOption(subdomain, mPhysicalId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(ACDeviceMsg acDeviceMsg) {
						total = 0;
						MapActivity_800.isVirtualEdit = false;
						MapActivity_800.clearList();
						hmPst.clear();

						MyLog.e(TAG, "send data success," + acDeviceMsg.toString());
						finish();
					}

					@Override
					public void error(ACException e) {
						total = 0;
						ToastUtils.showToast(context, getString(R.string.vir_set_failed));
						MyLog.e(TAG, "send data failed:" + e.toString());
					}
				});
	}

	/**
	 * 发送虚拟墙和禁区数据
	 */
	private void sendVirtualAndForbiddenData(final ArrayList<VirTualInfo> virInfo,
											 final ArrayList<ForbiddenInfo> fbdInfo, final int tag) {

		// Builds a 254-byte payload on a worker thread and sends it with code 89. Walls: byte 0 is
		// 1 when any exist, byte 1 is the count, and wall i takes 8 bytes from 2 + 8i. Zones: byte
		// 82 is the flag, 83 the count, and zone i takes 17 bytes from 84 + 17i. Ten of each fit:
		// wall 9 ends at 81 and zone 9 ends at 253.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//虚拟墙从0开始，禁区从82开始
				byte[] virFbdData = new byte[254];
				ForbiddenInfo f;
				if (null != virInfo && virInfo.size() > 0) {
					virFbdData[0] = (byte) 0x01;
					virFbdData[1] = (byte) virInfo.size();//虚拟墙个数
					for (int i = 0; i < virInfo.size(); i++) {
						int[] data = virInfo.get(i).getVirData();
						// Pixels become grid units and y is negated: the canvas point (60, -30) is
						// sent as (10, 5).
						byte[] x1 = DataUtils.intToBytes(data[0] / space);
						byte[] y1 = DataUtils.intToBytes(-data[1] / space);
						byte[] x2 = DataUtils.intToBytes(data[2] / space);
						byte[] y2 = DataUtils.intToBytes(-data[3] / space);

						int index = i * 8;
						virFbdData[index + 2] = x1[0];
						virFbdData[index + 3] = x1[1];
						virFbdData[index + 4] = y1[0];
						virFbdData[index + 5] = y1[1];
						virFbdData[index + 6] = x2[0];
						virFbdData[index + 7] = x2[1];
						virFbdData[index + 8] = y2[0];
						virFbdData[index + 9] = y2[1];
					}
				}
				//禁区
				if (null != fbdInfo && fbdInfo.size() > 0) {
					virFbdData[82] = (byte) 0x01;
					virFbdData[83] = (byte) fbdInfo.size();//禁区个数
					for (int i = 0; i < fbdInfo.size(); i++) {
						f = fbdInfo.get(i);
						int[] fbdData1 = f.getFbdData();
						int fbdType = f.getFbdType();
						MyLog.e(TAG, "sendfbddata type:" + fbdType);
						byte[] px1 = DataUtils.intToBytes(fbdData1[0] / space);
						byte[] py1 = DataUtils.intToBytes(-fbdData1[1] / space);
						byte[] px2 = DataUtils.intToBytes(fbdData1[2] / space);
						byte[] py2 = DataUtils.intToBytes(-fbdData1[3] / space);
						byte[] px3 = DataUtils.intToBytes(fbdData1[4] / space);
						byte[] py3 = DataUtils.intToBytes(-fbdData1[5] / space);
						byte[] px4 = DataUtils.intToBytes(fbdData1[6] / space);
						byte[] py4 = DataUtils.intToBytes(-fbdData1[7] / space);

						int index1 = i * 17;
						// The type sits in the high nibble plus 4, so type 2 becomes 0x24; the
						// query reply is decoded the opposite way.
						virFbdData[index1 + 84] = (byte) ((fbdType << 4) + 0x04);
						virFbdData[index1 + 85] = px1[0];
						virFbdData[index1 + 86] = px1[1];
						virFbdData[index1 + 87] = py1[0];
						virFbdData[index1 + 88] = py1[1];

						virFbdData[index1 + 89] = px2[0];
						virFbdData[index1 + 90] = px2[1];
						virFbdData[index1 + 91] = py2[0];
						virFbdData[index1 + 92] = py2[1];

						virFbdData[index1 + 93] = px3[0];
						virFbdData[index1 + 94] = px3[1];
						virFbdData[index1 + 95] = py3[0];
						virFbdData[index1 + 96] = py3[1];

						virFbdData[index1 + 97] = px4[0];
						virFbdData[index1 + 98] = px4[1];
						virFbdData[index1 + 99] = py4[0];
						virFbdData[index1 + 100] = py4[1];
					}
				}

				ACDeviceMsg msg = new ACDeviceMsg(89, virFbdData);
				sendToDeviceWithOptionVirAndFbdData(msg, physicalDeviceId, tag);
			}
		}).start();
	}

	/**
	 * 发送区域数据
	 */
	private void sendWheregoData(final ArrayList<ForbiddenInfo> whgInfo, final int tag) {
		// Eighteen-byte payload sent with code 94: one area's four corners fill bytes 0-15, then
		// cleanMode and cleanTime.
		new Thread(new Runnable() {
			@Override
			public void run() {

				//区域坐标，最后两位为清扫模式和次数
				byte[] whereGo = new byte[18];
				whereGo[16] = (byte) cleanMode;
				whereGo[17] = (byte) cleanTime;

				if (null != whgInfo && whgInfo.size() > 0) {
					int mFbdNeedSize = whgInfo.size();
					for (int i = 0; i < mFbdNeedSize; i++) {
						int[] fbdData1 = whgInfo.get(i).getFbdData();
						byte[] px1 = DataUtils.intToBytes(fbdData1[0] / space);
						// Same conversion as for walls: divided by space, with y negated.
						byte[] py1 = DataUtils.intToBytes(-fbdData1[1] / space);
						byte[] px2 = DataUtils.intToBytes(fbdData1[2] / space);
						byte[] py2 = DataUtils.intToBytes(-fbdData1[3] / space);
						byte[] px3 = DataUtils.intToBytes(fbdData1[4] / space);
						byte[] py3 = DataUtils.intToBytes(-fbdData1[5] / space);
						byte[] px4 = DataUtils.intToBytes(fbdData1[6] / space);
						byte[] py4 = DataUtils.intToBytes(-fbdData1[7] / space);

						int index1 = i;
						whereGo[index1] = px1[0];
						whereGo[index1 + 1] = px1[1];
						whereGo[index1 + 2] = py1[0];
						whereGo[index1 + 3] = py1[1];

						whereGo[index1 + 4] = px2[0];
						whereGo[index1 + 5] = px2[1];
						whereGo[index1 + 6] = py2[0];
						whereGo[index1 + 7] = py2[1];

						whereGo[index1 + 8] = px3[0];
						whereGo[index1 + 9] = px3[1];
						whereGo[index1 + 10] = py3[0];
						whereGo[index1 + 11] = py3[1];

						whereGo[index1 + 12] = px4[0];
						whereGo[index1 + 13] = px4[1];
						whereGo[index1 + 14] = py4[0];
						whereGo[index1 + 15] = py4[1];
					}
				}

				ACDeviceMsg msg = new ACDeviceMsg(94, whereGo);
				sendToDeviceWithOptionVirAndFbdData(msg, physicalDeviceId, tag);
			}
		}).start();
	}

	private void sendToDeviceWithOptionVirAndFbdData(ACDeviceMsg msg, String mPhysicalId, final int tag) {
		// Shared sender for the wall, zone and area payloads; success clears the shared lists,
		// tells the canvas to leave edit mode and finishes, while failure only shows a toast.
		AC.bindMgr().sendToDeviceWithOption(subdomain, mPhysicalId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(ACDeviceMsg acDeviceMsg) {
						MapActivity_800.clearList();
						CanvasView800.sendExitEditTag(true);
						MyLog.e(TAG, "send data success" + tag + "," + acDeviceMsg.toString());
						finish();
					}

					@Override
					public void error(ACException e) {
						ToastUtils.showToast(context, getString(R.string.vir_set_failed));
						MyLog.e(TAG, "send data failed:" + e.toString());
					}
				});
	}

	/**
	 * Resets every static tool flag and toolbar highlight; it needs the toolbar views already
	 * found.
	 */
	private void clear() {
		isUnifyMove = false;
		isVirEdit = false;
		isMopFbdEdit = false;
		isOvaFbdEdit = false;
		isPatEdit = false;
		isPatNameEdit = false;
		isWhgEdit = false;

		iv_vir_move.setSelected(false);
		tv_vir_move.setSelected(false);
		iv_vir_fbd.setSelected(false);
		tv_vir_fbd.setSelected(false);

		iv_pat.setSelected(false);
		tv_pat.setSelected(false);
		iv_pat_name.setSelected(false);
		tv_pat_name.setSelected(false);

		iv_whg.setSelected(false);
		tv_whg.setSelected(false);
		iv_whg_move.setSelected(false);
		tv_whg_move.setSelected(false);
	}

	/**
	 * Reads the record map for mapid. Records with more than 8 bytes and byte 2 equal to 1 give x
	 * in bytes 3-4, y in 5-6 and row width in 7-8, followed from offset 10 by 3-byte steps whose
	 * first byte is a cell value and second an unsigned repeat count. dataList and mapLength are
	 * not cleared, so each call adds to earlier results.
	 */
	private void getRecordMap(final int mapid) {
		ACMsg mm = new ACMsg();
		mm.setName("getRecordMap");
		mm.put("device_id", deviceId);
		mm.put("map_id", mapid);
		serviceName = DeviceUtils.getServiceName(subdomain);
		AC.sendToService("", serviceName, 1, mm, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg s) {
				ArrayList<ACObject> data = (ArrayList<ACObject>) s.get("data");
				if (data != null && data.size() > 0) {
					int size1 = data.size();
					for (int i = 0; i < size1; i++) {
						String clean_data = data.get(i).getString("clean_data");

						if (clean_data.isEmpty()) {
							continue;
						}
						byte[] decodebt = Base64.decode(clean_data, Base64.DEFAULT);
						// Records of 8 bytes or fewer count as type 0 and add nothing; a later
						// header record overwrites absX, absY and rowWid.
						byte dreamSoil = decodebt.length > 8 ? decodebt[2] : 0;
						if (dreamSoil == 0x1) {
							byte[] xx = new byte[]{decodebt[3], decodebt[4]};
							byte[] yy = new byte[]{decodebt[5], decodebt[6]};
							byte[] rwidth = new byte[]{decodebt[7], decodebt[8]};
							absX = DataUtils.bytesToInt(xx, 0);
							absY = DataUtils.bytesToInt(yy, 0);
							rowWid = DataUtils.bytesToInt(rwidth, 0);
							for (int d = 10; d + 1 < decodebt.length; d += 3) {
								byte data1 = decodebt[d];
								// Bytes 01 05 xx 02 03 from offset 10 add [1, 5, 2, 3] to dataList
								// and 8 to mapLength; the loop bound still reads a final 2-byte
								// pair.
								int times = decodebt[d + 1] & 0xff;
								dataList.add((int) data1);
								dataList.add(times);
								mapLength += times;
							}
						}
						// An empty last record hits the continue above, so isGetDown stays unset
						// for that response.
						if (i == size1 - 1) {
							isGetDown = true;
						}
					}
				}

				if (null != dataList && dataList.size() > 0 && isGetDown) {
					if (rowWid != 0) {
						// 1200 cells in rows of 40 give 30 rows; a row width of 0 leaves mapHight
						// as it was.
						mapHight = mapLength / rowWid;
					}
					// The center is the middle of the map box: absX 100 with width 40 gives 120,
					// and absY 50 with height 30 gives (-50 + -20) / 2 = -35.
					centerX = (absX + (absX + rowWid)) / 2;
					centerY = ((-absY) + ((-absY) + mapHight)) / 2;
					centerP = new Point(centerX, centerY);
					// Room mode waits for getMapInfo to load the room keys before drawing.
					if(editTag == PAT_ROM){
						getMapInfo(mapid);
					}else {
						MapActivity_800.clearList();
						CanvasView800.drawRecordMap(dataList, rowWid, absX, absY, centerP);
						cvView.invalidate();
					}
					MyLog.e(TAG, "MapEdit getRecordMap success onDraw====:" + centerX + "," + centerY + ","
							+ rowWid + "," + absX + "," + absY + "," + dataList.size() + ",");
				}
			}

			@Override
			public void error(ACException e) {
				MyLog.e(TAG, "MapEdit getRecordMap error:" + e.toString());
			}
		});
	}

	/**
	 * map_info holds 8-byte records: a 4-byte room key, then 2-byte x and y grid values. Each
	 * record adds an unchecked marker to hmPst and a blank name to nameList under the same key;
	 * nameList is cleared first, hmPst is not, and put replaces a repeated key.
	 */
	private void getMapInfo(final int mapid) {
		ACMsg mm = new ACMsg();
		mm.setName("getMapInfo");
		mm.put("device_id", deviceId);
		mm.put("map_id", mapid);
		serviceName = DeviceUtils.getServiceName(subdomain);
		AC.sendToService("", serviceName, 1, mm, new PayloadCallback<ACMsg>() {
			@Override
			public void success(ACMsg acMsg) {
				if (acMsg != null) {
					ArrayList<ACObject> data = (ArrayList<ACObject>) acMsg.get("data");
					if (data != null && data.size() > 0) {
						String sb = data.get(0).getString("map_info");
						if (TextUtils.isEmpty(sb)) {
							return;
						}
						byte[] decode = Base64.decode(sb, Base64.DEFAULT);
						//键值对
						nameList.clear();

						int length = decode.length;
						for (int d = 0; d + 7 < length; d += 8) {
							// Each byte is added as a signed value; 00 00 00 04 gives key 4.
							int anInt = (decode[d] << 24) + (decode[d + 1] << 16) + (decode[d + 2] << 8) + decode[d + 3];
							byte[] decode1 = new byte[]{decode[d + 4], decode[d + 5]};
							byte[] decode2 = new byte[]{decode[d + 6], decode[d + 7]};
							int xx = DataUtils.bytesToInt(decode1, 0);
							int yy = DataUtils.bytesToInt(decode2, 0);
							//房间的check标记
							RoomCheckInfo pt = new RoomCheckInfo();
							// The marker is placed in pixels with y negated, so grid (10, 5) lands
							// at (60, -30), while the name coordinate stays in grid units.
							pt.setRect(getRect(xx * space, -yy * space));
							pt.setChecked(false);
							hmPst.put(anInt, pt);
							RoomNameInfo roomNameInfo = new RoomNameInfo();
							roomNameInfo.setRoomname("");
							roomNameInfo.setNamecoordinate(new int[]{xx,-yy});
							nameList.put(anInt,roomNameInfo);
							MyLog.e(TAG, "MapEdit getMapInfo success:" + anInt + "," + xx + "," + yy +
									"," + absX + "," + absY);
						}
						// curMapid is set before the delayed name fetch that reads it; that fetch
						// also redraws the canvas.
						curMapid = mapid;
						MapActivity_800.clearList();
						CanvasView800.drawRecordMap(dataList, rowWid, absX, absY, centerP);
						handler.sendEmptyMessageDelayed(ADD_EMPTY_TO_NAMELIST,1000);
					}
				}
			}

			@Override
			public void error(ACException e) {
				MyLog.e(TAG, "MapEdit getMapInfo error:" + e.toString());
			}
		});
	}

	private void getVirtualAndForbiddenInfo() {
		// Asks the device for its stored walls and zones with code 87 and a single zero byte.
		ACDeviceMsg msg = new ACDeviceMsg(87, new byte[]{0});
		sendToQueryVirtualAndForbidden(msg, physicalDeviceId);
	}

	private void sendToQueryVirtualAndForbidden(ACDeviceMsg msg, String mPhysicalId) {
		AC.bindMgr().sendToDeviceWithOption(subdomain, mPhysicalId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(ACDeviceMsg acDeviceMsg) {
						MyLog.e(TAG, "query Virtual and Forbidden success！" + acDeviceMsg.toString());

						// All four lists are cleared before parsing, so the reply fully replaces
						// the previous shapes.
						MapActivity_800.sucVir_infoList.clear();
						MapActivity_800.sucFbd_infoList.clear();
						CanvasView800.vtInfoList.clear();
						CanvasView800.fbdInfoList.clear();

						byte[] content = acDeviceMsg.getContent();
						byte virNumByte = content != null && content.length > 1 ? content[1] : 0;
						if (virNumByte != 0) {
							// Uses the same layout as sending: i starts at 9, the last byte of the
							// first wall, and steps 8; for 2 walls i is 9 and 17, then 25 fails i
							// < 18. Grid values are multiplied by space and y negated.
							for (int i = 9; i < 8 * virNumByte + 2 && i < content.length; i += 8) {
								byte[] xByte1 = new byte[]{content[i - 7], content[i - 6]};
								byte[] yByte1 = new byte[]{content[i - 5], content[i - 4]};
								byte[] xByte2 = new byte[]{content[i - 3], content[i - 2]};
								byte[] yByte2 = new byte[]{content[i - 1], content[i]};

								int xx1 = DataUtils.bytesToInt(xByte1, 0);
								int yy1 = DataUtils.bytesToInt(yByte1, 0);
								int xx2 = DataUtils.bytesToInt(xByte2, 0);
								int yy2 = DataUtils.bytesToInt(yByte2, 0);
								int[] rectData = new int[]{xx1 * space, -yy1 * space, xx2 * space, -yy2 * space};

								VirTualInfo virTualInfo = new VirTualInfo();
								virTualInfo.setVirData(rectData);
								CanvasView800.saveRects(rectData, virTualInfo);
								CanvasView800.vtInfoList.add(virTualInfo);
							}
							// The kept wall list gets copies of the arrays, so later canvas edits
							// don't change it; zone objects are added to both lists as the same
							// instances.
							addToNewListVir(CanvasView800.vtInfoList, MapActivity_800.sucVir_infoList);
							MyLog.e(TAG, "query virtual list----:" + CanvasView800.vtInfoList.size() + "," + content.length);
						}

						//禁区
						byte fbdNumByte = content != null && content.length > 83 ? content[83] : 0;
						if (fbdNumByte != 0) {
							// i starts at 100, the last byte of the first zone, and steps 17; the
							// type comes from the zone's first byte, so 0x24 gives (0x24 - 4) >> 4
							// = 2.
							for (int i = 100; i < 17 * fbdNumByte + 84 && i < content.length; i += 17) {
								int fbdType = ((content[i - 16] & 0xff) - 0x04) >> 4;

								byte[] fbdXByte1 = new byte[]{content[i - 15], content[i - 14]};
								byte[] fbdYByte1 = new byte[]{content[i - 13], content[i - 12]};

								byte[] fbdXByte2 = new byte[]{content[i - 11], content[i - 10]};
								byte[] fbdYByte2 = new byte[]{content[i - 9], content[i - 8]};

								byte[] fbdXByte3 = new byte[]{content[i - 7], content[i - 6]};
								byte[] fbdYByte3 = new byte[]{content[i - 5], content[i - 4]};

								byte[] fbdXByte4 = new byte[]{content[i - 3], content[i - 2]};
								byte[] fbdYByte4 = new byte[]{content[i - 1], content[i]};

								int fxx1 = DataUtils.bytesToInt(fbdXByte1, 0);
								int fyy1 = DataUtils.bytesToInt(fbdYByte1, 0);

								int fxx2 = DataUtils.bytesToInt(fbdXByte2, 0);
								int fyy2 = DataUtils.bytesToInt(fbdYByte2, 0);

								int fxx3 = DataUtils.bytesToInt(fbdXByte3, 0);
								int fyy3 = DataUtils.bytesToInt(fbdYByte3, 0);

								int fxx4 = DataUtils.bytesToInt(fbdXByte4, 0);
								int fyy4 = DataUtils.bytesToInt(fbdYByte4, 0);

								int[] fbdData = new int[]{fxx1 * space, -fyy1 * space, fxx2 * space, -fyy2 * space,
										fxx3 * space, -fyy3 * space, fxx4 * space, -fyy4 * space};

								ForbiddenInfo fbdInfo = new ForbiddenInfo();
								fbdInfo.setFbdType(fbdType);
								fbdInfo.setFbdData(fbdData);

								MapActivity_800.sucFbd_infoList.add(fbdInfo);
								CanvasView800.saveForbidenPicRect(fbdData, fbdInfo);

								CanvasView800.fbdInfoList.add(fbdInfo);
							}
							MyLog.e(TAG, "query forbidden list----:" + CanvasView800.fbdInfoList.size());
						}
						cvView.invalidate();
					}

					@Override
					public void error(ACException e) {
						MyLog.e(TAG, "query Virtual and Forbidden error" + e.toString());
					}
				});
	}

	/**
	 * Empties newList and fills it with copies whose int arrays are cloned; an empty source leaves
	 * newList empty.
	 */
	private void addToNewListVir(ArrayList<VirTualInfo> infoList, ArrayList<VirTualInfo> newList) {
		newList.clear();
		if (infoList.size() == 0) return;
		for (int i = 0; i < infoList.size(); i++) {
			int[] fbLtwh = infoList.get(i).getVirData();
			VirTualInfo ks = new VirTualInfo();
			ks.setVirData(fbLtwh.clone());
			newList.add(ks);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// hmPst is static and would outlive this screen, so it is emptied here along with the
		// shared edit flag; EventBus is unregistered only if still registered.
		MapActivity_800.isVirtualEdit = false;
		hmPst.clear();
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
}
