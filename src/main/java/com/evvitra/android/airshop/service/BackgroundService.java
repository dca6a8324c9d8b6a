package com.evvitra.android.airshop.service;

import android.app.Service;
import android.content.Intent;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

/**
 * Runs handleIntent for each accepted Intent on one worker thread, in arrival order. The service
 * stops itself once the queue stays empty for maxIdleTime seconds.
 */
public abstract class BackgroundService extends BaseService {

    private static final String TAG = Logging.createTag("BackgroundService");

    private static final boolean DEBUG = false;

    /**
     * 15 * 60 = 900 seconds, so the worker waits fifteen idle minutes before stopping.
     */
    public static final int DEFAULT_MAX_IDLE_SECONDS = 15 * 60;

    private String name;
    private int maxIdleTime;
    private BlockingQueue<Intent> workQueue;
    private WorkerThread workerThread;
    private volatile boolean shutdown;
    private volatile int lastStartId;

    @GuardedBy("handlerLock")
    private boolean handlerActive;
    private Lock handlerLock = new ReentrantLock();

    public BackgroundService(String name) {
        this.name = name;
        setMaxIdleTime(DEFAULT_MAX_IDLE_SECONDS);
    }

    /**
     * Sets the number of seconds to wait for a job before exiting the service.
     * If maxIdleTime is zero, the service exits as soon as the queue is empty.
     */
    protected void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        workQueue = new LinkedBlockingQueue<Intent>();
        workerThread = new WorkerThread(name + "[WorkerThread]");
        workerThread.start();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (previewIntent(intent)) {
            // The queue is unbounded, so offer always succeeds. START_NOT_STICKY means a killed
            // service is not restarted to drain it.
            workQueue.offer(intent);
        }
        // Set after the offer, so a worker that reads this id finds the Intent in the queue.
        lastStartId = startId;

        return Service.START_NOT_STICKY;
    }

    /**
     * Removes any Intents currently in the queue for processing.
     */
    protected void clearQueuedIntents() {
        workQueue.clear();
    }

    /**
     * Interrupts the thread running {@link #handleIntent(Intent)}, if an
     * Intent is currently being handled.
     */
    protected void interruptActiveIntent() {
        try {
            // The flag is read under the same lock that setHandlerActive uses, so an interrupt
            // cannot arrive after the handler has finished and hit the next poll.
            handlerLock.lock();
            if (handlerActive) {
                workerThread.interrupt();
            }
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * Preview intent prior to posting to the job queue. If the Intent is
     * rejected it is dropped instead of being queued.
     * 
     * @param intent
     * @return true to queue the Intent, false to drop it
     */
    protected boolean previewIntent(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the interrupt, so the loop still exits if setHandlerActive(false) clears that
        // interrupt.
        shutdown = true;
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    protected abstract void handleIntent(Intent intent);

    private class WorkerThread extends Thread {
        public WorkerThread(String name) {
            super(name);
        }

        private void setHandlerActive(boolean active) {
            try {
                handlerLock.lock();
                handlerActive = active;
                if (!active) {
                    // Clears any interrupt left by interruptActiveIntent, so the next poll is not
                    // aborted by it.
                    Thread.interrupted();
                }
            } finally {
                handlerLock.unlock();
            }
        }

        @Override
        public void run() {
            Intent work = null;
            for (;;) {
                if (shutdown) {
                    break;
                }

                try {
                    try {
                        // With zero, poll returns null at once on an empty queue, and the service
                        // stops.
                        if (maxIdleTime == 0) {
                            work = workQueue.poll();
                        } else {
                            work = workQueue.poll(maxIdleTime,
                                    TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while waiting, from onDestroy, ends the worker without
                        // stopSelf.
                        break;
                    }

                    // Null means the idle timeout passed with no work. The id is read before the
                    // queue is checked: the Intent of a later id is then in the queue, and a start
                    // not yet handed in makes stopSelfResult refuse. Either way the worker goes on.
                    if (work == null) {
                        int startId = lastStartId;
                        if (workQueue.isEmpty() && stopSelfResult(startId)) {
                            break;
                        }
                        continue;
                    }

                    setHandlerActive(true);
                    handleIntent(work);
                } catch (RuntimeException e) {
                    // a failing Intent must not stop the worker; go on with the next one
                } finally {
                    // This also runs on the breaks above, so the handler flag and interrupt status
                    // are always reset.
                    setHandlerActive(false);
                }
            }
        }
    }
}
