/*
 * Static helper that makes a screen reader speak a text for a view on any API level. On API 16 and
 * above it calls View.announceForAccessibility. Below that, it builds a
 * TYPE_NOTIFICATION_STATE_CHANGED event by hand, fills it from the view's class, package and
 * enabled state, and sends it through AccessibilityManager. Both lock flows call it after their
 * message text changes.
 */
package com.telvidor.lock.pattern;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Compatibility wrapper for the accessibility announcement in View. On API 16
 * or later the View method is used; on earlier versions an accessibility event
 * is sent manually when accessibility is enabled.
 */
public class ViewAccessibilityCompat {
    private ViewAccessibilityCompat() {
        // Only static utility methods.
    }

    /**
     * Implementation of the {@link View#announceForAccessibility(CharSequence)}
     * method for SDK 16 or later. On an earlier SDK, an accessibility event
     * carrying the text is sent if accessibility is enabled.
     *
     * @param view The view whose accessibility should be notified.
     * @param text The text to be announced.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void announceForAccessibility(View view, CharSequence text) {
        // @TargetApi only silences lint; this runtime check is what keeps the API 16 call off
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.announceForAccessibility(text);
        } else {
            Context context = view.getContext();
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // With no accessibility service running it returns early; AccessibilityManager throws
            // IllegalStateException when asked to send an event while disabled.
            if (!accessibilityManager.isEnabled()) {
                return;
            }
            AccessibilityEvent event = AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setSource(view);
            event.setClassName(view.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.setEnabled(view.isEnabled());
            // The text to speak travels in the event's text list.
            event.getText().add(text);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
