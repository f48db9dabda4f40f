/*
 * Supplies the rows of a contact auto-complete dropdown, each showing a name and a value, and
 * narrows them as the user types. The adapter keeps two copies of the constructor's list: the full
 * list that every filter pass searches, and the shown list that getCount, getItem and getView
 * read. The filter builds a new list off the UI thread, and publishResults swaps it in on the UI
 * thread and refreshes the view.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactAutoCompleteAdapter extends BaseAdapter implements Filterable {

  private LayoutInflater mLayoutInflater;
  private List<Contact> mItems;
  private List<Contact> mContactList;

  public ContactAutoCompleteAdapter(Context context, List<Contact> items) {
    mLayoutInflater = LayoutInflater.from(context);
    // Both lists are copies, so later changes to the caller's list do not reach the adapter, and
    // narrowing mItems never loses contacts from mContactList.
    mItems = new ArrayList<>(items);
    mContactList = new ArrayList<>(items);
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Contact getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = mLayoutInflater.inflate(R.layout.adapter_item_contacts_auto_complete, null);
    }

    TextView name = (TextView) view.findViewById(R.id.adapter_item_contacts_name_text_view);
    TextView value = (TextView) view.findViewById(R.id.adapter_item_contacts_value_text_view);

    Contact contact = getItem(position);
    name.setText(contact.getName());
    value.setText(contact.getValue());

    return view;
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Filter.FilterResults results;
        // An empty constraint restores every contact as a fresh copy, so the shown list never
        // shares storage with the full list.
        if (TextUtils.isEmpty(constraint)) {
          results = new FilterResults();
          results.values = new ArrayList<Contact>(mContactList);
        } else {
          String request = constraint.toString().toLowerCase();
          List<Contact> filteredResults = new ArrayList<Contact>();
          for (Contact contact : mContactList) {
            // A case-insensitive substring test on either field; typing "an" keeps a contact named
            // "Joan".
            if (contact.getName().toLowerCase().contains(request) ||
                contact.getValue().toLowerCase().contains(request)) {
              filteredResults.add(contact);
            }
          }
          results = new FilterResults();
          results.values = filteredResults;
        }
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // When no result list was produced, the previously shown rows stay in place.
        if (results != null && results.values != null) {
          mItems = new ArrayList<>((List<Contact>) results.values);
          notifyDataSetChanged();
        }
      }
    };
  }
}
