/*
 * Base for the app's screens: each subclass supplies a layout id plus initView and initData, which
 * onCreate calls in that order after setContentView. onCreate first sends the user to
 * WelcomeActivity in a fresh task when ClientService.service is null, except on the welcome and
 * gesture screens themselves. onStart routes to login after a notification id is set, or to
 * gesture verification when the app returns from the background with a gesture lock stored. Each
 * window focus change reapplies immersive full-screen flags on KitKat and later.
 */
package com.norneza.wxy_smartcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.norneza.wxy_smartcontrol.receivers.MyReceiver;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.ui.GestureVerifyActivity;
import com.norneza.wxy_smartcontrol.ui.LoginActivity;
import com.norneza.wxy_smartcontrol.ui.RegistActivity;
import com.norneza.wxy_smartcontrol.ui.ResetPasswordActivity;
import com.norneza.wxy_smartcontrol.ui.WelcomeActivity;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;

/**
 * Activity基类
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "BaseActivity";
    /**
     * Set to this activity in onCreate; null before that.
     */
    Context mContext=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        mContext=this;
        // 再重启之后检测是否有ClientService服务
        Class<? extends BaseActivity> chidlActivity = getClass();
        Logger.e(TAG,"chidlActivity:"+chidlActivity);
        Logger.e(TAG,"WelcomeActivity.class:"+ WelcomeActivity.class);
        // Without these exclusions WelcomeActivity would relaunch itself on every create, and the
        // gesture screen could not open while the service is down.
        if (!chidlActivity.equals(WelcomeActivity.class) && !chidlActivity.equals(GestureVerifyActivity.class)
                && ClientService.service == null) {

            Intent intent=new Intent(this, WelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, and
            // initView/initData are skipped, so no screen keeps running without the service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        } else {
            initView();
            initData();
        }
    }

    @Override
    protected void onStart() {

        // A nonzero MyReceiver.notifactionId sends the user to LoginActivity in a cleared task;
        // resetting it to 0 makes that jump happen once.
        if (MyReceiver.notifactionId != 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            MyReceiver.notifactionId = 0;
        } else {
            // Checked before super.onStart, which is where the platform reports this start to
            // MyLifecycleHandler, so the count excludes this activity: false means no other
            // activity was started, as when the app comes back from the background.
            boolean applicationVisible = MyLifecycleHandler.isApplicationVisible();

            if (!applicationVisible) {
                boolean misOpen = (Boolean) SharepreferenceUtil.getParam(this, "key_gesture_screen", false);
                String mPassword = (String) SharepreferenceUtil.getParam(this, "key_password", "");
                // The lock applies only when the gesture switch is on and a password is stored;
                // the login, register and reset-password screens are exempt.
                if (misOpen && !TextUtils.isEmpty(mPassword)) {
                    Class<? extends BaseActivity> chidlActivity = getClass();
                    if (!chidlActivity.equals(LoginActivity.class) && !chidlActivity.equals(RegistActivity.class)
                            && !chidlActivity.equals(ResetPasswordActivity.class)) {
                        Intent intent = new Intent(this, GestureVerifyActivity.class);
                        intent.putExtra("key_int", 0);

                        startActivity(intent);
                    }
                }
            }
        }
        super.onStart();
    }

    /**
     * 初始化组件
     */
    protected abstract void initView() ;

    /**
     * 初始化数据
     */

     protected abstract void initData() ;

    /**
     * Empty default, so subclasses override it only if they handle clicks.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * 设置布局Id
     *
     */
    protected abstract int getLayoutResId();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {

        super.finish();
    }

    /**
     * 封装跳转界面方法
     */
    protected void mStartActivity(Class<?> clazz) {

        startActivity(new Intent().setClass(this, clazz));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain or loss so the immersive flags stay set on this window.
        NavigationBarStatusBar(this, hasFocus);
    }

    /**
     * Hides the status and navigation bars and lays content out beneath them; sticky immersion
     * lets a swipe show the bars for a moment.
     */
    @SuppressLint("InlinedApi")
    private void NavigationBarStatusBar(Activity activity, boolean hasFocus) {
        // KitKat is the first SDK level with IMMERSIVE_STICKY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }



}
