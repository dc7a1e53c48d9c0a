// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served); not the real library.
// Holds either a drawable resource id or a bitmap, drawn by the stand-in map view.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
