/*
 * Shows one text row per entry of the given list. Only the row at POSITION_CACHE also gets text on
 * its right: the cache size passed in at construction. Every other row's right text is set to
 * empty, which also wipes the size from a recycled view.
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

/**
 * 个人中心列表: 每行一项 personal_center_array, 清除缓存一行 (第 4 行) 右侧显示缓存大小
 */
public class PersonalCenterAdapter extends BaseAdapter {

	/**
	 * Zero-based, so this is the fourth row. Reordering the menu entries needs this index changed
	 * with them.
	 */
	private static final int POSITION_CACHE = 3;

	private Context mContext = null;
	private List<String> data = null;
	/**
	 * Fixed when the adapter is built. Showing a new size after clearing the cache needs a new
	 * adapter or a way to set this field.
	 */
	private String cacheSize;

	public PersonalCenterAdapter(Context mContext, List<String> data, String cacheSize) {
		super();
		this.mContext = mContext;
		this.data = data;
		this.cacheSize = cacheSize;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_1, null);
		}
		((TextView) convertView.findViewById(R.id.text_item_left)).setText(data.get(position));
		((TextView) convertView.findViewById(R.id.text_item_right)).setText(position == POSITION_CACHE ? cacheSize : "");
		return convertView;
	}
}
