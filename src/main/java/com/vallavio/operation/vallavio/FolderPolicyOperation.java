/*
 * Runs one stored folder-policy change for the path given in the request and returns the result of
 * ApplyPolicyOperation, or null. Unless the client asks otherwise, the folder is first shared or
 * made private, the new policy is saved, and a SetPolicyAction audit record is built and sent. If
 * the stored operation lists content, its files are then handed to ApplyPolicyOperation. Progress
 * goes to the client's Messenger, which execute sets before any progress call. The inherited
 * cancel flag is checked between the main steps, and the cancel receiver is registered and
 * unregistered around the work.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.SetPolicyAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoFolderOperation;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.CloudFolderOperation;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;

public class FolderPolicyOperation extends BaseFileOperation {

    public final static String TAG = FolderPolicyOperation.class.getSimpleName();

    /**
     * Keys for the Request parameters read in execute; PARAM_FOLDER_CONFIG decides whether the
     * share or private step runs before the content step.
     */
    public static final String PARAM_MESSENGER = "FolderPolicyOperation/messenger";
    public static final String PARAM_PATH = "FolderPolicyOperation/path";
    public static final String PARAM_SENSITIVITY = "FolderPolicyOperation/sensitivity";
    public static final String PARAM_SHARED = "FolderPolicyOperation/shared";
    public static final String PARAM_FOLDER_CONFIG = "FolderPolicyOperation/only content";

    /**
     * Codes put into Message.what by updateProgress; the receiving Messenger tells the stages
     * apart by these values.
     */
    public static final int COMMAND_CHANGE_POLICY_STARTED = 19;
    public static final int COMMAND_CHANGE_POLICY_ON_PROGRESS = 20;
    public static final int COMMAND_CHANGE_POLICY_FINISHED = 21;

    public static final int COMMAND_PROGRESS_NEW_FILE = 100;
    public static final int COMMAND_PROGRESS_POLICY = 101;
    public static final int COMMAND_PROGRESS_DOWNLOAD = 102;
    public static final int COMMAND_PROGRESS_DECRYPT = 103;
    public static final int COMMAND_PROGRESS_ENCRYPT = 104;
    public static final int COMMAND_PROGRESS_UPLOAD = 105;
    public static final int COMMAND_RUN_BACKGROUND = 110;
    public static final int COMMAND_RUN_FOREGROUND = 111;

    /**
     * Set from the request at the start of execute and read by updateProgress, so progress can
     * only be sent after execute has stored it.
     */
    Messenger mMessenger;
    Binder binder;


    /**
     * Returns null when no stored operation matches the path, or when the operation lists no
     * content; otherwise returns the Bundle from ApplyPolicyOperation.
     */
    @Override
    public Bundle execute(final Context context, final Request request) throws ConnectionException,
            DataException, CustomRequestException {
        String path = request.getString(PARAM_PATH);
        CloudFolderOperation folderPolicyOperation = DaoFolderOperation.getInstance()
                .getOperationByPath(context, path);
        // This return happens before the cancel receiver is registered, so there is nothing to
        // unregister.
        if (folderPolicyOperation == null) return null;
        Bundle result = null;

        // Registered outside the try, so the finally block unregisters it on every path after this
        // point, including a cancel exception.
        super.registerCancelReceiver(context);

        try {

            mMessenger = request.getParcelable(PARAM_MESSENGER);
            boolean isOnlyPolicyOp = request.getBoolean(PARAM_FOLDER_CONFIG);

            FolderPolicy policy = FolderPolicy.fromXML(folderPolicyOperation.policyTo);

            // A missing PARAM_SHARED key counts as false, so the private branch is used.
            boolean share = request.contains(PARAM_SHARED) && request.getBoolean(PARAM_SHARED);

            checkCancel();

            if (isOnlyPolicyOp) {
                int sensitivity = 0;
                // Sensitivity stays 0 when the request does not carry it; it is only passed on to
                // the share request.
                if (request.contains(PARAM_SENSITIVITY)) {
                    sensitivity = request.getInt(PARAM_SENSITIVITY);
                }
                policy = ApplyNewFolderPolicy(context, path, folderPolicyOperation, policy, share, sensitivity);
            } else if (!CommonUtil.isEmpty(folderPolicyOperation.policyTo)) {
                policy = FolderPolicy.fromXML(folderPolicyOperation.policyTo);
            }

            checkCancel();

            // With no content, result stays null and no file processing happens, even when the
            // policy step above ran.
            if (folderPolicyOperation.content.size() > 0) {
                Request cloudProviderRequest =
                        CloudProviderRequestFactory.applyPolicy(path, policy, mMessenger, isOnlyPolicyOp);
                ApplyPolicyOperation applyPolicyOperation = new ApplyPolicyOperation();
                result = applyPolicyOperation.execute(context, cloudProviderRequest);
            }

        } finally {
            unregisterCancelReceiver(context);
        }
        return result;
    }

    /**
     * mCancel is inherited and is only read here. When it is set, the operation ends with
     * NccRequestException(OPERATION_CANCELED).
     */
    private void checkCancel() throws NccRequestException {
        L.d("FolderPolicyService", "check cancel" + mCancel.get());
        if (mCancel.get()) {
            throw new NccRequestException(NccRequestException.OPERATION_CANCELED);
        }
    }

    @Override
    public void onCancelOperation() {
        L.d("FolderPolicyService", "CANCEL ЕПТА!!");
    }

    /**
     * Records the source policy and identity in an audit action, clears local encrypted-folder
     * records, then shares the folder or makes it private. It then saves the new policyTo, adds
     * the destination to the action, and sends the finished action. Finally it updates the local
     * file properties and reports COMMAND_PROGRESS_POLICY. The returned policy is the share
     * result, or in the private case the policy object passed in.
     */
    private FolderPolicy ApplyNewFolderPolicy(Context context, String path, CloudFolderOperation operation,
                                              FolderPolicy policy, boolean isSharing, int sensitivity)
            throws ConnectionException, DataException, CustomRequestException {
        /* Create Action */
        SetPolicyAction action = new SetPolicyAction(context);
        CloudFile file = CloudFileService.from(context).findFileByPath(path);
        FolderPolicy fromPolicy = FolderPolicy.fromXML(operation.policyFrom);
        IdentityService identityService = IdentityService.from(context);
        Identity identity;
        // The source identity falls back to the personal identity when the old policy has none,
        // and also when its stored ID no longer resolves.
        if (fromPolicy == null || fromPolicy.identity == null) {
            identity = identityService.getPersonalIdentity();
        } else {
            identity = identityService.getIdentityByID(fromPolicy.identity.getIdentityId());
            if(identity == null)
                identity = identityService.getPersonalIdentity();
        }
        action.startAction(file, fromPolicy, identity, null);
        /* /Create Action */

        BaseOperation.removeSysNCryptedFiles(context, path);
        DaoNCryptedBox.getInstance(context).remove(path);
        // Set to false only in the catch blocks below, which rethrow, so endAction gets false
        // exactly when sharing or making private failed.
        boolean done = true;
        try {
            // Only the share branch replaces the returned policy. The private branch updates
            // operation.policyTo but keeps the passed-in policy object.
            if (isSharing) {
                Request request = CloudProviderRequestFactory.makeFolderShare(file, operation.identityID);
                request.put("MakeFolderSecureShareOperation/param sensitivity", sensitivity);
                Bundle bundle = new MakeFolderSecureShareOperation().execute(context, request);
                operation.policyTo = bundle.getString("MakeFolderSecureShareOperation/result policy");
                policy = FolderPolicy.fromXML(operation.policyTo);
            } else if (!CommonUtil.isEmpty(operation.policyTo)) {
                Request request = CloudProviderRequestFactory.makeFolderPrivateWithPolicy(file, policy);
                Bundle bundle = new MakeFolderPrivateOperation().execute(context, request);
                operation.policyTo = bundle.getString("MakeFolderPrivateOperation/result policy");
            }

            DaoFolderOperation.getInstance().updatePolicyTo(context, operation.id, operation.policyTo);

            Identity destinationIdentity = identityService.getIdentityByID(operation.identityID);
            if (destinationIdentity == null) {
                destinationIdentity = identityService.getPersonalIdentity();
            }

            action.addDestinationPath(file.getPath(), policy, destinationIdentity, null);

        } catch (ConnectionException ex) {
            done = false;
            throw ex;
        } catch (DataException ex) {
            done = false;
            throw ex;
        } catch (CustomRequestException ex) {
            done = false;
            throw ex;
        } finally {
            // Runs on success and on failure, so the audit action is always closed and sent. Any
            // error from SaveActionOperation is discarded, so it cannot replace the exception
            // being rethrown or stop a successful return.
            action.endAction(done);
            Request sendActionRequest = CloudProviderRequestFactory.sendAction(action);
            try {
                SaveActionOperation saveActionOperation = new SaveActionOperation();
                saveActionOperation.execute(context, sendActionRequest);
            }catch (Exception ex){}
        }
        // Reached only when no exception was rethrown, so the local record is updated only after a
        // successful change.
        updateDB(context, path, policy, path);

        updateProgress(COMMAND_PROGRESS_POLICY, -1);
        return policy;
    }

    /**
     * Writes the policy into the local record for sourcePass. A null policy gives empty
     * Properties. A missing record is created from folderPath; a record that exists is moved to
     * folderPath. An id above 0 means a stored row, which is updated; otherwise the record is
     * inserted.
     */
    private void updateDB(Context context, String sourcePass, FolderPolicy folderPolicy, String folderPath) {
        Properties prop = new Properties();
        if(folderPolicy != null) {
            prop.setPolicy(folderPolicy.toXml());
            prop.parseFromPolicy();
        }
        CloudFileService daoService = CloudFileService.from(context);

        CloudFile file = daoService.findFileByPath(sourcePass);
        if (file == null) {
            file = new CloudFile(new File(folderPath));
        }
        else {
            file.setPath(folderPath);
        }
        file.setProperties(prop);

        if(file.getId() > 0){
            daoService.updateByID(file);
        }else{
            daoService.insertNew(file);
        }
    }

    public void updateProgress(int messageWhat, int progress) {
        // Message.obtain takes a recycled message from the system pool.
        Message m = Message.obtain();
        m.what = messageWhat;
        m.arg1 = progress;

        try {
            // A RemoteException is only logged, so a client that has gone away does not stop the
            // operation.
            mMessenger.send(m);
        } catch (RemoteException e) {
            L.e(TAG, e);
        }

    }
}
