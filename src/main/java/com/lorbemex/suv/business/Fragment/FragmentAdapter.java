/*
 * Pages through a fixed list of fragments supplied by the caller, one page per entry, and makes
 * the pager rebuild every page whenever the data set changes.
 */
package com.lorbemex.suv.business.Fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter{

	private ArrayList<Fragment> fragments;
	public FragmentAdapter(FragmentManager fm,ArrayList<Fragment> fmgs) {
		super(fm);
		this.fragments = fmgs;
	}
	public int getCount() {
		
		return fragments.size();
	}
	public Fragment getItem(final int position) {
		
		return fragments.get(position);
	}
	
    @Override
    public int getItemPosition(Object object) {
       // POSITION_NONE marks every page as gone, so notifyDataSetChanged destroys all pages and
       // recreates them.
       return POSITION_NONE;//每次需要刷新
    }



}
