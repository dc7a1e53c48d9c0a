package com.google.android.gms.internal.maps;

import android.os.IInterface;
import android.os.Parcel;

// Stands in for play-services-maps' internal parcel writer (not served).
public class zzc {
    public static void zza(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static void zza(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
