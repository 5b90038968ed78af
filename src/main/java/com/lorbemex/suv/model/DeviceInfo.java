package com.lorbemex.suv.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// 设备信息类
public final class DeviceInfo implements Serializable {
	public String serialKey = null;	// 主要标识串
	public String name; 	// 设备名称
	public String deviceId; // 设备ID
	public String ip; // 设备IP
	public String user; // 登录用户名
	public String password; // 登录密码
	public int port; // 服务端口
	public int channel; // 设备通道
	public int code;

	public String defaultTime = "2010-10-10 00:00:00";
	public int index = -1;

	// The flags keep these names, since the device files are serialized DeviceInfo objects.
	// flagA: online; flagB: subscribed to alarm push; flagC: from the cloud account; flagD: added
	// on this phone; flagE: set at start-up, read nowhere; flagF: the device can merge its
	// channels (merge_ability); flagG: unused.
	public boolean flagA = false;
	public boolean flagB = false;
	public boolean flagC = false;
	public boolean flagD = false;
	public boolean flagE = false;
	public boolean flagF = false;
	public boolean flagG = false;
	// Run-time states with no flag of their own
	public boolean synced, selected, configFetched, playing, screenshotDone;

	//网络设备的设备信息
	public int boardId;
	public String boardName;
	public String version;


	// 非JSON内容按设备ID处理 ("ID:xxx" 或直接为ID)
	public final boolean loadFromJson(String strJson) {

		try{

		// Any missing key or bad JSON drops to the ID fallback, so a partly valid object is read
		// as an ID.
		JSONObject jsonObject = new JSONObject(strJson);
			name = jsonObject.getString("name");
			ip = jsonObject.getString("ip");
			user = jsonObject.getString("user");
			password = jsonObject.getString("pwd");
			port = jsonObject.getInt("port");
			channel = jsonObject.getInt("chl");
			boardId = jsonObject.getInt("board_id");
			boardName = jsonObject.getString("board_name");
			version = jsonObject.getString("version");
			
			return true;
		} catch(JSONException e){
			// Text containing "ID:" keeps the field after the first colon, e.g. "ID:abc" gives
			// "abc"; other text is taken whole.
			name = strJson.contains("ID:") ? strJson.split(":")[1] : strJson;
		}
		// The ID doubles as the address, with fixed login and port 6001; only this path sets
		// deviceId.
		deviceId = name;
		ip = name;
		user = "Admin";
		password = "";
		port = 6001;
		channel = 0;

		return true;
	}

	public DeviceInfo() {
		serialKey = null;
	}

	public final void setPort(String port_) {
		port = Integer.parseInt(port_);
	}

}
