package com.garronia.menulayout;

import android.support.v4.app.Fragment;

import com.garronia.fragment.DashboardPortalMenuItemFragment;
import com.garronia.model.ThemeSpecTab;

import java.util.List;

/**
 * Main menu for the DASHBOARD_PORTAL theme: the same screen as DashboardMenuLayoutActivity, with
 * the portal's pages.
 */
public class DashboardPortalMenuLayoutActivity extends DashboardMenuLayoutActivity {

    @Override
    protected Fragment newPage(List<ThemeSpecTab> tabs, int page) {
        // The slicing, pager and indicator come from the parent class. Only the page fragment
        // differs.
        return DashboardPortalMenuItemFragment.newInstance(tabs, page);
    }
}
