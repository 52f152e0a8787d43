/*
 * Sends game analytics and player profiles to the TalkingData SDK. The Create lifecycle event
 * initialises the SDK once, while Pause and Resume are passed straight to it. sendCommand handles
 * only typeFlag 3: it reads "ctype" and a nested "params" object, routes an unlisted ctype to
 * onEvent as a custom event, and routes "userinfo" to setUserInfos. setUserInfos builds one
 * TalkingDataProfile on its first call and caches it in mAccount. A marker file per sid and uid
 * pair makes onRegister happen only at that pair's first login, while onLogin runs on every call.
 * The onReward, onPurchase, onUse and onGameTask methods are public and are not reached through
 * sendCommand.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velverel.lib.VelverelActivity;
import com.velverel.lib.StaticUtil;
import com.velverel.plugin.helper.MoYuLog;
import com.welnovio.heroes.R;
import com.tendcloud.tenddata.TalkingDataProfile;
import com.tendcloud.tenddata.TalkingDataProfileType;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
	
	/**
	 * Guards PluginTalkingDataInit so that repeated Create events do not initialise the SDK twice.
	 */
	private boolean inited = false;
	private static final String TAG_TALKING_DATA = "PluginTalkingData";
	private Activity mContext;
	private String appId;
	private String channelId;
	private TalkingDataProfile mAccount = null;
	private int curRequestCode = -1;
	private Handler _handler;
	
	public PluginTalkingData(){
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = this.mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
		// Bound to the main looper, so the delayed OAID request runs on the UI thread.
		_handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
	}
	
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState){
		
		switch (lifeCycle) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
            break;
        case Pause:
        	TalkingDataSDK.onPause(mContext);
        	MoYuLog.i("TalkingDataSDK.onPause(mContext);");
            break;
        case Resume:
        	TalkingDataSDK.onResume(mContext);
        	MoYuLog.i("TalkingDataSDK.onResume(mContext);");
            break;
        default:
            break;
		}
	}
	
	@Override
	public void setDebugMode(boolean debug) {
		 
	}
	@Override
	public String getPluginInfo() {
		return TAG_TALKING_DATA;
	}
	public void PluginTalkingDataInit(){
		if (!inited) {
			inited = true;
			TalkingDataSDK.initSDK(mContext, appId, channelId, "");
			TalkingDataSDK.startA(mContext);
			TalkingDataSDK.setReportUncaughtExceptions(true);
			// Requests the OAID 30000 ms (30 s) after the first initialisation.
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TalkingDataSDK.getOAID(mContext);
				}
			}, 30000);
		}
	}
	
	@Override
	public void sendCommand(int reqCode, int typeFlag, JSONObject params) {
		
		switch (typeFlag) {
		case 3:
			try {
				// A missing "ctype" or "params" throws JSONException, which is caught, so nothing
				// is sent.
				String ctype = params.getString("ctype");
				String[] type = new String[]{"register", "userinfo",};
				// "register" is at index 0 and matches neither branch below; only a -1 from
				// StaticUtil.indexOfObject goes to onEvent, and index 1 goes to setUserInfos.
				int intType = StaticUtil.indexOfObject(type, ctype);
				
				JSONObject pm = params.getJSONObject("params");
				
				if (intType == -1) {//talkingdata
					onEvent(pm, ctype);
				} else if (intType == 1) {
					//talkingdata userinfo
					setUserInfos(pm);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	
	public void setUserInfos (JSONObject params){
		// optString yields an empty string and optInt yields 0 for missing keys, so a partial
		// payload still produces a profile.
		String uid = params.optString("uid");
		String sid = params.optString("sid");
		String uname = params.optString("uname");
		String ltype = params.optString("ltype");
		int level = params.optInt("level");
		
		
		// Only the first call builds the profile, so later calls with a different uname, level or
		// ltype still reuse the first profile.
		if (mAccount == null) {
			TalkingDataProfile account = TalkingDataProfile.createProfile();
			account.setName(uname);
			account.setProperty1(sid);
			account.setProperty2(level);
			mAccount = account;
			// An ltype that matches no case leaves the profile type unset.
			switch (ltype) {
			case "Anonymous":
				account.setType(TalkingDataProfileType.ANONYMOUS);
				break;
			case "facebook":
				account.setType(TalkingDataProfileType.TYPE1);
				break;
			case "gamecenter":
				account.setType(TalkingDataProfileType.TYPE2);
				break;
			case "c47":
				account.setType(TalkingDataProfileType.TYPE4);
				break;
			case "type4":
				account.setType(TalkingDataProfileType.TYPE5);
				break;
			case "type5":
				account.setType(TalkingDataProfileType.TYPE6);
				break;
			case "type7":
				account.setType(TalkingDataProfileType.TYPE7);
				break;
				
			default:
				break;
			}
		} 
		// For sid "s1" and uid "42", the marker file is "s1_42.txt".
		String fileName = sid + "_" + uid + ".txt";
		String fileData = StaticUtil.readFileData(mContext, fileName);
		// Empty marker content is treated as this pair's first login: the pair is registered once,
		// and the marker is written so that it is not registered again.
		if (fileData.equals("")){
			TalkingDataSDK.onRegister(uid, mAccount,"");
			StaticUtil.writeFileData(mContext, fileName, sid + "_" + uid);
		}
		TalkingDataSDK.onLogin(uid, mAccount);
	}
	
	public void onReward(JSONObject params){
		try {
			Map<String, Object> kv = new HashMap<String, Object>();
			// Copies every key of the nested "params" object into the event map, and sends it
			// under the fixed event name "onReward".
			JSONObject event = params.getJSONObject("params");
			Iterator<String> iterator = event.keys(); 
			while(iterator.hasNext()){    
			    String key = iterator.next();    
			    kv.put(key, event.get(key));
			}  
			TalkingDataSDK.onEvent(mContext, "onReward", 0, kv);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onPurchase(JSONObject params){
		try {
			Map<String, Object> kv = new HashMap<String, Object>();
			JSONObject event = params.getJSONObject("params");
			Iterator<String> iterator = event.keys(); 
			while(iterator.hasNext()){    
			    String key = iterator.next();    
			    kv.put(key, event.get(key));
			}  
			TalkingDataSDK.onEvent(mContext, "onPurchase", 0, kv);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void onUse(JSONObject params){
		try {
			Map<String, Object> kv = new HashMap<String, Object>();
			JSONObject event = params.getJSONObject("params");
			Iterator<String> iterator = event.keys(); 
			while(iterator.hasNext()){    
			    String key = iterator.next();    
			    kv.put(key, event.get(key));
			}  
			TalkingDataSDK.onEvent(mContext, "onUse", 0, kv);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onGameTask(JSONObject params){
		try {
			Map<String, Object> kv = new HashMap<String, Object>();
			JSONObject event = params.getJSONObject("params");
			Iterator<String> iterator = event.keys(); 
			while(iterator.hasNext()){    
				String key = iterator.next();    
				kv.put(key, event.get(key));
			}  
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void onEvent (JSONObject params, String ctype){
		//eventId
		String eventId = ctype;
		try {
			eventId = params.getString("eventId");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> eventData = null;
		try {
			eventData = new HashMap<String, Object>();
			// Copies the whole params object, including its "eventId" key, into the event data.
			Iterator<String> iterator = params.keys();
			while(iterator.hasNext()){ 
				String key = iterator.next(); 
				eventData.put(key, params.get(key));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These two eventIds trigger activity UI actions and are never sent to analytics.
		if (eventId.equals("hideLogo")){
			VelverelActivity.hideSplash();
		}else if(eventId.equals("showLocalRate")){
			VelverelActivity.showLocalRate();
		}else if (eventId != null){
			TalkingDataSDK.onEvent(mContext, eventId, 0, eventData);
		}
		
	}
	
	@Override
	public int getPluginFunc() {
		return 8;
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		 
	}

	@Override
	public void changeConfigs(JSONObject jsonConfigs) {
		
	}
}
