/*
 * A LinearLayout subclass that reads an animation duration from its XML attributes when inflated
 * and loads a fade animation. Its listener sets the panel to GONE once an animation it is attached
 * to ends. A nested SavedState carries a single int through a Parcel, presumably for view state
 * saving.
 */
package com.welronor.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	static class SavedState extends View.BaseSavedState
	{
		/**
		 * The Parcelable framework uses this creator to rebuild SavedState instances, delegating
		 * to the private Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
		{
			@Override
			public final Object createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}

			@Override
			public final Object[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		int savedValue;

		private SavedState(Parcel parcel)
		{
			super(parcel);
			// This must be read after the superclass state and in the same order that
			// writeToParcel writes it.
			savedValue = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			super.writeToParcel(parcel, i);
			parcel.writeInt(savedValue);
		}
	}


	/**
	 * This default of 300 is overwritten in the constructor, with 300 kept as the fallback.
	 */
	private int animationDuration = 300;
	private boolean animating = false;
	Animation.AnimationListener animationListener;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);

		// Hides the panel once the animation has finished
		animationListener = new Animation.AnimationListener()
		{
			@Override
			public final void onAnimationEnd(Animation animation)
			{
				// The value 8 is View.GONE, so the finished panel also stops taking layout space.
				setVisibility(8);
			}

			@Override
			public final void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public final void onAnimationStart(Animation animation)
			{
			}
		};

		TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.SlidingPanel, 0, 0);
		// Index 0 is the first attribute of the SlidingPanel styleable; 300 applies when the
		// layout omits it.
		animationDuration = typedarray.getInt(0, 300);
		// The TypedArray is pooled and must be recycled once the values are read.
		typedarray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}
