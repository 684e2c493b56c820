/*
 * Handles push SDK broadcasts by their action and logs each one with its extras. Custom messages
 * are repackaged by processCustomMessage into an app broadcast that uses ClientService's action
 * and extra keys, where ClientService.MessageReceiver reads them. For an alert containing the
 * login-elsewhere text, the notification id is stored in the static notifactionId. A tap on a
 * notification launches the app or brings back its top activity, using MyLifecycleHandler's
 * visibility and top-activity state.
 */
package com.norneza.wxy_smartcontrol.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norneza.wxy_smartcontrol.MyLifecycleHandler;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives JPush broadcasts and dispatches them by action; every failure inside onReceive is
 * logged and swallowed, so a missing extra or a null bundle ends handling.
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver>>>>>>>>>>>>>";
	private final String KEY_ALERT = "cn.jpush.android.ALERT";
	/**
	 * Matched as a substring of the alert text, so extra text around it in the alert still counts
	 * as a match.
	 */
	private final String VALUE_LOGIN_OUT = "你的账户正在别的设备上进行登陆,请确认账户的安全性";
	/**
	 * Static so the stored id outlives any one receiver instance; it stays 0 until a matching
	 * notification arrives.
	 */
	public static int notifactionId = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		Bundle bundle = intent.getExtras();
		// printBundle dereferences the bundle, so a null bundle throws here and reaches the catch
		// below before any action is dispatched.
		Logger.e(TAG,"[MyReceiver] onReceive - " + intent.getAction() + ",>>>>>>> extras: " + printBundle(bundle));
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Logger.e(TAG,"[MyReceiver] 接收Registration Id : " + regId);
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Logger.e(TAG,"[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
			processCustomMessage(context, bundle);
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Logger.e(TAG,"[MyReceiver] 接收到推送下来的通知");
			Logger.e(TAG,"[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			 // A missing alert yields null, and the contains call then throws into the outer
			 // catch.
			 String value = (String)bundle.get(KEY_ALERT);
			 value.contains(VALUE_LOGIN_OUT);
			if(value.contains(VALUE_LOGIN_OUT)){
				MyLifecycleHandler.isApplicationVisible();
				// getInt returns 0 when the notification id extra is absent.
				notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			}
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Logger.e(TAG,"[MyReceiver] 用户点击打开了通知");
			boolean isVisible = MyLifecycleHandler.isApplicationVisible();
			Activity activity = MyLifecycleHandler.getTopActivity();
			// With no tracked activity the package launch intent is used; if that lookup returns
			// null, startActivity throws and the outer catch logs it.
			if(activity == null){
				Intent mintent = context.getPackageManager()
						.getLaunchIntentForPackage("com.norneza.wxy_smartcontrol");
				context.startActivity(mintent);
				
			}else{
			
				// Nothing is started while the app is visible. Otherwise the top activity's class
				// is started again with the push extras: NEW_TASK is required because a receiver's
				// context is not an Activity, and CLEAR_TOP reuses an instance already in the task
				// rather than stacking a new one.
				if(!isVisible){
					Intent i = new Intent(context, activity.getClass());
					i.putExtras(bundle);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Logger.e(TAG,"[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			// Read from the intent with a default of false, so a missing flag logs as
			// disconnected.
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Logger.w(TAG,"[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Logger.e(TAG,"[MyReceiver] Unhandled intent - " + intent.getAction());
		}
		}catch (Exception e){
			Logger.e(TAG,"[MyReceiver] 处理推送失败: " + e);
		}
	}
	 
	/**
	 * The notification id and connection flag are read with typed getters, because getString
	 * returns null for non-String values. EXTRA is expanded into one line per JSON key; for
	 * example, {"a":1} gives "key:cn.jpush.android.EXTRA, value: [a - 1]". An empty EXTRA is
	 * skipped, and malformed JSON is logged while the other keys are still printed.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
					Logger.i(TAG,"This message has no Extra data");
					continue;
				}
				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it = json.keys();
					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Logger.e(TAG,"Get message extra JSON error!");
				}
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	/**
	 * The message is forwarded even when null. Extras are attached only when they parse to a JSON
	 * object with at least one key, so "{}" or malformed text drops them, but the broadcast is
	 * still sent.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString("cn.jpush.android.MESSAGE");
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        Intent msgIntent = new Intent(ClientService.MESSAGE_RECEIVED_ACTION);
        msgIntent.putExtra(ClientService.KEY_MESSAGE, message);
        if (!TextUtils.isEmpty(extras)) {
            try {
            	JSONObject extraJson = new JSONObject(extras);
            	Logger.e(TAG,"extraJson>>>>>>>>>>>>>>>>>>>>>>"+extraJson);
                if (extraJson.length() > 0) {
                    msgIntent.putExtra(ClientService.KEY_EXTRAS, extras);
                }
            } catch (JSONException e) {
            }

        }
        context.sendBroadcast(msgIntent);
    }
}
