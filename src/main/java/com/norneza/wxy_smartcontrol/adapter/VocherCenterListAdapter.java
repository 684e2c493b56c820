/*
 * Shows plan offers from a list of string maps as item_voucher_center rows with name, flow in M
 * and price in 元, highlighting the row at the selected position. setSeclection only stores that
 * position, so the highlight moves on the next getView, for example after notifyDataSetChanged.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.norneza.wxy_smartcontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;

import java.util.List;
import java.util.Map;

public class VocherCenterListAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "VehicleDetailsAdapter";
    private Context mContext;
    private List<Map<String, String>> data;
    /**
     * -1 means no row is selected, since positions start at 0.
     */
    private int clickTemp = -1;

    public VocherCenterListAdapter(Context mContext, List<Map<String, String>> data) {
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
        ViewHolder holder = null;
        if (convertView == null) {
                holder = new ViewHolder();
                // The item root is cast to RelativeLayout and kept in the holder, so its
                // background can be recolored when the row is reused.
                holder.mLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.item_voucher_center, null);
                holder.mTextName = (TextView) holder.mLayout.findViewById(R.id.text_time);
                holder.mTextFlow = (TextView) holder.mLayout.findViewById(R.id.text_wifi);
                holder.mTextPrice = (TextView) holder.mLayout.findViewById(R.id.text_price);
                convertView=holder.mLayout;

                convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is set in both branches because a recycled row keeps the color of the row
        // it last showed.
        if (clickTemp == position) {
            holder.mLayout.setBackgroundResource(R.color.item_blue);
        } else {
            holder.mLayout.setBackgroundResource(R.color.white);
        }
        Map<String,String> map=data.get(position);
        holder.mTextName.setText(map.get("comboName"));
        // The map values are shown with fixed units appended, e.g. flow "500" becomes "500M" and
        // price "30" becomes "30元".
        holder.mTextFlow.setText(map.get("flow")+"M");
        holder.mTextPrice.setText(map.get("price")+"元");

        return convertView;
    }

    public void setSeclection(int position) {
        clickTemp = position;
    }

    static class ViewHolder {
        TextView mTextName;
        TextView mTextFlow;
        TextView mTextPrice;
        RelativeLayout mLayout;
    }
}
