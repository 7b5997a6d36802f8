/*
 * Small helpers that change a view's visibility, alpha, height and margins through its layout
 * parameters.
 */
package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ViewLayoutUtil {
	public static void setViewVisibility(View view, int visibility) {
		ViewUtils.setVisibility(view, visibility);
	}

	public static void setViewAlpha(View view, int alpha) {
		ViewUtils.setAlpha(view, alpha);
	}

	public static void setHeightRatio(View view, float value) {
		// Inside a ConstraintLayout a value strictly between 0 and 1 becomes a share of the
		// parent's height, so 0.4 gives 40%; any other value is a pixel height truncated to int,
		// so 120.7 gives 120.
		if(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams && value > 0 && value < 1) {
			// Height as a fraction of the parent
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
			params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
			params.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
			params.matchConstraintPercentHeight = value;
		} else {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = (int) value;
			view.setLayoutParams(params);
		}
	}

	public static void setMargins(View view, int margin, int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(!(params instanceof ViewGroup.MarginLayoutParams)) return;
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// A positive margin sets all four sides; otherwise only positive per-side values replace
		// the current ones, so 0 keeps a side as it is.
		if(margin > 0) {
			marginParams.setMargins(margin, margin, margin, margin);
		} else {
			if(topMargin > 0) {
				marginParams.topMargin = topMargin;
			}
			if(bottomMargin > 0) {
				marginParams.bottomMargin = bottomMargin;
			}
			if(leftMargin > 0) {
				marginParams.leftMargin = leftMargin;
			}
			if(rightMargin > 0) {
				marginParams.rightMargin = rightMargin;
			}
		}
		// Setting the params again makes the view lay out with the new margins.
		view.setLayoutParams(marginParams);
	}
}
