package com.alvedor.rufus.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Declares only a log tag and adds nothing to DialogFragment.
 */
public class ManualControlDialog extends DialogFragment
{
    private final String TAG = ControlPanelDialog.class.getSimpleName();
}
