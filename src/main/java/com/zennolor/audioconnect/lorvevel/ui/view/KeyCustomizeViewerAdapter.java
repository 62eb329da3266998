/*
 * Feeds a pager two fixed tabs, general operation and phone, with titles read from string
 * resources when it is built. Position 0 and 1 map both to a title in tabTitles and to a new
 * fragment in getItem.
 */
package com.zennolor.audioconnect.lorvevel.ui.view;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.KeyCustomizeGeneralOperationFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.KeyCustomizePhoneFragment;

public class KeyCustomizeViewerAdapter  extends FragmentPagerAdapter {
    private CharSequence[] tabTitles;
    private Context context;


    public KeyCustomizeViewerAdapter(FragmentManager fm, Context context){
        super(fm);
        this.context = context;
        // Title order must match the cases in getItem, since both are indexed by the same
        // position.
        tabTitles = new CharSequence[]{
                this.context.getResources().getString(R.string.tab_title_general_operation),
                this.context.getResources().getString(R.string.tab_title_phone)
        };
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for positions without an existing fragment, so each
        // call builds a new instance.
        switch (position) {
            case 0:
                return new KeyCustomizeGeneralOperationFragment();
            case 1:
                return new KeyCustomizePhoneFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Tab count follows the title array, so adding a page means adding both a title and a
        // getItem case.
        return tabTitles.length;
    }
}
