package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.location.LocationManager;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TestReportActivity;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void grant() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void guestLoginShowsTheEightTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.usercustomerIdEditText)).setText("guest");
        login.findViewById(R.id.buttonLogin).performClick();
        for (int i = 0; i < 100 && login.isShowing(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        TabLayout tabs = a.findViewById(R.id.tabsBar);
        ViewPager pager = a.findViewById(R.id.tabsViewpager);
        assertEquals(8, tabs.getTabCount());
        for (int i = 0; i < 8; i++) {
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
        }
    }

    @Test
    public void testReportListsItsSuitesAndCloses() {
        Intent report = new Intent(RuntimeEnvironment.getApplication(), TestReportActivity.class).putExtra("TEST_REPORT_DATA",
                "{\"test_suites\":[{\"name\":\"Brakes\",\"was_successful\":false,\"test_cases\":[]}]}");
        TestReportActivity a = Robolectric.buildActivity(TestReportActivity.class, report).setup().get();
        ExpandableListView list = a.findViewById(R.id.testReportResultsList);
        View suite = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Brakes", ((TextView) suite.findViewById(R.id.testSuiteName)).getText().toString());
        assertFalse(a.isFinishing());
        report.putExtra("TEST_REPORT_DATA", "{}");
        assertTrue(Robolectric.buildActivity(TestReportActivity.class, report).setup().get().isFinishing());
    }
}
