/*
 * Bottom bar for a feed entry with comment, like and forward controls. After inflation, the
 * comment control opens an input dialog whose confirmed text goes to the reply listener, and the
 * forward control calls the share listener. setData fills the like count from a Feed. Both
 * listeners are called without null checks, so they need to be set before the user can tap.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.base.ui.view.InputDialog;

public class MyZoneCommentLayout extends LinearLayout {
    private Feed feed;

    private TextView enterView;
    private TextView likeView;
    private TextView forwardView;

    private ReplyListener replyListener;
    private ShareListener shareListener;

    private View.OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            shareListener.onShare();
        }
    };

    private View.OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds a fresh dialog on every tap; the entered text reaches the reply listener only when
     * the dialog reports confirmation.
     */
    private View.OnClickListener enterClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InputDialog inputDialog = new InputDialog(getContext());
            inputDialog.setTitle(getContext().getString(R.string.my_zone_comment));
            inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                @Override
                public void onInputConfirmed(String content) {
                    replyListener.onReply(content);
                }
            });
            inputDialog.show();
        }
    };
    private Context context;

    public MyZoneCommentLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MyZoneCommentLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyZoneCommentLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflates into this layout, so the lookups that follow find its own children; setData has
        // to run after this, or likeView is still null.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.my_zone_send_comment_content, this);
        enterView = view.findViewById(R.id.enter);
        enterView.setOnClickListener(enterClickListener);
        likeView = (TextView) findViewById(R.id.like);
        forwardView = (TextView) findViewById(R.id.forward);

        likeView.setOnClickListener(likeClickListener);
        forwardView.setOnClickListener(shareClickListener);
    }

    public void setData(Feed feed) {
        this.feed = feed;
        // A null like count shows as "0", otherwise the number as text, e.g. 12 becomes "12"; the
        // forward label is always cleared.
        likeView.setText(feed.getLikeCount() == null ? "0" : String.valueOf(feed.getLikeCount()));
        forwardView.setText("");
    }

    public void setReplyListener(ReplyListener listener) {
        this.replyListener = listener;
    }

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    public interface ShareListener {
        void onShare();
    }

    public interface ReplyListener {
        void onReply(String text);
    }
}
