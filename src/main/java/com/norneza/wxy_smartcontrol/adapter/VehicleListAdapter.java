/*
 * Binds vehicle records, each a JSONObject, to item_vehicle_list rows: a default-vehicle marker,
 * an owner badge, a registered or unregistered label and the car number text. Field names are read
 * from the string array array_device_info by index, so the order of that array decides which JSON
 * fields each row shows. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.norneza.wxy_smartcontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norneza.wxy_smartcontrol.R;
import com.norneza.wxy_smartcontrol.utils.JSONUtil;

import java.util.List;

import org.json.JSONObject;

public class VehicleListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<Object> data = null;
    private String[] devideInfoArrs = null;

    public VehicleListAdapter(Context mContext, List<Object> data) {
        super();
        this.mContext = mContext;
        this.data = data;
        // Loaded once per adapter; indexes 4, 6, 7 and 10 are used, so the array needs at least 11
        // entries or getView throws ArrayIndexOutOfBoundsException.
        devideInfoArrs = mContext.getResources().getStringArray(R.array.array_device_info);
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vehicle_list, null);
            holder.mImgIsdefalut = (ImageView) convertView.findViewById(R.id.img_item_default_vehicle);
            holder.mImgIsowner = (ImageView) convertView.findViewById(R.id.img_item_isOwner);
            holder.mTextIsregist = (TextView) convertView.findViewById(R.id.text_item_isregist);
            holder.mTextCarNumber = (TextView) convertView.findViewById(R.id.text_item_car_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each element must be a JSONObject, or this cast throws ClassCastException.
        JSONObject object = (JSONObject) data.get(position);
        int isDefault = JSONUtil.getIntValue(object, devideInfoArrs[7]);
        int isOwner = JSONUtil.getIntValue(object, devideInfoArrs[10]);
        String bindTime = JSONUtil.getStringValue(object, devideInfoArrs[4]);
        String carNumber = JSONUtil.getStringValue(object, devideInfoArrs[6]);
        // INVISIBLE keeps the marker's space, so rows stay aligned whether or not it shows; only a
        // value of 1 shows it.
        holder.mImgIsdefalut.setVisibility(isDefault == 1 ? View.VISIBLE : View.INVISIBLE);
        // isOwner 0 selects img_car_owner; any other value, such as 1, selects img_car_un_owner.
        holder.mImgIsowner.setBackgroundResource(isOwner == 0 ? R.drawable.img_car_owner : R.drawable.img_car_un_owner);
        // Any non-empty bind time counts as registered.
        holder.mTextIsregist.setText(TextUtils.isEmpty(bindTime) ? R.string.text_car_unregist : R.string.text_car_regist);
        holder.mTextCarNumber.setText(TextUtils.isEmpty(carNumber) ? "" : carNumber);
        return convertView;
    }

    /**
     * Caches the two images and two labels of one row.
     */
    static class ViewHolder {
        ImageView mImgIsdefalut;
        ImageView mImgIsowner;

        TextView mTextIsregist;
        TextView mTextCarNumber;

    }
}
