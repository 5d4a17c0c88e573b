/*
 * Lists phone-number rows from a cursor for a dialer search and highlights where the current dial
 * string appears in the name or the number. changeCursor installs a cursor and registers two
 * observers on it. Content changes re-run the query through the hosting dialer, and dataset
 * changes refresh the list. getView inflates or reuses a row, keeps its child views in a holder
 * tag, moves the cursor to the position and calls bindView to fill the row. Tapping the contact
 * icon on a row opens contact details for the id stored in that icon's tag.
 */
package org.obvelia.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.obvelia.contacts.util.ContactsUtils;
import org.miroro.sipua.R;

public class ContactsAdapter extends BaseAdapter implements View.OnClickListener{

    private static final String TAG = "ContactsAdapter";
    private final Context mContext;
    /**
     * The adapter owns this cursor: changeCursor closes it when a different one replaces it, and
     * every row read goes through it.
     */
    private Cursor mCursor;
    private List<MatchContactsInfo> mList;
    /**
     * The column order here fixes the index constants below, so the two must change together.
     */
    public static final String[] CONTACTS_PROJECTION = new String[] {
        Phone._ID, // 0
        Phone.DISPLAY_NAME, // 1
        Phone.NUMBER, // 2
        Phone.CONTACT_ID,//3
        };
    
    /**
     * Index 0 is the Phone._ID data-row column; bindView takes the contact id from
     * CONTACT_CONTACT_ID_COLUMN_INDEX instead.
     */
    static final int CONTACT_ID_COLUMN_INDEX = 0;
    static final int CONTACT_NAME_COLUMN_INDEX = 1;
    static final int CONTACT_NUMBER_COLUMN_INDEX = 2;
    public static final int CONTACT_CONTACT_ID_COLUMN_INDEX = 3;

    /**
     * Forwards the cursor's own dataset notifications to this adapter's list observers.
     */
    protected DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };
    /**
     * new Handler() binds to the looper of the thread that builds the adapter, so onChange runs on
     * that thread.
     */
    protected ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public ContactsAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The context must be a TwelveKeyDialer or the cast throws; the query is re-run with whatever
     * dial string is current.
     */
    protected void onContentChanged() {
        ((TwelveKeyDialer)mContext).startQueryContacts(((TwelveKeyDialer)mContext).getDialString());
    }

    /**
     * Passing the current cursor again does nothing, so it is neither closed nor registered twice.
     * The old cursor is unregistered and closed, so callers must not use it afterwards. A null
     * cursor makes getCount return 0.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
            mCursor.unregisterDataSetObserver(mDataSetObserver);
            mCursor.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            cursor.registerDataSetObserver(mDataSetObserver);
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Reads from mCursor rather than the cursor parameter, so getView must position mCursor first.
     */
    public void bindView(final Context context, View view, Cursor cursor) {
        final MatchContactsListItemViews views = (MatchContactsListItemViews) view.getTag();
        String contactName = mCursor.getString(CONTACT_NAME_COLUMN_INDEX);
        String contactNumber = mCursor.getString(CONTACT_NUMBER_COLUMN_INDEX);
        MatchContactsInfo mMatchContactsInfo = new MatchContactsInfo();
        // This contact id becomes the icon's tag, and onClick uses it to build the contact URI.
        mMatchContactsInfo.setId(mCursor.getLong(CONTACT_CONTACT_ID_COLUMN_INDEX));
        mMatchContactsInfo.setNumber(contactNumber);
        if (!TextUtils.isEmpty(contactName)) {
            views.contactName.setText(contactName);
            views.contactNumber.setText(contactNumber);
            views.contactNumber.setVisibility(View.VISIBLE);
            views.callView.setTag(mMatchContactsInfo);
            // A non-empty match is highlighted in the name. With no match, the raw dial string is
            // highlighted in the number instead, so at most one line is highlighted.
            String subName = ContactsUtils.getDialpadKeySubStr(contactName, 
                    ((TwelveKeyDialer)mContext).getDialString(), true);
            boolean isNameHighLight = false;
            if (!TextUtils.isEmpty(subName)) {
                SpannableString spName = getSpannableString(contactName, subName);
                views.contactName.setText(spName);
                isNameHighLight = true;
            } else {
                views.contactName.setText(contactName);
                isNameHighLight = false;
            }
            if (!isNameHighLight){
                views.contactNumber.setText(getSpannableString(contactNumber, 
                        ((TwelveKeyDialer)mContext).getDialString()));  
            }else {
                views.contactNumber.setText(contactNumber);
            }
        } else {
            // Rows without a name show the number alone. The sentinels "-1", "-2" and "-3" become
            // localized labels, and other numbers are formatted. Hyphens are then stripped, so a
            // formatted "555-1234" is shown as "5551234".
            if (contactNumber.equals("-1")) {
                contactNumber = mContext.getString(R.string.number_unknown);
            } else if (contactNumber.equals("-2")) {
                contactNumber = mContext.getString(R.string.number_private);
            } else if (contactNumber.equals("-3")) {
                contactNumber = mContext.getString(R.string.number_payphone);
            } else {
                contactNumber = ContactsUtils.formatPhoneNumber(contactNumber);
            }
            contactNumber = contactNumber.replace("-", "");
            views.contactName.setText(contactNumber);
            views.contactNumber.setVisibility(View.GONE);
            views.callView.setTag(mMatchContactsInfo);
        }
        // The lookup uses contactNumber as rewritten above, so unnamed rows pass the formatted,
        // hyphen-free number or the label. A null result hides the address line.
        String numberLocation = ContactsUtils.getNumberLocation(mContext, contactNumber);
        if (numberLocation != null) {
            views.contactAddress.setText(numberLocation);
            views.contactAddress.setVisibility(View.VISIBLE);
        } else {
            views.contactAddress.setVisibility(View.GONE);
        }
    }

    public int getCount() {
        // A count of -1 is treated as empty.
        return (mCursor != null && mCursor.getCount() != -1) ?
                mCursor.getCount() : 0;
    }

    /**
     * Returns the shared cursor moved to the position, so its values must be read before anything
     * moves it again.
     */
    public Object getItem(int position) {
        return (mCursor != null && mCursor.moveToPosition(position)) ?
                mCursor : null;
    }

    public long getItemId(int position) {
        Object item = getItem(position);
        // The id is the list position, not a database id, and it is -1 when the position cannot be
        // reached.
        return (item != null) ? position : -1;
    }

    /**
     * The holder and the click listener are set up only when a row is inflated. Reused rows keep
     * them, and bindView re-tags the icon on every bind.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oldcall_pipei, null);
            MatchContactsListItemViews views = new MatchContactsListItemViews();
            views.contactName = (TextView)convertView.findViewById(R.id.pipeiName);
            views.contactNumber = (TextView)convertView.findViewById(R.id.pipeiphone);
            views.contactAddress = (TextView)convertView.findViewById(R.id.pipeipiny);
            views.callView = (ImageView)convertView.findViewById(R.id.image_right_contact);
            views.callView.setOnClickListener(this);

            convertView.setTag(views);
            convertView.setBackgroundResource(R.drawable.listitem_bk);
        }
        // Assumes mCursor is set; the move must come before bindView, which reads the current row.
        mCursor.moveToPosition(position);
        bindView(mContext, convertView, mCursor);
        return convertView;
    }

    public void onClick(View v) {
        MatchContactsInfo mMatchContactsInfo = (MatchContactsInfo) v.getTag();
        // The stored contact id is appended to the Contacts URI. If no lookup URI results, the tap
        // does nothing.
        Uri mUri = ContactsContract.RawContacts.getContactLookupUri(mContext.getContentResolver(), 
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mMatchContactsInfo.getId()));
        if (mUri != null) {
            // The lookup URI is the data of the intent for the detail activity.
            Intent mIntent = new Intent(mContext, ViewContactActivity.class);
            mIntent.setData(mUri);
            mContext.startActivity(mIntent);
        }
     
    }
    
    /**
     * Highlights only the first occurrence and returns null if either input is null. For example,
     * "13800" with "380" gives indexOf 1 and end 4, so characters 1 to 3 get the background and
     * white text. An empty lightString gives start 0 and end 0, and the endIndex > 0 test then
     * skips the spans.
     */
    private SpannableString getSpannableString(String originalString, String lightString) {
        SpannableString sp = null;
        if(originalString != null && lightString != null) {
            sp = new SpannableString(originalString);
            int startIndex = originalString.indexOf(lightString);
            int endIndex = startIndex + lightString.length();
            if(startIndex >= 0 && endIndex > 0) {
                sp.setSpan(new BackgroundColorSpan(0xFF30ADFF), startIndex, endIndex, 
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, endIndex, 
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);           
            }
        }
        return sp;
    }

    /**
     * Stored as each row's tag so rebinding skips findViewById.
     */
    public static final class MatchContactsListItemViews { 
        TextView contactName;
        TextView contactNumber;
        TextView contactAddress;
        ImageView callView;
    }
    
    /**
     * In this file only id and number are filled in, both in bindView.
     */
    public class MatchContactsInfo {
        long id;
        String name;
        String number;
        String address;
        
        public long getId() {
            return id;
        }
        public void setId(long id) {
            this.id = id;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getNumber() {
            return number;
        }
        public void setNumber(String number) {
            this.number = number;
        }
        public String getAddress() {
            return address;
        }
        public void setAddress(String address) {
            this.address = address;
        }     
        
    }
}
