/*
 * Feeds a two-level list in which each group is one header string and each child is one entry
 * under it. Groups and children are parallel lists kept by reference, so group i shows groups[i]
 * with children[i] under it. Both view methods reuse the recycled view when there is one and only
 * replace its text. Children are selectable so that child clicks reach the list's listener.
 */
package com.norneza.wxy_smartcontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

import java.util.List;

/**
 * 品牌列表: 首字母为组, 该字母下的品牌为子项; groups 和 children 按下标一一对应
 */
public class BrandInfoExpandableAdapter extends BaseExpandableListAdapter {

	private Context mContext = null;
	private List<String> groups = null;
	/**
	 * children.get(i) holds the entries for groups.get(i). Both lists need the same length, or a
	 * group past the end of children throws IndexOutOfBoundsException.
	 */
	private List<List<String>> children = null;

	public BrandInfoExpandableAdapter(Context mContext, List<String> groups, List<List<String>> children) {
		super();
		this.mContext = mContext;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose child list is empty reports 0 and expands to nothing. A null child list
		// throws here.
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is only the index inside its group, so the first child of every group has id 0.
		// Ids are therefore not unique across groups, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they change whenever the lists change and cannot be reported as
		// stable.
		return false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_group_textview, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.lTextView);
		textView.setText(groups.get(groupPosition));
		return convertView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_textview, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.textview);
		textView.setText(children.get(groupPosition).get(childPosition));
		return convertView;
	}

	/**
	 * 子项要能点击, 选择品牌靠子项点击
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
