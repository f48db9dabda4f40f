/*
 * Backs a checkable contact list that can open with a "Recent" section and a "Popular" section,
 * each under a heading row, followed by an "All Contacts" heading and the filterable main list.
 * getCount, getView and getPositionForSection share one row layout: each non-empty extra list adds
 * its rows plus one heading, and the closing heading appears only when at least one extra list
 * shows. Selection is stored on the Contact objects themselves: the checkbox listener writes it
 * and getSelected gathers it from all three lists. setRecentContacts and setMostUsedContact must
 * both be called before the list is first measured, since getCount and getView read their sizes.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.kpbird.chipsedittext.Chip;
import com.vallavio.R;
import com.vallavio.model.Contact;
import com.vallavio.util.L;
import com.drabenix.android.util.StringMatcher;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable, SectionIndexer {
  public static final String TAG = ContactsAdapter.class.getSimpleName();

  /**
   * Full contact set that every filter pass searches; addItem prepends here too.
   */
  private List<Contact> mContactList;
  /**
   * Main-list contacts currently shown below the headings, read by getView, getItem, getSelected
   * and setChipSelected.
   */
  private List<Contact> mItems;
  private LayoutInflater mLayoutInflater;

  /**
   * Index labels; entry 0, '#', stands for names starting with a digit.
   */
  private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private int mDefaultColor;

  private List<Contact> mRecentContacts;
  private List<Contact> mMostUsedContact;

  public ContactsAdapter(Context context, List<Contact> items) {
    mContactList = new ArrayList<>(items);
    // mItems is the caller's own list, so addItem inserts into it until the first filter result
    // replaces mItems with a copy. Filtering always starts from mContactList, which addItem also
    // extends.
    mItems = items;
    mLayoutInflater = LayoutInflater.from(context);

    // Contact rows are painted with the theme's background colour, or 0xFFFFFF when the theme
    // lacks it; recycle hands the TypedArray back so it can be reused.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[] {
        android.R.attr.colorBackground
    });
    mDefaultColor = typedArray.getColor(0, 0xFFFFFF);
    typedArray.recycle();
  }

  @Override
  public int getCount() {
    // With 2 recent, 3 popular and 10 main contacts this returns 10 + 3 + 4 + 1 = 18; with both
    // extra lists empty it is just the main list size.
    int result = mItems.size();
    boolean showLists = false;
    if (mRecentContacts.size() > 0) {
      result += 1 + mRecentContacts.size();
      showLists = true;
    }
    if (mMostUsedContact.size() > 0) {
      result += 1 + mMostUsedContact.size();
      showLists = true;
    }
    if (showLists) {
      result++;
    }

    return result;
  }

  @Override
  public Contact getItem(int position) {
    // Indexes the main list only, without heading or extra rows, which is how
    // getPositionForSection walks mItems.
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void addItem(Contact contact) {
    // Prepending to both lists makes the new contact appear first now and after any later filter.
    mContactList.add(0, contact);
    mItems.add(0, contact);
    notifyDataSetChanged();
  }

  /**
   * Returns all selected contacts
   *
   * @return will return contact list
   */
  public ArrayList<Contact> getSelected() {
    // Gathers from the main list, then popular, then recent; a contact held in more than one list
    // is added once per list.
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    for (Contact contact : mItems) {
      if (contact.isSelected()) {
        selectedContacts.add(contact);
      }
    }
    for (Contact contact : mMostUsedContact) {
      if (contact.isSelected()) {
        selectedContacts.add(contact);
      }
    }
    for (Contact contact : mRecentContacts) {
      if (contact.isSelected()) {
        selectedContacts.add(contact);
      }
    }

    return selectedContacts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = mLayoutInflater.inflate(R.layout.adapter_item_contacts, null);
    }

    TextView nameTextView = (TextView) view.findViewById(R.id.adapter_item_contacts_name_text_view);
    TextView valueTextView =
        (TextView) view.findViewById(R.id.adapter_item_contacts_value_text_view);
    CheckBox checkbox = (CheckBox) view.findViewById(R.id.adapter_item_contacts_checkbox);

    // With 2 recent and 3 popular contacts, the rows are: 0 "Recent", 1-2 recent, 3 "Popular", 4-6
    // popular, 7 "All Contacts", 8-17 items. A list that shows takes its rows and its heading's.
    int recentRows = mRecentContacts.size() > 0 ? mRecentContacts.size() + 1 : 0;
    int popularRows = mMostUsedContact.size() > 0 ? mMostUsedContact.size() + 1 : 0;
    // Heading rows are inflated fresh on every call rather than reusing convertView.
    if (mRecentContacts.size() > 0 && position == 0) {

      view = mLayoutInflater.inflate(R.layout.contacts_seperator, null);

      TextView tv = (TextView) view.findViewById(R.id.name);
      tv.setText("Recent");

    } else if ((mMostUsedContact.size() > 0 && position == recentRows)) {

      view = mLayoutInflater.inflate(R.layout.contacts_seperator, null);

      TextView tv = (TextView) view.findViewById(R.id.name);
      tv.setText("Popular");

    } else if ((mRecentContacts.size() > 0 || mMostUsedContact.size() > 0) && position == recentRows + popularRows) {

      view = mLayoutInflater.inflate(R.layout.contacts_seperator, null);

      TextView tv = (TextView) view.findViewById(R.id.name);
      tv.setText("All Contacts");

    } else {

      // a recycled separator view has no checkbox, so inflate a contact row instead
      if (checkbox == null) {
        view = mLayoutInflater.inflate(R.layout.adapter_item_contacts, null);
        nameTextView =
            (TextView) view.findViewById(R.id.adapter_item_contacts_name_text_view);
        valueTextView =
            (TextView) view.findViewById(R.id.adapter_item_contacts_value_text_view);
        checkbox = (CheckBox) view.findViewById(R.id.adapter_item_contacts_checkbox);
      }

      view.setBackgroundColor(mDefaultColor);

      final CheckBox itemCheckBox = checkbox;

      // The listener reads the contact from the checkbox tag when the event fires, so it always
      // updates whichever contact the row currently shows.
      checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          Contact contact = (Contact) itemCheckBox.getTag();
          contact.setSelected(buttonView.isChecked());
        }
      });

      // Tapping anywhere on the row toggles the checkbox, which fires the listener above and
      // updates the contact.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckBox cb = (CheckBox) v.findViewById(R.id.adapter_item_contacts_checkbox);
          cb.setChecked(!cb.isChecked());
        }
      });

      Contact contact;
      // Positions 1 to the recent size come from the recent list; in the example, rows 1 and 2 map
      // to recent indexes 0 and 1.
      if (mRecentContacts.size() > 0 && (position > 0 && position <= mRecentContacts.size())) {
        contact = mRecentContacts.get(position - 1);
      } else if (mMostUsedContact.size() > 0 &&
          (position > mRecentContacts.size() && position <= mRecentContacts.size() + mMostUsedContact
              .size() + 1)) {
        // In the example, position 4 maps to popular index 0 (4 - 3 - 1).
        contact = mMostUsedContact.get(position - recentRows - 1);
      } else {
        // In the example, position 8 maps to item 0 (8 - 3 - 4 - 1).
        contact = mRecentContacts.size() > 0 || mMostUsedContact.size() > 0 ? mItems.get(
            position - recentRows - popularRows - 1) : mItems.get(position);
      }
      // The tag is set before setChecked because setChecked can fire the listener, which must find
      // this contact rather than the one a recycled row held; it then just writes back the
      // contact's own state.
      checkbox.setTag(contact);
      nameTextView.setText(contact.getName());
      valueTextView.setText(contact.getValue());
      checkbox.setChecked(contact.isSelected());

    }
    return view;
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

        // Runs on the UI thread and replaces the shown main list with a copy; the recent and
        // popular sections come from separate lists and stay as they were.
        mItems = new ArrayList<Contact>((List<Contact>) results.values);
        notifyDataSetChanged();

      }

      @Override
      protected Filter.FilterResults performFiltering(CharSequence constraint) {

        Filter.FilterResults results;
        // An empty constraint restores all contacts, including those prepended by addItem.
        if (TextUtils.isEmpty(constraint)) {
          results = new Filter.FilterResults();
          results.values = new ArrayList<Contact>(mContactList);
        } else {
          String request = constraint.toString().toLowerCase();
          List<Contact> filteredResults = new ArrayList<>();
          // The same case-insensitive substring test on name or value as the auto-complete adapter
          // uses.
          for (Contact contact : mContactList) {
            if (contact.getName().toLowerCase().contains(request) ||
                contact.getValue().toLowerCase().contains(request)) {
              filteredResults.add(contact);
            }
          }

          results = new Filter.FilterResults();
          results.values = filteredResults;
        }

        return results;
      }
    };
  }

  @Override
  public int getPositionForSection(int section) {

    // rtnpos starts as the number of rows above the main list, the same overhead getCount adds, so
    // getCount() - rtnpos equals the main list size and j indexes mItems directly.
    int rtnpos = 0;
    boolean showLists = false;
    if (mRecentContacts.size() > 0) {
      rtnpos = mRecentContacts.size() + 1;
      showLists = true;

    }
    if (mMostUsedContact.size() > 0) {
      rtnpos = rtnpos + mMostUsedContact.size() + 1;
      showLists = true;
    }
    if (showLists) {
      rtnpos = rtnpos + 1;
    }

    // Sections are tried from the requested one downward, so a letter with no names jumps to the
    // nearest earlier section that has some; if nothing matches, the first main-list row is
    // returned. Example: 2 recent and 3 popular give an offset of 8; asking for 'C' (section 3)
    // when j = 2 is the first main name starting with C returns 10.
    for (int i = section; i >= 0; i--) {

      for (int j = 0; j < getCount() - rtnpos; j++) {
        if (i == 0) {
          // Section '#' accepts a name whose first character matches one of the digits 0 to 9
          // under StringMatcher.match; every name must be non-empty because charAt(0) is read.
          for (int k = 0; k <= 9; k++) {
            if (StringMatcher.match(String.valueOf(getItem(j).getName().charAt(0)),
                String.valueOf(k))) {
              rtnpos += j;
              return rtnpos;
            }
          }
        } else {
          String name = getItem(j).getName();
          L.d(TAG, "name:" + name);
          Log.d(TAG, "charAt(0): " + name.charAt(0));
          // Letter sections compare the first character case-insensitively, so "adam" falls under
          // 'A'.
          if (String.valueOf(name.charAt(0)).equalsIgnoreCase(String.valueOf(mSections.charAt(i)))) {
            rtnpos += j;
            return rtnpos;
          }
        }
      }
    }

    return rtnpos;
  }

  @Override
  public int getSectionForPosition(int position) {
    return 0;
  }

  @Override
  public Object[] getSections() {

    // One single-character label per entry of mSections, in the same order as the section numbers
    // getPositionForSection receives.
    String[] sections = new String[mSections.length()];
    for (int i = 0; i < mSections.length(); i++) {
      sections[i] = String.valueOf(mSections.charAt(i));
    }
    return sections;
  }

  public void setChipSelected(Chip chip, boolean selected) {

    // The row is found by equals against the chip among the currently shown contacts; when nothing
    // matches, indexOf gives -1 and get throws.
    int index = mItems.indexOf(chip);

    mItems.get(index).setSelected(selected);

    notifyDataSetChanged();

  }

  public void setRecentContacts(List<Contact> recentContacts) {
    // Stored without copying and without notifying, so a change appears on the next refresh of the
    // list.
    mRecentContacts = recentContacts;
  }

  public void setMostUsedContact(List<Contact> mostUsedContact) {
    // Same as setRecentContacts: the list is kept by reference and read on every getCount and
    // getView.
    mMostUsedContact = mostUsedContact;
  }
}
