// Stand-in for DataDroid's RequestManager (the library is not served): written from the app's call
// sites.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the given RequestService for each request and hands the outcome to the request's
 * listeners on the main thread. A request equal to one in progress only adds its listener. The
 * listeners get back the Request instance that was executed, because each run has its own
 * ResultReceiver that remembers it.
 */
public abstract class RequestManager {

    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mServiceClass;

    /** Requests in progress. Guards the runs' listeners too: execute comes from any thread. */
    private final List<Run> mRuns = new ArrayList<Run>();

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        mContext = context.getApplicationContext();
        mServiceClass = serviceClass;
    }

    public void execute(Request request, RequestListener listener) {
        Run run;
        synchronized (mRuns) {
            run = find(request);
            if (run != null) {
                run.add(listener);
                return;
            }
            run = new Run(request);
            run.add(listener);
            mRuns.add(run);
        }
        Intent intent = new Intent(mContext, mServiceClass);
        intent.putExtra(RequestService.EXTRA_REQUEST, request);
        intent.putExtra(RequestService.EXTRA_RECEIVER, run);
        mContext.startService(intent);
    }

    public boolean isRequestInProgress(Request request) {
        synchronized (mRuns) {
            return find(request) != null;
        }
    }

    public void addRequestListener(RequestListener listener, Request request) {
        synchronized (mRuns) {
            Run run = find(request);
            if (run != null) {
                run.add(listener);
            }
        }
    }

    public void removeRequestListener(RequestListener listener) {
        synchronized (mRuns) {
            for (Run run : mRuns) {
                run.mListeners.remove(listener);
            }
        }
    }

    public void removeRequestListener(RequestListener listener, Request request) {
        synchronized (mRuns) {
            Run run = find(request);
            if (run != null) {
                run.mListeners.remove(listener);
            }
        }
    }

    private Run find(Request request) {
        for (Run run : mRuns) {
            if (run.mRequest.equals(request)) {
                return run;
            }
        }
        return null;
    }

    /**
     * One request in progress. The service sends its outcome here, on whatever thread (Robolectric
     * calls onReceiveResult straight from send), so it is handed on to the main thread.
     */
    private final class Run extends ResultReceiver {

        final Request mRequest;
        /**
         * Listeners are held strongly here, so each stays until it is removed or the run is
         * delivered; DataDroid holds them through weak references.
         */
        final Set<RequestListener> mListeners = new LinkedHashSet<RequestListener>();
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        Run(Request request) {
            super(null);
            mRequest = request;
        }

        void add(RequestListener listener) {
            if (listener != null) {
                mListeners.add(listener);
            }
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(resultCode, resultData);
                }
            });
        }

        private void deliver(int resultCode, Bundle resultData) {
            List<RequestListener> listeners;
            synchronized (mRuns) {
                mRuns.remove(this);
                listeners = new ArrayList<RequestListener>(mListeners);
            }
            for (RequestListener listener : listeners) {
                switch (resultCode) {
                    case RequestService.RESULT_OK:
                        listener.onRequestFinished(mRequest, resultData);
                        break;
                    case RequestService.RESULT_CONNECTION_ERROR:
                        // This is always -1 here; DataDroid passes the status code of the
                        // ConnectionException.
                        listener.onRequestConnectionError(mRequest, -1);
                        break;
                    case RequestService.RESULT_CUSTOM_ERROR:
                        listener.onRequestCustomError(mRequest, resultData);
                        break;
                    default:
                        listener.onRequestDataError(mRequest);
                        break;
                }
            }
        }
    }
}
