/*
 * Wraps common view changes so callers can pass null views, ids that may be missing or colours
 * that may be invalid, and then nothing happens. Visibility changes that fade all go through
 * animateVisibility, which decides whether a fade is needed at all and, when hiding, delays the
 * final visibility until the fade has ended. Hex colour strings are first checked with
 * NumberParser.isValidColor and only then turned into ints by ColorUtil, so an invalid string
 * leaves the view untouched. Size helpers and inflation fall back to the process-wide context from
 * TheChurchApp when no context is given.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Null-tolerant view helpers: show/hide (optionally animated), set text and hide when empty,
 * tint views from colour ints or "#hex" palette strings, inflate layouts, convert dp.
 */
public class ViewUtils {

	// ---------------------------------------------------------------------------------------
	// Visibility
	// ---------------------------------------------------------------------------------------

	/** VISIBLE or GONE; a null view is ignored. */
	public static void setVisible(View view, boolean visible) {
		if (view == null) return;
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static void setVisibility(View view, int visibility) {
		if (view == null) return;
		view.setVisibility(visibility);
	}

	/**
	 * Shows the view, or hides it with the given hidden visibility (GONE or INVISIBLE), fading
	 * when animate is set.
	 */
	public static void setVisibility(View view, boolean visible, int hiddenVisibility, boolean animate) {
		if (view == null) return;
		int target = visible ? View.VISIBLE : hiddenVisibility;
		if (animate) {
			animateVisibility(view, target, view.getContext());
		} else {
			// Clearing first ends any fade still running before the new value is set, so a
			// finishing fade-out cannot leave the view in its old state.
			view.clearAnimation();
			view.setVisibility(target);
		}
	}

	/** Shows or hides (GONE) the view with a fade. */
	public static void setViewVisibility(View view, boolean visible, Context context) {
		setViewVisibleAnimated(view, visible, context);
	}

	public static void setViewVisibleAnimated(View view, boolean visible, Context context) {
		if (view == null) return;
		animateVisibility(view, visible ? View.VISIBLE : View.GONE, context);
	}

	public static void setButtonVisibleAnimated(View button, boolean visible, Activity activity) {
		if (button == null) return;
		animateVisibility(button, visible ? View.VISIBLE : View.GONE, activity);
	}

	/** Hides the child with the given id. */
	public static void hide(View parent, int id) {
		if (parent == null) return;
		setVisible(parent.findViewById(id), false);
	}

	/** Makes the view visible, fading it in when animate is set. */
	public static void fadeIn(View view, boolean animate, Context context) {
		if (view == null) return;
		if (animate) {
			// Starting from INVISIBLE makes animateVisibility see a change, so the fade runs even
			// when the view was already shown; the view keeps its layout space meanwhile.
			view.setVisibility(View.INVISIBLE);
			animateVisibility(view, View.VISIBLE, context);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	private static void animateVisibility(final View view, final int target, Context context) {
		// Returns early only when the view is already in the target state and no fade is running;
		// a running fade-out, during which the view is still VISIBLE, does not stop here.
		if (view.getVisibility() == target && view.getAnimation() == null) return;
		if (context == null) context = view.getContext();
		view.clearAnimation();
		boolean show = target == View.VISIBLE;
		// Example: a view fading out stays VISIBLE until the fade ends, so asking for VISIBLE
		// clears the fade and lands here, setting VISIBLE at once; going from INVISIBLE to GONE
		// lands here as well.
		if (show == (view.getVisibility() == View.VISIBLE)) {
			// Already on the requested side (only GONE and INVISIBLE differ): no fade.
			view.setVisibility(target);
			return;
		}
		Animation animation = AnimationUtils.loadAnimation(context,
				show ? android.R.anim.fade_in : android.R.anim.fade_out);
		if (show) {
			// The view must be visible for the fade-in to be drawn, so it is set before the
			// animation starts.
			view.setVisibility(View.VISIBLE);
		} else {
			// When hiding, the view stays VISIBLE while it fades and only takes the target
			// visibility once the fade ends; hiding at once would cut the fade off.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) { }

				@Override
				public void onAnimationEnd(Animation a) {
					view.setVisibility(target);
				}

				@Override
				public void onAnimationRepeat(Animation a) { }
			});
		}
		view.startAnimation(animation);
	}

	// ---------------------------------------------------------------------------------------
	// Alpha
	// ---------------------------------------------------------------------------------------

	/** Alpha given as 0-255. */
	public static void setAlpha(View view, int alpha) {
		if (view == null) return;
		// Clamped to 0-255 and scaled to the 0-1 range View uses: 128 gives about 0.5, 300 gives
		// 1.
		view.setAlpha(Math.max(0, Math.min(255, alpha)) / 255f);
	}

	public static void setViewAlpha(View view, float alpha) {
		if (view == null) return;
		view.setAlpha(alpha);
	}

	// ---------------------------------------------------------------------------------------
	// Text
	// ---------------------------------------------------------------------------------------

	/**
	 * Sets the text of the TextView with the given id inside parent. With hideIfEmpty the view is
	 * hidden (GONE) for empty text and shown otherwise.
	 */
	public static void setText(View parent, int id, String text, boolean hideIfEmpty) {
		if (parent == null) return;
		View v = parent.findViewById(id);
		if (v instanceof TextView) {
			setText((TextView) v, text, hideIfEmpty);
		}
	}

	public static void setText(TextView view, String text, boolean hideIfEmpty) {
		if (view == null) return;
		// Without hideIfEmpty the visibility is left as it was, so a view hidden earlier stays
		// hidden even when text arrives.
		view.setText(text);
		if (hideIfEmpty) {
			view.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
		}
	}

	public static void setTextOrHide(View parent, int id, String text, boolean hideIfEmpty) {
		setText(parent, id, text, hideIfEmpty);
	}

	public static void setViewText(View parent, int id, String text, boolean hideIfEmpty) {
		setText(parent, id, text, hideIfEmpty);
	}

	public static void setChildText(View parent, int id, String text, boolean hideIfEmpty) {
		setText(parent, id, text, hideIfEmpty);
	}

	public static void setTextWithVisibility(TextView view, String text, boolean hideIfEmpty) {
		setText(view, text, hideIfEmpty);
	}

	/** Like setText, with the text read as HTML. */
	public static void setHtmlText(View parent, int id, String html, boolean hideIfEmpty) {
		if (parent == null) return;
		View v = parent.findViewById(id);
		if (!(v instanceof TextView)) return;
		TextView tv = (TextView) v;
		// FROM_HTML_MODE_LEGACY separates block elements with blank lines, the behaviour
		// Html.fromHtml had before API 24.
		tv.setText(html == null ? null : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
		if (hideIfEmpty) {
			// Emptiness is judged on the raw HTML, so markup with no visible text, such as
			// "<p></p>", still shows the view.
			tv.setVisibility(StringUtils.isNotEmpty(html) ? View.VISIBLE : View.GONE);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Colour
	// ---------------------------------------------------------------------------------------

	/** The text colour of the TextView with the given id, from a "#hex" string; invalid colours are ignored. */
	public static void setTextColor(View parent, int id, String hex) {
		if (parent == null || !NumberParser.isValidColor(hex)) return;
		setTextColor(parent, id, ColorUtil.parseColorOrDefault(hex));
	}

	public static void setTextColor(View parent, int id, int color) {
		if (parent == null) return;
		View v = parent.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setTextColor(color);
		}
	}

	public static void setTextColor(TextView view, String hex) {
		if (view == null || !NumberParser.isValidColor(hex)) return;
		view.setTextColor(ColorUtil.parseColorOrDefault(hex));
	}

	/**
	 * Tints what the view shows: the image of an ImageView, the progress of a ProgressBar, the
	 * text and drawables of a TextView, otherwise the background.
	 */
	public static void setTint(View view, int color) {
		if (view == null) return;
		ColorStateList tint = ColorStateList.valueOf(color);
		// Order matters: a SeekBar is a ProgressBar and gets only its progress tinted, not its
		// thumb, and a CheckBox or Button is a TextView and gets text and drawable tint, not a box
		// tint; tintSeekBar and tintCheckBox cover those.
		if (view instanceof ImageView) {
			ImageViewCompat.setImageTintList((ImageView) view, tint);
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			// Both lists are set because a bar may draw either its indeterminate or its progress
			// drawable.
			bar.setIndeterminateTintList(tint);
			bar.setProgressTintList(tint);
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextColor(color);
			TextViewCompat.setCompoundDrawableTintList(tv, tint);
		} else {
			// Any other view has its background tinted, which shows only when it has a background
			// drawable.
			ViewCompat.setBackgroundTintList(view, tint);
		}
	}

	public static void setTintColor(View view, int color) {
		setTint(view, color);
	}

	public static void setTintColor(TextView view, String hex) {
		if (view == null || !NumberParser.isValidColor(hex)) return;
		setTint(view, ColorUtil.parseColorOrDefault(hex));
	}

	public static void setImageTint(ImageView view, int color) {
		if (view == null) return;
		ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
	}

	public static void setBackgroundTint(View view, int color) {
		if (view == null) return;
		ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
	}

	/** Tints the view's background with a "#hex" colour; invalid colours are ignored. */
	public static void tintBackground(View view, String hex) {
		if (view == null || !NumberParser.isValidColor(hex)) return;
		setBackgroundTint(view, ColorUtil.parseColorOrDefault(hex));
	}

	public static void tintText(TextView view, String hex) {
		setTextColor(view, hex);
	}

	public static void tintCheckBox(CheckBox checkBox, int color) {
		if (checkBox == null) return;
		CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
	}

	public static void tintSeekBar(SeekBar seekBar, int color) {
		setProgressColor(seekBar, color);
		setThumbColor(seekBar, color);
	}

	public static void setProgressColor(SeekBar seekBar, int color) {
		if (seekBar == null) return;
		seekBar.setProgressTintList(ColorStateList.valueOf(color));
	}

	public static void setThumbColor(SeekBar seekBar, int color) {
		if (seekBar == null) return;
		seekBar.setThumbTintList(ColorStateList.valueOf(color));
	}

	/** The background colour (views such as KitButton tint their own background drawable). */
	public static void setBackground(View view, int color) {
		if (view == null) return;
		view.setBackgroundColor(color);
	}

	/** The text colour of a button, or of every text view inside a compound button view. */
	public static void setButtonTextColor(View view, int color) {
		// A null view matches neither branch and is skipped; nested groups are walked recursively,
		// so every TextView at any depth changes colour.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setButtonTextColor(group.getChildAt(i), color);
			}
		}
	}

	/** The text and drawable colour of a button. */
	public static void setForegroundColor(View view, int color) {
		if (view == null) return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextColor(color);
			for (Drawable d : tv.getCompoundDrawablesRelative()) {
				// mutate gives this view its own drawable state, so drawables shared with other
				// views from the same resource are not recoloured; SRC_IN keeps each drawable's
				// shape and alpha and replaces its colour.
				if (d != null) d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		} else {
			setTint(view, color);
		}
	}

	/** A clickable view gets the theme's selectable-item background (touch feedback); otherwise none. */
	public static void setClickableAppearance(View view, boolean clickable) {
		if (view == null) return;
		if (clickable) {
			TypedValue value = new TypedValue();
			Context context = view.getContext();
			// resolveAttribute with resolveRefs yields a resource id; when the theme has none, or
			// only a plain colour value, the background is left as it was.
			if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
					&& value.resourceId != 0) {
				view.setBackgroundResource(value.resourceId);
			}
		} else {
			// Removes any background, including one set earlier by setBackground or by the layout.
			view.setBackground(null);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Text size / style
	// ---------------------------------------------------------------------------------------

	public static void setTextAppearance(View view, int styleRes) {
		if (view instanceof TextView) {
			TextViewCompat.setTextAppearance((TextView) view, styleRes);
		}
	}

	/** Text size in sp (as TextView.setTextSize(float)). */
	public static void setTextSize(View parent, int id, float size) {
		if (parent == null) return;
		View v = parent.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setTextSize(size);
		}
	}

	/**
	 * A dimension resource in scaled pixels, the unit TextView.setTextSize(float) takes.
	 */
	public static float getDimension(Context context, int dimenRes) {
		if (context == null) context = TheChurchApp.getAppContext();
		float px = context.getResources().getDimension(dimenRes);
		// scaledDensity includes the font scale, so the pixel size is turned back into sp: a 16sp
		// dimen at scaled density 3.0 reads as 48 px and returns 16, ready for setTextSize.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static float getTextSize(Context context, int dimenRes) {
		return getDimension(context, dimenRes);
	}

	/** A pixel dimension scaled by the user's font scale, for spacing that grows with text. */
	public static float scaleDimension(int px) {
		// Needs TheChurchApp's context to be set. Example: 10 px at font scale 1.3 gives 13; at
		// the default scale 1.0 it stays 10.
		return px * TheChurchApp.getAppContext().getResources().getConfiguration().fontScale;
	}

	// ---------------------------------------------------------------------------------------
	// Size
	// ---------------------------------------------------------------------------------------

	public static int dpToPx(double dp) {
		float density = TheChurchApp.getAppContext().getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: 8 dp at density 2.75 is 22 px, 1 dp at 1.5 is 2 px.
		return (int) Math.round(dp * density);
	}

	// ---------------------------------------------------------------------------------------
	// Inflation
	// ---------------------------------------------------------------------------------------

	/**
	 * Inflates the layout. With a parent the layout is added to it (merge layouts need that) and
	 * the parent is returned; without one the new root view is returned.
	 */
	public static View inflate(int layout, ViewGroup parent, Context context) {
		// Context order: the given one, then the parent's, then the process-wide one.
		if (context == null) context = parent != null ? parent.getContext() : TheChurchApp.getAppContext();
		// Attaches exactly when a parent is given; without a parent the root's layout_ attributes
		// have no parent to build params from and are dropped, and a merge layout throws.
		return LayoutInflater.from(context).inflate(layout, parent, parent != null);
	}

	public static View inflateLayout(int layout, ViewGroup parent, Context context) {
		return inflate(layout, parent, context);
	}

	public static View inflateView(int layout, ViewGroup parent, Context context) {
		return inflate(layout, parent, context);
	}

	/** The plain layout for the layout editor's preview (no data binding there). */
	public static View inflateEditPreview(int layout, ViewGroup parent, Context context) {
		return inflate(layout, parent, context);
	}

	public static View inflateInto(int layout, ViewGroup parent, Context context) {
		return inflate(layout, parent, context);
	}

	// ---------------------------------------------------------------------------------------
	// Data binding / theming
	// ---------------------------------------------------------------------------------------

	/**
	 * Pads the binding's root left and right by a percentage of the screen width, read from a
	 * float dimen resource (e.g. 5 = 5 %).
	 */
	public static void applyMarginPercent(ViewDataBinding binding, int dimenRes) {
		if (binding == null) return;
		View root = binding.getRoot();
		if (root == null) return;
		float percent = AppUtil.getFloatResource(dimenRes);
		int width = DeviceUtils.getScreenWidth();
		// Example: a 1080 px wide screen and a dimen of 5 give 54 px on each side; relative
		// padding puts it on start and end, so right-to-left layouts get the same, and top and
		// bottom padding stay.
		int margin = Math.round(width * percent / 100f);
		root.setPaddingRelative(margin, root.getPaddingTop(), margin, root.getPaddingBottom());
	}

	public static void applyDimen(ViewDataBinding binding, int dimenRes) {
		applyMarginPercent(binding, dimenRes);
	}

	/**
	 * Carries the tab text colours (already set on the layout) over to the tab icons and, with
	 * ripple, gives the tabs a touch ripple in the selected text colour.
	 */
	public static void applyTheme(TabLayout tabLayout, boolean ripple) {
		if (tabLayout == null) return;
		// Without text colours on the layout nothing changes, ripple included.
		ColorStateList textColors = tabLayout.getTabTextColors();
		if (textColors != null) {
			tabLayout.setTabIconTint(textColors);
			if (ripple) {
				// Falls back to the default colour when no selected state is defined; the ripple
				// then uses that colour at 20 % alpha.
				int selected = textColors.getColorForState(new int[]{android.R.attr.state_selected},
						textColors.getDefaultColor());
				tabLayout.setTabRippleColor(ColorStateList.valueOf(ColorUtil.withAlpha(selected, 0.2f)));
			}
		}
	}
}
