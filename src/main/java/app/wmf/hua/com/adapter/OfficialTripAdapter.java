package app.wmf.hua.com.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * List rows of Home_OfficialTrip's official trip requests: the same columns and keys as VacateAdapter.
 */
public class OfficialTripAdapter extends VacateAdapter {

    public OfficialTripAdapter(Context context, List<Map<String, Object>> mlist) {
        super(context, mlist);
    }
}
