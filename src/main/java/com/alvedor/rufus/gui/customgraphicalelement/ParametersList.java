/*
 * Keeps ParameterItem entries unique by key: add merges an incoming item into an existing entry
 * with the same key instead of appending it. The original value is always taken from the incoming
 * item, the current value only while the user has not modified it, and a modified entry whose
 * value now equals the incoming one is marked unmodified again. add returns true only when the
 * list or an entry changed.
 */
package com.alvedor.rufus.gui.customgraphicalelement;

import java.util.ArrayList;

public class ParametersList extends ArrayList<ParameterItem>{
    private static final long serialVersionUID = 2026092422313837494L;

    @Override
    public boolean add(ParameterItem newItem) {
        //search for parameter with same key
        int index = findIndexByKey(newItem.getKey());
        boolean flagChanged = false;
        if (index >= 0) {
            //search if original value was changed
            if (!get(index).getOriginalValue().equals(newItem.getOriginalValue())) {
                get(index).setOriginalValue(newItem.getOriginalValue());
                flagChanged = true;
            }
            //search if actual value was modified by user
            if (!get(index).wasModified() &&
                    !get(index).getValue().equals(newItem.getValue())) {
                get(index).setValue(newItem.getValue());
                flagChanged = true;
            } else if (get(index).wasModified() &&
                    get(index).getValue().equals(newItem.getValue())) {
                get(index).setModified(false);
                flagChanged = true;
            }
        } else {
            // ArrayList.add always returns true, so a new key always counts as a change.
            flagChanged = super.add(newItem);
        }
        return flagChanged;
    }

    public ParametersList() {
        super();
    }

    /**
     * Linear scan that returns the index of the first entry whose key equals searchKey, or -1 when
     * none matches or the list is empty.
     */
    public int findIndexByKey(String searchKey){
        int i = 0;
        int targetIndex = -1;
        while (i<size()){
            if (get(i).getKey().equals(searchKey)){
                targetIndex = i;
                break;
            }
            i++;
        }
        return targetIndex;
    }

    /**
     * Builds one "key:\tvalue" line per entry, ending with a newline; an empty list yields an
     * empty string.
     */
    public String printList(){
        String str = "";
        int i = 0;
        while (i<size()){
            str += get(i).getKey() + ":\t" + get(i).getValue() + "\n";
            i++;
        }
        return str;
    }
}
