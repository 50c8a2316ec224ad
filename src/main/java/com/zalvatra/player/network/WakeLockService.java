/*
 * Keeps the device awake and shows a foreground notification while downloads run, then stops
 * itself once none is active. The first start command creates a worker HandlerThread, goes
 * foreground, subscribes a listener to DataManager, acquires a partial wake lock and requests a
 * check. Each check reads the active and paused counts on the worker thread and posts them to a
 * main-looper handler. When no download is active, that handler replaces the notification,
 * unsubscribes and stops the service.
 */
package com.zalvatra.player.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zalvatra.common.file.StateHolder;
import com.zalvatra.player.DataManager;
import com.zalvatra.player.R;
import com.zalvatra.player.ui.PlayerActivity;
import com.zalvatra.player.ui.list.core.DownloadListener;

public class WakeLockService extends Service {

    public static final int NOTIFICATION_ID = 100;
    public static final int WHAT_CODE_CHECK_ACTIVE_TASKS = 1;
    private static final String TAG = WakeLockService.class.getSimpleName();

    /**
     * Static, so it is shared across service instances; onStartCommand uses it to set up only
     * once, and the UI handler clears it when stopping.
     */
    private static boolean mStarted;
    private PowerManager.WakeLock mWakeLock;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isStarted() {
        return mStarted;
    }

    /**
     * Every download state change from DataManager only schedules a recount; the file name and
     * state passed in are ignored.
     */
    private DownloadListener mDownloadClient = new DownloadListener() {

        @Override
        public void onStateChange(String fileName, StateHolder holder) {
            handleStateChange();
        }
    };
    // arg1 carries the active download count, arg2 the paused download count
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_CODE_CHECK_ACTIVE_TASKS) {
                // Example: active 0 and paused 2 cancels the notification and stops the service
                // with no finished notice; active 0 and paused 0 also shows the finished notice;
                // active 3 changes nothing.
                if (msg.arg1 == 0) {
                    stopForeground(true);
                    dismissNotification();
                    if (msg.arg2 == 0) {
                        // Posted after foreground is dropped because it reuses NOTIFICATION_ID,
                        // and removing the foreground notification would otherwise cancel it.
                        updateNotification(createDownloadingFinishedNotification(getApplicationContext()));
                    }
                    unSubscribeOnDownloadEvents();
                    stopSelf();
                    // Cleared last so a later start command rebuilds the worker thread, the
                    // subscription and the wake lock.
                    mStarted = false;
                }
            } else {
                updateNotification(createInProgressNotification(getApplicationContext()));
            }
        }
    };

    private void handleStateChange() {
        // The counts are read on the worker thread; mWorkerHandler is created in onStartCommand
        // before the listener is subscribed.
        mWorkerHandler.obtainMessage(WHAT_CODE_CHECK_ACTIVE_TASKS).sendToTarget();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mStarted) {
            mWorkerThread = new HandlerThread("handler_thread");
            mWorkerThread.start();
            mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Counts are queried off the main thread, then handed to mUIHandler, which
                    // makes the notification and stop calls on the main looper.
                    int active = DataManager.Companion.getInstance(getApplicationContext()).getActiveDownloadsCount();
                    int paused = DataManager.Companion.getInstance(getApplicationContext()).getPausedDownloadsCount();
                    mUIHandler.obtainMessage(WHAT_CODE_CHECK_ACTIVE_TASKS, active, paused).sendToTarget();
                }
            };
            startForeground(getApplicationContext(), DataManager.Companion.getInstance(getApplicationContext()).getActiveDownloadsCount());
            subscribeOnDownloadEvents();
            createWakeLock();
            mStarted = true;
            // This initial check lets a service started with no active downloads stop itself
            // without waiting for a state change.
            handleStateChange();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock and quits the worker looper, so messages still queued there are
        // dropped.
        clearWakeLock();
        if (mWorkerThread != null) {
            mWorkerThread.quit();
        }
        super.onDestroy();
    }

    private void createWakeLock() {
        PowerManager mgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        try {
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + TAG);
            // Because the lock is not reference-counted, one release in clearWakeLock frees it
            // however many times it was acquired.
            mWakeLock.setReferenceCounted(false);
            // Held however long the downloads take; onDestroy releases it once none is active.
            mWakeLock.acquire();
        } catch (Exception e) {
        }
    }

    private void clearWakeLock() {
        PowerManager.WakeLock wakeLock = mWakeLock;
        // isHeld avoids releasing a lock that is no longer held.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Subscribe and unsubscribe pass the same mDownloadClient instance, so the listener can be
     * matched for removal.
     */
    private void subscribeOnDownloadEvents() {
        DataManager.Companion.getInstance(getApplicationContext()).subscribeOnDownloadingEvents(mDownloadClient);
    }

    private void unSubscribeOnDownloadEvents() {
        DataManager.Companion.getInstance(getApplicationContext()).unSubscribeFromDownloadingEvents(mDownloadClient);
    }

    private void startForeground(final Context ctx, int activeCount) {
        startForeground(NOTIFICATION_ID, createInProgressNotification(ctx));
    }

    private Notification createInProgressNotification(final Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(createPendingIntent(ctx));
        // Ongoing and not auto-cancelled, so the user cannot swipe it away while downloads run.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentTitle(ctx.getString(R.string.notification_downloading_title));
        builder.setContentText(ctx.getString(R.string.notification_downloading_message));
        return builder.build();
    }

    private Notification createDownloadingFinishedNotification(final Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(createPendingIntent(ctx));
        // Unlike the in-progress notice, the finished notice can be swiped away and clears itself
        // when tapped.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentTitle(ctx.getString(R.string.notification_downloading_finished_title));
        builder.setContentText(ctx.getString(R.string.notification_downloading_finished_message));
        return builder.build();
    }

    private void updateNotification(Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void dismissNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes both notifications share one PendingIntent
     * that reopens PlayerActivity, with CLEAR_TOP removing activities above an existing instance.
     */
    public PendingIntent createPendingIntent(Context context) {
        Intent intentMain = new Intent(context, PlayerActivity.class);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
