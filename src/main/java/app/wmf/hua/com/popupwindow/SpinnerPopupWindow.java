package app.wmf.hua.com.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import app.wmf.hua.com.timmycloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drop-down list shown under a label, used in place of a Spinner. Each row shows its map's "name"
 * value; a click hands the whole map of that row to the AdapterItemClick. The caller sets the
 * width, shows it and dismisses it.
 */
public class SpinnerPopupWindow extends PopupWindow {
    private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mAdapter;
    private AdapterItemClick mItemClick;

    public SpinnerPopupWindow(Context context, AdapterItemClick itemClick) {
        super(context);
        this.mItemClick = itemClick;

        ListView listView = new ListView(context);
        listView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        // The adapter keeps mList by reference, so addData and removeData only need to notify it.
        mAdapter = new SimpleAdapter(context, mList, R.layout.spinner_style,
                new String[]{"name"}, new int[]{android.R.id.text1});
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at click time, so setItemClick can replace it at any time.
                if (mItemClick != null) {
                    mItemClick.itemClick(mList.get(position));
                }
            }
        });

        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets a touch outside the list dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void addData(Map<String, Object> map) {
        mList.add(map);
        mAdapter.notifyDataSetChanged();
    }

    public void removeData() {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void setItemClick(AdapterItemClick itemClick) {
        this.mItemClick = itemClick;
    }
}
