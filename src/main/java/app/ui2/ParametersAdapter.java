/*
 * Feeds a ParameterList to a list view, one row per parameter showing its key, its original value
 * and an editable field holding the current value. Each bind registers the parameter as the
 * field's focus-change listener.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.customgraphicalelement.PreferenceTextWatcher;

public class ParametersAdapter extends BaseAdapter
{
    private static LayoutInflater inflater = null;
    private ParameterList parameters;

    public ParametersAdapter(Context context, ParameterList parameters) {
        this.parameters = parameters;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return parameters.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the parameter; callers needing the parameter read it
        // from the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.parameterslist_item, null);
        }
        PreferenceTextWatcher parameter = parameters.get(position);

        TextView name = view.findViewById(R.id.textParameterName);
        TextView value = view.findViewById(R.id.textParameterCurrentValue);
        EditText editText = view.findViewById(R.id.textParameterEdit);
        // Set on every bind, so a recycled row's field reports focus changes to the parameter now
        // shown there rather than the one it showed before.
        editText.setOnFocusChangeListener(parameter);

        name.setText(parameter.getKey());
        value.setText(parameter.getOriginalValue());
        editText.setText(parameter.getValue());

        return view;
    }
}
