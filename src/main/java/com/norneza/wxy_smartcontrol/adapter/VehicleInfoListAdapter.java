/*
 * Lists items for a series or model screen. Each element is a map, and each row shows the String
 * stored under "key_string" in the reused or newly inflated item view.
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

import java.util.List;
import java.util.Map;

/**
 * 车系 / 车型列表: 每行显示 map 里 "key_string" 的文字
 */
public class VehicleInfoListAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<Map<String, Object>> data = null;

	public VehicleInfoListAdapter(Context mContext, List<Map<String, Object>> data) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vehicle_info, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.text_left);
		// The value must be a String or null. Any other type throws ClassCastException, and a
		// missing key leaves the row empty.
		textView.setText((String) data.get(position).get("key_string"));
		return convertView;
	}
}
