/*
 * Routes numbered requests from the app's request manager to operation objects, as a DataDroid
 * RequestService. The library calls getOperationForType with the request type stored in the
 * request. It runs the returned Operation on one of its worker threads and passes the result
 * bundle back to the request's listener. Cloud file work and account, key and policy work share
 * this one dispatcher and its one thread limit. When an operation throws a CustomRequestException,
 * onCustomRequestException turns an NccRequestException into a bundle holding its error code, sub
 * code and description.
 */
package com.vallavio.service;

import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.cloudprovider.CheckFavoriteFileOperation;
import com.vallavio.operation.cloudprovider.CheckSeverDropBoxTokenOperation;
import com.vallavio.operation.cloudprovider.CopyFileOperation;
import com.vallavio.operation.cloudprovider.CreateFolderOperation;
import com.vallavio.operation.cloudprovider.DeleteFileOperation;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.FileListOperation;
import com.vallavio.operation.cloudprovider.GetFilePasswordOperation;
import com.vallavio.operation.cloudprovider.GetNestedFilesOperation;
import com.vallavio.operation.cloudprovider.GetRevisionOperation;
import com.vallavio.operation.cloudprovider.MoveFileOperation;
import com.vallavio.operation.cloudprovider.UpdateFilesInfoOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.AddOrganizationIdentityOperation;
import com.vallavio.operation.vallavio.ApplyPolicyOperation;
import com.vallavio.operation.vallavio.AssociateOperation;
import com.vallavio.operation.vallavio.AuthenticateOperation;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.operation.vallavio.EncryptOperation;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.operation.vallavio.GetFileURLOperation;
import com.vallavio.operation.vallavio.GetKeyOperation;
import com.vallavio.operation.vallavio.GetLogUploadKeyOperation;
import com.vallavio.operation.vallavio.GetPINOperation;
import com.vallavio.operation.vallavio.IsFileEncryptedOperation;
import com.vallavio.operation.vallavio.KeysFromPolicyOperation;
import com.vallavio.operation.vallavio.LoadNcryptedBoxOperation;
import com.vallavio.operation.vallavio.MakeFolderPrivateOperation;
import com.vallavio.operation.vallavio.MakeFolderSecureShareOperation;
import com.vallavio.operation.vallavio.PrepareUploadOperation;
import com.vallavio.operation.vallavio.ReAuthenticateOperation;
import com.vallavio.operation.vallavio.RemoveSharedKeyOperation;
import com.vallavio.operation.vallavio.RequestKeyOperation;
import com.vallavio.operation.vallavio.RequestSSOTokenOperation;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.operation.vallavio.SendShareFolderKeyOperation;
import com.vallavio.operation.vallavio.SetCentralizedPinOperation;
import com.vallavio.operation.vallavio.SignUpOperation;
import com.vallavio.operation.vallavio.TrustedShareOperation;
import com.vallavio.operation.vallavio.UpdatePolicyOperation;
import com.vallavio.operation.vallavio.ValidateSSOTokenOperation;
import com.vallavio.operation.vallavio.ValidateTokenOperation;
import com.vallavio.operation.vallavio.VerifyLoginOperation;
import com.vallavio.operation.vallavio.file.CommentFromLocalFileOperation;
import com.vallavio.operation.vallavio.file.SendActionsOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;

/**
 * Declared final, and its only field is a static constant, so concurrent requests share no state
 * here. Each request gets its own operation instance from the switch below.
 */
public final class CloudProviderService extends RequestService {

    /**
     * The library sizes its worker pool from this value, so at most 3 operations run at once and
     * further requests wait for a free thread. Long uploads or downloads can therefore hold up
     * short requests such as token validation.
     */
    private static final int MAXIMUM_NUMBER_OF_THREADS = 3;

    @Override
    protected int getMaximumNumberOfThreads() {
        return MAXIMUM_NUMBER_OF_THREADS;
    }

    /**
     * Builds a new Operation on every call, so no instance is reused between requests and an
     * operation may keep per-request state in its fields. The case labels are constants from
     * CloudProviderRequestFactory. A new request type needs a case here, or it falls to the
     * default branch.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        // Stays null until a case matches; the default branch also sets it to null explicitly.
        Operation operation = null;

        switch (requestType) {
            // Listing, info update, download, upload, delete, copy, move and new folder use
            // classes from the cloudprovider package. Encrypt and decrypt, placed among them, use
            // classes from the vallavio package.
            case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST: {
                operation = new FileListOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_UPDATE_FILES_INFO: {
                operation = new UpdateFilesInfoOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_DOWNLOAD_FILE: {
                operation = new DownloadFileOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_UPLOAD: {
                operation = new UploadOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_ENCRYPT: {
                operation = new EncryptOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_DECRYPT: {
                operation = new DecryptOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_DELETE_FILE: {
                operation = new DeleteFileOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_COPY: {
                operation = new CopyFileOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_MOVE_FILE: {
                operation = new MoveFileOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_NEW_FOLDER: {
                operation = new CreateFolderOperation();
                break;
            }
            // Plain token validation and SSO token validation further down are separate types with
            // separate operation classes.
            case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN: {
                operation = new ValidateTokenOperation();
                break;
            }
            // The login request type is served by AssociateOperation, so search for this mapping
            // rather than for a class named after login.
            case CloudProviderRequestFactory.REQUEST_TYPE_LOGIN: {
                operation = new AssociateOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_SIGN_UP: {
                operation = new SignUpOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_IS_FILE_ENCRYPTED: {
                operation = new IsFileEncryptedOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_TRUSTED_SHARE: {
                operation = new TrustedShareOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY: {
                operation = new GetKeyOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD: {
                operation = new GetFilePasswordOperation();
                break;
            }
            // The cloud file encryption type is served by DownEncryptUploadOperation.
            case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE: {
                operation = new DownEncryptUploadOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_GET_KEYS_FROM_POLICY: {
                operation = new KeysFromPolicyOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_REQUEST_SSO_TOKEN: {
                operation = new RequestSSOTokenOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_SSO_TOKEN: {
                operation = new ValidateSSOTokenOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_ADD_ORGANIZATION_IDENTITY: {
                operation = new AddOrganizationIdentityOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_SET_CENTRALIZED_PIN: {
                operation = new SetCentralizedPinOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_LOG_UPLOAD_KEY: {
                operation = new GetLogUploadKeyOperation();
                break;
            }
            // REQUEST_SAVE_ACTION maps to SaveActionOperation, while REQUEST_SEND_ACTIONS further
            // down maps to SendActionsOperation; they are distinct types.
            case CloudProviderRequestFactory.REQUEST_SAVE_ACTION: {
                operation = new SaveActionOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_REQUEST_KEY: {
                operation = new RequestKeyOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_PREPARE_UPLOAD: {
                operation = new PrepareUploadOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_MAKE_FOLDER_PRIVATE: {
                operation = new MakeFolderPrivateOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_VERIFY_LOGIN: {
                operation = new VerifyLoginOperation();
                break;
            }

            // CommentFromLocalFileOperation and SendActionsOperation come from the vallavio file
            // subpackage rather than the vallavio package itself.
            case CloudProviderRequestFactory.REQUEST_COMMENT_FROM_LOCAL: {
                operation = new CommentFromLocalFileOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_UPDATE_POLICY: {
                operation = new UpdatePolicyOperation();
                break;
            }

            // Loading a folder policy is served by LoadNcryptedBoxOperation. Changing one is
            // served by FolderPolicyOperation below, the same class that FolderPolicyService runs
            // directly instead of sending it through this service.
            case CloudProviderRequestFactory.REQUEST_LOAD_FOLDER_POLICY: {
                operation = new LoadNcryptedBoxOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_GET_NESTED_FILES: {
                operation = new GetNestedFilesOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_CHANGE_FOLDER_POLICY: {
                operation = new FolderPolicyOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_SEND_SHARE_FOLDER_KEY: {
                operation = new SendShareFolderKeyOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_MAKE_SHARE_FOLDER: {
                operation = new MakeFolderSecureShareOperation();
                break;
            }

            case CloudProviderRequestFactory.REQUEST_APPLY_POLICY: {
                operation = new ApplyPolicyOperation();
                break;
            }
            // Shared key deletion maps to RemoveSharedKeyOperation.
            case CloudProviderRequestFactory.REQUEST_DELETE_SHARED_KEY: {
                operation = new RemoveSharedKeyOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_SEND_ACTIONS: {
                operation = new SendActionsOperation();
                break;
            }
            // The centralized PIN has two request types. The SET type above maps to
            // SetCentralizedPinOperation and this GET type maps to GetPINOperation.
            case CloudProviderRequestFactory.REQUEST_GET_CENTRALIZE_PIN: {
                operation = new GetPINOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_GET_FILE_URL: {
                operation = new GetFileURLOperation();
                break;
            }

            // Authentication and re-authentication are separate request types, served by
            // AuthenticateOperation and ReAuthenticateOperation.
            case CloudProviderRequestFactory.REQUEST_AUTHENTICATE: {
                operation = new AuthenticateOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE: {
                operation = new ReAuthenticateOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_GET_REVISION: {
                operation = new GetRevisionOperation();
                break;
            }
            case CloudProviderRequestFactory.REQUEST_CHECK_FAVORITE: {
                operation = new CheckFavoriteFileOperation();
                break;
            }
            // This type maps to CheckSeverDropBoxTokenOperation, whose class name is spelled as it
            // stands.
            case CloudProviderRequestFactory.REQUEST_DROPBOX_SERVER_TOKEN: {
                operation = new CheckSeverDropBoxTokenOperation();
                break;
            }

            // Unlisted types produce null. Case labels must be distinct constant values, so two
            // factory constants sharing a number would stop this switch from compiling rather than
            // letting one silently shadow the other.
            default: {
                operation = null;
            }
        }

        return operation;
    }

    /*
     * Exception Handling
     */
    @Override
    protected Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        // A bundle is always returned. It is empty for any CustomRequestException that is not an
        // NccRequestException, so listeners must cope with missing keys.
        Bundle bundle = new Bundle();
        if (exception instanceof NccRequestException) {
            // The error code goes under the literal DataDroid request manager key string. Sub code
            // and description use plain string keys, so a listener must read them with these exact
            // strings.
            bundle.putInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", ((NccRequestException) exception).getErrorCode());
            bundle.putInt("error sub code", ((NccRequestException) exception).getErrorSubCode());
            bundle.putString("error description", ((NccRequestException) exception).getDescription());
        }

        return bundle;
    }

}
