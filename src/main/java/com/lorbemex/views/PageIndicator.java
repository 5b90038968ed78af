/*
 * Shows a row of page dots centred in its width. addDots adds image views drawn with the first
 * drawable, selectDot draws the chosen index with the second and every other dot with the first,
 * and onLayout gives each dot a left margin so the row is centred with 10 pixels between dots
 * before the normal LinearLayout layout runs.
 */
package com.lorbemex.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class PageIndicator extends LinearLayout
{
	private Context context;
	/**
	 * Two drawable resources: index 0 for unselected dots, index 1 for the selected one.
	 */
	private int[] dotDrawables;

	public PageIndicator(final Context context, final int[] dotDrawables)
	{
		super(context);
		this.dotDrawables = dotDrawables;
		this.context = context;
	}


	public final void addDots(final int count)
	{
		for (int index = 0; index < count; ++index)
		{
			final ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(dotDrawables[0]);
			this.addView(imageView);
		}
	}


	/**
	 * selected must be a valid child index; otherwise getChildAt returns null and the last call
	 * fails.
	 */
	public final void selectDot(final int selected)
	{
		for (int index = 0; index < this.getChildCount(); ++index)
		{
			final View dot = this.getChildAt(index);
			if (index != selected)
			{
				dot.setBackgroundResource(dotDrawables[0]);
			}
		}
		this.getChildAt(selected).setBackgroundResource(dotDrawables[1]);

	}


	@Override
	protected final void onLayout(final boolean arg0, final int arg1, final int arg2, final int arg3, final int arg4)
	{
		final int totalSize = this.getMeasuredWidth();
		int childSize = 0;
		for (int index = 0; index < this.getChildCount(); ++index)
		{
			childSize += this.getChildAt(index).getMeasuredWidth();
		}
		// Example: width 300 with three 20-pixel dots gives a first margin of (300 - 60 - 2*10)/2
		// = 110, then 10 and 10.
		final SpaceForMargin spaceForMargin = new SpaceForMargin(totalSize, childSize);

		for (int index = 0; index < this.getChildCount(); ++index)
		{
			final View child = getChildAt(index);
			final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
			layoutParams.leftMargin = spaceForMargin.getNext();
			child.setLayoutParams(layoutParams);
		}
		// Margins are set before super.onLayout so that the LinearLayout positions the dots with
		// them.
		super.onLayout(arg0, arg1, arg2, arg3, arg4);
	}

	/**
	 * This class is for calculating margins.
	 *
	 */
	class SpaceForMargin
	{
		private int totalSize;
		private int childSize;
		private int margin;
		private int count;

		/**
		 * @param totalSize Width available for the children and their margins
		 * @param totalChildSize Summed width of the children
		 */
		public SpaceForMargin(final int totalSize, final int totalChildSize)
		{
			this.totalSize = totalSize;
			childSize = totalChildSize;
			margin = 10;
			count = 0;
		}


		/**
		 * Returns the left margin for the next child in order; count records how many were handed
		 * out, which is why onLayout builds a new instance on each pass.
		 */
		public int getNext()
		{
			int left;
			if (count == 0)
			{
				// the first child takes the margin that centres the whole row
				left = (totalSize - childSize - ((getChildCount() - 1) * margin)) / 2;
			}
			else
			{
				left = margin;
			}
			++count;
			return left;
		}
	}
}
