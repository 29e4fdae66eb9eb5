/*
 * Settings screen for one robot. Its ids, name and owner are read from shared preferences, and its
 * suction state is kept in sync with the device. Suction state arrives three ways: a query with
 * message code 65 on resume, property pushes from the cloud data manager once the window gains
 * focus, and the reply to a suction toggle with code 72. Each path updates isMaxMode, and the
 * first two also update canChange, then calls initStates to save and show the result. Other rows
 * open further screens, send find or factory-reset messages, or defer to SettingUtils and
 * RobotReNameUtils. The isStopped flag, set in onStop, makes late callbacks drop their results.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.RobotReNameUtils;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity_430 extends BaseActivity implements View.OnClickListener {
    private final String TAG= SettingActivity_430.class.getSimpleName();
    private Context context;
    private ImageView image_back,image_plan,image_random;
    private TextView tv_devName,consume_condition,textView1,tv_suction_switch;

    private RelativeLayout rl_plan,rl_random,rl_voice,rl_light,rl_task,rl_water_control,rl_consume,rl_facReset,rl_robotName,rl_history,rl_suction,rl_cleanMode,rl_findRobot,rl_ota,rl_mode;
    private String devName ;
    /**
     * Last known suction state from the device. The suction row picks the value to send as its
     * opposite.
     */
    private boolean isMaxMode ;
    /**
     * True only when DeviceUtils.canChange accepts the current work mode and the sweeping mode is
     * nonzero. While false, the suction row only shows a toast.
     */
    private boolean canChange ;
    private Dialog dialog ;
    /**
     * Created anew in each onResume and dropped in onStop. registerMsg hands the current instance
     * to the data manager after a successful subscribe.
     */
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver ;
    private String subdomain ;
    private String physicalDeviceId ;
    /**
     * owner comes from preferences and userId from the signed-in account. Reset and rename are
     * allowed only when they are equal.
     */
    private long owner,userId ;
    private Dialog alertDialog,resetDialog ;
    private boolean isStopped ;
    private LinearLayout radioGroup;
    private TextView tv_timer,tv_mode;
    private Intent intent_clock;
    /**
     * Attempt counter for listDevices. It is reset to 0 before the first call after a failed
     * reset, so listing is tried at most twice.
     */
    private int index;
    private long deviceId;
    private View water_control_line,ota_update_line;
    private EditText et_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // initView must come first. It sets context and looks up tv_devName, tv_mode and the
        // plan/random images, which getDeviceInfo then uses to read preferences and write into.
        initView();
        getDeviceInfo();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so callbacks started after this resume are handled again.
        isStopped = false;
        getWorkStatus();
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver(){

            @Override
            public void onPropertyReceive(String physicalId, long devId, String property) {
                if(isStopped) return ;
                Gson gson = new Gson();
                // The property payload is JSON parsed into PropertyInfo. A null result leaves the
                // state untouched.
                PropertyInfo propertyInfo = gson.fromJson(property,PropertyInfo.class);
                if (propertyInfo != null) {
                    int workMode = propertyInfo.getWork_pattern();
                    // Same rule as the code 65 query: the work pattern must pass
                    // DeviceUtils.canChange and the sweeping mode must be nonzero. Vacuum cleaning
                    // equal to 1 counts as max mode; any other value counts as default.
                    canChange = DeviceUtils.canChange(subdomain,workMode)&&propertyInfo.getSweeping_mode()!=0 ;
                    int maxMode = propertyInfo.getVacuum_cleaning();
                    isMaxMode = maxMode == 1 ;
                    initStates(isMaxMode);
                }
            }
        };

    }

    public void getWorkStatus() {
        // Sends code 65 with a single zero byte, passing 2 as the option argument like every send
        // here. The reply bytes are then read by position.
        ACDeviceMsg msg  = new ACDeviceMsg(65,new byte[]{(byte)0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain,physicalDeviceId,msg,2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {
                byte[] content = msg.getContent();
                // Reply layout as read here: byte 0 is the work mode, byte 2 must be nonzero for
                // changes to be allowed, and byte 3 equal to 1 means max mode. For example,
                // content {m, _, 1, 1} with an accepted mode m gives canChange true and isMaxMode
                // true.
                int workMode = content[0];
                canChange = DeviceUtils.canChange(subdomain,workMode)&&content[2]!=0 ;
                isMaxMode = content[3] == 1 ;
                initStates(isMaxMode);
            }
            @Override
            public void error(ACException e) {
            }
        });
    }
    public void initStates(boolean isMax) {
        // Persists the state per device under physicalDeviceId + "isMaxMode", so device "AB12"
        // uses the key "AB12isMaxMode". It then marks the switch selected for max mode.
        SpUtils.saveBoolean(context,physicalDeviceId+"isMaxMode",isMax);
        tv_suction_switch.setSelected(isMax);


    }


    private void getDeviceInfo() {
        physicalDeviceId=SpUtils.getSpString(context,"physicalDeviceId");
        subdomain=SpUtils.getSpString(context,"subdomain");
        devName=SpUtils.getSpString(context,"devName");
        deviceId=SpUtils.getLong(context,"deviceId");
        owner=SpUtils.getLong(context,"owner");
        userId=AC.accountMgr().getUserId();
        // With no saved name, the label shows a name derived from the physical id by
        // UserUtils.exChange.
        if(TextUtils.isEmpty(devName)){
            String name= UserUtils.exChange(physicalDeviceId);
            tv_devName.setText(name);
        }else{
            tv_devName.setText(devName);
        }

        // The saved work mode picks the selected clean mode: 100 or 6 shows plan mode, and 3 shows
        // random mode. Any other value leaves both images and the label as laid out.
        int workMode=SpUtils.getInt(context,physicalDeviceId+"workMode");
        if(workMode==100||workMode==6){
            tv_mode.setText(getString(R.string.map_aty_plan_mode));
            image_plan.setSelected(true);
            image_random.setSelected(false);
        }else if(workMode==3){
            tv_mode.setText(getString(R.string.map_aty_random));
            image_plan.setSelected(false);
            image_random.setSelected(true);
        }
    }

    private void initView() {
        context=this;
        image_back=(ImageView)findViewById(R.id.image_back);
        tv_suction_switch=(TextView)findViewById(R.id.tv_suction_switch);
        tv_devName=(TextView)findViewById(R.id.tv_devName);
        consume_condition=(TextView)findViewById(R.id.consume_condition);
        tv_mode=(TextView)findViewById(R.id.tv_mode);

        rl_voice=(RelativeLayout)findViewById(R.id.rl_voice);
        rl_light=(RelativeLayout)findViewById(R.id.rl_light);
        rl_task=(RelativeLayout)findViewById(R.id.rl_timing);
        rl_consume=(RelativeLayout)findViewById(R.id.rl_consume);
        rl_facReset=(RelativeLayout)findViewById(R.id.rl_facReset);
        rl_robotName=(RelativeLayout)findViewById(R.id.rl_robotName);
        rl_water_control=(RelativeLayout)findViewById(R.id.rl_water_control);
        // Views for water control, language, OTA, voice, the suction arrow and some divider lines
        // are hidden on this screen. The water control and OTA rows also get no click listener.
        rl_water_control.setVisibility(View.GONE);
        ImageView suction_go=(ImageView)findViewById(R.id.suction_go);
        suction_go.setVisibility(View.GONE);
        RelativeLayout rl_language=(RelativeLayout)findViewById(R.id.rl_language);
        rl_language.setVisibility(View.GONE);
        View view_max_mode=findViewById(R.id.view_max_mode);
        view_max_mode.setVisibility(View.GONE);
        rl_ota=(RelativeLayout)findViewById(R.id.rl_ota);
        rl_ota.setVisibility(View.GONE);
        water_control_line=findViewById(R.id.water_control_line);
        water_control_line.setVisibility(View.GONE);
        ota_update_line=findViewById(R.id.ota_update_line);
        ota_update_line.setVisibility(View.GONE);
        View view_voice=findViewById(R.id.view_voice);
        view_voice.setVisibility(View.GONE);

        rl_history=(RelativeLayout)findViewById(R.id.rl_history);
        rl_suction=(RelativeLayout)findViewById(R.id.rl_suction);
        rl_cleanMode=(RelativeLayout)findViewById(R.id.rl_cleanMode);
        rl_findRobot=(RelativeLayout)findViewById(R.id.rl_findRobot);
        tv_timer=(TextView)findViewById(R.id.tv_timer);
        radioGroup=(LinearLayout)findViewById(R.id.radioGroup);

        image_plan=(ImageView)findViewById(R.id.image_plan);
        image_random=(ImageView)findViewById(R.id.image_random);
        rl_plan=(RelativeLayout)findViewById(R.id.rl_plan);
        rl_random=(RelativeLayout)findViewById(R.id.rl_random);

        // One loading dialog is shared by the suction and factory-reset requests and is closed in
        // their callbacks. The find-robot path hands it to SettingUtils instead.
        dialog= DialogUtils.createLoadingDialog_(context);
        setListener();
    }

    /**
     * Only the views registered here reach onClick. The reset dialog's buttons are added later in
     * initFacResetView.
     */
    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_cleanMode.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);

        rl_plan.setOnClickListener(this);
        rl_random.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Handles both the screen rows and the two buttons of the factory-reset dialog, because
        // initFacResetView points them at this listener too.
        switch (view.getId()){

            case R.id.image_back:
                finish();
                break;

            case R.id.rl_consume:
                startActivity(new Intent(this,ConsumesActivity.class));
                break;

            case R.id.rl_plan:
                SettingUtils.setPlanOrRandom(context,image_plan,image_random,tv_mode,getString(R.string.map_aty_plan_mode),physicalDeviceId);
                break;

            case R.id.rl_random:
                SettingUtils.setPlanOrRandom(context,image_random,image_plan,tv_mode,getString(R.string.map_aty_random),physicalDeviceId);
                break;

            case R.id.rl_suction://set suction
                // Nothing is sent while canChange is false. The dialog is shown before sending and
                // closed in the reply callback.
                if(canChange){
                    // Toggle: in max mode send 0 (default), otherwise send 1 (max)
                    ACDeviceMsg msg;
                    if(isMaxMode){
                        msg= new ACDeviceMsg(72, new byte[]{((byte) 0x00), (byte) 0x00});
                    }else{
                        msg = new ACDeviceMsg(72, new byte[]{((byte) 0x01), ((byte) 0x01)});
                    }
                    dialog.show();
                    sendToDeviceWithOption(msg,physicalDeviceId);
                }else{
                    ToastUtils.showToast(context,getString(R.string.setting_aty_can_not));
                }

                break;

            case R.id.rl_timing://go timing
                intent_clock=new Intent(this,ClockingActivity.class);
                startActivity(intent_clock);
                break;

            case R.id.rl_facReset://factory reset
                // Reset and rename are offered only to the device owner, compared by account id.
                // Other users get a toast.
                if(owner==userId){
                    View rootView= LayoutInflater.from(context).inflate(R.layout.resetfactory_dialog,null);
                    resetDialog = DialogUtils.showUnifyDialog(context, rootView);
                    resetDialog.setCanceledOnTouchOutside(false);
                    initFacResetView(rootView);
                    resetDialog.show();
                }else{
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_robotName://set robot name
                if(owner==userId){
                    RobotReNameUtils.getInstance().initDialogName(context,deviceId, tv_devName, subdomain);
                }else{
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }

                break;

            case R.id.rl_history://go history
                startActivity(new Intent(this,HistoryActivity_800.class));
                break;

            case R.id.rl_cleanMode:
                SettingUtils.setCleanMode(radioGroup);
                break;

            case R.id.rl_findRobot:
                dialog.show();
                // Code 70 with byte 0x0B is sent through SettingUtils.doFindRobot, which also
                // receives the dialog, the row and the timer label.
                ACDeviceMsg msg1 = new ACDeviceMsg(70,new byte[]{(byte)0x0B});
                SettingUtils.doFindRobot(subdomain,physicalDeviceId,msg1,dialog,context,rl_findRobot,tv_timer);
                break;

            case R.id.tv_dialog_cancel:
                resetDialog.dismiss();
                break;
            // Confirming closes the prompt, shows the loading dialog and sends code 79 with byte
            // 1. The outcome is handled in sendToDeviceFactoryReset.
            case R.id.tv_dialog_confirm:
                resetDialog.dismiss();
                dialog.show();
                ACDeviceMsg reMsg=new ACDeviceMsg(79,new byte[]{(byte)0x01});
                sendToDeviceFactoryReset(reMsg, physicalDeviceId);
                break;
            default:
                break;

        }
    }

    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalId){
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {
                // The loading dialog is closed first; the rest of a reply for a stopped screen is
                // ignored.
                DialogUtils.closeDialog(dialog);
                if(isStopped) return ;
                byte[] content = output.getContent();
                // Only a reply with code 72 changes state; any other reply just closes the dialog.
                if(output.getCode()==72){
                    // Device reply: 1 means max (strong) suction, 0 the default (weak)
                    isMaxMode = content[0] == (byte) 0x01;
                    initStates(isMaxMode);
                }
            }

            @Override
            public void error(ACException e) {
                // On failure the state is left as it was and the error code is shown.
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context,e.getErrorCode());
            }
        });
    }


    /**
     * A successful reply leads straight back to the main screen. A failure does not end the flow;
     * instead, the bound device list decides whether to leave.
     */
    public void sendToDeviceFactoryReset(ACDeviceMsg msg, String physicalId){
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void error(ACException e) {
                // Starts the retry counter fresh for this failure.
                index=0;
                listDevices();
            }

            @Override
            public void success(ACDeviceMsg output) {
                // A success reply after onStop is dropped without closing the dialog or
                // navigating.
                if(isStopped) return;
                goToMain();
            }
        });
    }

    public void initFacResetView(View rootView) {
        TextView cancel = (TextView) rootView.findViewById(R.id.tv_dialog_cancel);
        TextView confirm = (TextView) rootView.findViewById(R.id.tv_dialog_confirm);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    /**
     * Closes the loading dialog, then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. That flag
     * removes any activities above an existing MainActivity in the task, and finish() closes this
     * screen as well.
     */
    public void goToMain(){
        DialogUtils.closeDialog(dialog);
        Intent intentToMain = new Intent(this,MainActivity.class);
        intentToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentToMain);
        finish();
    }

    /**
     * index is raised before each request, so after a reset to 0 the first call runs at 1 and the
     * retry at 2.
     */
    public void listDevices(){
        index ++ ;
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> output) {
                if(output != null){
                    List<String> deviceIds = new ArrayList<String>();
                    for(int i=0;i<output.size();i++){
                        ACUserDevice userDevice = output.get(i);
                        deviceIds.add(userDevice.getPhysicalDeviceId());
                    }
                    // If the device is still bound, a timeout toast is shown and the user stays
                    // here. If it is absent, or the list is null, the app returns to the main
                    // screen.
                    if(deviceIds.contains(physicalDeviceId)){
                        ToastUtils.showToast(context,getString(R.string.consume_aty_conn_timeout));
                        DialogUtils.closeDialog(dialog);
                    }else{
                        goToMain();
                    }
                }else{
                    goToMain();
                }
            }


            @Override
            public void error(ACException e) {
                // Trace: the first error at index 1 retries. The retry raises index to 2, and a
                // second error shows the timeout toast and closes the dialog.
                if(index < 2 ){
                    listDevices();
                }else{
                    ToastUtils.showToast(context,getString(R.string.consume_aty_conn_timeout));
                    DialogUtils.closeDialog(dialog);
                }
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // From here on, the property receiver and the reply callbacks discard their results.
        isStopped = true ;
        // Only the field is cleared here; the receiver's own isStopped check is what silences it.
        if(myPropertyReceiver != null){
            myPropertyReceiver = null ;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every time the window regains focus, the subscription and registration are repeated.
        if(hasFocus){
            registerMsg();
        }
    }
    public void registerMsg() {
        // Subscribes to property pushes for deviceId in this subdomain, and registers
        // myPropertyReceiver only after that succeeds. A failed subscribe registers nothing.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

}
