/*
 * Pager adapter whose pages are built by reflection from a list of FragmentItem entries, each
 * holding a fragment class, a title, an optional id and arguments. updateData replaces the list
 * without notifying the pager, so notifyDataSetChanged is needed for the pager to see the change.
 */
package com.lantalix.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BasePagerAdapter extends FragmentStatePagerAdapter {

    private List<FragmentItem> mData;

    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
        mData = new ArrayList<FragmentItem>();
    }

    /**
     * Returns the first index with the given id, or -1 if none matches. Items built with the
     * two-argument constructor all have id -1.
     */
    public int getPosition(int id) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Fragment getItem(int position) {
        FragmentItem data = mData.get(position);
        Fragment frag = null;
        // Create new fragment.
        try {
            // newInstance needs a public no-argument constructor. If it fails, the stack trace is
            // printed and null is returned.
            frag = (Fragment) data.klass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Set arguments for fragment.
        if (frag != null) {
            // Supplying a fresh Bundle when none was given means every created fragment gets
            // non-null arguments.
            Bundle args = (data.arguments != null) ? data.arguments : new Bundle();
            frag.setArguments(args);
        }

        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mData.get(position).title;
    }

    public void updateData(List<FragmentItem> data) {
        mData.clear();
        // The elements are copied into the adapter's own list, so later edits to the passed list
        // do not reach the adapter.
        mData.addAll(data);
    }

    /**
     * Define item of list fragment.
     */
    public static class FragmentItem {

        Class<?> klass;
        int id = -1;
        String title;
        Bundle arguments;

        public FragmentItem(int id, Class<?> klass, String title, Bundle arguments) {
            this.id = id;
            this.klass = klass;
            this.title = title;
            this.arguments = arguments;
        }

        public FragmentItem(Class<?> klass, String title) {
            this.klass = klass;
            this.title = title;
        }

    }

}
