/*
 * Integer error codes kept as public constants on a class that cannot be instantiated; NONE is 0
 * and every other code is nonzero.
 */
package com.vallavio.config;

public class ErrorCode {
    public static final int NONE = 0;
    public static final int EMAIL_EXISTS = 1;
    public static final int USERNAME_EXISTS = 2;
    public static final int SAVING_USER_FAILED = 5;
    public static final int EMAIL_NOTFOUND = 6;
    public static final int INVALID_MACHINE_NAME = 7;
    public static final int COMPUTERNAME_EXISTS = 8;
    public static final int COMPUTERNAME_NOTFOUND = 9;
    public static final int ACCOUNT_NOTFOUND = 10;
    public static final int INVALID_AUTH_TOKEN = 11;
    public static final int CANNOT_INSERT_KEY_RECORD = 12;
    public static final int KEY_NOTFOUND = 13;
    public static final int INVALID_INVITATION = 14;
    public static final int INVITATION_REQUIRED = 15;
    public static final int INVALID_TASK = 16;
    public static final int INVALID_MESSAGE_VERSION = 17;
    public static final int INVALID_MESSAGE_TYPE = 18;
    public static final int CANNOT_CREATE_GROUP = 19;
    public static final int CANNOT_CREATE_ASSOCIATION = 20;
    public static final int KEY_NOT_SETUP_FOR_OPENENROLLMENT = 21;
    public static final int CANNOT_ASSOCIATE_USER_WITH_GROUP = 22;
    public static final int GENERAL_ERROR = 23;
    public static final int MISSING_OR_INVALID_INFO = 24;
    public static final int FOLDER_NOTFOUND = 25;
    /**
     * Declared out of numeric order: 4 sits here and 3 further down, so scan the whole class
     * before choosing a new value.
     */
    public static final int CANNOT_ASSOCIATE_MACHINE_WITH_ACCOUNT= 4;
    public static final int DEFAULT_GROUP_NOTFOUND = 26;
    public static final int BACKUP_KEY_NOTFOUND = 27;
    public static final int EMPTY_FOLDER_ID = 28;
    public static final int ACCESS_DENIED = 30;
    public static final int CANNOT_GENERATE_SHARE_URL = 35;

    public static final int AUTOREGISTER_DISABLED = 3;
    public static final int USER_CREATED_CANNOT_INSERT_BACKUP_KEY = 31;
    public static final int CLIENT_MIN_REQUIREMENT = 33;

    /**
     * The values run 0 through 36 with no gaps, plus 50 to 53 and this 500; none repeats, so a new
     * code needs an unused number.
     */
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int CANNOT_INSERT_DATA = 32;
    public static final int KEY_GENERATION_FAILED = 34;
    public static final int MEMBERSHIP_NOTFOUND = 29;
    public static final int MISSING_OR_INVALID_PROVIDER_TOKEN = 36;

    // sending up files to the cloud
    public static final int FILE_UPLOAD_TOKEN_INVALID = 50;
    /**
     * Codes 50 to 53 form their own block for the file upload steps: upload token, upload, combine
     * and cleanup.
     */
    public static final int FILE_UPLOAD_FAILED = 51;
    public static final int FILE_COMBINE_FAILED = 52;
    public static final int FILE_CLEANUP_FAILED = 53;

    /**
     * Private so the class is used only through its constants.
     */
    private ErrorCode(){

    }
}
