// Stand-in for the WeChat open SDK's factory. WeChat pay is billing, so the API it makes answers
// unpaid: registerApp succeeds, sendReq logs the request, pays nothing and returns false.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

	private static final String TAG = "IWXAPI";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i(TAG, "sendReq: " + req.getClass().getSimpleName() + " not sent, unpaid");
				return false;
			}
		};
	}
}
