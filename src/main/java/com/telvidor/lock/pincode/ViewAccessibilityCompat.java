/*
 * Speaks text to accessibility services on any API level. From Jelly Bean onward it delegates to
 * View.announceForAccessibility. On older versions it builds a notification-state-changed event by
 * hand and sends it through the AccessibilityManager, but only while accessibility is enabled.
 */
package com.telvidor.lock.pincode;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class ViewAccessibilityCompat {

    /**
     * All members are static, so the private constructor blocks instantiation.
     */
    private ViewAccessibilityCompat() {} // Non instantiable

    /**
     * Announce something for accessibility purpose
     *
     * @param view The view that started the announcement
     * @param text The text that need to be announced
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void announceForAccessibility(final View view, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.announceForAccessibility(text);
        } else {
            // Create an accessibility event
            final Context context = view.getContext();
            final AccessibilityManager accessibilityManager = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // AccessibilityManager rejects events while accessibility is disabled, so the method
            // returns before building one.
            if (!accessibilityManager.isEnabled()) return;
            // obtain takes the event from a shared pool rather than allocating a new one.
            final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);

            // set properties of the event
            event.setSource(view);
            event.setClassName(view.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.setEnabled(view.isEnabled());
            // Accessibility services read the spoken text from the event's text list.
            event.getText().add(text);

            // Sends the event directly through the accessibility manager.
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
