/*
 * Holds a serializable pair of an integer index and a float value; getIndex returns the index
 * widened to float.
 */
package app.data;

import java.io.Serializable;

public class Sample implements Serializable {
    private int index;
    private float value;

    public Sample(int index, float value) {
        this.index = index;
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public float getIndex() {
        return index;
    }
}
