/*
 * Base activity that sets the title color and the up arrow on whichever action bar exists. It
 * tries the framework bar first and uses the support bar only when the framework one is absent.
 * With neither bar, both methods do nothing.
 */
package app.location;

import android.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.telekom.premiumwifi.R;


/**
 * Themed activities extend this class.
 */
public abstract class ThemedBaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Rewraps the current title in a span colored across its full length. A null title is left as
     * it is, but the up arrow is still enabled.
     */
    public void setTitleColor() {
        // Prefer the framework ActionBar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            int __titleColor__ = getResources().getColor(R.color.lsPrimaryTextColor);
            CharSequence charSequence = actionBar.getTitle();
            if (charSequence != null) {
                // Building the span from plain text drops any styling already on the title,
                // leaving only the single color.
                String __title__ = charSequence.toString();
                Spannable title = new SpannableString(__title__);
                title.setSpan(new ForegroundColorSpan(__titleColor__), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(title);
            }
        } else {
            // Otherwise use the support library ActionBar.
            final androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                int __titleColor__ = getResources().getColor(R.color.lsPrimaryTextColor);
                CharSequence charSequence = supportActionBar.getTitle();
                if (charSequence != null) {
                    String __title__ = charSequence.toString();
                    Spannable title = new SpannableString(__title__);
                    title.setSpan(new ForegroundColorSpan(__titleColor__), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    supportActionBar.setTitle(title);
                }
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Unlike setTitleColor, this only toggles the up arrow, and flag can also turn it off.
     */
    public void setHomeAsUp(boolean flag) {
        // Prefer the framework ActionBar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(flag);
        } else {
            // Otherwise use the support library ActionBar.
            final androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null)
                supportActionBar.setDisplayHomeAsUpEnabled(flag);
        }
    }
}
