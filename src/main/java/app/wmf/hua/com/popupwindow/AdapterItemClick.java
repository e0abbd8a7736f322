/*
 * Callback that receives the map behind a clicked list item.
 */
package app.wmf.hua.com.popupwindow;

import java.util.Map;

public interface AdapterItemClick {
    void itemClick(Map<String,Object> item);
}
