/*
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio. The constructor reads mode
 * flags, an ancestor id and two ratios from styled attributes. onMeasure may first cap the
 * available content size by that ancestor's size times the ratios. It then picks one of three
 * scaling paths, or falls back to the normal ImageView measurement.
 */
package com.welronor.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of attribute index 0 enables this flag and bit 2 enables the next one, so a value of 3
	 * turns on both.
	 */
	private final boolean widthRatioEnabled;
	private final boolean heightRatioEnabled;
	/**
	 * -1 means no ancestor cap is applied.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The indices 0 to 3 below are positions in the AspectRatioImageView styleable array, so
		// they depend on its attribute order.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		widthRatioEnabled = ((a.getInt(0, 0) & 1) == 1);
		heightRatioEnabled = ((a.getInt(0, 0) & 2) == 2);
		ratioParentId = a.getResourceId(2, -1);
		// Both ratios default to 1, and a cap is computed only when at least one of them differs
		// from 1.
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// calculate max allowed width and height
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent viewParent = getParent();
			while (viewParent != null) {
				View parent = (View)viewParent;
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();

					if (params != null) {
						double maxWidth;
						double maxHeight;
						// Only an explicit pixel size is positive; match_parent and wrap_content
						// are negative, so the measured size is used instead. Example: measured
						// width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
						if (params.width > 0) {
							maxWidth = params.width;
						}
						else {
							maxWidth = parent.getMeasuredWidth();
						}
						maxWidth *= widthRatio;
						maxWidth -= paddingWidth;

						if (params.height > 0) {
							maxHeight = params.height;
						}
						else {
							maxHeight = parent.getMeasuredHeight();
						}
						maxHeight *= heightRatio;
						maxHeight -= paddingHeight;

						// A zero or negative cap is ignored, so the spec size stays.
						if (maxWidth > 0 && viewWidth > maxWidth) {
							viewWidth = maxWidth;
						}
						if (maxHeight > 0 && viewHeight > maxHeight) {
							viewHeight = maxHeight;
						}
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}

				viewParent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthRatioEnabled && heightRatioEnabled) {
				// scale both dimensions
					double originalWidth = drawable.getIntrinsicWidth();
					double originalHeight = drawable.getIntrinsicHeight();

					if (originalWidth > 0 && originalHeight > 0) {
						// The smaller scale keeps the image inside both limits. Example: a 200x100
						// drawable in 600x400 content gives scales 3 and 4; 3 wins, giving 600x300
						// plus padding, with +0.5 rounding.
						final double sizeMultiplier = Math.min(Math.abs(viewWidth / originalWidth), Math.abs(viewHeight / originalHeight));
						super.onMeasure(
								MeasureSpec.makeMeasureSpec((int)(originalWidth * sizeMultiplier + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int)(originalHeight * sizeMultiplier + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
						return;
					}

				// Drawables without an intrinsic size report -1, so they take the plain
				// measurement.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The width spec is kept and the height is derived from it. Example: content width 300
			// and a 200x100 drawable give a height of 150 plus padding.
			if (widthRatioEnabled) {
				// scale height to image aspect ratio
					double originalWidth = drawable.getIntrinsicWidth();

					if (originalWidth > 0) {
						double originalHeight = drawable.getIntrinsicHeight();
						super.onMeasure(widthMeasureSpec,
								MeasureSpec.makeMeasureSpec((int)(viewWidth * originalHeight / originalWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
						return;
					}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// The height spec is kept and the width is derived from it. Example: content height
			// 200 and a 100x50 drawable give a width of 400 plus padding.
			if (heightRatioEnabled) {
				// scale width to image aspect ratio
					double originalHeight = drawable.getIntrinsicHeight();

					if (originalHeight > 0) {
						double originalWidth = drawable.getIntrinsicWidth();
						super.onMeasure(MeasureSpec.makeMeasureSpec((int)(viewHeight * originalWidth / originalHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
								heightMeasureSpec);
						return;
					}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// don't scale, let original widthMeasureSpec & heightMeasureSpec control the sizes
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// With no drawable, no aspect ratio exists, so the specs pass through unchanged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
