/*
 * Drives a remote-control screen for one cached device. Touch listeners on two sets of direction,
 * ok, menu and similar buttons send press and release key codes through DeviceController. The play
 * buttons switch between two control rows and start or reset a preview channel in an embedded
 * DisplayWindow. The device first comes from the index in the intent extra, and the user can
 * change it through a drop-down of cached device names under the name label; each change ends in
 * refreshControls. onCreate fills every field that the callbacks read, so it has to finish wiring
 * the views before any callback runs.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.window.DisplayWindow;

import java.util.ArrayList;

public class RemoteControllerActivity extends Activity implements OnClickListener, OnTouchListener{
    /**
     * Intent extra key for the index into DeviceCache.getDevices() of the device to control first;
     * onCreate falls back to 0 when the index is past the end of the list.
     */
    public static String EXTRA_REMOTE = "remote";
    
    /**
     * Buttons found by their plain ids; each one except playButton reports through onTouch.
     */
    ImageButton escButton;
    ImageButton menuButton;
    ImageButton searchButton;
    ImageButton recButton;
    ImageButton upButton;
    ImageButton leftButton;
    
    ImageButton rightButton;
    ImageButton downButton;
    ImageButton okButton;
    ImageButton playButton;
    
    /**
     * The _l counterparts: toKeyCode gives each the same code as its plain twin, so both sets send
     * identical keys.
     */
    ImageButton escButtonSecondary;
    ImageButton menuButtonSecondary;
    ImageButton searchButtonSecondary;
    ImageButton recButtonSecondary;
    ImageButton upButtonSecondary;
    ImageButton leftButtonSecondary;
    
    ImageButton rightButtonSecondary;
    ImageButton downButtonSecondary;
    ImageButton okButtonSecondary;
    ImageButton playButtonAlt;
    
    /**
     * onClick and refreshControls flip these two rows as a pair, setting one VISIBLE and the other
     * GONE.
     */
    RelativeLayout controlRow1;
    RelativeLayout controlRow2;
    FrameLayout windowLayout;
    /**
     * Preview window created in onCreate and attached to windowLayout; startChannel and
     * resetChannel on it follow which row is showing.
     */
    DisplayWindow remoteWindow;
    Button backButton;
    TextView deviceNameView;
    /**
     * Device that key presses and the preview go to; it stays null when the cache is empty, which
     * onClick and onTouch check first.
     */
    DeviceInfo selectedDevice;
    View popupView;
    /**
     * Rebuilt from the cache on each tap of the name label; the list adapter and the item click
     * listener read it by position.
     */
    ArrayList<String> deviceNames = null;
    ListView groupListView;
    PopupWindow popupWindow;
    
    // Maps a button id to the key code sent to the device; -1 for unknown buttons.
    private static int toKeyCode(int id){
        switch(id){
        case R.id.up_button:
        case R.id.up_button_l:
            return 1;
        case R.id.ok_button:
        case R.id.ok_button_l:
            return 0;
        case R.id.menu_button:
        case R.id.menu_button_l:
            return 7;
        case R.id.search_button:
        case R.id.search_button_l:
            return 6;
        case R.id.rec_button:
        case R.id.rec_button_l:
            return 8;
        case R.id.left_button:
        case R.id.left_button_l:
            return 4;
        case R.id.right_button:
        case R.id.right_button_l:
            return 2;
        case R.id.down_button:
        case R.id.down_button_l:
            return 3;
        case R.id.esc_button:
        case R.id.esc_button_l:
            return 5;
        // Ids not listed here give -1, but onTouch is registered only on the listed buttons, so
        // the shown listeners do not send -1.
        default:
            return -1;
        }
    }
    
    /**
     * Called whenever the selected device changes, so requires selectedDevice to be non-null. If
     * the second row is showing, it falls back to the first row and resets the channel, so a new
     * device never starts on the second row. Play buttons appear only when flagF (the device's merge
     * ability, set at login) is true, since the preview plays the merged channel 0.
     */
    final void refreshControls(){
        // isShown is true only when the row and all its ancestors are visible, so the fallback
        // runs only while the second row is actually on screen.
        if(this.controlRow2.isShown()){
            this.controlRow1.setVisibility(View.VISIBLE);
            this.controlRow2.setVisibility(View.GONE);
            this.remoteWindow.resetChannel();
        }
        if (this.selectedDevice.flagF){
            this.playButton.setVisibility(View.VISIBLE);
            this.playButtonAlt.setVisibility(View.VISIBLE);
            return;
        }
        this.playButton.setVisibility(View.GONE);
        this.playButtonAlt.setVisibility(View.GONE);
    }
    
    @Override
    public void onClick(View v){
        // No device, or a negative index, means no connection. The play buttons then only show a
        // toast and the rows stay unchanged.
        if (this.selectedDevice == null || this.selectedDevice.index < 0){
            Toast.makeText(this, getString(R.string.unable_connect_dev), Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, tapping play_button with a connected device hides row 1, shows row 2 and
        // starts channel 0 in the window with a last argument of 1; play_button_1 swaps the rows
        // back and resets the window.
        switch(v.getId()){
            case R.id.play_button:
                this.controlRow1.setVisibility(View.GONE);
                this.controlRow2.setVisibility(View.VISIBLE);
                this.remoteWindow.startChannel(this.selectedDevice, 0, 1);
                break;
            case R.id.play_button_1:
                this.controlRow1.setVisibility(View.VISIBLE);
                this.controlRow2.setVisibility(View.GONE);
                this.remoteWindow.resetChannel();
                break;
            // Only the two play buttons register this listener, so other views never reach this
            // branch.
            default:
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_controller);
        controlRow1 = ((RelativeLayout)findViewById(R.id.remote_r1));
        controlRow2 = ((RelativeLayout)findViewById(R.id.remote_r2));
        windowLayout = (FrameLayout)findViewById(R.id.remote_windowlayout);
        // Built with zero sizes and a null last argument; its rootLayout is added to the frame at
        // once, so the preview shows inside this screen's layout.
        remoteWindow = new DisplayWindow(this, 0, 0, null);
        windowLayout.addView(remoteWindow.rootLayout);
        // Key buttons use touch listeners rather than click listeners so that press and release
        // can be reported as separate events.
        escButton = (ImageButton)findViewById(R.id.esc_button);
        escButton.setOnTouchListener(this);
        menuButton = (ImageButton)findViewById(R.id.menu_button);
        menuButton.setOnTouchListener(this);
        searchButton = (ImageButton)findViewById(R.id.search_button);
        searchButton.setOnTouchListener(this);
        recButton = (ImageButton)findViewById(R.id.rec_button);
        recButton.setOnTouchListener(this);
        upButton = (ImageButton)findViewById(R.id.up_button);
        upButton.setOnTouchListener(this);
        leftButton = (ImageButton)findViewById(R.id.left_button);
        leftButton.setOnTouchListener(this);
        rightButton = (ImageButton)findViewById(R.id.right_button);
        rightButton.setOnTouchListener(this);
        downButton = (ImageButton)findViewById(R.id.down_button);
        downButton.setOnTouchListener(this);
        okButton = (ImageButton)findViewById(R.id.ok_button);
        okButton.setOnTouchListener(this);
        // The play buttons use click listeners, since they switch rows rather than send keys.
        playButton = (ImageButton)findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        escButtonSecondary = (ImageButton)findViewById(R.id.esc_button_l);
        escButtonSecondary.setOnTouchListener(this);
        menuButtonSecondary = (ImageButton)findViewById(R.id.menu_button_l);
        menuButtonSecondary.setOnTouchListener(this);
        searchButtonSecondary = (ImageButton)findViewById(R.id.search_button_l);
        searchButtonSecondary.setOnTouchListener(this);
        recButtonSecondary = (ImageButton)findViewById(R.id.rec_button_l);
        recButtonSecondary.setOnTouchListener(this);
        upButtonSecondary = (ImageButton)findViewById(R.id.up_button_l);
        upButtonSecondary.setOnTouchListener(this);
        leftButtonSecondary = (ImageButton)findViewById(R.id.left_button_l);
        leftButtonSecondary.setOnTouchListener(this);
        rightButtonSecondary = (ImageButton)findViewById(R.id.right_button_l);
        rightButtonSecondary.setOnTouchListener(this);
        downButtonSecondary = (ImageButton)findViewById(R.id.down_button_l);
        downButtonSecondary.setOnTouchListener(this);
        okButtonSecondary = (ImageButton)findViewById(R.id.ok_button_l);
        okButtonSecondary.setOnTouchListener(this);
        playButtonAlt = (ImageButton)findViewById(R.id.play_button_1);
        playButtonAlt.setOnClickListener(this);
        
        backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View arg0){
                finish();
            }
        });
        
        deviceNameView = (TextView)findViewById(R.id.tvDevName);
        deviceNameView.setTextColor(this.getResources().getColor(android.R.color.white));
        deviceNameView.setOnClickListener(new OnClickListener()  {
            @Override
            public final void onClick(View arg0){
                // Captured as finals for the item click listener below; mode is always 0, so the
                // device selection branch there always runs.
                final View anchor = deviceNameView;
                final int mode = 0;

                LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new popup view and list are inflated on each tap and replace the ones stored
                // in the fields.
                popupView = mLayoutInflater.inflate(R.layout.popupwindowdialog, null);
                groupListView = (ListView) popupView.findViewById(R.id.listview_group);
                deviceNames = new ArrayList<String>();
    
                // Names are added in cache order, so list position i matches cache entry i as long
                // as the cache is unchanged while the popup is open.
                for(DeviceInfo deviceInfo : DeviceCache.getDevices())
                    deviceNames.add(deviceInfo.name);
    
                groupListView.setAdapter(new BaseAdapter(){
                    @Override
                    public final int getCount(){
                        return deviceNames.size();
                    }
    
                    @Override
                    public final Object getItem(int position){
                        return deviceNames.get(position);
                    }
    
                    @Override
                    public final long getItemId(int position){
                        return position;
                    }
    
                    @Override
                    public final View getView(int position, View convertView, ViewGroup parent){
                        // Reuses a recycled row view when one is given and inflates a new row only
                        // otherwise.
                        if (convertView == null){
                            convertView = LayoutInflater.from(RemoteControllerActivity.this).inflate(R.layout.group_item_view, null);
                        }
                        
                        ((TextView)convertView.findViewById(R.id.groupItem)).setText(deviceNames.get(position));
                        return convertView;
                    }
                });
                
                popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Focusable, outside-touchable and a background drawable together let a touch
                // outside the popup dismiss it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Shown directly below the device name label, with no offset.
                popupWindow.showAsDropDown(anchor, 0, 0);
                popupWindow.update();
                groupListView.setOnItemClickListener(new OnItemClickListener(){
                    @Override
                    public final void onItemClick(AdapterView<?> arg0,View arg1, int position, long arg3){
                        if (popupWindow == null)
                            return;
                        ((TextView)anchor).setText(deviceNames.get(position));
                        popupWindow.dismiss();
                        if (mode != 0)
                            return;
                        // The loop only checks that the chosen name is still in the cache. The
                        // device itself is taken by the list position, which matches because names
                        // follow cache order. If no name matches, the selection stays as it was.
                        for(DeviceInfo deviceInfo : DeviceCache.getDevices()){
                            if (!deviceInfo.name.equals(deviceNames.get(position)))
                                continue;
                            // For example, with cached names A, B and C and a tap on position 1,
                            // the loop reaches B, the names are equal, and cache entry 1 is
                            // selected.
                            selectedDevice = DeviceCache.getDevices().get(position);
                            break;
                        }
                        // Runs even when no name matched, so it then refreshes against the
                        // previous selection.
                        refreshControls();
                    }
                });
            }
        });
        // Example: with three cached devices and an extra of 5, the last valid index is 2, which
        // is below 5, so index 0 is used. With an empty cache the method returns before reading
        // the list, leaving selectedDevice null and the label as laid out.
        int deviceIndex = this.getIntent().getExtras().getInt(EXTRA_REMOTE);
        if (DeviceCache.getDevices().size() != 0 && DeviceCache.getDevices().size() - 1 < deviceIndex)
            deviceIndex = 0;
        if(DeviceCache.getDevices().size() == 0)
            return;
        // Selecting the device and calling refreshControls here sets the first play-button
        // visibility for it.
        this.selectedDevice = DeviceCache.getDevices().get(deviceIndex);
        this.deviceNameView.setText(this.selectedDevice.name);
        refreshControls();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event){
        // ACTION_DOWN sends state 1 and ACTION_UP sends state 0, so a held button is one press
        // followed by one release. Other actions, such as ACTION_CANCEL, send nothing, and with no
        // device nothing is sent.
        if (this.selectedDevice == null)
            return false;
        // The target is the device's own index field, not its cache position; the key code comes
        // from toKeyCode.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            DeviceController.remoteControl(this.selectedDevice.index, toKeyCode(v.getId()), 1);
        else if (event.getAction() == MotionEvent.ACTION_UP)
            DeviceController.remoteControl(this.selectedDevice.index, toKeyCode(v.getId()), 0);
        // Returning false leaves the event unconsumed, so the button still handles it normally,
        // including its pressed state.
        return false;
    }
}
