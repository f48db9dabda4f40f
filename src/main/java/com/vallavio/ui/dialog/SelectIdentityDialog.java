/*
 * Shows each identity that getAllForSelect returns as a single-choice list, and reports the picked
 * identity id to the host activity through OnDialogListener.onSelect. onCreateDialog calls
 * setupListView, which calls getIdentities. That step stores CURRENT, VALUES and DISABLED_ITEMS in
 * the argument bundle, and the click listener later reads those same keys, so list positions, ids
 * and the disabled set stay aligned by index. Clicking a disabled row keeps the dialog open and
 * runs showPolicyPrompt, which may ask the host to re-authenticate by calling onSelect with a null
 * value. Clicking the current row does nothing.
 */
package com.vallavio.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.vallavio.R;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.Identity;
import com.vallavio.ui.dialog.base.BaseRetainDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectIdentityDialog extends BaseRetainDialog{
    public static final String TAG = "SelectIdentityDialog";
    /**
     * Keys in the argument bundle. getIdentities writes CURRENT, VALUES and DISABLED_ITEMS, and
     * the four-argument constructor writes DEFAULT.
     */
    public static final String ITEMS = "items";
    public static final String CURRENT = "current";
    public static final String VALUES = "values";
    public static final String DISABLED_ITEMS = "disabled";
    public static final String DEFAULT = "default";

    /**
     * Holds the current position plus every disabled index, so the current row is drawn disabled
     * too.
     */
    DisabledAdapter mAdapter;
    ListView mListView;

    /**
     * Android needs a public no-argument constructor to re-create the fragment; the state then
     * comes from the argument bundle.
     */
    public SelectIdentityDialog(){

    }

    /**
     * Stores the preselected identity id under DEFAULT; getIdentities compares it with each
     * identity id to choose the checked row.
     */
    public SelectIdentityDialog(int id, String title, Bundle bundle, String defaultIdentity){
        super(id, title, null, bundle);
        getArgs().putString(DEFAULT, defaultIdentity);

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArgs().getString("title"));

        // Must run before setView, because it creates mListView and fills the argument keys that
        // the click listener depends on.
        setupListView();

        builder.setView(mListView);
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private void setupListView() {
        mListView = new ListView(getActivity());
        mListView.setBackgroundColor(0xfff7f7f7);
        // Runs getIdentities first, so CURRENT and DISABLED_ITEMS are in the arguments before they
        // are read below.
        String[] identities = getIdentities(getArgs().getString(DEFAULT));
        mAdapter = new DisabledAdapter(getActivity(), identities);
        // With no identities, CURRENT is never written, so getInt falls back to 0; with zero rows
        // that index matches nothing.
        int current = getArgs().getInt(CURRENT);
        // The current row joins the adapter's disabled set only for drawing. The click listener
        // uses the DISABLED_ITEMS list, which does not contain it, and treats a click on it as a
        // no-op.
        mAdapter.disabledItems.add(current);
        ArrayList<Integer> disabled = getArgs().getIntegerArrayList(DISABLED_ITEMS);
        mAdapter.disabledItems.addAll(disabled);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Single choice mode plus this call marks the current identity; a click on a disabled row
        // re-checks it so the marker does not move.
        mListView.setItemChecked(current, true);
        mListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The checks run in this order: disabled rows first, then the current row, then a bounds check
     * against VALUES before reporting values[position]. Example: with current 0 and disabled [2],
     * a tap on 1 reports values[1] and closes, a tap on 2 keeps 0 checked and prompts, and a tap
     * on 0 does nothing.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int cur = getArgs().getInt(CURRENT);
            String[] values = getArgs().getStringArray(VALUES);
            ArrayList<Integer> disabled = getArgs().getIntegerArrayList(DISABLED_ITEMS);
            if(disabled.contains(position)) {
                // Single choice mode has already checked the tapped row; this puts the check back
                // on the current one.
                mListView.setItemChecked(cur, true);
                showPolicyPrompt(values[position]);
            }else{
                if(position!=cur){
                    if(position<values.length){
                        if(getActivity() instanceof BaseRetainDialog.OnDialogListener){
                            ((OnDialogListener)getActivity()).onSelect(getArgs().getInt("id"), values[position], getArgs().getBundle("bundle"));
                        }
                    }
                    // Dismisses after any tap on a row that is neither current nor disabled, even
                    // when the bounds check skipped the callback.
                    dismiss();
                }
            }
        }
    };
    /**
     * ArrayAdapter over the row labels that greys out each position in disabledItems. A position
     * means the same row in the labels, in VALUES and in the disabled list.
     */
    public static class DisabledAdapter extends ArrayAdapter<String> {
        public List<Integer> disabledItems = new ArrayList<>();

        public DisabledAdapter(Context context, String[] objects) {
            super(context, R.layout.adapter_item_identities,  objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Recycled views arrive with the previous row's state, so enabled is set on every
            // call, not only for disabled rows.
            view.setEnabled(!disabledItems.contains(position));
            return view;
        }
    }
    DialogInterface.OnClickListener onSelectClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            String[] values = getArgs().getStringArray(VALUES);


            int current = getArgs().getInt(CURRENT);
            if(current<values.length){
                if(getActivity() instanceof BaseRetainDialog.OnDialogListener){
                    ((OnDialogListener)getActivity()).onSelect(getArgs().getInt("id"), values[current], getArgs().getBundle("bundle"));
                }
            }
            dismiss();
        }
    };

    /**
     * Looks the identity up again by id, so the prompt reflects its state now; if it has become
     * enabled since the list was built, nothing is shown.
     */
    private void showPolicyPrompt(String value) {
        IdentityService service = IdentityService.from(getActivity());
        Identity identity = service.getIdentityByID(value);

        // Timed-out identities hand off to the host for re-authentication. Any other reason shows
        // the recovery key label as a centered toast.
        if (!identity.isEnable()){
            if(identity.getDisableReason()==Identity.DISABLE_TIME_OUT_IDENTITY
                    ||identity.getDisableReason()==Identity.DISABLE_TIME_OUT_SSO_IDENTITY){
                showReAuthenticateMassage(identity);
            }else {
                Toast msg = Toast.makeText(getActivity(), identity.getRecoveryKeyLabel(), Toast.LENGTH_LONG);
                msg.setGravity(Gravity.CENTER, 0, 0);
                msg.show();
            }

        }



    }

    /**
     * Asks the host to re-authenticate. onSelect receives a null value, which sets this request
     * apart from a normal pick, and the bundle carries the identity id under "param identity_id".
     * When no bundle was passed, a fresh one is used.
     */
    private void showReAuthenticateMassage(Identity identity) {
        Bundle bundle = getArgs().getBundle("bundle");
        if(bundle == null)bundle = new Bundle();
        bundle.putString("param identity_id", identity.getIdentityId());
        if(getActivity() instanceof OnDialogListener){
            ((OnDialogListener)getActivity()).onSelect(getArgs().getInt("id"), null, bundle);
        }

    }


    /**
     * Builds row labels such as "Alice(Acme)", where the suffix is the organization identity's
     * name or else the identity's own name. As a side effect it writes CURRENT, VALUES and
     * DISABLED_ITEMS. If the default id matches nothing, CURRENT is 0. An empty list returns no
     * rows and writes only the empty DISABLED_ITEMS.
     */
    private String[] getIdentities(String defaultValue) {
        IdentityService identityService = IdentityService.from(getActivity());
        ArrayList<Identity> identities = identityService.getAllForSelect();
        ArrayList<Integer> disabled = new ArrayList<>();

        String[] items;
        if(identities.size()==0){
            items = new String[0];
            getArgs().putIntegerArrayList(DISABLED_ITEMS, disabled);
        }else {

            items = new String[identities.size()];
            String[] values = new String[identities.size()];
            int current=0;
            // One pass fills items and values at the same index and records each disabled index.
            for(int i=0; i<identities.size(); i++){
                values[i] = identities.get(i).getIdentityId();
                // There is no break, so if several ids match the default, the last one becomes
                // current.
                if(identities.get(i).getIdentityId().equals(defaultValue)) {
                    current=i;
                }
                if(!identities.get(i).isEnable()){
                    disabled.add(i);
                }
                StringBuilder builder = new StringBuilder();
                builder.append(identities.get(i).getFriendlyName());
                // Looks up the identity named by getOrganizationIdentityId; a null result falls
                // through to the identity's own name.
                Identity corporateIdentity = identityService.getIdentityByID(identities.get(i).getOrganizationIdentityId());
                if(corporateIdentity!=null){
                    builder.append("(").append(corporateIdentity.getFriendlyName()).append(")");
                }else if(!TextUtils.isEmpty(identities.get(i).getName())){
                    builder.append("(").append(identities.get(i).getName()).append(")");
                }

                items[i] = builder.toString();
            }
            getArgs().putInt(CURRENT, current);
            getArgs().putStringArray(VALUES, values);
            getArgs().putIntegerArrayList(DISABLED_ITEMS, disabled);
        }


        return items;
    }


    /**
     * Adds the dialog under TAG.
     */
    public void show(FragmentManager manager) {
        super.show(manager, TAG);
    }
}
