package widget;

import android.widget.TextView;

/**
 * Something that sets a text view's compound drawables.
 */
public interface DrawableStyle {
    void apply(TextView textView);
}
