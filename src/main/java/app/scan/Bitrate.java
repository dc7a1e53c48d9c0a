/*
 * Holds a rate in bits per second and formats it as text, using MBit/s above one million bits per
 * second and KBit/s otherwise. For example, 2,500,000 prints as "2.5 MBit/s" and 0 prints as "-.--
 * KBit/s".
 */
package app.scan;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

/**
 * Representation of bitrates (network speed) in different units.
 */
public class Bitrate {
    public final double bitsPerSecond;

    @NonNull
    @Override
    public String toString() {
        String r = "";
        // The number gets one decimal place. A rate that is not positive shows placeholder dashes
        // but still gets the KBit/s unit from the next lines.
        r += bitsPerSecond > 0 ? getValueString(bitsPerSecond > 1000 * 1000 ? BitUnit.MBitUnit : BitUnit.KBitUnit, 1) : "-.--";
        r += " ";
        r += bitsPerSecond > 1000 * 1000 ? BitUnit.MBitUnit : BitUnit.KBitUnit;
        return r;
    }

    public Bitrate(double bitsPerSecond) {
        this.bitsPerSecond = bitsPerSecond;
    }

    public enum BitUnit {
        MBitUnit("MBit/s"), KBitUnit("KBit/s");

        public final String name;

        BitUnit(String s) {
            this.name = s;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }

    @SuppressLint("DefaultLocale")
    public String getValueString(BitUnit inUnit, int digits) {

        // Builds a pattern such as "%.2f" for digits = 2, so the caller chooses the number of
        // decimal places.
        String formatString = "%.";
        formatString += digits;
        formatString += "f";

        String r = "";
        switch (inUnit) {
            case KBitUnit:
                r += String.format(formatString, bitsPerSecond / 1000);
                break;
            case MBitUnit:
                r += String.format(formatString, bitsPerSecond / 1000000);
                break;
        }
        // String.format uses the default locale here, so a locale with a decimal comma would give
        // "2,5"; replacing commas with dots keeps the output the same everywhere.
        r = r.replace(",", ".");
        return r;
    }
}
