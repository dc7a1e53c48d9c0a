/*
 * Opens the phone dialer for the place held in the shared map screen state, using the phone number
 * from that place's result record.
 */
package app.location;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bramevel.ui.activity.MapsActivity;
import app.common.MapScreenState;

public class CallClickListener implements View.OnClickListener {
    public final MapsActivity activity;

    public CallClickListener(MapsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        HotspotGPRecord info = MapScreenState.placeResult;
        if (info != null) {
            String num = info.phone;
            if(!android.text.TextUtils.isEmpty(num)){
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + num));
                // Starts the dialer only when some app can handle the tel: intent; otherwise the
                // click does nothing.
                if (intent.resolveActivity(activity.getApplicationContext().getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        }
    }
}
