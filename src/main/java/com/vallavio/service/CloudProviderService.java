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

/**
 * Runs the integer request types sent through the request manager on a worker pool and turns their
 * custom errors into result bundles.
 */
public final class CloudProviderService extends RequestService {

    /**
     * Caps how many requests this service runs at the same time. Further requests wait for a free
     * thread.
     */
    private static final int MAXIMUM_NUMBER_OF_THREADS = 3;

    @Override
    protected int getMaximumNumberOfThreads() {
        return MAXIMUM_NUMBER_OF_THREADS;
    }

    /**
     * Maps a request type code to a new operation instance, so no two requests share operation
     * state. Codes not listed here, such as 2, 27 or anything from 45 to 49, get null. Adding a
     * request type means adding a case here with the same code the request factory uses.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        Operation operation = null;

        switch (requestType) {
            case 1: {
                operation = new FileListOperation();
                break;
            }
            case 6: {
                operation = new UpdateFilesInfoOperation();
                break;
            }
            case 7: {
                operation = new DownloadFileOperation();
                break;
            }
            case 18: {
                operation = new UploadOperation();
                break;
            }
            case 17: {
                operation = new EncryptOperation();
                break;
            }
            case 25: {
                operation = new DecryptOperation();
                break;
            }
            case 11: {
                operation = new DeleteFileOperation();
                break;
            }
            case 26: {
                operation = new CopyFileOperation();
                break;
            }
            case 20: {
                operation = new MoveFileOperation();
                break;
            }
            case 19: {
                operation = new CreateFolderOperation();
                break;
            }
            case 4: {
                operation = new ValidateTokenOperation();
                break;
            }
            case 3: {
                operation = new AssociateOperation();
                break;
            }
            case 5: {
                operation = new SignUpOperation();
                break;
            }
            case 24: {
                operation = new IsFileEncryptedOperation();
                break;
            }
            case 10: {
                operation = new TrustedShareOperation();
                break;
            }
            case 8: {
                operation = new GetKeyOperation();
                break;
            }
            case 9: {
                operation = new GetFilePasswordOperation();
                break;
            }
            case 22: {
                operation = new DownEncryptUploadOperation();
                break;
            }
            case 21: {
                operation = new KeysFromPolicyOperation();
                break;
            }
            case 12: {
                operation = new RequestSSOTokenOperation();
                break;
            }
            case 13: {
                operation = new ValidateSSOTokenOperation();
                break;
            }
            case 14: {
                operation = new AddOrganizationIdentityOperation();
                break;
            }
            case 15: {
                operation = new SetCentralizedPinOperation();
                break;
            }
            case 16: {
                operation = new GetLogUploadKeyOperation();
                break;
            }
            case 28: {
                operation = new SaveActionOperation();
                break;
            }
            case 29: {
                operation = new RequestKeyOperation();
                break;
            }
            case 30: {
                operation = new PrepareUploadOperation();
                break;
            }
            case 31: {
                operation = new MakeFolderPrivateOperation();
                break;
            }

            case 32: {
                operation = new VerifyLoginOperation();
                break;
            }

            case 33: {
                operation = new CommentFromLocalFileOperation();
                break;
            }

            case 34: {
                operation = new UpdatePolicyOperation();
                break;
            }

            case 35: {
                operation = new LoadNcryptedBoxOperation();
                break;
            }

            case 36: {
                operation = new GetNestedFilesOperation();
                break;
            }

            case 37: {
                operation = new FolderPolicyOperation();
                break;
            }

            case 38: {
                operation = new SendShareFolderKeyOperation();
                break;
            }

            case 39: {
                operation = new MakeFolderSecureShareOperation();
                break;
            }

            case 40: {
                operation = new ApplyPolicyOperation();
                break;
            }
            case 41: {
                operation = new RemoveSharedKeyOperation();
                break;
            }
            case 42: {
                operation = new SendActionsOperation();
                break;
            }
            case 43: {
                operation = new GetPINOperation();
                break;
            }
            case 44: {
                operation = new GetFileURLOperation();
                break;
            }

            case 50: {
                operation = new AuthenticateOperation();
                break;
            }
            case 51: {
                operation = new ReAuthenticateOperation();
                break;
            }
            case 52: {
                operation = new GetRevisionOperation();
                break;
            }
            case 53: {
                operation = new CheckFavoriteFileOperation();
                break;
            }
            case 23: {
                operation = new CheckSeverDropBoxTokenOperation();
                break;
            }

            // Unknown codes have no operation. What happens next is up to the caller in the
            // service framework.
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
        // For any exception that is not an NccRequestException this stays empty, so receivers get
        // no code, sub code or description.
        Bundle bundle = new Bundle();
        if (exception instanceof NccRequestException) {
            // The error code is stored under the request manager's own error code key, not a local
            // name, so listeners can read it the same way as framework errors. The sub code and
            // description use plain string keys that receivers must match exactly.
            bundle.putInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", ((NccRequestException) exception).getErrorCode());
            bundle.putInt("error sub code", ((NccRequestException) exception).getErrorSubCode());
            bundle.putString("error description", ((NccRequestException) exception).getDescription());
        }

        return bundle;
    }

}
