/*
 * Request exception that carries an integer error code, an optional sub code and an optional
 * description, and shows the code in toString. Most named codes are fixed values from 1001 upward;
 * FORBIDDEN_ERROR_CODE is 13.
 */
package com.vallavio.exception;

import com.foxykeep.datadroid.exception.CustomRequestException;

public class NccRequestException extends CustomRequestException {


	////////////////////////////////////////////////////////////////////////
	// Error Codes							                              ///
	////////////////////////////////////////////////////////////////////////
	public static final int FILE_NOT_EXISTS = 1001;
	public static final int POLICY_NOT_EXISTS = 1002;
	public static final int KEYS_NOT_FOUND_IN_RESPONSE = 1003;
	public static final int ENCRYPT_ERROR = 1004;
	public static final int STORAGE_KEY_NOT_FOUND = 1005;
	public static final int ENCRYPTION_KEY_NOT_FOUND = 1006;
	public static final int UPLOAD_EXCEPTION = 1007;
	public static final int CREATE_FOLDER_EXCEPTION = 1008;
	public static final int MOVE_FILE_EXCEPTION = 1009;
	public static final int UPDATE_NCRYPTEDBOX_FILES_EXCEPTION = 1010;
	public static final int DOWNLOAD_CANCELED = 1011;
	public static final int DOWNLOAD_FALED = 1012;
	public static final int UPLOAD_CANCELLED = 1014;
	public static final int ENCRYPTION_CANCELLED = 1015;
	public static final int GET_COMMENT_EXCEPTION = 1016;
	public static final int SSO_INFO_NOTFOUND = 1017;
	public static final int SSO_AUTHORIZATION_FAILED = 1018;
	public static final int DECRYPTION_FAILED = 1019;
	public static final int WRITE_TO_FILE = 1020;
	public static final int JSON_EXCEPTION = 1021;
	public static final int DECRYPT_KEY_SHOULD_REQUEST = 1022;
	public static final int DECRYPT_ANOTHER_POLICY = 1023;
	public static final int CREATE_FOLDER_ALREADY_EXISTS_EXCEPTION = 1030;
	public static final int GET_NESTED_FILES_CANCEL = 1031;
	public static final int OPERATION_CANCELED = 1032;
	public static final int REFRESH_REVISION_EXCEPTION = 1034;
	public static final int NOT_OWNER_OF_FOLDER = 1033;

	public static final int FORBIDDEN_ERROR_CODE = 13;

	////////////////////////////////////////////////////////////////////////
	// Error Fields                                                      ///
	////////////////////////////////////////////////////////////////////////
	public static final String ERROR_SUB_CODE = "error sub code";
	public static final String ERROR_DESCRIPTION = "error description";


	/**
	 * Set by every constructor. Any int is accepted, so a code need not be one of the constants
	 * above.
	 */
	private int mErrorCode;
	private int mErrorSubCode;
	private String mDescription;

	/**
	 * Leaves the sub code at 0 and the description null.
	 */
	public NccRequestException(int code) {
		this.mErrorCode = code;
	}

	/**
	 * The description stays null.
	 */
	public NccRequestException(int code, int subCode) {
		this.mErrorCode = code;
		this.mErrorSubCode = subCode;
	}

	public NccRequestException(int code, int subCode, String description) {
		this.mErrorCode = code;
		this.mErrorSubCode = subCode;
		this.mDescription = description;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Appends only the main code; read the sub code and description through their getters.
	 */
	@Override
	public String toString() {
		return super.toString() + " code :" + getErrorCode();
	}

	/**
	 * 0 when the one-argument constructor was used.
	 */
	public int getErrorSubCode() {
		return mErrorSubCode;
	}

	/**
	 * Null unless the three-argument constructor supplied it.
	 */
	public String getDescription() {
		return mDescription;
	}
}
