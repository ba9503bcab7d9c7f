/*
 * Static helper that marks a notification action builder with SEMANTIC_ACTION_NONE.
 */
package app.notify;

import android.app.Notification;

public abstract class ActionHelper {
    public static void applySemanticActionNone(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
