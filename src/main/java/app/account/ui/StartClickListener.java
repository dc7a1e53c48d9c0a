/*
 * Starts a real speed test on its screen when clicked; startTest ignores the click while a run is
 * already active.
 */
package app.account.ui;

import android.view.View;

public class StartClickListener implements View.OnClickListener {
        public final SpeedTestScreen screen;

        public StartClickListener(SpeedTestScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
                screen.startTest();
        }
    }
