/*
 * Feeds a ListView one row per map of the caller's list. getView inflates outwork_list_item only
 * when no recycled row is given, keeps its four TextViews in a ViewHolder set as the row's tag,
 * then copies the map's values in and sets a striped background. The list is held by reference, so
 * the caller changes it and then calls notifyDataSetChanged for the rows to follow.
 */
package app.wmf.hua.com.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.wmf.hua.com.timmycloud.R;

import java.util.List;
import java.util.Map;

/**
 * List rows of Home_Outwork's field sign-ins: day (MM-dd), time, address and remark.
 * Keys read from each map: "date", "time", "name", "remark".
 */
public class OutworkAdapter extends BaseAdapter {

    /**
     * Not copied; getCount, getItem and getView read it on each call.
     */
    private List<Map<String, Object>> mList;
    private LayoutInflater mInflater;

    public OutworkAdapter(Context context, List<Map<String, Object>> mlist) {
        this.mList = mlist;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row's place in the list, not its data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.outwork_list_item, null);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.remark = (TextView) convertView.findViewById(R.id.remark);
            // The tag carries the holder, so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every key must be present and non-null, or this throws.
        holder.date.setText(mList.get(position).get("date").toString());
        holder.time.setText(mList.get(position).get("time").toString());
        holder.name.setText(mList.get(position).get("name").toString());
        holder.remark.setText(mList.get(position).get("remark").toString());

        // Both branches set a background because a recycled row keeps its old one: position 0 is
        // white, 1 is #F5F5F5, 2 is white again.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.white);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        return convertView;
    }


    public class ViewHolder {
        public TextView date;
        public TextView time;
        public TextView name;
        public TextView remark;
    }
}
