/*
 * Text input field whose start, end, top and bottom compound drawables are managed by a
 * CompoundDrawableStyle helper built from the layout attributes. The constructor loads the
 * attributes into the helper and applies it once. Each setter then changes one resource id in the
 * helper and applies the whole helper again, so the new drawable shows at once. The size getters
 * read straight from the helper's fields.
 */
package com.dratetro.telekom.android.smartconnector.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import lib.widget.richdrawable.DrawableStyle;
import widget.richdrawable.CompoundDrawableStyle;

public class TextInputEditTextRichDrawable extends TextInputEditText implements DrawableStyle {

    /**
     * Holds the current drawable resource ids and sizes; each setter writes one id here and then
     * calls apply(this).
     */
    public CompoundDrawableStyle drawableHelper;

    public TextInputEditTextRichDrawable(Context context) {
        this(context, null);
    }

    public TextInputEditTextRichDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputEditTextRichDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Created after super() so that apply(this) works on a fully constructed view.
        drawableHelper = new CompoundDrawableStyle(context, attrs, defStyleAttr, 0);
        drawableHelper.apply(this);
    }

    @Override
    public void setDrawableStartVectorId(int resId) {
        drawableHelper.startDrawableRes = resId;
        drawableHelper.apply(this);
    }

    @Override
    public void setDrawableEndVectorId(int resId) {
        drawableHelper.endDrawableRes = resId;
        drawableHelper.apply(this);
    }

    @Override
    public void setDrawableTopVectorId(int resId) {
        drawableHelper.topDrawableRes = resId;
        drawableHelper.apply(this);
    }

    @Override
    public void setDrawableBottomVectorId(int resId) {
        drawableHelper.bottomDrawableRes = resId;
        drawableHelper.apply(this);
    }

    /**
     * Returns the value stored in the helper when called, not a size measured from the drawable.
     */
    public int getCompoundDrawableWidth() {
        return drawableHelper.compoundDrawableWidth;
    }

    public int getCompoundDrawableHeight() {
        return drawableHelper.compoundDrawableHeight;
    }

}
