/*
 * Converts device, scan-reply and song lists to JSON text, and merges incoming per-device JSON
 * objects back into a device list by MAC. An unknown MAC appends a new ELBtDevData built from the
 * object. A known MAC has its state, its group and net IDs, or its version updated in place.
 * jsonAddItem and jsonAddEnd build an array string one item at a time.
 */
package com.mivato;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ELBtJsonTool {
	static String getDevListFromJson(ArrayList<ELBtDevData> mELBtDevList){
		
		String status = null;
		
		// An empty list gives null, not "[]"; a device whose fields throw JSONException is left
		// out of the array.
		if(!mELBtDevList.isEmpty()){
			JSONArray jsonArray = new JSONArray();
			
			for(int i = 0;i<mELBtDevList.size();i++){					
				JSONObject devJsonObject = new JSONObject();
				
				try {
					devJsonObject.put("minorType", mELBtDevList.get(i).getMinorType());
					devJsonObject.put("majorType", mELBtDevList.get(i).getMajorType());
					devJsonObject.put("groupID", mELBtDevList.get(i).getGroupID());
					devJsonObject.put("netId", mELBtDevList.get(i).getNetID());	
					devJsonObject.put("mac", mELBtDevList.get(i).getDevMac());
					devJsonObject.put("rssi", mELBtDevList.get(i).getRssi());	
					devJsonObject.put("version", mELBtDevList.get(i).getVersion());	
					devJsonObject.put("online", mELBtDevList.get(i).getOnline());	
					
					ELBtDevState state = mELBtDevList.get(i).getState();
					if(state!=null){
						devJsonObject.put("state",state.getDevStateJson());
					}
					else{
						// A device with no state gets an ELBtCLState built from five zeros, so
						// each written entry carries a state object.
						devJsonObject.put("state",new ELBtCLState(0, 0, 0, 0, 0).getDevStateJson());
					}
					jsonArray.put(devJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			status = jsonArray.toString();
		}
		return  status;
		
	}
	/**
	 * Pairs the lists by index and returns null when sourceData and macData differ in size. MACs
	 * are compared case-insensitively from index 7 on, so "AA:BB:CC:DD:EE:FF" is compared as
	 * "C:DD:EE:FF". The first mismatch stops the loop, and only entries before it are returned.
	 */
	static String getRtnSendDataFromJson(List<String> sourceData,List<Integer> rssi,List<String> macData){
		
		JSONArray jsonArray = new JSONArray();
		
		if(sourceData.size()==macData.size()){
			for (int i = 0; i < sourceData.size(); i++) {
				try {
					JSONObject mJsonObject = new JSONObject(sourceData.get(i));
					JSONObject mJsonObject2 = new JSONObject();
					// A string shorter than 7 characters makes substring throw
					// StringIndexOutOfBoundsException, which the JSONException handler does not
					// catch.
					if(macData.get(i).substring(7).equalsIgnoreCase(mJsonObject.getString("mac").substring(7))){
						mJsonObject2.put("mac", macData.get(i).toLowerCase());
						mJsonObject2.put("rssi", rssi.get(i));
						jsonArray.put(mJsonObject2);
					}
					else{
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return  jsonArray.toString();
		}
		else{
			return null;
		}
		
	}

	/**
	 * Only source entries whose type is "19" produce output, one object each, in source order. The
	 * MAC comes from macData by the same index-7 suffix match, with the last match winning; an
	 * entry with no match carries only its version.
	 */
	static String getRtnVersionDataFromJson(List<String> sourceData, ArrayList<String> macData){

		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < sourceData.size(); i++) {
			try {
				JSONObject mJsonObject = new JSONObject(sourceData.get(i));
				String type = mJsonObject.getString("type");
				if (type.equals("19")) {
					JSONObject mJsonObject2 = new JSONObject();
					for (int k=0; k < macData.size(); k++){
						if(macData.get(k).substring(7).equalsIgnoreCase(mJsonObject.getString("mac").substring(7))){
							mJsonObject2.put("mac", macData.get(k).toLowerCase());
						}
					}
					mJsonObject2.put("version",mJsonObject.get("version"));
					jsonArray.put(mJsonObject2);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return  jsonArray.toString();
	}

	static String getSongListFromJson(ArrayList<AudioInfo> mAudioInfo){
		JSONArray mJSONArray = new JSONArray();
        int songLength = mAudioInfo.size();
        // At most the first 1500 songs are written; time is divided by 1000 with integer division,
        // so 215999 becomes 215.
        if(songLength>=1500){
        	songLength = 1500;	
        }

        for (int i = 0; i < songLength; i++) {
        	JSONObject mJsonObject = new JSONObject();
        	try {
				mJsonObject.put("name", mAudioInfo.get(i).title);
				mJsonObject.put("url", mAudioInfo.get(i).url);
				mJsonObject.put("artist", mAudioInfo.get(i).artist);
				mJsonObject.put("time", mAudioInfo.get(i).time/1000L);

				mJSONArray.put(mJsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
        }
        return mJSONArray.toString();
	}
	
	/**
	 * Looks up the device by exact, case-sensitive MAC; the same list is mutated and returned.
	 */
	static ArrayList<ELBtDevData> getStateFromJson(JSONObject mJsonObject,ArrayList<ELBtDevData> sourceDevList)throws JSONException{
		String comeMac = mJsonObject.getString("mac");	
		int i=0;
		for( i=0;i<sourceDevList.size();i++){
			if(sourceDevList.get(i).getDevMac().equals(comeMac)){
				break;
			}
		}
		
		if(i>=sourceDevList.size()){//如果列表中无此设备，说明是没有查找过的新设备
			ELBtDevData mElBtDev= new ELBtDevData(mJsonObject);				
			sourceDevList.add(mElBtDev);
		}
		else{
			String strcolor = mJsonObject.getString("color");
			// Drops the first and last characters before splitting, so "[0,0,1]" gives 0, 0 and 1
			// as the first three constructor arguments. Fewer than three parts, or spaces around
			// the numbers, throw unchecked exceptions that are not caught here.
			strcolor = strcolor.substring(1,strcolor.length()-1);
			
			String color[] = strcolor.split(",");//"0,0,1"
			int br = mJsonObject.getInt("br");
			int fl = mJsonObject.getInt("f");						
			
			ELBtCLState state = new ELBtCLState(Integer.parseInt(color[0]),Integer.parseInt(color[1]),Integer.parseInt(color[2]),br,fl);
			sourceDevList.get(i).setState(state);				
		}
		
		return sourceDevList;
	}
	static ArrayList<ELBtDevData> getGroupIDFromJson(JSONObject mJsonObject,ArrayList<ELBtDevData> sourceDevList)throws JSONException{
		String comeMac = mJsonObject.getString("mac");	
		int i=0;
		for( i=0;i<sourceDevList.size();i++){
			if(sourceDevList.get(i).getDevMac().equals(comeMac)){
				break;
			}
		}
		
		if(i>=sourceDevList.size()){//如果列表中无此设备，说明是没有查找过的新设备
			ELBtDevData mElBtDev= new ELBtDevData(mJsonObject);		
			sourceDevList.add(mElBtDev);			
		}
		else{
			sourceDevList.get(i).setGroupID(mJsonObject.getInt("group"));
			sourceDevList.get(i).setNetId(mJsonObject.getInt("net"));
		}
		
		return sourceDevList;
	}

	static ArrayList<ELBtDevData> getVersionFromJson(JSONObject mJsonObject,ArrayList<ELBtDevData> sourceDevList)throws JSONException{
		String comeMac = mJsonObject.getString("mac");
		int i=0;
		for( i=0;i<sourceDevList.size();i++){
			if(sourceDevList.get(i).getDevMac().equals(comeMac)){
				break;
			}
		}

		if(i>=sourceDevList.size()){//如果列表中无此设备，说明是没有查找过的新设备
			ELBtDevData mElBtDev= new ELBtDevData(mJsonObject);
			sourceDevList.add(mElBtDev);
		}
		else{
			sourceDevList.get(i).setVersion(mJsonObject.getInt("version"));
		}

		return sourceDevList;
	}

	/**
	 * Example: null plus "a" gives "[a", adding "b" gives "[a,b", and jsonAddEnd closes it as
	 * "[a,b]"; an empty or null string ends as "[]".
	 */
	static String jsonAddItem(String json,String item){
		if(json==null||json.length()==0){
			json = "["+item;
		}
		else{
			json += ","+item;
		}		
		return json;
	}
	
	static String jsonAddEnd(String json){
		if(json==null||json.length()==0){
			json = "[]";
		}
		else{
			json += "]";
		}		
		return json;
	}
}
