/*
 * Network request that sends a phone identifier and the serial keys of the devices held in
 * DeviceCache to the SubCancel service path, then reads back an error code and reason. The
 * parameters exist only after buildParams has run, and parseResponse fills errorCode and reason
 * from the reply JSON.
 */
package com.lorbemex.suv.business.views;

import com.lorbemex.suv.net.request.ApiRequest;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.DeviceCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubCancelRequest extends NetMessage.BaseRequest {
	
	public String deviceMacs=null;
	public int deviceCount=0;
	public int errorCode=-1;
	public String reason="-1";
	
	@Override
	public final int getMethod() {
		return ApiRequest.Type.SERVICE_INTER;
	}
	
	public SubCancelRequest(NetMessage.Callback callback) {
		super(callback);
	}
	
	@Override
	public final String buildUrl(String baseUrl) {
		return baseUrl + "/ServiceInter/SubCancel?";
	}
	
	
	public void buildParams(String imei){
		int count=0;
		String macs=null;
		int i=0;
	  	// Joins the non-null serial keys with '|': keys A, null, B give "A|B" with a count of 2.
	  	// If no device has a key, the count stays 0 and macs stays null.
	  	for(i=0;i<DeviceCache.getDevices().size();i++){
			if(DeviceCache.getDevices().get(i).serialKey!=null){
				count++;
				if(count==1){
					macs=DeviceCache.getDevices().get(i).serialKey;
				}else{
					macs=macs+"|"+DeviceCache.getDevices().get(i).serialKey;
				}
			}
		} 
	   deviceMacs=macs;
	   deviceCount=count;
	   System.out.println("DevMac ="+deviceMacs);
    	addParam("Imei",imei);						 
		addParam("DevAlmNum",deviceCount);    		
		addParam("DevMac", deviceMacs+" ");			
	}
	
	@Override
	public final String getApiName() {
		return null;
	}
	
	@Override
	public final boolean parseResponse(String response) {

	 try {
		JSONObject obj=new JSONObject(response);
		errorCode=obj.getInt("errorcode");
		reason=obj.getString("reason");
		System.out.println(errorCode +"  "+reason);
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
		// Returns true even when the reply is not valid JSON. errorCode and reason then keep -1
		// and "-1", or whatever was set before the failing field.
		return true;
	}
}
