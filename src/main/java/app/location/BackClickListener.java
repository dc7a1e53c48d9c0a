/*
 * Forwards a click on any view to the map activity's back handling, so the view behaves like the
 * system back key.
 */
package app.location;

import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class BackClickListener implements View.OnClickListener {
    public final MapsActivity activity;

    public BackClickListener(MapsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view){
        activity.onBackPressed();
    }
}
