/*
 * Common base for the training-screen tabs; onCreate only calls Fragment's own.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class TrainingScreenBaseTabFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
