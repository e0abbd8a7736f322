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
 * List rows of Home_BusinessTrip's trip requests: apply day, type, start time and approver.
 * Keys read from each map: "applyTime", "typeName", "startTime", "approveName".
 */
public class BusinessTripAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, so changes to it need notifyDataSetChanged to be
     * redrawn.
     */
    private List<Map<String, Object>> mList;
    private LayoutInflater mInflater;

    public BusinessTripAdapter(Context context, List<Map<String, Object>> mlist) {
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
        // Ids are just positions and do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.overtime_list_item, null);
            holder = new ViewHolder();
            holder.applyTime = (TextView) convertView.findViewById(R.id.applyTime);
            holder.typeName = (TextView) convertView.findViewById(R.id.typeName);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.approveName = (TextView) convertView.findViewById(R.id.approveName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every key must be present and non-null, and "applyTime" must have at least 10
        // characters, or this throws. Only its first 10 characters (the day) are shown.
        // "startTime" is shown in the row's date view.
        holder.applyTime.setText(mList.get(position).get("applyTime").toString().substring(0,10));
        holder.typeName.setText(mList.get(position).get("typeName").toString());
        holder.date.setText(mList.get(position).get("startTime").toString());
        holder.approveName.setText(mList.get(position).get("approveName").toString());

        // Even rows are white and odd rows light grey. Both branches set a background because a
        // recycled view keeps its old one.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.white);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        return convertView;
    }


    public class ViewHolder {
        public TextView applyTime;
        public TextView typeName;
        public TextView date;
        public TextView approveName;
    }
}
