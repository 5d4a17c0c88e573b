/*
 * Shows one conversation row: the view finds its child text and image views once inflation
 * finishes, and the bind methods then fill them. bind(Context, ConversationListItemData) keeps the
 * data object and thread id so that the getters can answer later. The other bind fills only the
 * title and summary with fixed strings. formatMessage builds the sender label that both bind and
 * updateFromView put in the "from" field.
 */
package com.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.miroro.sipua.R;

/**
 * This class manages the view for given conversation.
 */
public class ConversationListItem extends RelativeLayout {
    private static final String TAG = "ConversationListItem";
    private static final boolean DEBUG = false;
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private TextView mFromView;
    private TextView mDateView;
    private ImageView mErrorIndicator;
    private ImageView mIsRead;

    private Handler mHandler = new Handler();
    private boolean isRead = false;

    private ConversationListItemData mConversationData;
    private long mThreadId;
    
    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationListItem(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups must run before any bind call, because both bind methods write straight
        // into the fields set here.
        mFromView = (TextView) findViewById(R.id.from);
        mSummaryView = (TextView) findViewById(R.id.summary);
        mDateView = (TextView) findViewById(R.id.date);
        mErrorIndicator = (ImageView) findViewById(R.id.error);
    }
    
    public ConversationListItemData getConversationData() {
        return mConversationData;
    }
    private void setConversationData(ConversationListItemData data) {
        mConversationData = data;
    }

    /**
     * Uses the display name, or the raw recipients when the display name is null. Names longer
     * than 16 characters are cut to their first 14 and given "...", so a 20-character name becomes
     * 17 characters, while one of exactly 16 stays whole. A count above 1 is appended, giving
     * "Name (3) ".
     */
    private CharSequence formatMessage(ConversationListItemData ch) {
        String from = ch.getFrom();
        if(from == null)
        {
        	from = ch.getRecipients();
        }
        if(from.length() >  16)
        {
        	from = from.substring(0, 14) + "...";
        }
        SpannableStringBuilder buf = new SpannableStringBuilder(from);
        if (ch.getCount() > 1) {
            buf.append(" (" + ch.getCount()+") ");
        }
        return buf;
    }

    private void updateFromView() {
        ConversationListItemData ch = mConversationData;
        mFromView.setText(formatMessage(ch));
    }

    public void bind(String title, String explain) {
        mFromView.setText(title);
        mSummaryView.setText(explain);
    }
    
    private TextView mSummaryView;
    /**
     * Always sets the unread background, whatever the data holds. It loads that drawable through
     * the view's own context, not the context argument.
     */
    public final void bind(Context context, ConversationListItemData ch) {
        setConversationData(ch);

        Drawable background = mContext.getResources().getDrawable(R.drawable.conversation_item_background_unread);
        setBackgroundDrawable(background);
        mDateView.setText(ch.getDateString());
        mFromView.setText(formatMessage(ch));

        mSummaryView.setText(ch.getSummary());

        // The thread id is copied here so getThreadId can answer without going back to the data
        // object.
        mThreadId = ch.getThreadId();
        
    }
    
    /**
     * Shifts tag left by position + 1, so tag 3 at position 2 gives 3 << 3 = 24. Java masks an int
     * shift count to 5 bits, so position 31 shifts by 0 and returns tag unchanged, and high bits
     * are lost on overflow.
     */
    public int createId(int tag, int position) {
        int id = tag<<(position+1);
        return id;
    }
    
    public long getThreadId() {
        return mThreadId;
    }
    /**
     * Valid only after bind(Context, ConversationListItemData). Before that, or after only the
     * string bind, mConversationData is still null.
     */
    public String getRecipientDisplayName() {
        return mConversationData.getFrom();
    }
    public String getRecipient() {
        return mConversationData.getRecipients();
    }
}
