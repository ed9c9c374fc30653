/*
 * Posts app notifications for incoming Message objects. sendSimple builds one notification from
 * the sender's picture, a type icon and the formatted body, and attaches a back-stack
 * PendingIntent when the target URL maps to an intent. Each notification is issued under a fresh
 * id from NotificationID, so earlier ones stay visible. getSmallIcon maps msg_type codes to
 * drawables.
 */
package com.lantalix.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lantalix.R;
import com.lantalix.model.Message;

import java.util.concurrent.atomic.AtomicInteger;

public class Notifier {

    private static final String TAG = LogUtils.makeLogTag(Notifier.class);

    private static final String EXTRA_NOTIFY_ID = "Notifier_notify_id";

    public static final int MESSAGE_TRAVELING = 1000;
    /**
     * Message type codes grouped by leading digit: 1 for user events, 2 for journey events, 4 for
     * photo events.
     */
    private static final int MSG_USER_FOLLOWING = 1000001;
    private static final int MSG_USER_JOIN = 1000002;
    private static final int MSG_JOURNEY_LIKE = 2000001;
    private static final int MSG_JOURNEY_COMMENT = 2000002;
    private static final int MSG_JOURNEY_STAR = 2000003;
    private static final int MSG_JOURNEY_TAGGED = 2000004;
    private static final int MSG_JOURNEY_INVITE = 2000005;
    private static final int MSG_JOURNEY_LEAVE = 2000006;
    private static final int MSG_JOURNEY_UPDATE = 2000007;
    private static final int MSG_JOURNEY_KICK = 2000008;
    private static final int MSG_PHOTO_LIKE = 4000001;
    private static final int MSG_PHOTO_COMMENT = 4000002;

    public static class NotificationID {
        /**
         * A process-wide counter: ids start at 1 and rise by one per call, and AtomicInteger gives
         * concurrent callers distinct values. It restarts with the process, so ids can repeat
         * after a restart.
         */
        private final static AtomicInteger counter = new AtomicInteger(0);

        public static int getID() {
            return counter.incrementAndGet();
        }
    }

    public static void sendSimple(Context context, Message message) {
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A sender without a picture gets no large icon (Uri.parse(null) would throw).
        String picture = message.user.profile_picture;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setLargeIcon(picture == null ? null : ImageLoader.loadRemoteImage(Uri.parse(picture)))
                .setSmallIcon(getSmallIcon(message))
                .setContentTitle(context.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(context.getResources().getColor(R.color.main_color))
                .setContentText(message.getFormattedBody(context))
                .setSound(alertSound)
                .setAutoCancel(true);

        // When no intent is returned, the notification is posted without a content intent.
        Intent intent = ContextUtils.INSTANCE.getDispatchedIntent(context, message.target_url);
        if (intent != null) {
            // The stack holds the target's parent activities, then the target itself, so Back from
            // the target goes through the app's screens.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // A custom tab intent (a link to no app screen) has no component and no parent stack.
            if (intent.getComponent() != null) stackBuilder.addParentStack(intent.getComponent());
            stackBuilder.addNextIntent(intent);

            // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can be sent only once.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        notificationManager.notify(NotificationID.getID(), builder.build());
    }

    /**
     * MSG_JOURNEY_COMMENT, both photo types and any unknown code fall through to the white map
     * icon.
     */
    public static int getSmallIcon(Message message) {
        switch (message.msg_type) {
            case MSG_USER_FOLLOWING:
            case MSG_USER_JOIN:
                return R.drawable.ic_group_white_24dp;
            case MSG_JOURNEY_LIKE:
            case MSG_JOURNEY_STAR:
            case MSG_JOURNEY_TAGGED:
            case MSG_JOURNEY_INVITE:
            case MSG_JOURNEY_LEAVE:
            case MSG_JOURNEY_UPDATE:
            case MSG_JOURNEY_KICK:
                return R.drawable.ic_map_grey600_36dp;
        }

        return R.drawable.ic_map_white_24dp;
    }

}
