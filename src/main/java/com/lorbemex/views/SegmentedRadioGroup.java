/*
 * Radio group that gives each of its first six children, inflated from XML, its own background
 * drawable once inflation finishes. The layout must declare at least six children, because
 * getChildAt returns null for a missing index and the call on it would fail.
 */
package com.lorbemex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.ppyum.Hisee2.R;

public class SegmentedRadioGroup extends RadioGroup
{

	public SegmentedRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		super.getChildAt(0).setBackgroundResource(R.drawable.cha_auto);
		super.getChildAt(1).setBackgroundResource(R.drawable.cha_1);
		super.getChildAt(2).setBackgroundResource(R.drawable.cha_4);
		super.getChildAt(3).setBackgroundResource(R.drawable.cha_8);
		super.getChildAt(4).setBackgroundResource(R.drawable.cha_16);
		super.getChildAt(5).setBackgroundResource(R.drawable.cha_32);
	}
}
