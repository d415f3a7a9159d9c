/*
 * Keeps read-aloud running as a foreground service. Each start command posts an ongoing,
 * low-importance notification that reopens MainActivity. A start intent carrying ACTION_STOP
 * instead removes the notification and stops the service. Nothing binds to it, so callers control
 * it only through start intents.
 */
package com.fy.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** 朗读时的前台服务：常驻通知，让系统在息屏/后台时不结束朗读。 */
public class PlaybackService extends Service {
    /**
     * This is the intent action that ends playback. Any other action, or a null intent, takes the
     * start path below.
     */
    public static final String ACTION_STOP = "com.fy.reader.PLAYBACK_STOP";
    private static final String CHANNEL = "fy_playback";
    private static final int NOTIFY_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The notification is removed before stopSelf, so no ongoing notification outlives the
            // service.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // startForegroundService 之后必须尽快 startForeground，否则系统会结束应用
        Notification.Builder b;
        // From API 26 the builder needs a channel. Calling createNotificationChannel again with
        // the same id on later starts does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "朗读", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("正在朗读")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From API 29 the foreground type is passed explicitly as media playback. Older releases
        // take only the id and the notification.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFY_ID, n);
        // Not sticky, so if the process is killed the system does not restart this service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
