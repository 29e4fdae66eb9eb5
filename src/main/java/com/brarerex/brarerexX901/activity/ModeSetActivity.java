/*
 * Lets the user pick a room mode, a sweeping force and a mopping force for the device whose id is
 * stored in shared preferences, and sends each change to that device through the AC bind manager.
 * Stored indices pick the starting item of each of the three spinners in onCreate, and
 * onItemSelected turns later picks into a device message: command 71 carries the room mode alone,
 * and command 72 carries both forces together. On success the callback records the new positions
 * in roomMode, dustForce and mopForce. On error it shows the error code and posts INIT_ALL_STA, so
 * the handler restores the last recorded value in the spinner named by curResId.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

/**
 * 模式设置
 * 房间模式
 * 清扫力度
 * 拖地力度
 */
public class ModeSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private final String TAG = ModeSetActivity.class.getSimpleName();

    private Context context;
    private ImageView image_back;

    private Spinner spRoomMode;
    private Spinner spDustForce;
    private Spinner spMopForce;

    /**
     * Read from the "physicalDeviceId" preference; it prefixes the preference keys of the three
     * stored modes and is the target of every send.
     */
    private String physicalDeviceId;
    /**
     * Positions the device last accepted; they are read from preferences, updated only in the
     * success callback, and restored by initAllSta after an error.
     */
    private int roomMode, dustForce, mopForce;
    /**
     * View id of the spinner behind the latest send, so initAllSta knows which one to roll back.
     */
    private int curResId;
    /**
     * Counts every onItemSelected call since creation and is never reset.
     */
    private int selectCount;

    private final int INIT_ALL_STA = 0x11;

    /**
     * Created as the activity is constructed, so its messages are handled on that thread's looper;
     * INIT_ALL_STA is the only code it acts on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_ALL_STA:
                    initAllSta();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modeset);
        getDeviceInfo();
        initView();
    }

    /**
     * Must run before initView, because initSpinner selects the positions read here; each key is
     * the device id followed by the mode name, so id "abc" reads "abcroomMode".
     */
    private void getDeviceInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        roomMode = SpUtils.getInt(context, physicalDeviceId + "roomMode");
        dustForce = SpUtils.getInt(context, physicalDeviceId + "dustForce");
        mopForce = SpUtils.getInt(context, physicalDeviceId + "mopForce");
    }

    /**
     * 组件初始化
     */
    private void initView() {
        image_back = (ImageView) findViewById(R.id.image_back);

        initSpinner();

        setListener();

    }

    /**
     * Fills a spinner from a string-array resource, with the text shown in tv_spinner; the
     * selected index into that array is the position later sent to the device.
     */
    public void setAdapter(Spinner spinner, int resArray) {
        String[] list = this.getResources().getStringArray(resArray);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, R.id.tv_spinner, list);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void initSpinner() {
        spRoomMode = (Spinner) findViewById(R.id.spRoomMode);
        spDustForce = (Spinner) findViewById(R.id.spDustForce);
        spMopForce = (Spinner) findViewById(R.id.spMopForce);

        // Both force spinners use force_modes, so their positions index the same list.
        setAdapter(spRoomMode, R.array.room_modes);
        setAdapter(spDustForce, R.array.force_modes);
        setAdapter(spMopForce, R.array.force_modes);

        spRoomMode.setSelection(roomMode);
        spDustForce.setSelection(dustForce);
        spMopForce.setSelection(mopForce);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    public void setListener() {
        image_back.setOnClickListener(this);
        spRoomMode.setOnItemSelectedListener(this);
        spDustForce.setOnItemSelectedListener(this);
        spMopForce.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // the first three callbacks come from the initial spinner selections
        selectCount++;
        if (selectCount <= 3)
            return;
        // The spinner's view id picks the command. A force change reads the other force spinner's
        // current position so that command 72 always carries both values: choosing mop position 2
        // while dust sits at 0 sends {0x00, 0x01}.
        switch (adapterView.getId()) {
            case R.id.spRoomMode:
                curResId = R.id.spRoomMode;
                sendToDeviceWithOption(getACDeviceMsg(71, i), physicalDeviceId, 71);
                break;
            case R.id.spDustForce:
                curResId = R.id.spDustForce;
                sendToDeviceWithOption(getACDeviceMsg_(72, i, spMopForce.getSelectedItemPosition()), physicalDeviceId, 72);
                break;
            case R.id.spMopForce:
                curResId = R.id.spMopForce;
                sendToDeviceWithOption(getACDeviceMsg_(72, spDustForce.getSelectedItemPosition(), i), physicalDeviceId, 72);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sends msg to the given device with option 2; tag (71 or 72) tells the success callback which
     * recorded positions to refresh from the spinners.
     */
    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId, final int tag) {
        AC.bindMgr().sendToDeviceWithOption("YOUR_SUBDOMAIN",
                physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg output) {
                        output.getContent();
                        switch (tag) {
                            case 71:
                                roomMode = spRoomMode.getSelectedItemPosition();
                                break;
                            case 72:
                                dustForce = spDustForce.getSelectedItemPosition();
                                mopForce = spMopForce.getSelectedItemPosition();
                                break;
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                        // Posts INIT_ALL_STA so that initAllSta rolls the spinner back to the last
                        // accepted value.
                        handler.sendEmptyMessageAtTime(INIT_ALL_STA, 500);
                    }

                });
    }

    public void initAllSta() {
        // Only the spinner behind the failed send is reset; before any send curResId is 0, which
        // matches no view id, so the default branch does nothing.
        switch (curResId) {
            case R.id.spRoomMode:
                // Resetting the selection fires onItemSelected again once setup is past its first
                // three callbacks, which resends the previous value for this spinner.
                spRoomMode.setSelection(roomMode);
                break;
            case R.id.spDustForce:
                spDustForce.setSelection(dustForce);
                break;
            case R.id.spMopForce:
                spMopForce.setSelection(mopForce);
                break;
            default:
                break;
        }
    }

    /**
     * Builds command 71 with a one-byte payload equal to the position, for positions 0 to 2. Any
     * other order or position falls out of the switch and returns null.
     */
    public ACDeviceMsg getACDeviceMsg(int order, int position) {
        switch (order) {
            case 71:{
                switch (position){
                    case 0:
                        return new ACDeviceMsg(71,new byte[]{0});
                    case 1:
                        return new ACDeviceMsg(71,new byte[]{1});
                    case 2:
                        return new ACDeviceMsg(71,new byte[]{2});
                    default:
                        break;
                }
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Builds command 72 with a two-byte payload, dust force first and mop force second. Positions
     * 0 and 1 both map to 0x00 and position 2 maps to 0x01, so (1, 2) gives {0x00, 0x01}.
     * Unmatched positions keep the new array's zero bytes, and the message carries 72 whatever
     * order was passed.
     */
    public ACDeviceMsg getACDeviceMsg_(int order, int position_1, int position_2) {
        byte[] bytes = new byte[2];
        switch (order) {
            case 72: {
                switch (position_1){
                    case 0:
                        bytes[0] = 0x00;
                        break;
                    case 1:
                        bytes[0] = 0x00;
                        break;
                    case 2:
                        bytes[0] = 0x01;
                        break;
                    default:
                        break;
                }
                switch (position_2){
                    case 0:
                        bytes[1] = 0x00;
                        break;
                    case 1:
                        bytes[1] = 0x00;
                        break;
                    case 2:
                        bytes[1] = 0x01;
                        break;
                    default:
                        break;
                }
            }
            default:
                break;
        }
        return new ACDeviceMsg(72, bytes);
    }

}
