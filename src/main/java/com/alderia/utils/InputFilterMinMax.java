package com.alderia.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field's whole number inside [min, max]. An edit that would leave any other number is
 * dropped. Where min is negative, a lone "-" is let through so that a negative number can be typed.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (min < 0 && result.equals("-")) return null;
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) return null;
        } catch (NumberFormatException ignored) {
            // not a number: dropped below
        }
        return "";
    }
}
