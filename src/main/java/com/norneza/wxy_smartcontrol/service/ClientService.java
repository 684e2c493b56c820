/*
 * Keeps the app's server polling loop running and feeds pushed messages into it. A Handler built
 * with the service runs two self-rescheduling polls: what 22 requests /car/status and what 23
 * requests /device/linestatus, each sending appId, token and terminalId through HttpThread on a
 * cached thread pool, with replies going to MainActivity's handler. setTerminalId(JSONObject)
 * starts or restarts both polls when a terminal id first appears or changes, setAppID(null)
 * cancels them, and setRepeatTimes switches the status poll to a 5 s cadence. MessageReceiver
 * turns pushed messages of type 1, 4 or 5 into a single forced poll.
 */
package com.norneza.wxy_smartcontrol.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.norneza.wxy_smartcontrol.MyLifecycleHandler;
import com.norneza.wxy_smartcontrol.receivers.NetworkConnectChangedReceiver;
import com.norneza.wxy_smartcontrol.thread.HttpThread;
import com.norneza.wxy_smartcontrol.thread.HttpTrackThread;
import com.norneza.wxy_smartcontrol.ui.MainActivity;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ClientService extends Service {
    /**
     * Published in onCreate and cleared in onDestroy, so callers must null-check it before use.
     */
    public static ClientService service = null;
    private static final String TAG = "ClientService>>>";
    private Toast toast = null;
    private boolean networkEnable = false;

    private Context mContext;
    public static final String MESSAGE_RECEIVED_ACTION = "com.norneza.wxy_smartcontrol.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    private MessageReceiver mMessageReceiver;
    private BroadcastReceiver mNetworkReceiver = null;
    /**
     * Normal poll interval in milliseconds, 10 000 ms = 10 s.
     */
    public static final long UNDATE_TIME = 10000;
    /**
     * 0 selects the 10 s status cadence and non-zero the 5 s one. Within this class it is set to 7
     * by setRepeatTimes and reset to 0 by setTerminalId when the terminal id changes.
     */
    private int mRepeatTimes = 0;
    private String mAppId = null;
    private String mToken = null;
    private String mTerminalId = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The pool is created before the instance is published, so sendRequest and
        // sendTrackRequest have an executor once service is non-null.
        threadPool = Executors.newCachedThreadPool();
        service = this;
        mContext = this;
        // Without this registration, broadcasts forwarded from MyReceiver would never reach
        // mServiceHandler.
        registerMessageReceiver();
        networkEnable = Utils.isNetworkConnected(mContext);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        mNetworkReceiver = new NetworkConnectChangedReceiver();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // High priority puts this receiver ahead of ordinary ones for ordered deliveries of the
        // action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        service = null;
        if (mServiceHandler != null) {
            // Drops any queued status poll before the handler reference is cleared.
            mServiceHandler.removeMessages(22);
            mServiceHandler = null;
        }
        unregisterReceiver(mMessageReceiver);
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
        // Kills the whole app process after cleanup, which also stops every other component
        // running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // what 16: server disconnected, 22: vehicle state poll, 23: device line state poll
    @SuppressLint("HandlerLeak")
    private Handler mServiceHandler = new Handler() {
        public void handleMessage(Message msg) {
            Map<String, String> paramMap = null;
            switch (msg.what) {
                case 16:
                    showMsg("服务器连接已断开");
                    break;
                case 22:
                	Logger.e(TAG,"mServiceHandler "+" receiver>>>>>>> WHAT_UPDATE_STATE");
                    paramMap = new HashMap<String, String>();
                    paramMap.put("appId", mAppId);
                    paramMap.put("token", mToken);
                    paramMap.put("terminalId",mTerminalId);
                    
                    if(MainActivity.mainInstance != null ){
                    	// Only messages built by MessageReceiver carry arg1 equal to what (22,
                    	// 22). Self-scheduled empty messages have arg1 0, so they poll only while
                    	// the app is in the foreground, while pushed ones poll regardless.
                    	if(MyLifecycleHandler.isApplicationInForeground() || msg.what == msg.arg1){
                    		sendRequest(MainActivity.mainInstance.getMainHandler(),
                                    22, paramMap,"/car/status");
                    	}
                    }
                    // At normal cadence every tick removes queued duplicates and re-arms itself
                    // for 10 s. In fast mode only self-scheduled ticks re-arm, at 5 s; a pushed
                    // tick does not reschedule and leaves the existing loop as it is.
                    if(mRepeatTimes == 0 ){
                        mServiceHandler.removeMessages(22);
                    	this.sendEmptyMessageDelayed(22, UNDATE_TIME);
                    }else{
                    	if(msg.what != msg.arg1){
                            mServiceHandler.removeMessages(22);
                    		this.sendEmptyMessageDelayed(22, 5000);
                    	}
                    }
                    break;
                case 23:
                	// Clears any queued line-status poll, then always re-arms at 10 s, so a pushed
                	// poll shifts the loop. For example, a push handled at t=3 s cancels the tick
                	// due at t=10 s, and the next one falls at t=13 s.
                	mServiceHandler.removeMessages(23);
                    paramMap = new HashMap<String, String>();
                    paramMap.put("appId", mAppId);
                    paramMap.put("token", mToken);
                    paramMap.put("terminalId",mTerminalId);
                    
                    if(MainActivity.mainInstance != null ){
                    	if(MyLifecycleHandler.isApplicationInForeground() || msg.what == msg.arg1){
                    		sendRequest(MainActivity.mainInstance.getMainHandler(),
                                    23, paramMap,"/device/linestatus");
                    	}
                    }
                   
                    this.sendEmptyMessageDelayed(23, UNDATE_TIME);
                    
                    break;

                default:
                    break;
            }
        }
    };


    public Handler getServiceHandler() {
        return mServiceHandler;
    }

    // 向服务器发出请求
    public void sendRequest(Handler handler, int what,
                            Map<String, String> map, String url) {
        // Each request runs on the pool, and its result is reported to the given handler under the
        // given what.
        threadPool.execute(new HttpThread(mContext, handler, what,
                 map, url));
    }

    private ExecutorService threadPool;

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void sendTrackRequest(Handler handler, int what,
            Map<String, String> map, String url) {
		threadPool.execute(new HttpTrackThread(mContext, handler, what,
		map, url));
    }
    /**
     * Cancelling the previous toast makes rapid messages replace each other instead of queueing.
     * Nothing is shown while the app is in the background.
     */
    public void showMsg(String msg) {
       if(MyLifecycleHandler.isApplicationInForeground()){
    	   if (toast == null) {
               toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
           } else {
               toast.cancel();
               toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
           }
           toast.show();
       }
    }

    /**
     * Same behaviour as showMsg(String), taking a string resource id.
     */
    public void showMsg(int msg) {
       if(MyLifecycleHandler.isApplicationInForeground()){
    	   if (toast == null) {
               toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
           } else {
               toast.cancel();
               toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
           }
           toast.show();
       }
    }


    public void setNetWorkState(boolean connected) {
    }

    public boolean getNetWorkState() {
        // Queries current connectivity each time instead of returning the networkEnable value
        // captured in onCreate.
        return  Utils.isNetworkConnected(mContext);
    }


    public void setAppID(String mappid) {
        mAppId = mappid;
        // A null app id cancels both queued polls.
        if(mAppId == null){
            mServiceHandler.removeMessages(22);
            mServiceHandler.removeMessages(23);
        }
        Logger.e(TAG,"mAppId>>>>>>>>>"+mAppId);
    }

    public String getAppID() {
        return mAppId;
    }

    public void setToken(String token){
    	mToken = token;
    	// The token itself is masked in the log.
    	Logger.e(TAG,"mToken>>>>>>>>>"+(mToken != null ? "***" : null));

    }
    public String getToken(){
    	return mToken;
    }

    public String getTerminalId(){
    	return mTerminalId;
    }
    /**
     * Only the first call reschedules: the next status poll comes after 3 s and later ones every 5
     * s through the handler's fast branch. Later calls just store 7 again.
     */
    public void setRepeatTimes(){
    	if(mRepeatTimes==0){
            mServiceHandler.removeMessages(22);
    		mServiceHandler.sendEmptyMessageDelayed(22,3000);
        }
    	mRepeatTimes = 7;
    }

    public int getRepeatTimes(){
    	return mRepeatTimes;
    }
    
    /**
     * A terminalId of 0 clears the stored id without touching the polls. A changed id notifies
     * MainActivity with what 33, leaves fast mode and schedules both polls (23 after 1.8 s, 22
     * after 2 s). A first id also schedules both polls, and an unchanged id reschedules nothing.
     * Example: null then 42 starts the polls, 42 again does nothing, and 57 sends 33 and schedules
     * both polls again.
     */
    public void setTerminalId(JSONObject jobj){
        int
    	terminalId = JSONUtil.getIntValue(jobj, "terminalId");
        Logger.e(TAG,"TERMINAL_ID>>>>>>>>>>>>"+terminalId);
    	if(terminalId == 0){
    		mTerminalId = null;
    	}else{
            String mid = String.valueOf(terminalId);
    		if(mTerminalId != null && !mTerminalId.equals(mid)){
                if(MainActivity.mainInstance != null  && !MainActivity.mainInstance.isFinishing()){
                	MainActivity.mainInstance.getHandler().sendEmptyMessage(33);
                }
            	mTerminalId = mid;
            	if(mRepeatTimes != 0){
                	mRepeatTimes = 0;
                    mServiceHandler.removeMessages(22);
                    mServiceHandler.removeMessages(23);
                }
                mServiceHandler.sendEmptyMessageDelayed(23, 1800);
    		
                mServiceHandler.sendEmptyMessageDelayed(22,2000);
            }else{
            	if(mTerminalId == null){
                    mServiceHandler.removeMessages(22);
                    mServiceHandler.removeMessages(23);
                    mServiceHandler.sendEmptyMessageDelayed(23, 1800);
                    mServiceHandler.sendEmptyMessageDelayed(22,2000);
            	}
            	mTerminalId = mid;
            }
    	}
    }
    /**
     * Stores the id as given and reschedules no polls.
     */
    public void setTerminalId(String mid){
    	mTerminalId = mid;
    }
    /**
     * Parses the forwarded message as JSON and reads its integer "type". Type 1 queues a status
     * poll after 1 s, and types 4 and 5 queue a line-status poll. arg1 is set equal to what to
     * mark the message as pushed, so the handler polls even in the background. Other types are
     * ignored.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	try{
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
               
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                Logger.e(TAG,"extras >>>>>>>>>>>>>>>>>>>"+extras);
                Logger.e(TAG,"messge >>>>>>>>>>>>>>>>>>>" + messge);
                // Empty or null messages are skipped, and any JSON error falls into the catch
                // below.
                if (!TextUtils.isEmpty(messge)) {
                    JSONObject obj = new JSONObject(messge);
                    int
					type = JSONUtil.getIntValue(obj, "type");
                    Message message = null;
                	switch (type) {
					case 1:
	                	message = mServiceHandler.obtainMessage(22, 22,0);
	            		mServiceHandler.sendMessageDelayed(message,1000);
						break;
					case 4:
						message = mServiceHandler.obtainMessage(23, 23,0);
	                	mServiceHandler.sendMessageDelayed(message,1000);
						break;
					case 5:
						message = mServiceHandler.obtainMessage(23, 23,0);
	            		mServiceHandler.sendMessageDelayed(message,1000);
						break;
					}
                   
                }
            }
        	}catch (Exception e) {
				Logger.e(TAG,"Exception >>>>>>>>>>>>>>>>>>>" + e);
        	}
           
        }
    }
}
