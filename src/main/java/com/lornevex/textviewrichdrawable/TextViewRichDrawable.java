/*
 * A text view whose compound drawables are configured by a CompoundDrawableStyle helper, which is
 * built from the XML attributes when the view is constructed. Every constructor calls initDrawable
 * after super, so drawableHelper is set once construction finishes. Each vector-id setter writes
 * one resource id into the helper's field and then hands this view to apply again, so a runtime
 * change goes through the same path as construction. The size getters read the helper's fields
 * directly.
 */
package com.lornevex.textviewrichdrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib.widget.richdrawable.DrawableStyle;
import widget.richdrawable.CompoundDrawableStyle;

public class TextViewRichDrawable
  extends AppCompatTextView
  implements DrawableStyle
{
  public CompoundDrawableStyle drawableHelper;
  
  public TextViewRichDrawable(Context context)
  {
    super(context, null, android.R.attr.textViewStyle);
    // The helper receives 0 as defStyleAttr here, while super was given textViewStyle; only the
    // three-argument constructor passes the same value to both.
    initDrawable(context, null, 0, 0);
  }
  
  public TextViewRichDrawable(Context context, AttributeSet attrs)
  {
    super(context, attrs, android.R.attr.textViewStyle);
    initDrawable(context, attrs, 0, 0);
  }
  
  public TextViewRichDrawable(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initDrawable(context, attrs, defStyleAttr, 0);
  }
  
  public final void initDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    this.drawableHelper = new CompoundDrawableStyle(context, attrs, defStyleAttr, defStyleRes);
    this.drawableHelper.apply(this);
  }
  
  public int getCompoundDrawableHeight()
  {
    return this.drawableHelper.compoundDrawableHeight;
  }
  
  public int getCompoundDrawableWidth()
  {
    return this.drawableHelper.compoundDrawableWidth;
  }
  
  public void setDrawableBottomVectorId(int resId)
  {
    this.drawableHelper.bottomDrawableRes = resId;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableEndVectorId(int resId)
  {
    this.drawableHelper.endDrawableRes = resId;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableStartVectorId(int resId)
  {
    this.drawableHelper.startDrawableRes = resId;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableTopVectorId(int resId)
  {
    this.drawableHelper.topDrawableRes = resId;
    this.drawableHelper.apply(this);
  }
}
