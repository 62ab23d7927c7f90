package com.draranor.audio_video_manager.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole resulting text is a whole number within [min, max]. An empty
 * result is accepted, because an empty field stands for its hint value.
 */
public class CustomRangeInputFilter implements InputFilter {
    private final double min;
    private final double max;

    public CustomRangeInputFilter(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            // Parsed as a long, as the dialog reads the field back with Long.parseLong.
            long value = Long.parseLong(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
