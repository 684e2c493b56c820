/*
 * Sets up process-wide services once at application start: the speech utility with its app id, the
 * lifecycle counters, JPush, the shared TTSHelper, and a cached push registration id returned by
 * getRegistrationId.
 */
package com.norneza.wxy_smartcontrol;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.iflytek.cloud.SpeechUtility;
import com.norneza.wxy_smartcontrol.utils.Logger;

public class MyApplication extends Application {

    private final String ID_XUFEI = "YOUR_IFLYTEK_APPID";

    private String registrationId;

    @Override
    public void onCreate() {
        super.onCreate();
        //注意：除了APPID之外，不要替换、增加、删除任何参数
        SpeechUtility.createUtility(this, "appid=" + ID_XUFEI);

        // Registered here, before any activity starts, so MyLifecycleHandler's counters see every
        // start and stop that BaseActivity relies on.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        TTSHelper.getTTSInstance(getApplicationContext());
        registrationId = JPushInterface.getRegistrationID(this);
        Logger.e("1099", "run:--------->registrationId： " + registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
