/*
 * Runs one folder policy change per intent on IntentService's worker thread and reports progress
 * and result to the caller through Messengers. onHandleIntent reads path, identity, policy, action
 * and file list from the OP_DATA bundle into a CloudFolderOperation. getAction then fills in the
 * target policy and flags, the chain is saved, and FolderPolicyOperation runs synchronously before
 * one finish message is sent. Progress travels separately: the request carries ProgressHandler,
 * which lives on its own HandlerThread and feeds progressUpdate to produce a single 0 to 100
 * figure. That figure goes to the caller Messenger or, after the caller asks for background mode,
 * to a foreground notification.
 */
package com.vallavio.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fields prefixed m are written by onHandleIntent on the worker thread and read by progressUpdate
 * on the progress thread, which is why several are volatile. IntentService handles intents one
 * after another, so each intent overwrites these fields for its own run.
 */
public class FolderPolicyService extends IntentService {
    public static final String TAG = "FolderPolicyService";
    private volatile Looper mProgressLooper;
    private volatile ProgressHandler mProgressHandler;
    /**
     * The meaning is inverted: true sends progress to the caller Messenger, false means the
     * notification is showing and receives it. It starts true and only progressUpdate changes it.
     */
    public volatile boolean mBackground = true;
    private volatile long mTotalSize;
    /**
     * fileStart and fileWeight are the current file's offset and share on the 2 to 100 progress
     * scale. They are recomputed on each new-file message.
     */
    private float fileStart;
    private float fileWeight;
    public static final String CALLBACK = "callback";
    public static final String OP_DATA = "op data";

    private volatile CloudFolderOperation mCurrentChain;
    private Messenger mMessengerOut;
    private AtomicInteger mCurrentFile = new AtomicInteger(0);

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Progress reported for the policy step; files share the remaining 98 points.
     */
    public static final int POLICY_PROGRESS = 2;

    /**
     * Percent of a file's weight reached when its download completes. The decrypt, encrypt and
     * upload points are written as literals in progressUpdate.
     */
    public static final int DOWNLOAD_PROGRESS = 40;
    public static final int UPLOAD_PROGRESS = 40;
    public static final int ENCRYPT_PROGRESS = 10;
    public static final int DECRYPT_PROGRESS = 10;
    private static final int FOLDER_NOTIFICATION_ID = 1;

    /**
     * Holds a string resource id. It selects the branch in getAction, is echoed in arg1 of every
     * start and finish message, and becomes the notification title.
     */
    private int mAction;
    private Bundle mIntentBundle;
    private int mSensitivity;
    private boolean mShared = false;
    /**
     * Finish codes, sent in arg2 of the finish message.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_FINISH = 1;

    public static final int RESULT_CONNECTION_ERROR = 2;
    public static final int RESULT_DATA_ERROR = 3;
    public static final int RESULT_CUSTOM_ERROR = 4;

    public FolderPolicyService() {
        super(TAG);
    }

    public FolderPolicyService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper keeps progress handling off the worker thread, which stays blocked
        // inside FolderPolicyOperation.execute while the change runs.
        HandlerThread thread = new HandlerThread(("FolderOperation Service Progress "));
        thread.start();
        mProgressLooper = thread.getLooper();
        mProgressHandler = new ProgressHandler(mProgressLooper);
        mBuilder = new NotificationCompat.Builder(this);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super queues the intent for onHandleIntent. START_NOT_STICKY stops the system from
        // restarting the service after killing it, so an interrupted change is not resumed here.
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // OP_DATA is required. The callback may be absent, in which case every message to the
        // caller is dropped.
        mIntentBundle = intent.getBundleExtra(OP_DATA);
        mMessengerOut = intent.getParcelableExtra(CALLBACK);

        mCurrentChain = new CloudFolderOperation();
        mCurrentChain.folderPath = mIntentBundle.getString("param path");
        mCurrentChain.identityID = mIntentBundle.getString("param identity_id");
        // Falls back to the current identity from LocalStorage when the bundle names none;
        // getAction may still replace it from the policy.
        if (mCurrentChain.identityID == null) {
            mCurrentChain.identityID = LocalStorage.getInstance().getCurrentIdentityID();
        }
        FolderPolicy policy = mIntentBundle.getParcelable("param policy");
        if (policy != null) {
            // policyFrom starts as the incoming policy; getAction may overwrite it or set
            // policyTo.
            mCurrentChain.policyFrom = policy.toXml();
        }
        mAction = mIntentBundle.getInt("param action");

        sendOperationStart();
        boolean isPrivate = false;
        try {
            // Must run before the chain is saved, because it fills policyFrom, policyTo and
            // identityID and sets the mShared and mSensitivity used below. On a connection error
            // the method returns before saving, so the finally block below is not reached.
            isPrivate = getAction(policy);
        } catch (ConnectionException ce) {
            sendFinishResult(RESULT_CONNECTION_ERROR, null);
            L.e(TAG, ce);
            return;
        }
        mCurrentFile.set(0);
        // The file list is set before getTotalSize so the total covers exactly these files;
        // progressUpdate divides by this total.
        mCurrentChain.content = mIntentBundle.getParcelableArrayList("files");
        mTotalSize = mCurrentChain.getTotalSize();
        // Persists the chain before the work starts. The finally block below removes every saved
        // operation for this folder path, whatever the outcome.
        DaoFolderOperation.getInstance().save(this, mCurrentChain);


        Request request;
        // Sharing uses its own request; otherwise the isPrivate result from getAction is passed
        // on. Both requests carry mProgressHandler so the operation can post progress messages to
        // it.
        if (mShared) {
            request = CloudProviderRequestFactory.shareSecurityFolder(mCurrentChain.folderPath, mProgressHandler);
        } else {
            request = CloudProviderRequestFactory.changeFolderPolicy(mCurrentChain.folderPath, isPrivate, mProgressHandler);
        }
        // Sensitivity is 0 unless getAction took it from the policy.
        request.put("FolderPolicyOperation/sensitivity", mSensitivity);
        FolderPolicyOperation op = new FolderPolicyOperation();
        try {
            // Runs synchronously on this worker thread. Only a successful run attaches the
            // returned bundle to the finish message; every error path sends null data.
            Bundle bundle = op.execute(this, request);
            sendFinishResult(RESULT_FINISH, bundle);
        } catch (ConnectionException ce) {
            L.e(TAG, ce);
            sendFinishResult(RESULT_CONNECTION_ERROR, null);
        } catch (DataException e) {
            L.e(TAG, e);
            sendFinishResult(RESULT_DATA_ERROR, null);
        } catch (CustomRequestException e) {
            L.e(TAG, e);
            if (e instanceof NccRequestException) {
                // OPERATION_CANCELED is reported to the caller as a cancel instead of a custom error.
                if (((NccRequestException) e).getErrorCode() == NccRequestException.OPERATION_CANCELED) {
                    sendFinishResult(RESULT_CANCEL, null);
                } else {
                    sendFinishResult(RESULT_CUSTOM_ERROR, null);
                }
            } else {
                sendFinishResult(RESULT_CUSTOM_ERROR, null);
            }
        } finally {
            DaoFolderOperation dao = DaoFolderOperation.getInstance();
            dao.deleteOperationsByPath(this, mCurrentChain.folderPath);
        }
    }

    /**
     * Result message: what is COMMAND_CHANGE_POLICY_FINISHED, arg1 is the action, and arg2 is one of the RESULT_ codes. It is
     * silently dropped if there is no caller Messenger.
     */
    void sendFinishResult(int resultCode, Bundle bundle) {
        if (mMessengerOut == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = FolderPolicyOperation.COMMAND_CHANGE_POLICY_FINISHED;
        msg.arg1 = mAction;
        msg.arg2 = resultCode;
        msg.setData(bundle);
        try {
            mMessengerOut.send(msg);
        } catch (RemoteException e) {
            L.e(TAG, e);
        }
    }

    /**
     * mAction is a string resource id used as the action key, and the same id is the notification
     * title. This resets and sets mShared and mSensitivity, and sets the chain's policies, as side
     * effects. It returns true unless a case sets false, so an unknown action returns true and
     * changes no policy.
     */
    private boolean getAction(FolderPolicy policy) throws ConnectionException {
        boolean isPrivate = true;
        mShared = false;
        mSensitivity = 0;
        switch (mAction) {
            // Sharing keeps isPrivate true and takes identity and sensitivity from the policy when
            // one is given.
            case R.string.dlg_share_securely: {
                isPrivate = true;
                mShared = true;
                if (policy != null) {
                    if (policy.identity != null) {
                        mCurrentChain.identityID = policy.identity.getIdentityId();
                    }
                    mSensitivity = policy.sensivity;
                }
                break;
            }
            case R.string.dlg_change_identity: {
                if (policy == null) {
                    // Without a policy, the shared flag comes from the stored file record for the
                    // path; with one, a non-empty folderID marks the folder as shared.
                    CloudFile cloudFile = CloudFileService.from(this).findFileByPath(mCurrentChain.folderPath);
                    mShared = cloudFile.shared;
                } else {
                    mShared = !TextUtils.isEmpty(policy.folderID);
                }
                if (policy != null) {
                    mCurrentChain.policyFrom = policy.toXml();
                    mSensitivity = policy.sensivity;
                }
                // Only an unshared folder gets a new target policy, built for the chain's identity
                // and keeping the old sensitivity. Both branches leave isPrivate true.
                if (!mShared) {
                    Identity identity = IdentityService.from(this).getIdentityByID(mCurrentChain.identityID);
                    FolderPolicy createdPolicy = FolderPolicy.create(this, identity);
                    createdPolicy.sensivity = mSensitivity;
                    mCurrentChain.policyTo = createdPolicy.toXml();
                    isPrivate = true;
                } else {
                    isPrivate = true;
                }
                break;
            }
            case R.string.dlg_make_private: {
                // Making a folder private sets only a newly created target policy; policyFrom
                // stays as onHandleIntent set it.
                FolderPolicy createdPolicy = FolderPolicy.create(this);
                mCurrentChain.policyTo = createdPolicy.toXml();
                break;
            }
            case R.string.dlg_re_apply_policy: {
                if (policy != null) {
                    // Re-applying uses the same XML as source and target, and the method returns
                    // false.
                    mCurrentChain.policyTo = policy.toXml();
                    mCurrentChain.policyFrom = mCurrentChain.policyTo;
                }
                isPrivate = false;
                break;
            }
            case R.string.dlg_remove_privacy: {
                mCurrentChain.policyFrom = policy.toXml();
                break;
            }
            case R.string.dlg_file_apply_privacy: {
                // The target inherits the policy found from the enclosing folders, or a newly
                // created one when that lookup comes back empty.
                String parentPolicy = PrepareUploadOperation.getPolicyFromFolders(this, mCurrentChain.folderPath, DropboxCloudProvider.getInstance(this));
                if (CommonUtil.isEmpty(parentPolicy)) {
                    FolderPolicy createdPolicy = FolderPolicy.create(this);
                    mCurrentChain.policyTo = createdPolicy.toXml();
                } else {
                    mCurrentChain.policyTo = parentPolicy;
                }
                isPrivate = false;
                break;
            }
            case R.string.dlg_file_remove_privacy: {
                // Removing file privacy changes no policy and returns false.
                isPrivate = false;
                break;
            }
        }
        return isPrivate;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the progress thread started in onCreate; IntentService calls onDestroy after its
        // queue is empty.
        mProgressLooper.quit();

    }


    /**
     * Called on the progress thread when the caller switches to background mode. The
     * notification's tap and dismiss intents both open MainActivity with the original OP_DATA and
     * a Messenger to the progress handler. FLAG_CANCEL_CURRENT replaces any earlier pending
     * intent, so its extras are current.
     */
    public void onRunBackgroundCommand() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(OP_DATA, mIntentBundle);
        notificationIntent.putExtra(CALLBACK, new Messenger(mProgressHandler));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentTitle(getString(mAction))
                .setContentText(mCurrentChain.folderPath)
                .setSmallIcon(R.drawable.ic_launcher)
                .setProgress(100, 0, true)
                .setDeleteIntent(pendingIntent)
                .setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // Promotes the service to the foreground with an indeterminate bar until the first
        // progress value arrives.
        startForeground(FOLDER_NOTIFICATION_ID, notification);
    }

    /**
     * Runs only on the progress handler thread, which is why fileStart and fileWeight need no
     * synchronization. indexOrPercent is a file index for COMMAND_PROGRESS_NEW_FILE and a 0 to
     * 100 percentage for the download and upload progress states.
     */
    private void progressUpdate(int state, float indexOrPercent, float total) {
        L.d(TAG, "what=" + state + " bytes = " + indexOrPercent + " total= " + total);
        // COMMAND_RUN_BACKGROUND switches to notification mode and returns without sending
        // progress. COMMAND_RUN_FOREGROUND switches back, removes the notification, and still
        // sends the current progress.
        if (state == FolderPolicyOperation.COMMAND_RUN_BACKGROUND) {
            if (mBackground) {
                onRunBackgroundCommand();
                mBackground = false;
            }
            return;
        } else if (state == FolderPolicyOperation.COMMAND_RUN_FOREGROUND) {
            if (!mBackground) {
                mBackground = true;
                stopForeground(true);
            }
        }

        if (state == FolderPolicyOperation.COMMAND_PROGRESS_NEW_FILE) {
            // Worked example: files of 200, 300 and 500 bytes give a total of 1000. For index 1,
            // sizeBefore is 200, fileStart is 200/1000*98+2 = 21.6, and fileWeight is 300/1000*98
            // = 29.4.
            int currentIndex = (int) indexOrPercent;
            mCurrentFile.set(currentIndex);
            FileModel fileModel = mCurrentChain.content.get(currentIndex);
            long sizeBefore = 0;
            for (int i = 0; i < currentIndex; i++) {
                sizeBefore += mCurrentChain.content.get(i).size;
            }

            fileStart = (float) (((double) sizeBefore) / ((double) mTotalSize)) * 98 + 2;
            fileWeight = (float) (((double) fileModel.size) / ((double) mTotalSize)) * 98;
        }

        // Every state starts from the current file's offset. A state not in the switch, such as a
        // new-file message or the foreground command, reports just fileStart.
        float progress = fileStart;
        switch (state) {
            case DownloadFileOperation.COMMAND_DOWNLOAD_ON_PROGRESS:
                // Download covers the first 40 percent of the file's weight. With the example
                // weight 29.4 at 50 percent, this adds 29.4*0.4*0.5 = 5.88, giving 27.48.
                progress += fileWeight * DOWNLOAD_PROGRESS / 100 * indexOrPercent / 100;
                break;
            case UploadOperation.COMMAND_PROGRESS_UPDATE:
                // Upload covers 60 to 100 percent of the weight. At 50 percent it adds 29.4*80/100
                // = 23.52, giving 45.12.
                progress += fileWeight * (60 + 40 * indexOrPercent / 100) / 100;
                break;
            case FolderPolicyOperation.COMMAND_PROGRESS_DOWNLOAD:
                progress += fileWeight * DOWNLOAD_PROGRESS / 100;
                break;
            case FolderPolicyOperation.COMMAND_PROGRESS_DECRYPT:
                progress += fileWeight * 50 / 100;
                break;
            case FolderPolicyOperation.COMMAND_PROGRESS_ENCRYPT:
                progress += fileWeight * 60 / 100;
                break;
            case FolderPolicyOperation.COMMAND_PROGRESS_UPLOAD:
                progress += fileWeight;
                break;
            case FolderPolicyOperation.COMMAND_PROGRESS_POLICY:
                // The policy step reports the fixed value 2 and ignores the file offset.
                progress = POLICY_PROGRESS;
                break;
        }

        // Sent as an int, so 27.48 arrives as 27.
        sendProgressUpdate(FolderPolicyOperation.COMMAND_CHANGE_POLICY_ON_PROGRESS, progress);
        L.d(TAG, "st:" + fileStart + " W:" + fileWeight + "progress " + progress);
    }


    /**
     * Routes by mBackground. True sends a message to the caller; false redraws the foreground
     * notification's bar in place under the same id.
     */
    private void sendProgressUpdate(int state, float progress) {
        if (mBackground) {
            if (mMessengerOut != null) {
                Message msg = Message.obtain();
                msg.what = state;
                msg.arg1 = (int) progress;
                try {
                    mMessengerOut.send(msg);
                } catch (RemoteException e) {
                    L.e(TAG, e);
                }
            }
        } else {
            if (mBuilder != null) {
                mBuilder.setProgress(100, (int) progress, false);
                mNotifyManager.notify(FOLDER_NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    private void sendOperationStart() {
        if (mMessengerOut != null) {
            Message msg = Message.obtain();
            msg.what = FolderPolicyOperation.COMMAND_CHANGE_POLICY_STARTED;
            // replyTo gives the caller a Messenger into ProgressHandler, through which it can send
            // COMMAND_RUN_BACKGROUND or COMMAND_RUN_FOREGROUND as msg.what. The whole intent
            // bundle is echoed back along with the action id.
            msg.replyTo = new Messenger(mProgressHandler);
            msg.arg1 = mAction;
            msg.setData(mIntentBundle);
            try {
                mMessengerOut.send(msg);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }
    }


    /**
     * Receives both progress messages posted by the running operation and commands sent by the
     * caller through replyTo. what is the state, arg1 the index or percent, and arg2 the total,
     * all passed on to progressUpdate.
     */
    private final class ProgressHandler extends Handler {

        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            progressUpdate(msg.what, msg.arg1, msg.arg2);

        }
    }
}
