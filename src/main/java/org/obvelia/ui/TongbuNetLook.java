/*
 * Shows contacts backed up on the network as a list and lets the user open one for editing or pick
 * several for deletion. onCreate wires the buttons, creates the handler and then asks Tongbu to
 * fetch the backup with that handler. The handler swaps the loading view for the list and installs
 * the adapter, which reads every row straight from the shared Tongbu.allPeopleLinkedList. An edit
 * toggle switches item clicks from opening TongbuNetEdit to ticking rows, whose positions collect
 * in indexs until the OK button hands them to Tongbu.deleteBeifen.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.obvelia.contacts.util.ContactsUtils;
import org.obvelia.login.OneContact;
import org.obvelia.login.Tongbu;
import org.miroro.sipua.R;

public class TongbuNetLook extends Activity {
	private ListView mListView;
	private View layout1, layoutload;
	private MyListAdapter mMyListAdapter;
	/**
	 * Static and public so the Tongbu calls given this handler can post their results back to this
	 * screen; it is reassigned on every onCreate.
	 */
	public static Handler mHandler;

	private TextView mBack, mEdit;
	private View bottomBar;
	/**
	 * Edit mode flag; getView reads it to show or hide the tick box on each row.
	 */
	boolean isEditing = false;
	/**
	 * Positions of ticked rows, stored as Integer objects so remove(Object) drops the value rather
	 * than the element at that index.
	 */
	ArrayList<Integer> indexs = new ArrayList<Integer>();

	private Button okBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_tongbunetlook);
		layout1 = findViewById(R.id.layout1);
		mListView = (ListView) layout1.findViewById(R.id.listnetcontact);
		layoutload = findViewById(R.id.layoutload);
		bottomBar = findViewById(R.id.bottom_bar);

		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEdit = (TextView) findViewById(R.id.edit);
		mEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode can only be toggled once the list is showing and an adapter exists; if
				// the fetch reported nothing (what <= 0) no adapter is made and this button does
				// nothing.
				if (layout1.getVisibility() == View.VISIBLE && mMyListAdapter != null) {
					isEditing = !isEditing;
					mEdit.setText(isEditing ? R.string.done : R.string.edit);
					bottomBar.setVisibility(isEditing ? View.VISIBLE: View.GONE);
					mMyListAdapter.notifyDataSetChanged();
				}
			}
		});
		okBt = (Button) findViewById(R.id.ok_bt);
		okBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected positions are passed as they stand; indexs is not cleared here, so
				// the same rows stay ticked after the redraw.
				Tongbu.deleteBeifen(TongbuNetLook.this, mHandler, indexs);
				mMyListAdapter.notifyDataSetChanged();
			}
		});

		// 得到消息
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 请求后，装载数据
				layoutload.setVisibility(View.GONE);
				layout1.setVisibility(View.VISIBLE);
				if (msg.what > 0) {

					mMyListAdapter = new MyListAdapter(TongbuNetLook.this);
					mListView.setAdapter(mMyListAdapter);

				}
			};
		};

		// Must run after mHandler is assigned, because the handler is passed along for the reply.
		Tongbu.lookBeifen(this, mHandler);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode the tick box is flipped directly on the clicked view and the
				// position is toggled in indexs; for example clicking row 2 twice adds 2 and then
				// removes it.
				if (isEditing) {
					Integer mInteger = Integer.valueOf(position);
					boolean hasItem = indexs.contains(mInteger);
					CheckedTextView mCheckedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
					mCheckedTextView.setChecked(!hasItem);
					if(hasItem)
						indexs.remove(mInteger);
					else
						indexs.add(mInteger);
				} else {
					// The list position is used directly as the index into the shared list and is
					// also sent to TongbuNetEdit as INDEX.
					OneContact mPeople = Tongbu.allPeopleLinkedList.get(position);
					Intent mIntent = new Intent(TongbuNetLook.this, TongbuNetEdit.class);
					mIntent.putExtra(TongbuNetEdit.INDEX, position);
					mIntent.putExtra(TongbuNetEdit.NAME, mPeople.getName());
					mIntent.putExtra(TongbuNetEdit.NUMBER, mPeople.getNumbers());
					startActivity(mIntent);
				}
			}
		});

	}

	/**
	 * Holds the row views in static fields, so each getView call overwrites them with the views of
	 * the row being bound.
	 */
	static class ItemContent {
		public static TextView name;
		public static TextView number;
		public static TextView localErea;
	}

	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public MyListAdapter(Context mContext) {
			this.mContext = mContext;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Reads the shared list size on every call, so the count follows whatever Tongbu has
			// stored at the time.
			return Tongbu.allPeopleLinkedList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given one, so every field, including the tick state, is set
		 * again from the data and indexs for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mLayoutInflater.inflate(R.layout.contact_invite_css, parent, false);

			ItemContent.name = (TextView) convertView.findViewById(R.id.inviteShowname);
			ItemContent.number = (TextView) convertView.findViewById(R.id.invitephone);
			ItemContent.localErea = (TextView) convertView.findViewById(R.id.address_select);

			OneContact mPeople = Tongbu.allPeopleLinkedList.get(position);
			if (mPeople.getName() != null) {
				ItemContent.name.setText(mPeople.getName());
			} else {
				ItemContent.name.setText("");
			}
			if (mPeople.getNumbers() != null) {
				ItemContent.number.setText(mPeople.getNumbers());
			} else {
				ItemContent.number.setText("");
			}
			String numberLocation = ContactsUtils.getNumberLocation(mContext,mPeople.getNumbers());
			if (numberLocation != null) {
				ItemContent.localErea.setText(numberLocation);
			} else {
				ItemContent.localErea.setText("");
			}
			
			Integer mInteger = Integer.valueOf(position);
			boolean hasItem = indexs.contains(mInteger);
			CheckedTextView mCheckedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			// INVISIBLE rather than GONE keeps the box's space in the row, so row layout does not
			// shift when edit mode toggles.
			mCheckedTextView.setVisibility(isEditing?View.VISIBLE:View.INVISIBLE);
			mCheckedTextView.setChecked(hasItem);

			return convertView;
		}
	}
}
