/*
 * Posts notifications for NotifyCommands kinds. Each kind gets its own channel,
 * "brivero_ai_<kind>_v1", created on first use with importance, sound and vibration chosen by
 * kind. The notification id is FIRST_ID plus the kind's index, so a new notification of one kind
 * replaces the previous one of that kind. A tap opens the app's launch activity, and failures are
 * reported as false.
 */
package com.brivero.next.coreterminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;

final class TerminalNotify implements NotifyCommands.Notifier {
    private static final int FIRST_ID = 2710;
    private final Context context;

    TerminalNotify(Context context) { this.context = context.getApplicationContext(); }

    @Override public boolean enabled() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // From API 33, posting also needs the POST_NOTIFICATIONS runtime permission.
        boolean permitted = Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        return manager != null && permitted && manager.areNotificationsEnabled();
    }

    @Override public boolean notify(String kind, String title, String body) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        String channelId = "brivero_ai_" + kind + "_v1";
        // Settings apply only when the channel is created; after that Android keeps the channel's
        // existing settings.
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName(kind),
                    kind.equals("decision_needed") ? NotificationManager.IMPORTANCE_HIGH
                            : NotificationManager.IMPORTANCE_DEFAULT);
            // The sound is looked up as a raw resource by name; 0 means none was found, and the
            // channel keeps the default sound.
            int sound = context.getResources().getIdentifier(NotifyCommands.sound(kind), "raw",
                    context.getPackageName());
            if (sound != 0) channel.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + sound), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(kind.equals("decision_needed") || kind.equals("error"));
            manager.createNotificationChannel(channel);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The fixed request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // kind and refreshes it each time.
        PendingIntent open = intent == null ? null : PendingIntent.getActivity(context, 3,
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon).setContentTitle(title)
                .setContentText(body).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE);
        // BigTextStyle lets a long body expand; an empty body keeps the plain layout.
        if (!body.isEmpty()) builder.setStyle(new Notification.BigTextStyle().bigText(body));
        if (open != null) builder.setContentIntent(open);
        try {
            // A kind not in KINDS has index -1 and posts under id 2709.
            manager.notify(FIRST_ID + Arrays.asList(NotifyCommands.KINDS).indexOf(kind), builder.build());
            return true;
        } catch (RuntimeException denied) { return false; }
    }

    private String channelName(String kind) {
        int resource = context.getResources().getIdentifier("terminal_notify_" + kind, "string",
                context.getPackageName());
        // Falls back to the raw kind text when there is no string resource
        // "terminal_notify_<kind>".
        return resource == 0 ? kind : context.getString(resource);
    }
}
