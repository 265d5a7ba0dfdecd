package com.obvovik.comcap.View;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;
import android.support.v4.a.t;
import android.view.ViewGroup;

/**
 * Pager adapter over exactly two fragment slots with per-slot reload flags.
 */
public class TabPagerAdapter extends r {
    private i[] fragments;
    private n fragmentManager;
    boolean[] reloadFlags = new boolean[]{false, false};

    public TabPagerAdapter(n fm, i[] fragments) {
        super(fm);
        this.fragments = fragments;
        this.fragmentManager = fm;
    }


    @Override
    public i a(int position) {
        // Position is wrapped by array length, so positions beyond the array map back onto it.
        i fragment = fragments[position % fragments.length];
        return fragments[position % fragments.length];
    }

    @Override
    public int a(Object object) {
        // -2 is POSITION_NONE, so the pager treats every item as changed and re-instantiates it on
        // each data set change.
        return -2;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        i fragment = (i) super.a(container, position);
        String tag = fragment.b();

        // A pending reload swaps the cached fragment for the current one under the same tag
        if (reloadFlags[position % reloadFlags.length]) {
            t transaction = this.fragmentManager.a();
            transaction.a(fragment);

            fragment = fragments[position % fragments.length];
            transaction.a(container.getId(), fragment, tag);
            transaction.c(fragment);

            transaction.c();
            reloadFlags[position % reloadFlags.length] = false;
        }

        return fragment;
    }

    @Override
    public int b() {
        // Fixed at 2 to match reloadFlags, whatever the array length.
        return 2;
    }

}
