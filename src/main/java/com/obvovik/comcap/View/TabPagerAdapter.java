/*
 * Supplies two pager pages from a fragment array and can swap a page's fragment on demand.
 * getItemPosition reports every item as changed, so a data set change makes the pager instantiate
 * its pages again. instantiateItem then replaces the cached fragment for any page whose reload
 * flag is set.
 */
package com.obvovik.comcap.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;
    private FragmentManager fragmentManager;
    /**
     * One flag per page; a true flag is consumed by the next instantiateItem for that page.
     */
    boolean[] reloadFlags = new boolean[]{false, false};

    public TabPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
        this.fragmentManager = fm;
    }


    @Override
    public Fragment getItem(int position) {
        // Wraps positions with modulo, so with a two-element array position 3 maps to index 1.
        return fragments[position % fragments.length];
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every item as changed and re-instantiate it on each
        // data set change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        String tag = fragment.getTag();

        // A pending reload swaps the cached fragment for the current one under the same tag
        if (reloadFlags[position % reloadFlags.length]) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.remove(fragment);

            fragment = fragments[position % fragments.length];
            // Adding under the old tag lets the next lookup by that tag find the new fragment.
            transaction.add(container.getId(), fragment, tag);
            transaction.attach(fragment);

            transaction.commit();
            reloadFlags[position % reloadFlags.length] = false;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the length of reloadFlags.
        return 2;
    }

}
