// Stand-in for the iFlytek cloud speech SDK's synthesizer set-up listener.
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
