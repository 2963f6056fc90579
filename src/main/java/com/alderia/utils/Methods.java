package com.alderia.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Methods {

    /**
     * Shows a toast. The type ("e" error, "i" info, "s" success) chose a styled toast in a library
     * that is not available, so every type shows Android's own toast.
     */
    public static void showToasty(Context ctx, String type, String text, int duration) {
        Toast.makeText(ctx, text, duration).show();
    }

    public static void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The timestamp is in Unix seconds. */
    public static String timestampToDateTime(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp * 1000L));
    }
}
