/*
 * Lets the user read and edit one cached device's network settings: addresses, DNS, four ports, IP
 * mode and P2P mode. connectToDevice opens a DeviceConnection that reports to this activity as its
 * P2PListener, and the reply arrives through onNetworkConfig, which stores it in networkConfig and
 * fills the form, or through onResult. The save button validates the form, writes it into that
 * same networkConfig and hands it to SetNetworkConfigTask, whose outcome comes back through
 * onNetworkConfigSet. One progressDialog is reused for every step, and these callbacks cancel it.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.device.SetNetworkConfigTask;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.IpAddressConfig;
import com.lorbemex.suv.storage.DeviceCache;

import java.util.ArrayList;

public class NetworkConfigActivity extends Activity implements View.OnClickListener, P2PListener  {
    /**
     * Settings last accepted by onNetworkConfig. The popup and save handlers edit this object in
     * place, and the same object is sent back to the device. It is null until a valid reply
     * arrives and is reset to null by every connectToDevice call, which makes save do nothing in
     * the meantime.
     */
    private NetworkConfig networkConfig;
    private EditText hostIpText, macText, gateWayText, subnetMaskText, tcpPortText, udpPortText,
    webPortText, mobilePortText, dns1Text, dns2Text;
    private TextView ipModeView, p2pModeView, deviceNameView; 
    private Button saveButton, refreshButton, backButton;
    private DeviceConnection connection;
    /**
     * Device whose settings are shown. It is chosen from DeviceCache by the intent index in
     * onCreate, or later by the device popup.
     */
    private DeviceInfo selectedDevice;
    
    PopupWindow popupWindow;
    View popupView;
    ListView groupListView;
    ProgressDialog progressDialog;
    /**
     * Checks each typed address on save. It is called with 0 for host IP, 1 for gateway, 2 for
     * mask, 3 for DNS1 and 4 for DNS2, and a false result aborts the save.
     */
    private IpAddressConfig ipValidator;
	
    
    ArrayList<String> groupItems = null;
    
    /**
     * Opens a drop-down list under view v. Type 0 lists the cached device names, 1 the IPMode
     * labels and 2 the P2Pmode labels; any other type gives an empty list. On a tap, the chosen
     * label is written into v, and the handler then acts on that same type.
     */
    private void showGroupPopup(final View v, final int type) {
        LayoutInflater layoutInflater
        = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popupwindowdialog, null);
        groupListView = (ListView)popupView.findViewById(R.id.listview_group);
        
        // groupAdapter reads this field whenever it draws, so the list must be rebuilt before
        // setAdapter below.
        groupItems = new ArrayList<String>();
        if (type == 0) {
        	for(DeviceInfo device:DeviceCache.getDevices()){  
        		groupItems.add(device.name);
        	}
        } else if (type == 1) {
        	 String[] ipmode = getResources().getStringArray(R.array.IPMode);
        	 for (int i = 0; i < ipmode.length; i++) {
        		 groupItems.add(ipmode[i]);
        	 }
        } else if (type == 2) {
        	
        	 String[] p2pmode = getResources().getStringArray(R.array.P2Pmode);
        	 for (int i = 0; i < p2pmode.length; i++) {
        		 groupItems.add(p2pmode[i]);
        	 }
        }
        
        groupListView.setAdapter(groupAdapter);

        popupWindow = new PopupWindow(popupView,
        		WindowManager.LayoutParams.WRAP_CONTENT,
        		WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);  
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响到Background  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());              
        
        // Anchored directly below the tapped view with no offset.
        popupWindow.showAsDropDown(v, 0, 0);
        popupWindow.update();
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView,
                    int position, long id) {
                if(popupWindow!=null){
                	
                    ((TextView)v).setText(groupItems.get(position));
                    popupWindow.dismiss();
                    // For a device choice, selectedDevice changes only when some cached name
                    // equals the label. It is then set to the entry at the tapped position, not to
                    // the matching entry.
                    if (type == 0) {
                    	 for(DeviceInfo device:DeviceCache.getDevices()){  
                         		if(device.name.equals(groupItems.get(position))){
                         			selectedDevice = DeviceCache.getDevices().get(position);
                        			break;
                         		}
                    	 }
                    	 deviceNameView.setText(selectedDevice.name);
                    	 progressDialog.setMessage(getString(R.string.getting_network_config));
                    	 progressDialog.show();
                    	 // Clears networkConfig and starts a new fetch. The form keeps its old
                    	 // values until onNetworkConfig refills it.
                    	 connectToDevice(selectedDevice);
                    } else if(type == 1) {
                    	String[] ipmode = getResources().getStringArray(R.array.IPMode);
                   	    for (int i = 0; i < ipmode.length; i++) {
                   		    groupItems.add(ipmode[i]);
                   	     }
                        ipModeView.setText(groupItems.get(position));
                        // position is the index into the IPMode array. It is stored as dhcp_enable
                        // and reaches the device only on save. The change is skipped when no
                        // config has been received.
                        if (networkConfig != null)
                        networkConfig.dhcp_enable = position;
                   } else if (type == 2) {
                	  
                	   String[] p2pmode = getResources().getStringArray(R.array.P2Pmode);
                   	   for (int i = 0; i < p2pmode.length; i++) {
                   		   groupItems.add(p2pmode[i]);
                   	   }
                   	   p2pModeView.setText(groupItems.get(position));
                   	   // Same as the IP mode: the P2Pmode index becomes p2p_enable, and it is sent
                   	   // only on save.
                   	   if (networkConfig != null)
                   	   networkConfig.p2p_enable = position;
                   }
                }
            }
        });
    }
    
    /**
     * Adapter over the groupItems field. It keeps no copy, so getCount and getView always see the
     * list last built by showGroupPopup. The item id is simply the position.
     */
    private BaseAdapter groupAdapter = new BaseAdapter(){
        @Override
        public int getCount() {
            return groupItems.size();
        }
        @Override
        public Object getItem(int position) {
            return groupItems.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Inflates a row only when the ListView passes no recycled view.
          if(convertView==null){
              convertView = LayoutInflater.from(NetworkConfigActivity.this).inflate(R.layout.group_item_view, null);
          }
          TextView item = (TextView)convertView.findViewById(R.id.groupItem);
          item.setText(groupItems.get(position));
          return convertView;
        }
    };
    
    /**
     * Points SuperMEyeActivity.currentDevice at d and drops the old config. The activity then
     * waits for onNetworkConfig or onResult, both of which cancel the spinner.
     */
    private void connectToDevice(DeviceInfo d) {
    	SuperMEyeActivity.currentDevice = d;
       this.networkConfig = null;
       // Each call builds a fresh connection and replaces the field. Save checks isReady on
       // whichever connection is current.
       connection = new DeviceConnection(d, 0, NetworkConfigActivity.this);    
       connection.postRequest(5);
    }
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the form, shows the spinner, starts fetching settings for the device at the
		// intent's "network_config" index, then wires the buttons.
		setContentView(R.layout.networkset);
		
		hostIpText = (EditText) findViewById(R.id.hostIPText);
		macText = (EditText) findViewById(R.id.macText);
		// The MAC is display-only: it is filled from the reply but never read back on save.
		macText.setEnabled(false);
		gateWayText = (EditText) findViewById(R.id.gateWayText);
		subnetMaskText = (EditText) findViewById(R.id.subnetMaskText);
		tcpPortText = (EditText) findViewById(R.id.tcpPortText);
		udpPortText = (EditText) findViewById(R.id.udpPortText);
		webPortText = (EditText) findViewById(R.id.webPortText);
		mobilePortText = (EditText) findViewById(R.id.mobilePortText);
		dns1Text = (EditText) findViewById(R.id.dns1Text);
		dns2Text = (EditText) findViewById(R.id.dns2Text);
		saveButton = (Button) findViewById(R.id.network_savebutton);
		refreshButton = (Button) findViewById(R.id.refreshbutton);
		backButton = (Button) findViewById(R.id.back_button);
		
		ipModeView = (TextView) findViewById(R.id.ip_mode);
	    ipModeView.setOnClickListener(this);
	    
	    p2pModeView = (TextView) findViewById(R.id.p2p_mode);
	    p2pModeView.setOnClickListener(this);
	    
	    deviceNameView = (TextView) findViewById(R.id.tvDevName);
	      
	    // This dialog stays up until onNetworkConfig or onResult cancels it.
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setMessage(getString(R.string.getting_network_config));
	    progressDialog.show();
	    
	    // An index past the end falls back to the first device. For example, with 3 cached devices
	    // an index of 5 becomes 0.
	    int current_select = getIntent().getExtras().getInt("network_config");
	    if ((DeviceCache.getDevices().size() != 0 ) && (DeviceCache.getDevices().size() - 1 < current_select)) {
	    	current_select = 0;
	    }
	    // With no cached devices the method returns here. No listener below is set, and the
	    // spinner stays showing.
	    if (DeviceCache.getDevices().size() == 0) {
	    	return;
	    }
	    selectedDevice = DeviceCache.getDevices().get(current_select);
	    deviceNameView.setText(selectedDevice.name);
	    connectToDevice(selectedDevice);
	    ipValidator = new IpAddressConfig();
	    deviceNameView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		showGroupPopup(deviceNameView, 0);
	    	}
	    });
	    // Checks run in a fixed order. The first failing field shows its own toast and aborts, so
	    // networkConfig is untouched unless every check passes.
	    saveButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		// No config has been received yet, or a refresh is pending, so there is nothing to
	    		// send.
	    		if (networkConfig == null) {
	    			return;
	    		}
	           
	    		if (!ipValidator.parseAndSet(hostIpText.getText().toString(), 0)) {
	    			Toast.makeText(getApplicationContext(), getString(R.string.error_input_hostip), Toast.LENGTH_SHORT).show(); 
	    			return;
	    		}
	    		 
	    		if (!ipValidator.parseAndSet(gateWayText.getText().toString(), 1)) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.error_input_gateway), Toast.LENGTH_SHORT).show(); 
		    			return;
	            }
	    		if (!ipValidator.parseAndSet(subnetMaskText.getText().toString(), 2)) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.error_input_submask), Toast.LENGTH_SHORT).show(); 
		    			return;
		        }
                // These blank checks come before any parseInt below. An empty or all-space port
                // field is therefore reported by a toast instead of reaching parseInt.
                if(tcpPortText.getText()== null || "".equals(tcpPortText.getText().toString().trim())){
                	
	    			Toast.makeText(getApplicationContext(), getString(R.string.no_input_tcpport), Toast.LENGTH_SHORT).show(); 
	    			return;
                }
                if(udpPortText.getText()== null || "".equals(udpPortText.getText().toString().trim())){
                	
	    			Toast.makeText(getApplicationContext(), getString(R.string.no_input_udpport), Toast.LENGTH_SHORT).show(); 
	    			return;
                }
                if(webPortText.getText()== null || "".equals(webPortText.getText().toString().trim())){
                	
	    			Toast.makeText(getApplicationContext(), getString(R.string.no_input_webport), Toast.LENGTH_SHORT).show(); 
	    			return;
                }
                if(mobilePortText.getText()== null || "".equals(mobilePortText.getText().toString().trim())){
                	
	    			Toast.makeText(getApplicationContext(), getString(R.string.no_input_mobileport), Toast.LENGTH_SHORT).show(); 
	    			return;
                }

                if (!ipValidator.parseAndSet(dns1Text.getText().toString(), 3)) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.error_input_dns1), Toast.LENGTH_SHORT).show(); 
		    			return;
		        }
		        if (!ipValidator.parseAndSet(dns2Text.getText().toString(), 4)) {
		    			Toast.makeText(getApplicationContext(), getString(R.string.error_input_dns2), Toast.LENGTH_SHORT).show(); 
		    			return;
		        }
		        
		        // Only an upper bound is checked. For example, 70000 is rejected with the field's
		        // label plus the generic error string. The TCP field carries the http_port label,
		        // matching the http_port field it is saved into.
		        if (Integer.parseInt(tcpPortText.getText().toString()) > 65535) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.http_port) + " " + getString(R.string.error), Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        
		        if (Integer.parseInt(udpPortText.getText().toString()) > 65535) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.signal_port) + " " + getString(R.string.error), Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        if (Integer.parseInt(webPortText.getText().toString()) > 65535) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.media_port) + " " + getString(R.string.error), Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        
		        // The four edited ports must be pairwise distinct, each compared as typed.
		        if ((Integer.parseInt(webPortText.getText().toString()) == Integer.parseInt(udpPortText.getText().toString())) ||
		        	(Integer.parseInt(webPortText.getText().toString()) == Integer.parseInt(tcpPortText.getText().toString())) ||
		            (Integer.parseInt(udpPortText.getText().toString()) == Integer.parseInt(tcpPortText.getText().toString())) ||
		            (Integer.parseInt(mobilePortText.getText().toString()) == Integer.parseInt(webPortText.getText().toString())) ||
		            (Integer.parseInt(mobilePortText.getText().toString()) == Integer.parseInt(udpPortText.getText().toString())) ||
		            (Integer.parseInt(mobilePortText.getText().toString()) == Integer.parseInt(tcpPortText.getText().toString())))          
		        {
		        	Toast.makeText(getApplicationContext(), getString(R.string.port_not_allowed_repeat), Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        // Shown before the task starts; onNetworkConfigSet cancels it.
		        progressDialog.setMessage(getString(R.string.setting_network_config));
			    progressDialog.show();
		        // Values are written into the received config in place. Its other fields, such as
		        // mac and the two mode indexes picked in the popups, are kept.
		        networkConfig.ip = NetworkConfig.ipToInt(hostIpText.getText().toString()); 
		        networkConfig.dns1 = NetworkConfig.ipToInt(dns1Text.getText().toString());
		        networkConfig.dns2 = NetworkConfig.ipToInt(dns2Text.getText().toString());
		        networkConfig.gateway = NetworkConfig.ipToInt(gateWayText.getText().toString());
		        networkConfig.submask = NetworkConfig.ipToInt(subnetMaskText.getText().toString());
		        networkConfig.http_port = Integer.parseInt(tcpPortText.getText().toString());
		        networkConfig.cmd_port = Integer.parseInt(udpPortText.getText().toString());
		        networkConfig.data_port = Integer.parseInt(webPortText.getText().toString());
		        networkConfig.mobile_port = Integer.parseInt(mobilePortText.getText().toString());
			    // the new configuration is only sent while the connection is up
			    if (connection.isReady()) {
			        // The task runs on DeviceManager.executor with the connection's device and
			        // this same config object.
			        DeviceManager.executor.execute(new SetNetworkConfigTask(connection.device, networkConfig));
			    }
	    	}
	    });
	    
	    // Fetches the device's settings again; once the reply arrives, unsaved edits in the form
	    // are overwritten.
	    refreshButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		progressDialog.setMessage(getString(R.string.getting_network_config));
           	 	progressDialog.show();
           	 	connectToDevice(selectedDevice);
	    	}
	    });
	    
	    backButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		finish();
	    	}
	    });
	}
	@Override
	public void onClick(View v) {
		 switch(v.getId()) {
		    case R.id.ip_mode:        
		    	showGroupPopup(ipModeView, 1);
		          break;
		    case R.id.p2p_mode:
		    	showGroupPopup(p2pModeView, 2);
	    	    break;
		 }
	}
	@Override
    public int onResult(int code, String mac, int channelCount) {
       progressDialog.cancel();
       Toast.makeText(getApplicationContext(), getString(R.string.connect_test_fail), Toast.LENGTH_SHORT).show(); 
       return 0;
    }
    /**
     * The empty callbacks below exist only to satisfy P2PListener. This screen reacts only to
     * result, network-config and network-config-set events.
     */
    @Override
    public void onStopped() {
    
    }
    @Override
    public void onColorConfigSet(int status) {
    	
    }
    @Override
    public void onChannelConfig(ChannelConfig cfg) {
    	
    }
    @Override
    public void onColorConfig(ColorConfig cfg) {
    	
    }
    @Override
    public void onDeviceConfig(DeviceExConfig cfg) {
    	
    }
    @Override
    public void onFrame(FramePacket packet) {
    }
    @Override
    public void onNetworkConfig(NetworkConfig ntw) {
    	// A reply is accepted only if it is non-null, has a nonzero IP, a dhcp_enable of at least
    	// 0 and a p2p_enable of 0 or 1. Anything else cancels the spinner and shows the
    	// connect-failure toast.
    	if (ntw != null && ntw.p2p_enable >= 0 && ntw.dhcp_enable >= 0 && ntw.ip != 0 && ntw.p2p_enable <=1) {
    		// A selected device with a negative index closes the spinner silently. networkConfig
    		// stays null, so save does nothing.
    		if (selectedDevice.index < 0) {
    			progressDialog.cancel();
    			return;
    		}
    		this.networkConfig = ntw;
    		 int hostIp = ntw.ip;
	    	 // The first octet is in the lowest byte, so 0x0101A8C0 gives 192.168.1.1. >> binds
	    	 // tighter than &. The mask keeps each sign-extended byte in 0 to 255, so a top byte
	    	 // of 0xC0 prints 192 rather than a negative number.
	    	 String ip = String.format("%d.%d.%d.%d", hostIp&0xff, hostIp >> 8 & 0xff,
	                 hostIp >> 16 & 0xff, hostIp >> 24 & 0xff);
	         hostIpText.setText(ip);
	         macText.setText(""+ ntw.mac);
	         int gateway = ntw.gateway;
	         String gate = String.format("%d.%d.%d.%d", gateway&0xff, gateway >> 8 & 0xff,
	                 gateway >> 16 & 0xff, gateway >> 24 & 0xff);
	         gateWayText.setText(gate);
	         
	         int submask = ntw.submask;
	         String mask = String.format("%d.%d.%d.%d", submask&0xff, submask >> 8 & 0xff,
	                 submask >> 16 & 0xff, submask >> 24 & 0xff);
	         subnetMaskText.setText(mask);
	         tcpPortText.setText(""+ntw.http_port);
	         udpPortText.setText(""+ntw.cmd_port);
	         webPortText.setText(""+ntw.data_port);
	         mobilePortText.setText(""+ntw.mobile_port);
	         
	         int dns1 = ntw.dns1;
	         String dns1Str = String.format("%d.%d.%d.%d", dns1&0xff, dns1 >> 8 & 0xff,
	                 dns1 >> 16 & 0xff, dns1 >> 24 & 0xff);
	         dns1Text.setText(dns1Str);
	         
	         int dns2 = ntw.dns2;
	         String dns2Str = String.format("%d.%d.%d.%d", dns2&0xff, dns2 >> 8 & 0xff,
	                 dns2 >> 16 & 0xff, dns2 >> 24 & 0xff);
	         dns2Text.setText(dns2Str);
	        
	         // The label arrays are copied into a list only so they can be indexed. The mode
	         // values pick the entry; for example, a p2p_enable of 1 shows the second P2Pmode
	         // label.
	         String[] ipModes = getResources().getStringArray(R.array.IPMode);
             ArrayList<String> modeNames = new ArrayList<String>();
             for (int i = 0; i < ipModes.length; i++) {
            	 modeNames.add(ipModes[i]);
             }
             ipModeView.setText(modeNames.get(ntw.dhcp_enable));
	     
             // The same list is reused for the P2P labels after clearing.
             modeNames.clear();
             String[] p2pModes = getResources().getStringArray(R.array.P2Pmode);
             for (int i = 0; i < p2pModes.length; i++) {
            	 modeNames.add(p2pModes[i]);
             }
             p2pModeView.setText(modeNames.get(ntw.p2p_enable));
             System.out.println("ntw.p2p_enable ========" + ntw.p2p_enable + "    ntw.upnp_enable ===" + ntw.upnp_enable);

             progressDialog.cancel();
             Toast.makeText(getApplicationContext(), getString(R.string.get_network_config_success), Toast.LENGTH_SHORT).show();
    	} else {
    		progressDialog.cancel();
    		Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
    	}
    }
    @Override
    public void onVoiceData(byte[] av) {
    	
    }
    @Override
    public void onDeviceConfigSet(int status) {
    	
    }
    @Override
    public void onNetworkConfigSet(int status) {
    	progressDialog.cancel();
    	if (status == 1) {
    		Toast.makeText(getApplicationContext(),getString(R.string.network_config_success), Toast.LENGTH_SHORT).show(); 
    	} else {
    	     Toast.makeText(getApplicationContext(), getString(R.string.network_config_fail), Toast.LENGTH_SHORT).show(); 
    	}
    }
    @Override
    public void onChannelConfigSet(int status) {
    	
    }
    @Override
    public void onDeviceTimeSet(int status) {
    	
    }
}
