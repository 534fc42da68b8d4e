/*
 * add keeps one PreferenceTextWatcher per key: it merges an incoming entry into the existing one
 * with the same key and reports whether anything changed, and appends only when the key is new.
 */
package app.ui2;

import com.alvedor.rufus.gui.customgraphicalelement.PreferenceTextWatcher;

import java.util.ArrayList;

public class ParameterList extends ArrayList<PreferenceTextWatcher>
{
    @Override
    public boolean add(PreferenceTextWatcher newParameter) {
        int existingIndex = indexOfName(newParameter.getKey());
        if (existingIndex >= 0) {
            boolean change = false;

            // When the incoming original value differs from the stored one, the stored entry's
            // original value is replaced and the add reports a change.
            if (!get(existingIndex).getOriginalValue().equals(newParameter.getOriginalValue())) {
                get(existingIndex).setOriginalValue(newParameter.getValue());
                change = true;
            }
            // Overwrite current value only if we don't have any modified value inside.
            if (!get(existingIndex).isChanged() && !get(existingIndex).getValue().equals(newParameter.getValue())) {
                get(existingIndex).setValue(newParameter.getValue());
                change = true;
            } else {
                // An edited entry whose value now matches the incoming one has its changed mark
                // cleared, since the edit and the new value agree.
                if (get(existingIndex).isChanged() && get(existingIndex).getValue().equals(newParameter.getValue())) {
                    get(existingIndex).setChanged(false);
                    change = true;
                }
            }
            return change;
        } else {
            return super.add(newParameter);
        }
    }

    /**
     * Linear search by key; returns the first match or -1 when absent, so its cost grows with list
     * size.
     */
    public int indexOfName(String name) {
        for(int loop = 0; loop < size(); loop++) {
            if (get(loop).getKey().equals(name)) {
                return loop;
            }
        }
        return -1;
  }

}
