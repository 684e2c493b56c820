/*
 * Side menu that opens one of three sections and then closes itself. Tapping the arrow or the
 * outer layout only closes it.
 */
package com.norneza.wxy_smartcontrol.ui;

import android.view.View;

import com.norneza.wxy_smartcontrol.BaseActivity;
import com.norneza.wxy_smartcontrol.R;

/**
 * 侧边栏
 */
public class NavigationBarActivity extends BaseActivity {

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_navigation_bar;
	}

	@Override
	protected void initView() {
		
		findViewById(R.id.ralative_layout).setOnClickListener(this);
		findViewById(R.id.img_arrow).setOnClickListener(this);
		findViewById(R.id.layout_vehicle_management).setOnClickListener(this);
		findViewById(R.id.layout_store).setOnClickListener(this);
		findViewById(R.id.layout_service).setOnClickListener(this);
		findViewById(R.id.layout_personal_center).setOnClickListener(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		// Each section case starts its activity before calling finish(), so the new screen
		// replaces this menu instead of returning to it on back.
		switch (v.getId()) {
		
		case R.id.img_arrow:
		case R.id.ralative_layout:
			finish();
			break;
		case R.id.layout_vehicle_management:
			
			//车辆管理
			mStartActivity(VehicleManageActivity.class);
			finish();
			break;

		case R.id.layout_service:
			
			//服务
			mStartActivity(ServiceActivity.class);
			finish();
			break;

		case R.id.layout_personal_center:
			
			//个人中心
			mStartActivity(PersonalCenterActivity.class);
			finish();
			break;
		}
	}
}
