/*
 * Lets a signed-in user change the account password. The old password is checked against the one
 * saved locally, then the new one is validated. Both are sent as MD5 digests, with the session
 * appId and token, to /user/mdpwd. A successful reply clears the saved password and shows a dialog
 * whose confirm button logs out, drops the session from ClientService and restarts the task at
 * LoginActivity.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.Logger;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;
import com.norneza.wxy_smartcontrol.view.DialogHelper;

import java.util.HashMap;
import java.util.Map;

public class ModificationPasswordActivity extends BaseActivity {
	private static final String TAG = "ModificationPasswordActivity";
    private Context mContext;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private Button mBtnMDPassword;
    private ClientService clientService;
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

        public void handleMessage(Message msg){

            switch(msg.what){
                //修改密码
                case 6:
                    // Re-enabled on every reply so the user can retry after a failure.
                    mBtnMDPassword.setEnabled(true);
                    if(msg.what == msg.arg1){
                    	// The saved password no longer matches the server, so it is cleared before
                    	// the user is asked to sign in again.
                    	SharepreferenceUtil.setParam(mContext, "key_password", "");
                    	showLogOutDialog();
                    }else{
                        String msgString = (String) msg.obj;
                        clientService.showMsg("修改密码失败 :"+msgString);
                    }
                    break;
             }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modification_password;
    }
    @Override
    protected void initView() {
        LinearLayout mBtnBack = (LinearLayout)findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        // 旧密码
        mEditOldPassword = (EditText)findViewById(R.id.text_old_password);
        // 新密码
        mEditNewPassword = (EditText)findViewById(R.id.text_new_password);

        // 修改密码
        mBtnMDPassword = (Button)findViewById(R.id.btn_password_modification);
        mBtnMDPassword.setOnClickListener(this);


    }

    @Override
    protected void initData() {
        clientService = ClientService.service;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // 返回
            case R.id.btn_back:
                finish();
                break;
            // 修改密码
            case R.id.btn_password_modification:
                String mEditOldString = mEditOldPassword.getText().toString();
                String mEditNewString = mEditNewPassword.getText().toString();
                int newlength = mEditNewString.length();
                
                // The old password is compared with the plain value LoginActivity saved in
                // key_password, without a server round-trip.
                String passwordString = (String) SharepreferenceUtil.getParam(mContext, "key_password", "");
                // Checks run in order: old password matches the saved one, new differs from old,
                // new length is 6 to 16. For example, saved abc123 with old abc123 and new abc123
                // fails the second check, while new abc12 fails the third.
                if (!mEditOldString.equals(passwordString)) {
                	clientService.showMsg("旧密码输入不正确");
                    return;
				} else if (mEditOldString.equals(mEditNewString)) {
					clientService.showMsg("旧密码不能与新密码相同");
                    return;
				} else if (newlength < 6 || newlength > 16) {
            		clientService.showMsg("新密码格式不正确");
                    return;
				} else {
					// Disabled until the reply to code 6 arrives, preventing duplicate
					// submissions.
					mBtnMDPassword.setEnabled(false);
	                Map<String, String> paramMap = new HashMap<String, String>();
	                paramMap.put("appId", clientService.getAppID());
	                paramMap.put("oldPassWord", Utils.MD5(mEditOldString));
	                paramMap.put("passWord", Utils.MD5(mEditNewString));
	                paramMap.put("token", clientService.getToken());
	                Logger.e(TAG, "APPID  >>>>>"+clientService.getAppID());
	                clientService.sendRequest(mHandler, 6, paramMap, "/user/mdpwd");//修改密码
                }
                break;
        }
    }
    /**
     * 弹出密码修改成功的提示
     */
    public void showLogOutDialog() {
    	DialogHelper.createHint(this, "密码修改成功", "请重新登录",
    			R.string.txt_sure, new DialogHelper.OnResponseSureListener() {
    				// 确认点击事件
    				@Override
    				public void onSure() {
    					// The logout request is fired without waiting; the session is cleared
    					// locally at once and the task is restarted at the login screen.
    					Map<String, String> paramMap = new HashMap<String, String>();
    	    			paramMap.put("appId", clientService.getAppID());
    	    			paramMap.put("token", clientService.getToken());
    	    			clientService.sendRequest(mHandler, 4, paramMap, "/user/loginout");//退出登录
    	    			SharepreferenceUtil.setParam(mContext, "key_password", "");
    					clientService.setAppID(null);
    					clientService.setToken(null);
    					startActivity(new Intent(mContext, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
    				}
    			});
    }
}
