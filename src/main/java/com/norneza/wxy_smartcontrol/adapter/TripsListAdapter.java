/*
 * Binds a list of trip records, each a JSONObject held as Object, to item_trips rows showing start
 * and end address, start and end time, and total distance. Rows are recycled through a ViewHolder
 * stored in the view's tag, so findViewById runs only when a row is first inflated.
 */
package com.norneza.wxy_smartcontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;

import java.util.List;

import org.json.JSONObject;

public class TripsListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<Object> data = null;

    /**
     * The list is kept by reference, not copied, so changes to it appear only after
     * notifyDataSetChanged.
     */
    public TripsListAdapter(Context mContext, List<Object> data) {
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
        // The position doubles as the id, so ids do not stay with a record when the list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so layout_* attributes on the item root are not applied;
            // the lint warning is suppressed above.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_trips, null);
            holder.mTextStartAddress = (TextView) convertView.findViewById(R.id.text_item_start_address);
            holder.mTextStartTime = (TextView) convertView.findViewById(R.id.text_item_start_time);
            holder.mTextEndAddress = (TextView) convertView.findViewById(R.id.text_item_end_address);
            holder.mTextEndTime = (TextView) convertView.findViewById(R.id.text_item_end_time);
            holder.mTextTotalDistance = (TextView) convertView.findViewById(R.id.text_total_distance);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder set when it was inflated; every field is rewritten
            // below so no value from the previous row remains.
            holder = (ViewHolder) convertView.getTag();
        }
        // Each element must be a JSONObject, or this cast throws ClassCastException.
        JSONObject object = (JSONObject) data.get(position);
        String startTime = JSONUtil.getStringValue(object, "startTime");
        // Empty values and strings ending in "null" show as blank: "null" becomes "" while "12.5"
        // is shown as is; the same rule is applied to every field below.
        holder.mTextStartTime.setText(TextUtils.isEmpty(startTime) || startTime.endsWith("null") ? "" : startTime);
        // Keys are looked up exactly as spelled here, including "startAdress" and "endAdress".
        String startAddress = JSONUtil.getStringValue(object, "startAdress");
        holder.mTextStartAddress.setText(TextUtils.isEmpty(startAddress) || startAddress.endsWith("null") ? "" : startAddress);
        String endTime = JSONUtil.getStringValue(object, "endTime");
        holder.mTextEndTime.setText(TextUtils.isEmpty(endTime) || endTime.endsWith("null") ? "" : endTime);
        String endAddress = JSONUtil.getStringValue(object, "endAdress");
        holder.mTextEndAddress.setText(TextUtils.isEmpty(endAddress) || endAddress.endsWith("null") ? "" : endAddress);
        String totalKm = JSONUtil.getStringValue(object, "totalKm");
        holder.mTextTotalDistance.setText(TextUtils.isEmpty(totalKm) || totalKm.endsWith("null") ? "" : totalKm);
        return convertView;
    }

    /**
     * Caches the five TextViews of one row.
     */
    static class ViewHolder {
        TextView mTextStartAddress;
        TextView mTextStartTime;
        TextView mTextEndAddress;
        TextView mTextEndTime;
        TextView mTextTotalDistance;
    }
}
