/*
 * Static helpers for the pet service's notification: a builder and a low-importance channel that
 * share the channel id "pet", a switch that turns off the channel badge, and the activity's
 * foreground-service start.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melrotec.pet.MainActivity;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(Context context) {
        // Uses the same "pet" id as createChannel. That channel has to be registered before
        // notifications built here are posted.
        return new Notification.Builder(context, "pet");
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("pet", "桌宠", NotificationManager.IMPORTANCE_LOW);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startForegroundService(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }
}
