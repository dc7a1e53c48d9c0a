/*
 * Reads vector drawable resources for the four sides of a TextView, plus a target size and a tint,
 * from styled attributes and applies them as compound drawables. The constructor resolves the
 * attributes once into fields. apply can then be called to load each set resource, place start and
 * end according to layout direction, and scale every present drawable to fit the size while
 * keeping its aspect ratio. It then optionally tints the drawables and installs them.
 */
package widget.richdrawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telekom.premiumwifi.R;

import widget.DrawableStyle;

public class CompoundDrawableStyle implements DrawableStyle {
    // indices into TextView#getCompoundDrawables()
    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_TOP = 1;
    private static final int DRAWABLE_RIGHT = 2;
    private static final int DRAWABLE_BOTTOM = 3;

    public Context context;
    public int compoundDrawableWidth;
    public int compoundDrawableHeight;
    public int startDrawableRes;
    public int topDrawableRes;
    public int endDrawableRes;
    public int bottomDrawableRes;
    public int tint;
    private boolean hasTint;

    public CompoundDrawableStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        // The finally block recycles the TypedArray after reading, as Android requires, even if a
        // lookup throws.
        TypedArray tp = context.obtainStyledAttributes(attrs, R.styleable.TextViewRichDrawable, defStyleAttr, defStyleRes);
        try {
            // -1 marks an attribute as absent, and apply() tests against it; the tint, whose opaque
            // white is also -1, is marked by hasTint. Sizes are in pixels.
            compoundDrawableWidth = tp.getDimensionPixelSize(R.styleable.TextViewRichDrawable_compoundDrawableWidth, -1);
            compoundDrawableHeight = tp.getDimensionPixelSize(R.styleable.TextViewRichDrawable_compoundDrawableHeight, -1);
            startDrawableRes = tp.getResourceId(R.styleable.TextViewRichDrawable_drawableStartVector, -1);
            topDrawableRes = tp.getResourceId(R.styleable.TextViewRichDrawable_drawableTopVector, -1);
            endDrawableRes = tp.getResourceId(R.styleable.TextViewRichDrawable_drawableEndVector, -1);
            bottomDrawableRes = tp.getResourceId(R.styleable.TextViewRichDrawable_drawableBottomVector, -1);
            tint = tp.getColor(R.styleable.TextViewRichDrawable_drawableTint, -1);
            hasTint = tp.hasValue(R.styleable.TextViewRichDrawable_drawableTint);
        } finally {
            tp.recycle();
        }
    }

    @Override
    public void apply(TextView textView) {

        // Work happens only if a size or resource id is positive; a tint on its own leaves the
        // TextView unchanged.
        if ((compoundDrawableWidth > 0 || compoundDrawableHeight > 0)
                || (startDrawableRes > 0 || topDrawableRes > 0 || endDrawableRes > 0 || bottomDrawableRes > 0)) {

            int leftDrawableResId = startDrawableRes;
            int topDrawableResId = topDrawableRes;
            int rightDrawableResId = endDrawableRes;
            int bottomDrawableResId = bottomDrawableRes;
            // The array is in absolute order (left, top, right, bottom) and holds the view's
            // current drawables, so any side without a resource keeps what it had.
            Drawable[] drawables = textView.getCompoundDrawables();

            // In right-to-left layout the start drawable goes into the right slot and the end
            // drawable into the left.
            boolean isRtl = ViewCompat.getLayoutDirection(textView) == ViewCompat.LAYOUT_DIRECTION_RTL;

            if (leftDrawableResId != -1) {
                drawables[isRtl ? DRAWABLE_RIGHT : DRAWABLE_LEFT] = loadDrawable(leftDrawableResId);
            }

            if (topDrawableResId != -1) {
                drawables[DRAWABLE_TOP] = loadDrawable(topDrawableResId);
            }

            if (rightDrawableResId != -1) {
                drawables[isRtl ? DRAWABLE_LEFT : DRAWABLE_RIGHT] = loadDrawable(rightDrawableResId);
            }

            if (bottomDrawableResId != -1) {
                drawables[DRAWABLE_BOTTOM] = loadDrawable(bottomDrawableResId);
            }

            if (compoundDrawableHeight > 0 || compoundDrawableWidth > 0) {
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        Rect bounds = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                        float originalWidth = bounds.width();
                        float originalHeight = bounds.height();
                        float scale;

                        float aspectRatio = originalHeight / originalWidth;

                        // With both limits set, the drawable is fitted inside the box: if the box
                        // is relatively taller than the drawable, width sets the scale, otherwise
                        // height does. For a 24x24 drawable and a box 48 wide and 32 high, 32/48
                        // is below the ratio 1, so the scale is 32/24 and the result is 32x32.
                        if (compoundDrawableHeight > 0 && compoundDrawableWidth > 0) {
                            if ((float) compoundDrawableHeight / (float) compoundDrawableWidth > aspectRatio) {
                                scale = compoundDrawableWidth / originalWidth;
                            } else {
                                scale = compoundDrawableHeight / originalHeight;
                            }
                        } else {
                            // With only one limit set, that dimension fixes the scale. For
                            // example, width 48 on a 24x24 drawable gives a scale of 2 and a size
                            // of 48x48.
                            if (compoundDrawableHeight <= 0) {
                                scale = compoundDrawableWidth / originalWidth;
                            } else {
                                scale = compoundDrawableHeight / originalHeight;
                            }
                        }

                        float newWidth = originalWidth * scale;
                        float newHeight = originalHeight * scale;

                        bounds.right = bounds.left + Math.round(newWidth);
                        bounds.bottom = bounds.top + Math.round(newHeight);

                        drawable.setBounds(bounds);
                    }
                }
            } else {
                // setCompoundDrawables draws with each drawable's own bounds, so without a target
                // size the bounds are set to the intrinsic size.
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        Rect bounds = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        drawable.setBounds(bounds);
                    }
                }
            }

            if (hasTint || tint != -1) {
                for (int i = 0; i < drawables.length; i++) {
                    Drawable drawable = drawables[i];
                    if (drawable != null) {
                        // wrap makes the drawable tintable through DrawableCompat, and mutate
                        // gives it its own state so the tint does not reach other drawables from
                        // the same resource. The wrapper is stored back because it is the object
                        // that gets installed.
                        drawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(drawable.mutate(), tint);
                        drawables[i] = drawable;
                    }
                }
            }

            // Installs the drawables with the bounds set above instead of recomputing them from
            // intrinsic sizes.
            textView.setCompoundDrawables(
                    drawables[DRAWABLE_LEFT], drawables[DRAWABLE_TOP],
                    drawables[DRAWABLE_RIGHT], drawables[DRAWABLE_BOTTOM]);

        }
    }

    /**
     * Inflates the vector with the context's theme so theme attributes inside it resolve. The
     * result can be null if the resource cannot be loaded; the loops above skip null slots.
     */
    public final VectorDrawableCompat loadDrawable(@DrawableRes int resId) {
        Resources res = context.getResources();
        return VectorDrawableCompat.create(res, resId, context.getTheme());
    }
}
