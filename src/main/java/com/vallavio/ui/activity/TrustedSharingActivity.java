/*
 * Lets the user share one file with email and phone recipients under chosen options, then delivers
 * the per-recipient messages the server returns. Recipients come from chips typed into a
 * ChipsEditText plus contacts picked in AddRecipientsActivity, and getSelectedContacts merges and
 * caps them. Timer, watermark, share type, permission and advanced-option fields go into one
 * Bundle built by saveStateToBundle, which serves both as the trusted-share request payload and as
 * saved instance state that loadDataFromBundle reads back. handleSendClick starts the request;
 * onRequestFinished takes the returned message list, and send works through it one entry at a
 * time, resuming from onActivityResult after each return from the SMS app. The managed dialogs
 * DIALOG_SENDING and DIALOG_ERROR follow the request, and the error callbacks and the cancel
 * confirmation enable the send button again.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.kpbird.chipsedittext.Chip;
import com.kpbird.chipsedittext.ChipsEditText;
import com.kpbird.chipsedittext.OnChipActionsListener;
import com.vallavio.R;
import com.vallavio.model.Contact;
import com.vallavio.model.TrustedSharingMessage;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.adapter.ContactAutoCompleteAdapter;
import com.vallavio.ui.dialog.SelectDialog;
import com.vallavio.ui.dialog.TimerDHMDialog;
import com.vallavio.util.Contacts;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Inherits mRequestList and mRequestManager from its base activity, and also listens to its
 * checkboxes and to chip changes in the recipients field.
 */
public class TrustedSharingActivity extends BaseCheckPinDDActivity implements CompoundButton.OnCheckedChangeListener,
        OnChipActionsListener {

    /**
     * Intent extras read once in onCreate. EXTRA_FILE is required because its value goes to new
     * File, which throws on null; the other three may be absent and are forwarded as they are in
     * the request bundle.
     */
    public static final String EXTRA_FILE = "EXTRA_FILE";
    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
    public static final String EXTRA_OPERATOR_IDENTITY = "EXTRA_OPERATOR_IDENTITY";
    public static final String EXTRA_COMMENT = "EXTRA_COMMENT";
    /**
     * restoreDialogState reads IS_TIME_DIALOG_VISIBLE and CURRENT_TIME to reopen the timer dialog
     * after a configuration change.
     */
    private static final String IS_TIME_DIALOG_VISIBLE = "IS_TIME_DIALOG_VISIBLE";
    private static final String IS_PERMISSION_DIALOG_VISIBLE = "IS_PERMISSION_DIALOG_VISIBLE";
    private static final String IS_SHARE_TYPE_DIALOG_VISIBLE = "IS_SHARE_TYPE_DIALOG_VISIBLE";
    private static final String CURRENT_TIME = "CURRENT_TIME";
    /**
     * Cap on the recipient slots that picked contacts may fill; getSelectedContacts adds picked
     * contacts only into the slots left after the typed chips.
     */
    private static final int CONTACTS_LIMIT = 20;
    /**
     * Permission index used when the file is not an image, PDF or office file; the permission and
     * watermark rows are then hidden, so the user cannot change it.
     */
    public static final int DOWNLOAD_PERMISSION_RESOURCE_NO = 2;
    /**
     * Request codes routed by onActivityResult; REQUEST_SEND_TRUSTED_SHARE_MESSAGE marks the
     * return from the SMS app during message delivery.
     */
    private static final int REQUEST_CODE_ADD_RECIPIENTS = 2;
    private static final int REQUEST_SEND_TRUSTED_SHARE_MESSAGE = 3;
    private static final int REQUEST_ADVANCED_OPTIONS = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_SENDING = 1;
    private static final int DIALOG_ERROR = 2;
    public static final String TAG = TrustedSharingActivity.class.getSimpleName();

    private String mFile;
    private String mPassword;
    private String mOperatorIdentity;
    private String mComment;
    private View mSendButton;
    private String mMessage;
    private boolean mAddWatermark = true;
    /**
     * Starting value for the timer dialog in seconds: 60*60*24*7 = 604800, one week. It follows
     * the value being edited and is what a rotation reopens the dialog with; the committed value
     * lives in mTime.
     */
    private long mCurrentTime = 60 * 60 * 24 * 7; // time in seconds
    /**
     * Timer sent as PARAM_KEY_TIMER, as a string of seconds; it starts at "604800" and becomes
     * null once the timer is cleared.
     */
    private String mTime = String.valueOf(mCurrentTime);
    private String mPin;
    /**
     * Sent as DATE_EXPIRE; replaced by AdvancedOptionsActivity's RESULT_EXPIRE_TIME.
     */
    private String mViewTime = "60";

    /**
     * Selected index into R.array.share_types, chosen through handleShareType.
     */
    private int mShareType = 0;
    /**
     * Selected index into the array named by mPermissionArrayID; setupVisibility sets its default
     * from the file type.
     */
    private int mPermission;
    /**
     * Queue of server-built messages still to deliver; onRequestFinished fills it, and send and
     * onActivityResult take entries from the front.
     */
    private List<TrustedSharingMessage> mTrustedSharingMessages;
    private CheckBox mWatermarkCheckBox;
    private boolean mSendCodeByEmail = true;
    /**
     * Confirmation shown when the sending dialog is cancelled; it is kept so that a request result
     * arriving while it is open can dismiss it.
     */
    private Dialog mCancelRequestDialog;
    /**
     * Contacts returned by AddRecipientsActivity; getSelectedContacts merges them after the chips,
     * and onChipRemoved prunes them.
     */
    private ArrayList<Contact> mContactList;
    private ChipsEditText mRecipientsTextView;
    private int mPermissionArrayID;
    /**
     * Passed to AdvancedOptionsActivity; setupVisibility sets it to true only for image files.
     */
    private boolean mViewTimerVisibility;
    private CheckBox mTimerCheckBox;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trusted_sharing);

        Intent intent = getIntent();
        mFile = intent.getStringExtra(EXTRA_FILE);
        mPassword = intent.getStringExtra(EXTRA_PASSWORD);
        mOperatorIdentity = intent.getStringExtra(EXTRA_OPERATOR_IDENTITY);
        mComment = intent.getStringExtra(EXTRA_COMMENT);
        L.d(TAG, "onCreate| file: " + mFile);

        final ImageView iconImageView = (ImageView) findViewById(R.id.activity_trusted_sharing_icon_image_view);
        final TextView fileNameTextView = (TextView) findViewById(R.id.activity_trusted_sharing_file_name_text_view);
        String fileName = new File(mFile).getName();
        // With a password set, the last four characters of the name are dropped before display, so
        // a 14-character name shows its first 10. The trimmed name also picks the icon and drives
        // the type checks in setupVisibility; a name shorter than four characters makes substring
        // throw.
        if (!TextUtils.isEmpty(mPassword)) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        fileNameTextView.setText(fileName);
        iconImageView.setImageResource(FileUtil.getDrawableResourceIcon(fileName));

        mTimerCheckBox = (CheckBox) findViewById(R.id.activity_trusted_sharing_set_expiration_timer_checkbox);
        mWatermarkCheckBox = (CheckBox) findViewById(R.id.activity_trusted_sharing_add_watermark_checkbox);

        mTimerCheckBox.setOnCheckedChangeListener(this);
        mWatermarkCheckBox.setOnCheckedChangeListener(this);
        mSendButton = findViewById(R.id.activity_trusted_share_button);
        mRecipientsTextView = (ChipsEditText) findViewById(R.id.recipients_text_view);
        mRecipientsTextView.setOnChipActionsListener(this);
        // Autocomplete suggestions come from the device contact list held by the Contacts
        // singleton.
        Contacts contacts = Contacts.getInstance(this);
        ContactAutoCompleteAdapter adapter = new ContactAutoCompleteAdapter(this, contacts.getContactsList());
        mRecipientsTextView.setAdapter(adapter);

        // setupVisibility runs before loadDataFromBundle so that a restored mPermission overrides
        // the file-type default, not the other way round.
        setupVisibility(fileName);
        if (savedInstanceState != null) {
            loadDataFromBundle(savedInstanceState);
            restoreDialogState(savedInstanceState);
        }
        
        L.d(ChipsEditText.TAG," Act oncreate " + Thread.currentThread().getName());
    }

    private void restoreDialogState(Bundle savedInstanceState) {

        // Only the timer dialog is reopened here, at the in-progress value that saveDialogState
        // stored; one week is the fallback when the key is missing.
        if (savedInstanceState.getBoolean(IS_TIME_DIALOG_VISIBLE, false)) {
            mCurrentTime = savedInstanceState.getLong(CURRENT_TIME, 60 * 60 * 24 * 7);
            showLinkTimerFragmentDialog(mCurrentTime);
        }
    }

    /**
     * Images get the view-timer option and the full permission list, PDF and office files get the
     * office list, and anything else hides the permission and watermark rows and fixes the
     * permission at index 2. Matching uses the lower-cased extension, so "A.JPG" counts as an
     * image.
     */
    private void setupVisibility(String fileName) {
        if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")
                || fileName.toLowerCase().endsWith(".png")) {
            mViewTimerVisibility = true;
            mPermissionArrayID = R.array.trusted_share_permissions;
            mPermission = 0;
        } else {
            if (fileName.toLowerCase().endsWith(".pdf") || FileUtil.isOfficeFile(fileName.toLowerCase())) {
                mViewTimerVisibility = false;
                mPermissionArrayID = R.array.trusted_share_permissions_office;
                mPermission = 0;
            } else {
                mViewTimerVisibility = false;
                findViewById(R.id.activity_trusted_sharing_permission_layout).setVisibility(View.GONE);
                findViewById(R.id.watermark_layout).setVisibility(View.GONE);
                mPermissionArrayID = R.array.trusted_share_permissions;
                mPermission = DOWNLOAD_PERMISSION_RESOURCE_NO;
            }
        }
    }

    private void saveDialogState(Bundle outState) {

        // The timer dialog counts as visible when a fragment tagged TimerDHMDialog is present; its
        // in-progress seconds are stored under CURRENT_TIME for restoreDialogState.
        boolean bIsTimeVisible = getSupportFragmentManager().findFragmentByTag("TimerDHMDialog") != null;
        boolean bIsShareTypeVisible = false, bIsPermissionVisible = false;
        SelectDialog dlg = (SelectDialog) getSupportFragmentManager().findFragmentByTag("ShareTypeDialog");
        if (dlg != null) {
            int titleId = dlg.getTitleID();
            bIsShareTypeVisible = titleId == R.string.permission_dialog_title;
            bIsPermissionVisible = (titleId == R.string.share_types_dialog_title);
        }

        outState.putBoolean(IS_TIME_DIALOG_VISIBLE, bIsTimeVisible);
        outState.putBoolean(IS_PERMISSION_DIALOG_VISIBLE, bIsPermissionVisible);
        outState.putBoolean(IS_SHARE_TYPE_DIALOG_VISIBLE, bIsShareTypeVisible);

        outState.putLong(CURRENT_TIME, mCurrentTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // The action-bar home button simply closes the activity.
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        final int requestType = request.getRequestType();
        switch (requestType) {
            // Only the trusted share request is handled; results of other types are ignored here.
            case CloudProviderRequestFactory.REQUEST_TYPE_TRUSTED_SHARE:
                // Dismisses the cancel confirmation if the user opened it but the request
                // completed first.
                if (mCancelRequestDialog != null) {
                    mCancelRequestDialog.dismiss();
                    mCancelRequestDialog = null;
                }

                // Restores the idle UI that handleSendClick changed: the progress dialog goes
                // away, the button is enabled and the spinner stops.
                dismissDialog(DIALOG_SENDING);
                mSendButton.setEnabled(true);
                setSupportProgressBarIndeterminateVisibility(false);

                // Messages go out one at a time. The first is sent here, and each later one right
                // after an email message, or from onActivityResult when the SMS app returns. An
                // empty list only shows the toast and leaves the activity open.
                mTrustedSharingMessages = resultData.getParcelableArrayList("RESULT");
                L.d(TAG, mTrustedSharingMessages.toString());
                if (!mTrustedSharingMessages.isEmpty()) {
                    TrustedSharingMessage message = mTrustedSharingMessages.remove(0);
                    send(message);
                } else {
                    Toast msg = Toast.makeText(this, R.string.sharecomplete, Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }
                break;
        }
    }

    private void send(TrustedSharingMessage trustedSharingMessage) {
        // EMAIL messages need no client-side step here beyond the toast; the next message follows.
        switch (trustedSharingMessage.getType()) {
            case EMAIL:
                Toast msg = Toast.makeText(this, R.string.sharecomplete, Toast.LENGTH_SHORT);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
                // When the last message is an email, the activity stays open; it finishes only on
                // a return from the SMS app with an empty queue.
                if (!mTrustedSharingMessages.isEmpty()) {
                    send(mTrustedSharingMessages.remove(0));
                }
                break;

            // Opens the SMS app through an sms: URI with the body filled in. Example: the queue
            // [PHONE a, EMAIL b, PHONE c] opens SMS for a; on return b shows its toast and c opens
            // SMS; on the final return the queue is empty, so "Complete." shows and the activity
            // finishes.
            case PHONE:
                Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + trustedSharingMessage.getRecipient()));
                sms.putExtra("sms_body", trustedSharingMessage.getMessage());
                try {
                    startActivityForResult(sms, REQUEST_SEND_TRUSTED_SHARE_MESSAGE);
                } catch (Exception e) {
                    Toast.makeText(this, "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
                    // without an SMS client, drop all remaining phone messages and send the rest
                    ArrayList<TrustedSharingMessage> list = new ArrayList<TrustedSharingMessage>(
                            mTrustedSharingMessages);
                    // A copy is iterated so that removals from the queue don't disturb the loop.
                    // Example: if a fails with [EMAIL b, PHONE c] left, c is dropped and b is
                    // sent.
                    for (TrustedSharingMessage tsm : list) {
                        if (tsm.getType() == Contact.Type.PHONE) {
                            mTrustedSharingMessages.remove(tsm);
                        }
                    }
                    if (!mTrustedSharingMessages.isEmpty()) {
                        send(mTrustedSharingMessages.remove(0));
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Same teardown as onRequestFinished, followed by the generic error dialog; recipients and
        // options are kept, so the user can send again.
        if (mCancelRequestDialog != null) {
            mCancelRequestDialog.dismiss();
            mCancelRequestDialog = null;
        }
        dismissDialog(DIALOG_SENDING);
        showDialog(DIALOG_ERROR);
        mSendButton.setEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onRequestDataError(Request request) {
        // Handled the same way as a connection error.
        if (mCancelRequestDialog != null) {
            mCancelRequestDialog.dismiss();
            mCancelRequestDialog = null;
        }
        dismissDialog(DIALOG_SENDING);
        showDialog(DIALOG_ERROR);
        mSendButton.setEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // Handled the same way as a connection error.
        if (mCancelRequestDialog != null) {
            mCancelRequestDialog.dismiss();
            mCancelRequestDialog = null;
        }
        dismissDialog(DIALOG_SENDING);
        showDialog(DIALOG_ERROR);
        mSendButton.setEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    public void handleAddRecipientsClick(View view) {
        Intent intent = new Intent(this, AddRecipientsActivity.class);
        // No preselection is passed; the picker's result replaces mContactList in
        // onActivityResult.
        intent.putParcelableArrayListExtra("EXTRA_SELECTED", null);
        startActivityForResult(intent, REQUEST_CODE_ADD_RECIPIENTS);
    }

    public void handleSendClick(View view) {
        // Disabled first so repeated taps cannot start a second request; each early exit below and
        // each request callback in this class enables it again.
        mSendButton.setEnabled(false);

        ArrayList<Contact> finalContacts = getSelectedContacts();
        // A null from getSelectedContacts means there are neither chips nor picked contacts.
        if (finalContacts == null) {
            Toast.makeText(this, "Please add recipients." , Toast.LENGTH_LONG).show();
            mSendButton.setEnabled(true);
        } else if (!isAllRecipientsValid(finalContacts)) {
            mSendButton.setEnabled(true);
            Toast msg = Toast.makeText(this, "Some of recipients are incorrect,please fix or remove them.", Toast.LENGTH_LONG);

            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        } else {
            L.d(TAG, "mContacts: " + finalContacts);
            L.d(TAG, "AddWatermark: " + mAddWatermark);
            L.d(TAG, "mTime: " + mTime);
            L.d(TAG, "mPin set: " + !TextUtils.isEmpty(mPin));
            // The request payload uses the same Bundle layout as saved state and is built by
            // saveStateToBundle.
            final Bundle bundle = new Bundle();
            saveStateToBundle(bundle, finalContacts);
            final Request request = CloudProviderRequestFactory.trustedShare(bundle);
            // Tracked in mRequestList so the cancel confirmation can clear it; results come back
            // through the onRequest callbacks because this activity is passed as the listener.
            mRequestList.add(request);
            mRequestManager.execute(request, this);
            setSupportProgressBarIndeterminateVisibility(true);
            showDialog(DIALOG_SENDING);
        }

    }

    private boolean isAllRecipientsValid(ArrayList<Contact> finalContacts) {
        // A contact passes if its value is a valid email or a valid phone number by
        // ChipsEditText's validator; the scan stops at the first failure.
        boolean res = true;
        for (Contact contact : finalContacts) {
            if (!ChipsEditText.ContactValidator.isEmailValid(contact.getValue()) &&
                    !ChipsEditText.ContactValidator.isPhoneValid(contact.getValue())) {
                res = false;
                break;
            }
        }
        return res;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the option fields under the request keys, then the timer-dialog state;
        // getSelectedContacts may return null here, and that null is stored as the recipients.
        saveStateToBundle(outState, getSelectedContacts());
        saveDialogState(outState);
        super.onSaveInstanceState(outState);
    }

    private Bundle saveStateToBundle(Bundle bundle, ArrayList<Contact> finalContacts) {
        // These keys must match the ones loadDataFromBundle reads, or restored state comes back
        // empty.
        bundle.putString("PARAM_KEY_FILE", mFile);
        bundle.putString("PARAM_KEY_PASSWORD", mPassword);
        bundle.putString("operator identity", mOperatorIdentity);
        bundle.putString("comment", mComment);

        bundle.putParcelableArrayList("PARAM_KEY_RECIPIENTS", finalContacts);
        bundle.putString("PARAM_KEY_TIMER", mTime);
        bundle.putString("PARAM_KEY_PIN", mPin);
        bundle.putBoolean("PARAM_KEY_ADD_WATERMARK", mAddWatermark);
        bundle.putBoolean("SEND_PIN_BY_EMAIL", mSendCodeByEmail);
        bundle.putInt("SHARE_TYPE", mShareType);
        bundle.putInt("PERMISSION", mPermission);
        bundle.putString("MESSAGE", mMessage);
        bundle.putString("DATE_EXPIRE", mViewTime);

        return bundle;
    }

    private void loadDataFromBundle(Bundle bundle) {
        mFile = bundle.getString("PARAM_KEY_FILE");
        mPassword = bundle.getString("PARAM_KEY_PASSWORD");
        mOperatorIdentity = bundle.getString("operator identity");
        mComment = bundle.getString("comment");
        mTime = bundle.getString("PARAM_KEY_TIMER");
        mPin = bundle.getString("PARAM_KEY_PIN");
        // Missing boolean and int keys read as false and 0, so an absent watermark flag turns the
        // watermark off.
        mAddWatermark = bundle.getBoolean("PARAM_KEY_ADD_WATERMARK");
        mSendCodeByEmail = bundle.getBoolean("SEND_PIN_BY_EMAIL");
        mShareType = bundle.getInt("SHARE_TYPE");
        mPermission = bundle.getInt("PERMISSION");
        mMessage = bundle.getString("MESSAGE");
        mViewTime = bundle.getString("DATE_EXPIRE");
    }

    public void handleAdvancedOptions(View view) {
        Intent intent = new Intent(this, AdvancedOptionsActivity.class);
        // The current values are passed in so the options screen starts from them; its result
        // comes back under REQUEST_ADVANCED_OPTIONS to updateAdvancedOptions.
        intent.putExtra("RESULT_EXPIRE_TIME", mViewTime);
        intent.putExtra("RESULT_MESSAGE", mMessage);
        intent.putExtra("VIEW_TIMER_VISIBILITY", mViewTimerVisibility);
        intent.putExtra("RESULT_PIN", mPin);
        intent.putExtra("RESULT_SEND_BY_EMAIL", mSendCodeByEmail);
        startActivityForResult(intent, REQUEST_ADVANCED_OPTIONS);
    }

    public void handleShareType(View view) {
        // Opens the picker with the current index selected; the listener stores the chosen index,
        // which is read later when the request bundle is built.
        SelectDialog dlg = SelectDialog.newInstance(mShareType, R.array.share_types, R.string.share_types_dialog_title);
        dlg.setListener(new SelectDialog.OnShareTypeListener() {

            @Override
            public void onShareTypeSelect(int type) {
                mShareType = type;

            }
        });
        dlg.show(getSupportFragmentManager());
    }

    public void handlePermission(View view) {
        // The stored index refers into whichever array setupVisibility chose for this file type.
        SelectDialog dlg = SelectDialog.newInstance(mPermission, mPermissionArrayID, R.string.permission_dialog_title);
        dlg.setListener(new SelectDialog.OnShareTypeListener() {
            @Override
            public void onShareTypeSelect(int permission) {
                mPermission = permission;
            }
        });
        dlg.show(getSupportFragmentManager());
    }

    private ArrayList<Contact> getSelectedContacts() {
        ArrayList<Contact> finalContacts = new ArrayList<Contact>();
        List<Chip> chips = mRecipientsTextView.getChips();
        // Created on first use so that the checks below never see null before the picker has
        // returned.
        if(mContactList == null) {
            mContactList =  new ArrayList<Contact>(); 
        }
        // null rather than an empty list tells handleSendClick that there are no recipients.
        if (mContactList.isEmpty() && chips.isEmpty()) {
            finalContacts = null;
        }
        else {
            for(Chip chip : chips) {
                finalContacts.add(Contact.from(chip));
            }
            // Chips come first, and picked contacts only fill the slots that remain. Example: 15
            // chips and 8 picked contacts give count_to_limit = 5, which is below 8, so the
            // over-limit toast shows and only the first 5 picked contacts are considered.
            int count_to_limit = CONTACTS_LIMIT - finalContacts.size();
            if (count_to_limit < mContactList.size()) {
                showContactOverLimitMessage();
            }
            for (int i = 0; i < Math.min(count_to_limit, mContactList.size()); i++) {
                Contact contact = mContactList.get(i);
                // A picked contact already present as a chip is skipped, and its slot is not
                // refilled by a later one. An email chip carries the address as its name.
                if(!finalContacts.contains(contact) && !finalContacts.contains(
                        new Contact(contact.getValue(), contact.getType(), contact.getValue()))) {
                    finalContacts.add(contact);
                }
            }
        }
        return finalContacts;
    }

    private void showContactOverLimitMessage() {
        Toast msg = Toast.makeText(this, R.string.contacts_over_limit, Toast.LENGTH_LONG);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
    }

    private void showLinkExpireTimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_set_expiration_timer_view, null);
        final NumberPicker daysNumberPicker = (NumberPicker) view.findViewById(R.id.days_number_picker);
        final NumberPicker hoursNumberPicker = (NumberPicker) view.findViewById(R.id.hours_number_picker);
        final NumberPicker minutesNumberPicker = (NumberPicker) view.findViewById(R.id.minutes_number_picker);
        daysNumberPicker.setMaxValue(30);
        daysNumberPicker.setMinValue(0);
        daysNumberPicker.setFocusable(true);
        daysNumberPicker.setFocusableInTouchMode(true);
        hoursNumberPicker.setMaxValue(24);
        hoursNumberPicker.setMinValue(0);
        hoursNumberPicker.setFocusable(true);
        hoursNumberPicker.setFocusableInTouchMode(true);
        minutesNumberPicker.setMaxValue(60);
        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setFocusable(true);
        minutesNumberPicker.setFocusableInTouchMode(true);
        daysNumberPicker.setValue(7);
        hoursNumberPicker.setValue(0);
        minutesNumberPicker.setValue(0);
        builder.setView(view);
        builder.setTitle("Set Expiration Timer");
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long time = 0;
                time += daysNumberPicker.getValue() * 24 * 60 * 60;
                time += hoursNumberPicker.getValue() * 60 * 60;
                time += minutesNumberPicker.getValue() * 60;
                mTime = String.valueOf(time);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTimerCheckBox.setChecked(false);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * onTimeChange keeps the in-progress value so a rotation can reopen the dialog at it.
     * onTimeSelect commits it to mTime. onCancel clears the timer, resets the start value to one
     * week and unchecks the box.
     */
    private void showLinkTimerFragmentDialog(long time) {
        // Opens at the given seconds: restoreDialogState passes the saved in-progress value, and
        // the checkbox handler passes mCurrentTime.
        TimerDHMDialog dlg = TimerDHMDialog.newInstance(time);
        dlg.setListener(new TimerDHMDialog.OnSetTimeListener() {

            @Override
            public void onTimeSelect(long seconds) {
                mTime = String.valueOf(seconds);

            }

            @Override
            public void onTimeChange(long seconds) {
                mCurrentTime = seconds;

            }

            @Override
            public void onCancel() {
                mTime = null;
                mCurrentTime = 60 * 60 * 24 * 7;
                mTimerCheckBox.setChecked(false);
            }
        });

        dlg.show(getSupportFragmentManager());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the watermark box is handled here; the timer box is driven by its click handlers.
        switch (buttonView.getId()) {
            case R.id.activity_trusted_sharing_add_watermark_checkbox:
                mAddWatermark = isChecked;
                break;
        }
    }

    public void handleTimeOutCheckBoxClick(View v) {
        // Checking opens the timer dialog at the last in-progress value; unchecking clears mTime,
        // so no timer value is sent.
        if(mTimerCheckBox.isChecked()) {
            showLinkTimerFragmentDialog(mCurrentTime);
        }
        else {
            mTime = null;
        }
    }

    private void updateAdvancedOptions(Intent opts) {
        // An absent RESULT_PIN clears the PIN and turns off sending it by email; when the PIN is
        // present, the email flag defaults to false if it was not returned. Expire time and
        // message become null when their extras are missing.
        if (opts.hasExtra("RESULT_PIN")) {
            mPin = opts.getStringExtra("RESULT_PIN");
            mSendCodeByEmail = opts.getBooleanExtra("RESULT_SEND_BY_EMAIL", false);
        } else {
            mPin = null;
            mSendCodeByEmail = false;
        }
        mViewTime = opts.getStringExtra("RESULT_EXPIRE_TIME");
        mMessage = opts.getStringExtra("RESULT_MESSAGE");
    }

    private String contactsToString(List<Contact> contacts) {
        // Builds the text that setChips turns back into chips. Emails and invalid entries appear
        // as their value, and a phone appears as value(name) when its name differs. Each entry is
        // followed by ", ", so an email and a phone named Home give "<email>, <number>(Home), ".
        StringBuilder builder = new StringBuilder("");
        for(int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            switch(contact.getType()) {
                case EMAIL:
                case INVALID:
                    builder.append(contact.getValue());
                    break;
                case PHONE:
                    if(!contact.getValue().equals(contact.getName())) {
                        builder.append(contact.getValue())
                            .append("(")
                            .append(contact.getName())
                            .append(")");
                    }
                    break;
            default:
                break;
            }
            builder.append(", ");
        }
        return builder.toString();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(ChipsEditText.TAG," Act onActivityResult" + Thread.currentThread().getName());
        switch(requestCode) {
        case REQUEST_CODE_ADD_RECIPIENTS:
            if (resultCode == RESULT_OK) {
                // The picker's list replaces mContactList; getSelectedContacts then merges it with
                // the existing chips, and the whole merged list is written back as text so the
                // chips are rebuilt from it.
                mContactList = data.getParcelableArrayListExtra("RESULT_CONTACTS");
                List<Contact> contacts = getSelectedContacts();
                if (contacts != null && !contacts.isEmpty()) {
                    String contactsString = contactsToString(contacts);
                    mRecipientsTextView.setText(contactsString);
                    mRecipientsTextView.setChips();
                } else {
                    Toast.makeText(this, "Please add recepients." , Toast.LENGTH_LONG).show();
                    mRecipientsTextView.setHint("Add Recipients");
                }
            }
            break;
        case REQUEST_SEND_TRUSTED_SHARE_MESSAGE:
            // null means no share request has finished yet. The SMS app's result code is not
            // checked: any return moves on to the next message, and an empty queue finishes the
            // activity.
            if (mTrustedSharingMessages != null) {
                if (mTrustedSharingMessages.isEmpty()) {
                    Toast.makeText(this, "Complete." , Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    TrustedSharingMessage message = mTrustedSharingMessages.remove(0);
                    send(message);
                }
            }
            break;

        case REQUEST_ADVANCED_OPTIONS:
            // Only an OK result applies the options; a cancelled options screen keeps the current
            // values.
            if (resultCode == RESULT_OK) {
                updateAdvancedOptions(data);
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached through showDialog. Android caches the created dialog for each id, so this
        // builds each dialog only on first use, and dismissDialog later hides that same instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {

            case DIALOG_ERROR:
                builder.setTitle("Error");
                builder.setMessage("Error during sharing file, please contact support.");
                builder.setPositiveButton("Ok", null);
                return builder.create();

            case DIALOG_SENDING:
                // ProgressDialog.show both builds and shows the dialog; making it cancelable lets
                // the back key open the cancel confirmation below.
                ProgressDialog dialog = ProgressDialog.show(this, "Sending", "Sharing file");
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrustedSharingActivity.this);
                        builder.setTitle("Alert");
                        builder.setMessage("Are you sure you want to cancel trusted sharing?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the cancel enables the button again and drops the
                                // request: mRequestList is cleared and this activity stops
                                // listening for the result.
                                mSendButton.setEnabled(true);
                                setSupportProgressBarIndeterminate(false);
                                mRequestList.clear();
                                mRequestManager.removeRequestListener(TrustedSharingActivity.this);
                            }
                        });
                        builder.setNegativeButton("No", null);
                        mCancelRequestDialog = builder.create();
                        mCancelRequestDialog.setCancelable(false);
                        mCancelRequestDialog.show();
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public void handleSetExpirationTimerClick(View view) {
        // Lets the whole row toggle the timer. setChecked does not run the box's click handler,
        // and onCheckedChanged ignores this box, so the click logic is called directly.
        mTimerCheckBox.setChecked(!mTimerCheckBox.isChecked());
        handleTimeOutCheckBoxClick(mTimerCheckBox);
    }

    public void handleAddWatermarkClick(View view) {
        // The toggle reaches mAddWatermark through onCheckedChanged.
        mWatermarkCheckBox.setChecked(!mWatermarkCheckBox.isChecked());
    }
    
    @Override
    public void onChipAdded(Chip chip) {
        L.d(TAG, "onChipAdded: " + chip);
    }

    @Override
    public void onChipRemoved(Chip chip) {
        L.d(TAG, "onChipRemoved: " + chip);
        // Removes the picked contact equal to the removed chip, so the next getSelectedContacts
        // call doesn't add it back from mContactList.
        Contact contact = Contact.from(chip);
        if(mContactList != null){
            mContactList.remove(contact);
        }
    }
}
