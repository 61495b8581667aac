/*
 * Shows toasts built from a custom layout, always posting to the main thread so callers may be on
 * any thread. A null context and a null or empty message are ignored. If building the custom view
 * throws, a plain system toast with the same text and duration is shown instead.
 */
package com.my.esheeq.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.my.esheeq.R;

// ════════════════════════════════════════════
// ToastHelper - Toast مخصص عربي
// ════════════════════════════════════════════
public class ToastHelper {

    // Toast قصير
    public static void show(Context context, String message) {
        if (context == null || message == null || message.isEmpty()) return;
        showInternal(context, message, Toast.LENGTH_SHORT);
    }

    // Toast طويل
    public static void showLong(Context context, String message) {
        if (context == null || message == null || message.isEmpty()) return;
        showInternal(context, message, Toast.LENGTH_LONG);
    }

    // Toast في نسخة التصحيح فقط
    public static void showDebug(Context context, String message) {
        if (context == null || message == null || message.isEmpty()) return;
        // FLAG_DEBUGGABLE is set only on debuggable builds, so release builds show nothing here.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            show(context, message);
        }
    }

    // العرض على الخيط الرئيسي
    private static void showInternal(Context context, String message, int duration) {
        // A Handler bound to the main looper runs the toast on a later pass of the main loop, even
        // when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                showCustomInternal(context, message, duration);
            } catch (Exception e) {
                // في حالة الطوارئ Toast عادي
                Toast.makeText(context.getApplicationContext(), message, duration).show();
            }
        });
    }

    private static void showCustomInternal(Context context, String message, int duration) {
        @SuppressLint("InflateParams") View toastView =
                LayoutInflater.from(context).inflate(R.layout.toast_custom, null);

        TextView textView = toastView.findViewById(R.id.toast_text);
        // A layout without toast_text still shows its toast, just without the message.
        if (textView != null) textView.setText(message);

        // The application context is used for the Toast itself, while the view is inflated from
        // the caller's context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(duration);
        toast.setView(toastView);
        toast.show();
    }
}
