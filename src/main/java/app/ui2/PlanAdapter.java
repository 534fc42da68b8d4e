/*
 * Binds PlanItem objects to grid cells showing a title, an image, a week number and a weekday.
 * Cells come from the layout passed to the constructor and are reused through a ViewHolder kept in
 * the view's tag, so each bind rewrites all four child views.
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

public class PlanAdapter extends ArrayAdapter<PlanItem> {
    /**
     * Static and shared by all instances; each constructor call replaces it.
     */
    private static LayoutInflater inflater;

    private int layoutResource;
    private ArrayList<PlanItem> items = new ArrayList<>();

    public PlanAdapter(Context context, int textViewResourceId, ArrayList<PlanItem> objects) {
        super(context, textViewResourceId, objects);
        layoutResource = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.title   = convertView.findViewById(R.id.gridPlanItemText);
            holder.image = convertView.findViewById(R.id.gridPlanItemImage);
            holder.weekDay = convertView.findViewById(R.id.gridPlanItemWeekDay);
            holder.weekNumber = convertView.findViewById(R.id.gridPlanItemWeekNumber);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions index the list passed to the constructor, which is also the ArrayAdapter's
        // backing list.
        PlanItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // A hidden item shows no image.
        if (!item.isImageHidden()) {
            holder.image.setImageBitmap(item.getImage());
        } else {
            // Clearing the bitmap is needed because a recycled cell would otherwise keep the image
            // of the item it showed before.
            holder.image.setImageBitmap(null);
        }
        holder.weekNumber.setText(item.getWeekNumber());
        holder.weekDay.setText(item.getWeekDay());
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
        TextView weekDay;
        TextView weekNumber;
    }
}
