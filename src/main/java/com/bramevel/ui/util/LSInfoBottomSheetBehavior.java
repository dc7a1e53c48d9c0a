package com.bramevel.ui.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ParcelableCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;

import com.telekom.premiumwifi.R;

import e.i.e.sheet.BackgroundColorAnimatorListener;
import e.i.e.sheet.BottomSheetToggleListener;
import e.i.e.sheet.SavedStateCreator;
import e.i.e.sheet.SettleRunnable;
import e.i.e.sheet.TextColorAnimatorListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet for the location info, in the manner of the Google Maps app: a header that peeks at
 * the bottom (collapsed), an anchored state at anchorHeight from the bottom that shows the photo
 * parallax above it, expanded, and hidden. States use BottomSheetBehavior's numbers: 3 expanded,
 * 4 collapsed, 5 hidden, 6 anchored. The sheet's children R.id.bottom_sheet_header and
 * R.id.bottom_sheet_content are the header and content layouts; tapping the header toggles
 * collapsed and anchored and animates its colours.
 */
public class LSInfoBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

	public static final int STATE_EXPANDED = 3;
	public static final int STATE_COLLAPSED = 4;
	public static final int STATE_HIDDEN = 5;
	public static final int STATE_ANCHORED = 6;

	/**
	 * Told about state changes and slide offsets (0 collapsed, 1 expanded, negative below
	 * collapsed).
	 */
	public abstract static class BottomSheetCallback {
		public void onStateChanged(View bottomSheet, int newState) {
		}

		public abstract void onSlide(View bottomSheet, float slideOffset);
	}

	public int state = STATE_COLLAPSED;
	public boolean hideable;
	public boolean wasHalfExpanded;
	public int peekHeight;
	public int anchorHeight;
	public int parentHeight;
	public int collapsedBackgroundColor;
	public int collapsedTextColor;
	public int expandedBackgroundColor;
	public int expandedTextColor;
	public int currentBackgroundColor;
	public int currentTextColor;
	public View headerView;
	public View contentView;
	public View parallax;
	public View anchorView;
	public WeakReference<V> viewRef;
	public BottomSheetCallback callback;

	public LSInfoBottomSheetBehavior() {
	}

	public LSInfoBottomSheetBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
		parent.onLayoutChild(child, layoutDirection);
		parentHeight = parent.getHeight();
		if (viewRef == null || viewRef.get() != child) {
			viewRef = new WeakReference<>(child);
			headerView = child.findViewById(R.id.bottom_sheet_header);
			contentView = child.findViewById(R.id.bottom_sheet_content);
			if (headerView != null) {
				headerView.setOnClickListener(new BottomSheetToggleListener(this));
				applyColors(state == STATE_ANCHORED || state == STATE_EXPANDED
						? expandedBackgroundColor : collapsedBackgroundColor,
						state == STATE_ANCHORED || state == STATE_EXPANDED
						? expandedTextColor : collapsedTextColor);
			}
		}
		ViewCompat.offsetTopAndBottom(child, topForState(state) - child.getTop());
		updateSideViews();
		return true;
	}

	public int topForState(int forState) {
		switch (forState) {
			case STATE_EXPANDED:
				return 0;
			case STATE_ANCHORED:
				return Math.max(parentHeight - anchorHeight, 0);
			case STATE_HIDDEN:
				return parentHeight;
			default:
				return Math.max(parentHeight - peekHeight, 0);
		}
	}

	public void setState(int newState) {
		if (newState == state) {
			return;
		}
		// Like BottomSheetBehavior, a sheet that may not hide ignores the hidden state.
		if (newState == STATE_HIDDEN && !hideable) {
			return;
		}
		V child = viewRef == null ? null : viewRef.get();
		if (child == null) {
			// Not laid out yet: onLayoutChild places the sheet for this state.
			state = newState;
			return;
		}
		ViewGroup parent = (ViewGroup) child.getParent();
		if (parent != null && parent.isLayoutRequested() && ViewCompat.isAttachedToWindow(child)) {
			child.post(new SettleRunnable(this, child, newState));
		} else {
			startSettlingAnimation(child, newState);
		}
	}

	public int getState() {
		return state;
	}

	/** Moves the sheet to the state's position and reports the new state. */
	public void startSettlingAnimation(View child, int newState) {
		ViewCompat.offsetTopAndBottom(child, topForState(newState) - child.getTop());
		state = newState;
		updateSideViews();
		if (callback != null) {
			callback.onStateChanged(child, newState);
			int collapsedTop = topForState(STATE_COLLAPSED);
			float range = collapsedTop == 0 ? 1f : collapsedTop;
			callback.onSlide(child, (collapsedTop - child.getTop()) / range);
		}
	}

	/** The parallax shows above an anchored or expanded sheet; the anchor view hides with the sheet. */
	public void updateSideViews() {
		if (parallax != null) {
			parallax.setVisibility(state == STATE_ANCHORED || state == STATE_EXPANDED ? View.VISIBLE : View.GONE);
		}
		if (anchorView != null) {
			anchorView.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
		}
	}

	public void setHideable(boolean hideable) {
		this.hideable = hideable;
	}

	public boolean isHideable() {
		return hideable;
	}

	public void setPeekHeight(int peekHeight) {
		this.peekHeight = Math.max(0, peekHeight);
		requestSheetLayout();
	}

	public void setAnchorHeight(int anchorHeight) {
		this.anchorHeight = anchorHeight;
		requestSheetLayout();
	}

	public void requestSheetLayout() {
		V child = viewRef == null ? null : viewRef.get();
		if (child != null) {
			child.requestLayout();
		}
	}

	public void setCollapsedColor(int color) {
		collapsedBackgroundColor = color;
		if (state == STATE_COLLAPSED) {
			applyColors(color, currentTextColor);
		}
	}

	public void setCollapsedTextColor(int color) {
		collapsedTextColor = color;
		if (state == STATE_COLLAPSED) {
			applyColors(currentBackgroundColor, color);
		}
	}

	public void setAnchorColor(int color) {
		expandedBackgroundColor = color;
	}

	public void setAnchorTextColor(int color) {
		expandedTextColor = color;
	}

	/** Animates the header background and the header's text views to the given colours. */
	public void animateColors(int backgroundColor, int textColor) {
		if (headerView == null) {
			return;
		}
		ValueAnimator background = ValueAnimator.ofObject(new ArgbEvaluator(), currentBackgroundColor, backgroundColor);
		background.addUpdateListener(new BackgroundColorAnimatorListener(this));
		background.start();
		for (TextView text : headerTexts()) {
			ValueAnimator textAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentTextColor, textColor);
			textAnimator.addUpdateListener(new TextColorAnimatorListener(this, text));
			textAnimator.start();
		}
		currentBackgroundColor = backgroundColor;
		currentTextColor = textColor;
	}

	public void applyColors(int backgroundColor, int textColor) {
		currentBackgroundColor = backgroundColor;
		currentTextColor = textColor;
		if (headerView == null) {
			return;
		}
		headerView.setBackgroundColor(backgroundColor);
		for (TextView text : headerTexts()) {
			text.setTextColor(textColor);
		}
	}

	public List<TextView> headerTexts() {
		List<TextView> texts = new ArrayList<>();
		collectTexts(headerView, texts);
		return texts;
	}

	private static void collectTexts(View view, List<TextView> out) {
		if (view instanceof TextView) {
			out.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}

	public void setParallax(View parallax) {
		this.parallax = parallax;
		if (parallax != null) {
			parallax.setVisibility(View.GONE);
		}
	}

	public View getParallax() {
		return parallax;
	}

	public void setAnchor(View anchorView) {
		this.anchorView = anchorView;
		updateSideViews();
	}

	public View getHeaderLayout() {
		return headerView;
	}

	public View getContentLayout() {
		return contentView;
	}

	public void setBottomSheetCallback(BottomSheetCallback callback) {
		this.callback = callback;
	}

	@Override
	public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
		return new SavedState(super.onSaveInstanceState(parent, child), state);
	}

	@Override
	public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable parcelable) {
		SavedState saved = (SavedState) parcelable;
		super.onRestoreInstanceState(parent, child, saved.getSuperState());
		// Settling states are not saved; a sheet restores to collapsed unless it was at rest elsewhere.
		state = saved.state == STATE_HIDDEN && !hideable ? STATE_COLLAPSED : saved.state;
	}

	public static class SavedState extends AbsSavedState {
		public final int state;

		public SavedState(Parcel source, ClassLoader loader) {
			super(source, loader);
			state = source.readInt();
		}

		public SavedState(Parcelable superState, int state) {
			super(superState);
			this.state = state;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new SavedStateCreator());
	}
}
