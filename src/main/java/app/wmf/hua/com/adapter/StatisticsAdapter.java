/*
 * Turns the caller's list of maps into ListView rows: getView inflates statistics_list_item only
 * for a new row, caches the number, staffName and state views in a ViewHolder on the row's tag,
 * writes the map values at that position into them, and sets an alternating background. The list
 * is held by reference and read on every call, so the caller notifies the adapter after changing
 * it.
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
 * List rows of Statistics_Activity's month, one staff member a row: row number, staff name and
 * state text.
 * Keys read from each map: "number", "staffName", "state".
 */
public class StatisticsAdapter extends BaseAdapter {

    private List<Map<String, Object>> mList;
    private LayoutInflater mInflater;

    public StatisticsAdapter(Context context, List<Map<String, Object>> mlist) {
        this.mList = mlist;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the map itself as stored in the list.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.statistics_list_item, null);
            holder = new ViewHolder();
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.staffName = (TextView) convertView.findViewById(R.id.staffName);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every key must be present and non-null, or this throws.
        holder.number.setText(mList.get(position).get("number").toString());
        holder.staffName.setText(mList.get(position).get("staffName").toString());
        holder.state.setText(mList.get(position).get("state").toString());

        // Even rows are white and odd rows #F5F5F5, so row 3 is grey; both branches set a
        // background, so a reused view loses its last stripe.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.white);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        return convertView;
    }


    public class ViewHolder {
        public TextView number;
        public TextView staffName;
        public TextView state;
    }
}
