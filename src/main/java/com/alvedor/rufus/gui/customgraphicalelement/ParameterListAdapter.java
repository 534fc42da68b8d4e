/*
 * Shows each ParameterItem of a ParametersList as a row with its key, original value and an
 * editable current value. The item itself is set as the edit field's focus listener, so edits
 * reach the item through that listener rather than through the adapter. getItem and getItemId both
 * return the position, not the item.
 */
package com.alvedor.rufus.gui.customgraphicalelement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvedor.rufus.R;

public class ParameterListAdapter extends BaseAdapter {
    private static LayoutInflater mInflater;
    private ParametersList mParamList;
    private static final String TAG = "ParameterListAdapter";

    public ParameterListAdapter(Context context, ParametersList paramList) {
        mParamList = paramList;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mParamList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled rows are reused as is; only new rows are inflated, with no parent.
        if (convertView == null)
            vi = mInflater.inflate(R.layout.parameterslist_item, null);

        ParameterItem par = (ParameterItem) mParamList.get(position);
        TextView parName = (TextView)vi.findViewById(R.id.textParameterName);
        final TextView parCurVal = (TextView)vi.findViewById(R.id.textParameterCurrentValue);
        EditText parEdit = (EditText)vi.findViewById(R.id.textParameterEdit);
        // Set on every bind, so a recycled row's field reports to the item now shown and not to
        // the one it showed before.
        parEdit.setOnFocusChangeListener(par);

        parName.setText(par.getKey());
        parCurVal.setText(par.getOriginalValue());
        // Overwrites any text left in a recycled field by the previous item.
        parEdit.setText(par.getValue());
        return vi;
    }
}
