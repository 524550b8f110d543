/*
 * Gives the pager one BookPageFragment per position, built from the position alone; the page count
 * is the value last passed to setPositionCount, and 0 until then.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.viewer.push.turning.fragment.BookPageFragment;

public class BookPagerAdapter extends FragmentStatePagerAdapter 
{
	private int positionCount;
	
	public void setPositionCount(int posCount)
	{
		this.positionCount = posCount;
	}
	
	public BookPagerAdapter(FragmentManager fm) 
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		BookPageFragment pageFragment = BookPageFragment.newInstance(position);
		return pageFragment;
	}

	@Override
	public int getCount() 
	{
		return positionCount;
	}

}
