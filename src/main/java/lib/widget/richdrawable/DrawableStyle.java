package lib.widget.richdrawable;

/**
 * A view whose compound drawables are set from vector resources, one side at a time.
 */
public interface DrawableStyle {
    void setDrawableStartVectorId(int resId);

    void setDrawableEndVectorId(int resId);

    void setDrawableTopVectorId(int resId);

    void setDrawableBottomVectorId(int resId);
}
