/*
 * Personal center screen: a header with the stored "key_id" value and a list built from the
 * personal_center_array resource, shown together with the current cache size. Row taps are
 * dispatched by position to a version hint, two info screens, a cache-clearing dialog and a logout
 * dialog. Clearing the cache posts message 0 one second later, which rebuilds the adapter with a
 * fixed "0.0KB" size. Logging out notifies the server, drops the stored credentials and restarts
 * at the login screen.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.adapter.PersonalCenterAdapter;
import com.norneza.wxy_smartcontrol.service.ClientService;
import com.norneza.wxy_smartcontrol.utils.DataCleanManager;
import com.norneza.wxy_smartcontrol.utils.SharepreferenceUtil;
import com.norneza.wxy_smartcontrol.utils.Utils;
import com.norneza.wxy_smartcontrol.view.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private Context mContext;
	private PersonalCenterAdapter mAdapter;
	private List<String> data = null;
	private ClientService clientService;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://清除缓存回调
				// The size is not measured again here; the zero label stands for the clearing done
				// a second earlier.
				mAdapter = new PersonalCenterAdapter(mContext, data,"0.0KB");
				mListView.setAdapter(mAdapter);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that it is already set for whatever setup the super
		// call triggers.
		mContext = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_personal_center;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
	
		LinearLayout mBtnBack = (LinearLayout) findViewById(R.id.btn_back);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(this);

		LayoutInflater.from(mContext);

		TextView textHead = (TextView) findViewById(R.id.text_headview);
		String ID = (String) SharepreferenceUtil.getParam(mContext, "key_id", "");
		textHead.setText(ID);
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		
	}


	@Override
	protected void initData() {
		try {
			data = getData();
			//统计缓存
			File file = new File(getCacheDir().getPath());
			// The size is measured over the directory returned by getCacheDir; any exception in
			// this setup is caught and printed.
			String cacheSize = DataCleanManager.getCacheSize(file);

			mAdapter = new PersonalCenterAdapter(mContext, data, cacheSize);
			mListView.setAdapter(mAdapter);
			clientService = ClientService.service;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private List<String> getData() {
		List<String> list = new ArrayList<String>();

		String[] stringArray = getResources().getStringArray(R.array.personal_center_array);

		for (int i = 0; i < stringArray.length; i++) {
			list.add(stringArray[i]);
		}

		return list;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// Positions follow the order of personal_center_array; a position above 4 matches no case
		// and does nothing.
		switch (pos) {
		case 0:// 当前版本
			showVersionDialog();
			break;
		case 1:// 关于我们
			mStartActivity(AboutUsActivity.class);
			break;
		case 2:// 关于问题
			mStartActivity(AboutProblemActivity.class);
			break;
		case 3:// 清除缓存
			showCacheDialog();
			break;
		case 4:// 退出
			showLogOutDialog();
			break;
		}
	}

	public void  showVersionDialog() {
		String versionName=  Utils.getAppVersionName(mContext);
		DialogHelper.createHint(this, "当前版本", versionName,R.string.txt_sure, "#FFFFFF");		
	}

	//退出登录
	public void showLogOutDialog() {

		DialogHelper.createDialog(this, "退出登录", "是否退出?", R.string.txt_sure, R.string.txt_cancel, "#FFFFFF", "#FFFFFF", new DialogHelper.OnResponseListener() {

			@Override
			public void onSure() {
				
				//发送消息服务器注销
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("appId", clientService.getAppID());
				paramMap.put("token", clientService.getToken());
				
				// The logout request is sent before appId and token are set to null, because its
				// parameters are read from clientService at this point.
				clientService.sendRequest(mHandler, 4,paramMap, "/user/loginout");
				
				SharepreferenceUtil.setParam(mContext, "key_password", "");
				clientService.setAppID(null);
				clientService.setToken(null);
				
				// 回到登录页
				startActivity(new Intent(mContext,LoginActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK));
				
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	//清除缓存
	private void showCacheDialog() {

		DialogHelper.createDialog(this, "清除缓存", "是否清除?", R.string.txt_sure, R.string.txt_cancel, "#FFFFFF", "#FFFFFF", new DialogHelper.OnResponseListener() {

			@Override
			public void onSure() {
				DataCleanManager.cleanInternalCache(getApplicationContext());
				
				// The list is redrawn one second after the clearing call returns, through message
				// 0.
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
