package com.internal.wonderlist.renlelin;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.renlelin.util.QuinticEaseOutInterpolator;
import app.renlelin.util.SavedStateCreator;

// Stands in for the sliding-layer view library (not served): a frame that slides off towards the
// side it sticks to, leaving offsetDistance pixels visible when closed.
public class RenleLin extends FrameLayout {
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;

    private int stickTo = STICK_TO_RIGHT;
    private int offsetDistance;
    private boolean opened;

    public RenleLin(Context context) {
        super(context);
    }

    public RenleLin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        place(false);
    }

    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
        place(false);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        place(smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        place(smoothAnim);
    }

    private void place(boolean smooth) {
        float dx = 0, dy = 0;
        if (!opened) {
            int w = Math.max(getWidth() - offsetDistance, 0);
            int h = Math.max(getHeight() - offsetDistance, 0);
            switch (stickTo) {
                case STICK_TO_LEFT: dx = -w; break;
                case STICK_TO_TOP: dy = -h; break;
                case STICK_TO_BOTTOM: dy = h; break;
                default: dx = w; break;
            }
        }
        if (smooth) {
            animate().translationX(dx).translationY(dy).setInterpolator(new QuinticEaseOutInterpolator()).start();
        } else {
            setTranslationX(dx);
            setTranslationY(dy);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.opened = opened;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        opened = saved.opened;
        place(false);
    }

    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        boolean opened;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            opened = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(opened ? 1 : 0);
        }
    }
}
