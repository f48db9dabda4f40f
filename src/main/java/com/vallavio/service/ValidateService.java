/*
 * Started service that asks the request manager to validate the token again and again while it
 * lives. Each onStartCommand reschedules the task on a one-thread scheduler. The first check runs
 * at once, and each later one follows 5 minutes after the previous run returns. The listener only
 * logs the outcome, and onDestroy shuts the scheduler down, which ends the checks.
 */
package com.vallavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.util.L;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ValidateService extends Service {

    public static final String TAG = "ValidateService";

    /**
     * 5 minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final long DELAY = 1000 * 60 * 5;

    protected CloudProviderRequestManager mRequestManager;

    private ScheduledThreadPoolExecutor mExecutor;

    private ScheduledFuture<?> mValidateTokenFuture;

    /**
     * Results are only logged with the calling thread's name; nothing is stored or retried.
     */
    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            L.d(TAG, "onRequestFinished " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestConnectionError(Request request, int statusCode) {
            L.d(TAG, "onRequestConnectionError " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestDataError(Request request) {
            L.d(TAG, "onRequestDataError " + Thread.currentThread().getName());
        }

        @Override
        public void onRequestCustomError(Request request, Bundle resultData) {
            L.d(TAG, "onRequestCustomError " + Thread.currentThread().getName());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestManager = CloudProviderRequestManager.from(this);
        mExecutor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Every start reschedules the timer. START_NOT_STICKY means the timer is not restored if the
     * system kills the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTimer();
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops the pending repeat, so no validation runs after the service is gone.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    Runnable mValidateTokenTask = new Runnable() {
        @Override
        public void run() {
            onTimer();
        }
    };

    private void startTimer() {
        // Cancelling the old future with false lets a run in progress finish but stops its
        // repeats, so repeated starts never leave two timers running.
        if (mValidateTokenFuture != null) mValidateTokenFuture.cancel(false);
        // Fixed delay is counted from the end of one run to the start of the next; each run only
        // hands the request to the request manager.
        mValidateTokenFuture = mExecutor.scheduleWithFixedDelay(mValidateTokenTask, 0, DELAY, TimeUnit.MILLISECONDS);
    }


    private void onTimer() {
        L.d(TAG, "run validation ");
        Request validateToken = CloudProviderRequestFactory.validateToken();
        mRequestManager.execute(validateToken, requestListener);
    }
}
