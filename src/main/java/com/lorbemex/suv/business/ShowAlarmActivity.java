/*
 * Shows one pushed alarm by filling text views from the JSON in the content extra, which carries a
 * device serial, a type code, a channel and a date-time. The screen closes at once when push
 * acceptance is off in PushPrefs. It also schedules a close when no cached device has a matching
 * serial key, or when that device's flagB is false. The confirm button only closes the screen.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowAlarmActivity extends Activity{
    /**
     * Taken from flagB of the cached device whose serial key matches deviceID.
     */
    private boolean subscribed = false;
    /**
     * Holds the latest instance that passed the push check; the early return leaves it unchanged.
     */
    public static ShowAlarmActivity instance = null;
    TextView deviceNameView;
    TextView timeView;
    TextView channelView;
    TextView alarmTypeView;
    Button confirmButton;
    String dateTime;
    String deviceId;
    String alarmType;
    int channel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The check runs before the layout is set, so a rejected alarm shows no views.
        if (!new PushPrefs(this).isPushAcceptTag()){
            finish();
            return;
        }
        
        instance = this;
        setContentView(R.layout.show_alarm_activity);
        deviceNameView = (TextView)findViewById(R.id.textView5);
        timeView = (TextView)findViewById(R.id.TextView99);
        channelView = (TextView)findViewById(R.id.textView6);
        alarmTypeView = (TextView)findViewById(R.id.textView7);
        confirmButton = (Button)findViewById(R.id.button_alarm_conf);
        
        JSONObject alarmData;
        String s = getIntent().getStringExtra("content");
        try{
            alarmData = new JSONObject(s);
            deviceId = alarmData.getString("deviceID");
            this.subscribed = false;
            // Linear scan: the first device whose non-null serial key equals deviceID supplies the
            // name and subscription flag, and the loop stops there.
            for (int i=0; i<DeviceCache.getDevices().size(); i++){
                if (DeviceCache.getDevices().get(i).serialKey != null && DeviceCache.getDevices().get(i).serialKey.equals(deviceId)){
                    this.deviceNameView.setText(DeviceCache.getDevices().get(i).name);
                    if (DeviceCache.getDevices().get(i).flagB)
                        this.subscribed = true;
                    break;
                }
            }
            // An empty name label means no device matched. finish() only schedules the close, so
            // the code below still parses the type, channel and time.
            if (deviceNameView.getText() == null || deviceNameView.getText().equals("")){
                System.out.println("找不到设备，删除该条报警");
                finish();
            }
            else if (!subscribed){
                System.out.println("本地显示该设备未订阅报警");
                finish();
            }
            
            // Converted to a string before comparing. For example, type 3 becomes "3" and shows
            // the video_sight_loss text, while codes outside 2 to 8 leave the type view as laid
            // out.
            alarmType = alarmData.getInt("type") + "";
            if (alarmType.equals("2"))
                alarmTypeView.setText(getString(R.string.motion_detect));
            else if (alarmType.equals("3"))
                alarmTypeView.setText(getString(R.string.video_sight_loss));
            else if (alarmType.equals("4"))
                alarmTypeView.setText(getString(R.string.dev_exception));
            else if (alarmType.equals("5"))
                alarmTypeView.setText(getString(R.string.video_tamper));
            else if (alarmType.equals("6"))
                alarmTypeView.setText(getString(R.string.hdd_formate));
            else if (alarmType.equals("7"))
                alarmTypeView.setText(getString(R.string.user_login));
            else if (alarmType.equals("8"))
                alarmTypeView.setText(getString(R.string.switch_quantity_probe));
            
            channel = alarmData.getInt("channel");
            channelView.setText(channel + "");
            dateTime = alarmData.getString("dateTime");
            timeView.setText(dateTime);
            
        }catch (JSONException e){
            e.printStackTrace();
        }
        
        confirmButton.setOnClickListener(new OnClickListener(){
            @Override
            public final void onClick(View arg0){
                finish();
            }
        });
    }
}
