// Stand-in for the iFlytek cloud speech SDK's set-up call: there is no speech cloud here, so it only
// keeps the parameters it was given.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility(params);
	}

	public String getParams() {
		return params;
	}
}
