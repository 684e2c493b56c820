package com.norneza.wxy_smartcontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.Utils;

/**
 * 网络状态变化: hands the connection state to ClientService, which registers this receiver.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// ClientService.service must already be set when a broadcast arrives. The state is queried
		// afresh each time, not taken from the intent.
		ClientService.service.setNetWorkState(Utils.isNetworkConnected(context));
	}
}
