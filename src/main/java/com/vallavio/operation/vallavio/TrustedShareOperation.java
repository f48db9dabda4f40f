/*
 * Creates a trusted share for one file. It reads share options from a nested request bundle,
 * starts an audit action, records the recipients in the contacts table, posts the share to the
 * trusted-share endpoint and turns the reply's templates into per-recipient messages. The option
 * fields are filled by loadDataFromBundle and read by the other methods, so execute calls it
 * first. The audit action is ended with the server's outcome and sent in a finally block. The
 * caller receives the built messages as a parcelable list.
 */
package com.vallavio.operation.vallavio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.audit.TrustedShareAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.config.WSConfig;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.Contact;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.TrustedSharingMessage;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedShareOperation extends BaseOperation {

	public static final String TAG = TrustedShareOperation.class.getSimpleName();

	/**
	 * Key of the nested bundle that holds every PARAM_KEY_* value; execute reads the options only
	 * from there.
	 */
	public static final String PARAM_DATA = "PARAM_DATA";

	public static final String PARAM_KEY_FILE = "PARAM_KEY_FILE";
	public static final String PARAM_KEY_PASSWORD = "PARAM_KEY_PASSWORD";
	public static final String PARAM_KEY_RECIPIENTS = "PARAM_KEY_RECIPIENTS";
	public static final String PARAM_KEY_TIMER = "PARAM_KEY_TIMER";
	public static final String PARAM_KEY_ADD_WATERMARK = "PARAM_KEY_ADD_WATERMARK";
	public static final String PARAM_KEY_PIN = "PARAM_KEY_PIN";
	public static final String PARAM_KEY_SEND_PIN_BY_EMAIL = "SEND_PIN_BY_EMAIL";
	public static final String PARAM_KEY_PERMISSION = "PERMISSION";
	public static final String PARAM_KEY_SHARE_TYPE = "SHARE_TYPE";
	public static final String PARAM_KEY_DATE_EXIRE = "DATE_EXPIRE";
	public static final String PARAM_KEY_MESSAGE = "MESSAGE";
	public static final String PARAM_KEY_OPERATOR_IDENTITY = "operator identity";
	public static final String PARAM_KEY_COMMENT = "comment";

	/**
	 * Key of the result message list, which stays empty when the reply carries no templates.
	 */
	public static final String RESULT = "RESULT";
	/**
	 * Per-request option fields, written by loadDataFromBundle and read by log, buildMessage,
	 * updateContactsTable and getActionForAudit.
	 */
	String paramFile;

	String paramPassword;
	List<Contact> paramContacts;

	String paramTimer;
	boolean paramAddWatermark;
	String paramPin;
	boolean paramSendCodeByEmail;
	int paramPermission;
	String paramShareTypeString;
	String ParamKeyDateExire;
	int paramShareType;
	String paramPermissionString;
	/**
	 * Value of the DATE_EXPIRE key; sent as view-time only when present.
	 */
	String paramViewTimeExpire;
	String paramMessage;
	String paramOperatorIdentity;
	String paramComment;

	/**
	 * Copies the options out of the bundle; missing booleans read as false and missing ints as 0.
	 * The share type and permission ints are turned into strings through the
	 * share_type_value_mapping and permissions_value_mapping string arrays, and the request sends
	 * those strings.
	 */
	private void loadDataFromBundle(Resources res, Bundle data) {
		this.paramFile = data.getString(PARAM_KEY_FILE);
		this.paramPassword = data.getString(PARAM_KEY_PASSWORD);
		this.paramContacts = data.getParcelableArrayList(PARAM_KEY_RECIPIENTS);
		this.paramTimer = data.getString(PARAM_KEY_TIMER);
		this.paramPin = data.getString(PARAM_KEY_PIN);
		this.paramAddWatermark = data.getBoolean(PARAM_KEY_ADD_WATERMARK);

		this.paramMessage = data.getString(PARAM_KEY_MESSAGE);
		this.paramSendCodeByEmail = data.getBoolean(PARAM_KEY_SEND_PIN_BY_EMAIL);
		this.paramShareType = data.getInt(PARAM_KEY_SHARE_TYPE);
		this.paramPermission = data.getInt(PARAM_KEY_PERMISSION);
		this.paramViewTimeExpire = data.getString(PARAM_KEY_DATE_EXIRE);

		this.paramShareTypeString = CommonUtil.getStringFromStringArrayResource(res, R.array.share_type_value_mapping, paramShareType);

		this.paramPermissionString = CommonUtil.getStringFromStringArrayResource(res, R.array.permissions_value_mapping, paramPermission);

		this.paramOperatorIdentity = data.getString(PARAM_KEY_OPERATOR_IDENTITY);
		this.paramComment = data.getString(PARAM_KEY_COMMENT);
	}

	/**
	 * Logs only whether a PIN was set, not its value; it dereferences paramContacts, so the
	 * recipient list must be present.
	 */
	private void log() {
		L.d(TAG, paramFile);
		L.d(TAG, paramContacts.toString());
		L.d(TAG, "timer: " + paramTimer);
		L.d(TAG, "pin set: " + (paramPin != null));
		L.d(TAG, "watermark: " + paramAddWatermark);
	}

	/**
	 * A contact that already has a row gets its use count raised by one and its last-use time set.
	 * Otherwise the passed contact gets a use count of 1 and, as the update finds no row, is
	 * inserted. If the query or update throws, the contact is inserted with a use count of 1 instead.
	 */
	private void updateContactsTable(ContentResolver contentResolver) {

		// One timestamp for the whole batch, so every contact updated here gets the same last-use
		// value.
		Date date = new Date();
		for (Contact contact : paramContacts) {

			String where = contact.getWhere();
			L.d(TAG, "where: " + where);
			try {
				Cursor cursor = contentResolver.query(NccContent.Contacts.CONTENT_URI, NccContent.Contacts.PROJECTION, where, null, null);

				Contact c;
				if (cursor.moveToFirst()) {// contact already stored, bump its use count
					c = Contact.from(cursor);
					c.setUsed(c.getUsed() + 1);
					c.setLastUse(date.getTime());
				} else {
					c = contact;
					// A new contact gets use count 1 but keeps whatever last-use value it arrived
					// with.
					c.setUsed(1);
				}
				cursor.close();

				// The update uses the same where clause as the query; zero rows changed means no
				// stored row exists, so the contact is inserted.
				if (contentResolver.update(NccContent.Contacts.CONTENT_URI, c.toContentValues(), where, null) == 0) {
					contentResolver.insert(NccContent.Contacts.CONTENT_URI, c.toContentValues());
				}
			} catch (Exception e) {
				// Any failure, such as a null cursor, falls back to inserting the passed contact
				// with the batch timestamp and use count 1.
				L.e(TAG, e);
				contact.setLastUse(date.getTime());
				contact.setUsed(1);
				contentResolver.insert(NccContent.Contacts.CONTENT_URI, contact.toContentValues());
			}
		}
	}

	/**
	 * Builds the message part of the share request. is-encrypted is 1 for any non-empty password,
	 * and a missing PIN is sent as an empty string. A missing timer uses 604800 as expire-ttl; a
	 * given timer is parsed as a long, so a non-numeric timer throws NumberFormatException rather
	 * than JSONException.
	 */
	private JSONObject buildMessage() throws JSONException {

		JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("provider", "dropbox");
		jsonMessage.put("path", paramFile);
		jsonMessage.put("is-encrypted", paramPassword.length() == 0 ? 0 : 1);

		jsonMessage.put("pin", paramPin == null ? "" : paramPin);
		jsonMessage.put("expire-ttl", paramTimer == null ? 604800 : Long.valueOf(paramTimer));
		jsonMessage.put("watermark", paramAddWatermark);
		jsonMessage.put("permission", paramPermissionString);
		// Mapped share-type string parsed to an int, or 2 when it does not parse.
		jsonMessage.put("sharing-type", getInt(paramShareTypeString, 2));
		jsonMessage.put("send-pin-by-email", paramSendCodeByEmail);
		jsonMessage.put("identity", getLocalStorage().getCurrentIdentityID());

		if (paramViewTimeExpire != null) {
			jsonMessage.put("view-time", paramViewTimeExpire);
		}

		// Recipients are sent as each contact's value, in input order.
		jsonMessage.put("message", paramMessage);
		JSONArray recipientsJSONArray = new JSONArray();

		for (Contact contact : paramContacts) {
			recipientsJSONArray.put(contact.getValue());
		}

		jsonMessage.put("recipients", recipientsJSONArray);
		return jsonMessage;
	}

	/**
	 * Parses value as an int, e.g. "3" gives 3, while null or "abc" logs the exception and returns
	 * defaultValue.
	 */
	private int getInt(String value, int defaultValue) {
		int res = defaultValue;
		try {
			res = Integer.parseInt(value);
		} catch (Exception e) {
			L.e(TAG, e);
		}

		return res;
	}

	/**
	 * If no stored file matches the path, it is wrapped from the path alone. Its policy comes from
	 * its parents' XML, and the operator is the personal identity when no operator ID was passed.
	 * A failing startAction is only logged, so the returned action may not have started.
	 */
	private TrustedShareAction getActionForAudit(Context context) {
		TrustedShareAction action = new TrustedShareAction(context);

		CloudFile file = CloudFileService.from(context).findFileByPath(paramFile);

		if (file == null) {
			file = new DropboxCloudFile(new File(paramFile));
		}

		String strPolicy = file.getPolicyFromParents(context);

		FolderPolicy policy = FolderPolicy.fromXML(strPolicy);

		Identity identity = null;
		if (CommonUtil.isEmpty(paramOperatorIdentity)) {
			identity = IdentityService.from(context).getPersonalIdentity();
		} else {
			identity = IdentityService.from(context).getIdentityByID(paramOperatorIdentity);
		}

		try {
			action.startAction(file, policy, identity, paramComment);
		} catch (Throwable e) {
			L.e(TAG, e);
		}

		return action;
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		super.execute(context, request);
		// Loading first fills the fields that every later step reads.
		Bundle data = request.getBundle(PARAM_DATA);
		loadDataFromBundle(context.getResources(), data);

		log();

		// The audit action starts and the contacts table is updated before the server call, so
		// both happen even if the share is rejected.
		TrustedShareAction action = getActionForAudit(context);

		updateContactsTable(context.getContentResolver());

		ArrayList<TrustedSharingMessage> trustedSharingMessageList = new ArrayList<TrustedSharingMessage>();

		JSONObject root = new JSONObject();
		try {
			root.put("auth-info", getAuthInfo());
			root.put("message", buildMessage());

			JSONObject resultJSON = executeAPICall(context, WSConfig.BASE + "api/2.0/trusted-share/", root.toString());

			int errorCode = resultJSON.getInt("error-code");
			JSONObject messageJSON = resultJSON.getJSONObject("message");
			// The audit outcome is set before the error check, so a rejected share is recorded as
			// failed before NccRequestException is thrown.
			action.endAction(errorCode == 0);
			if (errorCode != 0) {
				throw new NccRequestException(errorCode);
			}

			JSONArray recipientsJSONArray = messageJSON.getJSONArray("recipients");
			// Without templates no messages are built and the result list stays empty.
			boolean templateExists = messageJSON.has("templates");
			if (templateExists) {
				JSONObject templates = messageJSON.getJSONObject("templates");

				String templateSMSPin = templates.getString("sms_pin");
				String templateEmailPin = templates.getString("email_pin");
				String templateSMS = templates.getString("sms");
				String templateEmail = templates.getString("email");

				String recipient;
				String shareUrl;
				String message;
				Contact.Type type;

				for (int i = 0; i < recipientsJSONArray.length(); i++) {
					JSONObject recipientJSON = recipientsJSONArray.getJSONObject(i);

					recipient = recipientJSON.getString("recipient");
					shareUrl = recipientJSON.getString("share_url");

					// Any recipient containing @ counts as email and everything else as phone, so
					// the default branch is not taken.
					type = (recipient.contains("@") ? Contact.Type.EMAIL : Contact.Type.PHONE);

					switch (type) {
					case EMAIL:
						// Placeholders get the display name, the file's last path segment (e.g.
						// a.pdf for /docs/a.pdf) and the share URL; {{ message }} is blanked, and
						// the user's message goes only in the request.
						message = templateEmail.replace("{{ sender_name }}", getLocalStorage().getDropboxDisplayName());
						message = message.replace("{{ filename }}", (new File(paramFile)).getName());
						message = message.replace("{{ message }}", "");
						message = message.replace("{{ share_url }}", shareUrl);

						trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));

						// With a PIN set, each recipient gets a second message from the PIN
						// template, so one recipient yields two entries.
						if (paramPin != null) {
							message = templateEmailPin.replace("{{ sender_name }}", getLocalStorage().getDropboxDisplayName());
							message = message.replace("{{ filename }}", (new File(paramFile)).getName());
							message = message.replace("{{ message }}", "");
							message = message.replace("{{ pin }}", paramPin);

							trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));
						}

						break;
					case PHONE:
						// Same filling as the email case, using the SMS templates.
						message = templateSMS.replace("{{ sender_name }}", getLocalStorage().getDropboxDisplayName());
						message = message.replace("{{ filename }}", (new File(paramFile)).getName());
						message = message.replace("{{ message }}", "");
						message = message.replace("{{ share_url }}", shareUrl);

						trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));

						if (paramPin != null) {
							message = templateSMSPin.replace("{{ sender_name }}", getLocalStorage().getDropboxDisplayName());
							message = message.replace("{{ filename }}", (new File(paramFile)).getName());
							message = message.replace("{{ message }}", "");
							message = message.replace("{{ pin }}", paramPin);

							trustedSharingMessageList.add(new TrustedSharingMessage(recipient, type, message));
						}

						break;
					default:
						break;
					}
				}
			}

		} catch (JSONException e) {
			// A JSON failure ends the audit as failed and surfaces as DataException;
			// NccRequestException skips this block and passes through unchanged.
			L.e(TAG, e);
			action.endAction(false);
			throw new DataException(e);
		} finally {
			// Runs after success and after any exception thrown inside the try, so the started
			// audit action is sent in every such case.
			sendAction(action, context);
		}
		L.d(TAG, trustedSharingMessageList.toString());
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(RESULT, trustedSharingMessageList);
		return bundle;
	}
}
