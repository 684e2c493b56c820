/*
 * Backs a list of authorization records. Each row reuses a recycled view when one is given,
 * otherwise it inflates the item layout. It then reads the row's JSONObject and shows the bound
 * phone number on the left and the bind time on the right. The list is kept by reference, so the
 * caller owns it and any change shows on the next redraw.
 */
package com.norneza.wxy_smartcontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 授权列表: 每行一个 /device/authbindlist 的 binds 对象, 显示被授权的手机号和授权时间
 */
public class AuthorizationListAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * Every element must be an org.json JSONObject, because getView casts it without checking.
	 */
	private List<Object> data = null;

	public AuthorizationListAdapter(Context mContext, List<Object> data) {
		super();
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_authorization_info, null);
		}
		// A non-JSONObject element throws ClassCastException here. A missing or JSON-null key
		// becomes null text through JSONUtil.getStringValue, not an exception.
		JSONObject object = (JSONObject) data.get(position);
		((TextView) convertView.findViewById(R.id.text_left)).setText(JSONUtil.getStringValue(object, "bindUserPhone"));
		((TextView) convertView.findViewById(R.id.text_right)).setText(JSONUtil.getStringValue(object, "bindTime"));
		return convertView;
	}
}
