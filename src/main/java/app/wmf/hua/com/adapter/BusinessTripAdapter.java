package app.wmf.hua.com.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * List rows of Home_BusinessTrip's trip requests: the same columns and keys as VacateAdapter.
 */
public class BusinessTripAdapter extends VacateAdapter {

    public BusinessTripAdapter(Context context, List<Map<String, Object>> mlist) {
        super(context, mlist);
    }
}
