package com.dratetro.internal.android.tutorial;

/**
 * One page of the tutorial: caption, content, summary, image, background colour and the layout
 * that shows them.
 */
public class Step {
    public String title;
    public String content;
    public String summary;
    public int drawable;
    public int backgroundColor;
    public int viewType;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
