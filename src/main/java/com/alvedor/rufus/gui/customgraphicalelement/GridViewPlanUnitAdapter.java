/*
 * Binds a list of GridItemPlanWorkout objects to grid cells, inflating the given layout only when
 * no recycled view is offered and caching its four child views in a holder stored as the view's
 * tag. Each getView call fills the title, image, week number and week day from the item at that
 * position, clearing the image when the item asks to hide it.
 */
package com.alvedor.rufus.gui.customgraphicalelement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvedor.rufus.R;

import java.util.ArrayList;

public class GridViewPlanUnitAdapter extends ArrayAdapter<GridItemPlanWorkout> {
    private ArrayList<GridItemPlanWorkout> data = new ArrayList<GridItemPlanWorkout>();
    /**
     * Static, so it is shared by every adapter instance and each constructor call replaces it.
     */
    private static LayoutInflater mInflater;
    private int layoutResourceId;

    public GridViewPlanUnitAdapter(Context context, int layoutResourceId,
                                   ArrayList<GridItemPlanWorkout> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderPlanUnit holder = null;

        if (row == null) {
            // Passing the parent with attach set to false gives the row layout params from the
            // grid without adding it, since the grid attaches rows itself.
            row = mInflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolderPlanUnit();
            holder.imageTitle = (TextView) row.findViewById(R.id.gridPlanItemText);
            holder.image = (ImageView) row.findViewById(R.id.gridPlanItemImage);
            holder.weekDay = (TextView) row.findViewById(R.id.gridPlanItemWeekDay);
            holder.weekNumber = (TextView) row.findViewById(R.id.gridPlanItemWeekNumber);
            row.setTag(holder);
        }
        else
            holder = (ViewHolderPlanUnit)row.getTag();

        // Reads the same list handed to the superclass, so items added or removed through
        // ArrayAdapter show up here as well.
        GridItemPlanWorkout item = (GridItemPlanWorkout) data.get(position);
        holder.imageTitle.setText(item.getFileName());
        // A recycled row still holds the previous item's bitmap, so the hidden case must clear it
        // explicitly rather than leave it untouched.
        if (!item.getHideImage())
            holder.image.setImageBitmap(item.getImage());
        else
            holder.image.setImageDrawable(null);
        holder.weekNumber.setText(item.getWeekNumber());
        holder.weekDay.setText(item.getWeekDay());
        return row;
    }

    static class ViewHolderPlanUnit {
        TextView imageTitle;
        ImageView image;
        TextView weekNumber;
        TextView weekDay;
    }
}
