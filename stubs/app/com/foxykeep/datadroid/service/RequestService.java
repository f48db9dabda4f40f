// Stand-in for DataDroid's RequestService (the library is not served): written from the app's call
// sites.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that runs each Request sent to it (extra EXTRA_REQUEST) on a pool of
 * getMaximumNumberOfThreads() worker threads, with the operation getOperationForType gives for its
 * type. The outcome goes to the ResultReceiver in extra EXTRA_RECEIVER as one of the RESULT_ codes
 * with a Bundle; a start Intent without a receiver has its result dropped. The service stops itself
 * once no request is left.
 */
public abstract class RequestService extends Service {

    public interface Operation {
        Bundle execute(Context context, Request request) throws ConnectionException, DataException,
                CustomRequestException;
    }

    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";

    /** The Bundle is the operation's result, never null. */
    public static final int RESULT_OK = 0;
    /** No Bundle: the exceptions carry no status code. */
    public static final int RESULT_CONNECTION_ERROR = 1;
    /** No Bundle. Also sent for a RuntimeException or a type with no operation. */
    public static final int RESULT_DATA_ERROR = 2;
    /** The Bundle is the one onCustomRequestException gave. */
    public static final int RESULT_CUSTOM_ERROR = 3;

    private static final String TAG = RequestService.class.getSimpleName();

    private ExecutorService mExecutor;
    private Handler mHandler;

    /** Requests started and not yet finished, and the last start id (main thread only). */
    private int mPending;
    private int mLastStartId;

    public abstract Operation getOperationForType(int requestType);

    /**
     * Abstract in this stub, so every subclass must give a thread count; in DataDroid this method
     * is not abstract and gives a default of one thread.
     */
    protected abstract int getMaximumNumberOfThreads();

    protected abstract Bundle onCustomRequestException(Request request,
            CustomRequestException exception);

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
        mHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        intent.setExtrasClassLoader(getClassLoader());
        final Request request = intent.getParcelableExtra(EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        mPending++;
        mLastStartId = startId;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(request, receiver);
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--mPending == 0) {
                                stopSelf(mLastStartId);
                            }
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void process(Request request, ResultReceiver receiver) {
        int resultCode;
        Bundle resultData = null;
        try {
            resultData = getOperationForType(request.getRequestType()).execute(this, request);
            if (resultData == null) {
                resultData = new Bundle();
            }
            resultCode = RESULT_OK;
        } catch (ConnectionException e) {
            Log.w(TAG, "connection error in " + request, e);
            // Unlike DataDroid, whose service sends a connection failure with a Bundle that holds
            // the error type and the exception's HTTP status code, this stub logs the exception
            // and sends no Bundle at all.
            resultCode = RESULT_CONNECTION_ERROR;
        } catch (DataException e) {
            Log.w(TAG, "data error in " + request, e);
            resultCode = RESULT_DATA_ERROR;
        } catch (CustomRequestException e) {
            Log.w(TAG, "custom error in " + request, e);
            resultData = onCustomRequestException(request, e);
            resultCode = RESULT_CUSTOM_ERROR;
        } catch (RuntimeException e) {
            // Includes the NullPointerException of a type with no operation.
            Log.w(TAG, "failure in " + request, e);
            resultCode = RESULT_DATA_ERROR;
        }
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
