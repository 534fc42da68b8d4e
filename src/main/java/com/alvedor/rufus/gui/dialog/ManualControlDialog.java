/*
 * Empty dialog fragment whose only member is a log tag named after ControlPanelFragment.
 */
package com.alvedor.rufus.gui.dialog;

import androidx.fragment.app.DialogFragment;

import controlpanel.ControlPanelFragment;

public class ManualControlDialog extends DialogFragment
{
    private final String TAG = ControlPanelFragment.class.getSimpleName();
}
