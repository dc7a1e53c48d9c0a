package com.lornevex.textviewrichdrawable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib.widget.richdrawable.DrawableStyle;
import widget.richdrawable.CompoundDrawableStyle;

/**
 * A text view whose compound drawables are configured and applied through a CompoundDrawableStyle
 * helper.
 */
public class TextViewRichDrawable
  extends AppCompatTextView
  implements DrawableStyle
{
  public CompoundDrawableStyle drawableHelper;
  
  public TextViewRichDrawable(Context paramContext)
  {
    // The one- and two-argument forms use the same fixed default style attribute.
    super(paramContext, null, 16842884);
    initDrawable(paramContext, null, 0, 0);
  }
  
  public TextViewRichDrawable(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet, 16842884);
    initDrawable(paramContext, paramAttributeSet, 0, 0);
  }
  
  public TextViewRichDrawable(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    // The default style resource is always 0.
    initDrawable(paramContext, paramAttributeSet, paramInt, 0);
  }
  
  public final void initDrawable(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2)
  {
    this.drawableHelper = new CompoundDrawableStyle(paramContext, paramAttributeSet, paramInt1, paramInt2);
    // Applied once here so attribute values take effect before any setter runs.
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
  
  public void setDrawableBottomVectorId(int paramInt)
  {
    // Each setter stores the id and re-applies the whole helper, so the view updates immediately.
    this.drawableHelper.bottomDrawableRes = paramInt;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableEndVectorId(int paramInt)
  {
    this.drawableHelper.endDrawableRes = paramInt;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableStartVectorId(int paramInt)
  {
    this.drawableHelper.startDrawableRes = paramInt;
    this.drawableHelper.apply(this);
  }
  
  public void setDrawableTopVectorId(int paramInt)
  {
    this.drawableHelper.topDrawableRes = paramInt;
    this.drawableHelper.apply(this);
  }
}
