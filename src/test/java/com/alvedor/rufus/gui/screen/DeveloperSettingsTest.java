package com.alvedor.rufus.gui.screen;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;

import activities.GuestLogin;
import device.StandInDevice;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class DeveloperSettingsTest {
    private static final String KEY = "config.motorcontroller.maxVelocityKmh";

    @Test
    public void refreshReadsEveryParameterAndApplySetsTheEditedOneWithinTheMachinesLimits() {
        GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE));
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listViewParameters);
        settings.findViewById(R.id.buttonRefresh).performClick();
        assertTrue(StandInDevice.idleUntil(() -> shownKeys(list).equals(rufus.parameterKeys())));

        // above the machine's upper limit (25): refused, the old value stays
        EditText edit = row(list, KEY).findViewById(R.id.textParameterEdit);
        int sets = rufus.count(CommandID.RUFUS_SET_PARAMETER);
        edit.requestFocus();
        edit.setText("30");
        settings.findViewById(R.id.buttonApply).performClick();
        assertTrue(StandInDevice.idleUntil(() -> rufus.count(CommandID.RUFUS_SET_PARAMETER) > sets));
        assertEquals("16.0", rufus.parameter(KEY));

        edit = row(list, KEY).findViewById(R.id.textParameterEdit);
        edit.requestFocus();
        edit.setText("18.5");
        settings.findViewById(R.id.buttonApply).performClick();
        assertTrue(StandInDevice.idleUntil(() -> "18.5".equals(rufus.parameter(KEY))));

        settings.findViewById(R.id.buttonRefresh).performClick();
        assertTrue(StandInDevice.idleUntil(() -> "18.5".equals(((TextView) row(list, KEY).findViewById(R.id.textParameterCurrentValue)).getText().toString())));
    }

    private static Set<String> shownKeys(ListView list) {
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textParameterName);
            if (name != null) {
                keys.add(name.getText().toString());
            }
        }
        return keys;
    }

    private static View row(ListView list, String key) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textParameterName);
            if (name != null && name.getText().toString().equals(key)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(key + " not shown");
    }
}
