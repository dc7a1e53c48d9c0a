package e.i.e.sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item divider used to create separation.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	public static final int[] ATTRS = new int[]{android.R.attr.listDivider};
	public Drawable divider;
	public int orientation;

	/**
	 * Default divider will be used.
	 */
	public DividerItemDecoration(Context context, int orientation) {
		// Takes the divider from the theme's listDivider attribute and recycles the TypedArray
		// after reading it.
		final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
		divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
		// 0 = horizontal, 1 = vertical
		if (orientation != 1 && orientation != 0) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (orientation == 1) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}

	/**
	 * Adds the divider if the layout manager is set to vertical orientation.
	 *
	 * @param c      Canvas to which the divider will be added.
	 * @param parent Views that contain the canvas.
	 */
	private void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		// Draws one divider per attached child, including the last one.
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts below the child's bottom margin and spans the parent's width
			// minus its horizontal padding.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	/**
	 * Adds the divider if the layout manager is set to horizontal orientation.
	 *
	 * @param c      Canvas to which the divider will be added.
	 * @param parent Views that contain the canvas.
	 */
	private void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts right of the child's right margin and spans the parent's height
			// minus its vertical padding.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (orientation == 1) {
			// Reserves space below each item, or to its right, so the divider does not overlap the
			// next item.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}
}
