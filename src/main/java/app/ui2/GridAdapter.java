/*
 * Binds a list of FileEntry objects to grid cells, each showing the entry's title text and bitmap.
 * Cells are inflated from the layout given to the constructor and reused through a ViewHolder
 * stored as the view's tag.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvedor.rufus.R;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<FileEntry> {
    /**
     * Static, so every adapter shares one inflater, replaced by whichever constructor ran last.
     */
    private static LayoutInflater inflater;

    private int layoutResource;
    private ArrayList<FileEntry> items = new ArrayList<>();

    public GridAdapter(Context context, int textViewResourceId, ArrayList<FileEntry> objects) {
        super(context, textViewResourceId, objects);
        layoutResource = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Only a new cell is inflated and has its two child views looked up; a recycled cell
        // reuses the holder from its tag, skipping findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.label   = convertView.findViewById(R.id.gridItemText);
            holder.icon = convertView.findViewById(R.id.gridItemImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileEntry item = items.get(position);
        holder.label.setText(item.getTitle());
        holder.icon.setImageBitmap(item.getImage());
        return convertView;
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
    }
}
