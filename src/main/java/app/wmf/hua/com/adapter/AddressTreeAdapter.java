/*
 * Draws each row of a tree list, treating nodes with negative ids as groups and all other nodes as
 * people whose name field holds a JSON object. getConvertView inflates a row on first use or
 * reuses a recycled one, caching its three views in a ViewHolder stored as the view's tag. The
 * sign of the node id then decides which icon is shown and how the label text is taken from the
 * node.
 */
package app.wmf.hua.com.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.wmf.hua.com.timmycloud.R;

import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeListViewAdapter;

import java.util.List;

import org.json.JSONObject;

public class AddressTreeAdapter<T> extends TreeListViewAdapter<T>
{

    /**
     * Passes the list view, data and initial expand depth straight to the tree base class, which
     * may throw the two declared reflection-related exceptions.
     */
    public AddressTreeAdapter(ListView mTree, Context context,
                              List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException
    {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(Node node, int position, View convertView,
                               ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.address_list_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.id_treenode_icon);
            viewHolder.people=(ImageView)convertView.findViewById(R.id.id_people_icon);
            viewHolder.label = (TextView) convertView
                    .findViewById(R.id.id_treenode_label);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // Group rows hide the person icon. Leaf groups use INVISIBLE rather than GONE, so the
        // arrow keeps its space and labels stay aligned with expandable groups.
        if(node.getId()<0)
        {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.people.setVisibility(View.GONE);
            if (node.isLeaf())
            {
                viewHolder.icon.setVisibility(View.INVISIBLE);
            } else
            {
                viewHolder.icon.setVisibility(View.VISIBLE);
            }
            viewHolder.label.setText(node.getName());
        }
        else
        {
            // Person rows parse the node name as JSON and show its "username" value. If parsing
            // fails or the key is missing, the label keeps the fallback "XX".
            viewHolder.icon.setVisibility(View.INVISIBLE);
            viewHolder.people.setVisibility(View.VISIBLE);
            String usernameString="XX";
            try
            {
                JSONObject data=new JSONObject(node.getName());
                usernameString=data.getString("username");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            viewHolder.label.setText(usernameString);
        }

        // The arrow image follows the expand state on every bind, so a recycled row never keeps
        // the previous node's arrow.
        if (node.isExpand())
        {
            viewHolder.icon.setImageResource(R.mipmap.tree_ex);
        } else
        {
            viewHolder.icon
                    .setImageResource(R.mipmap.tree_ec);
        }

        return convertView;
    }

    private final class ViewHolder
    {
        ImageView icon;
        ImageView people;
        TextView label;
    }

}
