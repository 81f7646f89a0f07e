/*
 * Shows a list of feed comments as data rows in a load-more RecyclerView and turns taps into
 * delete or reply requests. The adapter holds the caller's comment list, an image displayer and
 * the user ID read from the application's user token when the adapter is built. Each row's holder
 * fetches the author's public profile to fill in the name and avatar. When the comment targets
 * another user, the holder fetches that user too and builds the text with the target's name
 * coloured. Tapping one's own comment offers deletion through deleteListener. Tapping anyone
 * else's opens an input dialog whose text goes to replyListener.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.feed.UserInfoService;
import com.mibetro.midrive.app.model.FeedComment;
import com.mibetro.midrive.app.model.FeedUserInfo;
import com.mibetro.midrive.app.ui.view.ActionSheet;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.view.InputDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends LoadMoreAdapter {

    private Context context;

    private List<FeedComment> comments;

    private ImageDisplayer imageLoader;

    private CommentReplyListener replyListener;

    private CommentDeleteListener deleteListener;

    /**
     * Read once in the constructor and compared with each tapped comment's author to choose
     * between deleting and replying.
     */
    private Long userId;

    public CommentAdapter(Context context, List<FeedComment> comments) {
        this.context = context;
        this.comments = comments;
        imageLoader = ServiceProvider.getImageDisplayer(context);
        userId = BaseApplication.fromContext(context).getUserToken().getUserID();
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment_my_zone, parent, false));
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CommentViewHolder) holder).bind(position);
    }

    @Override
    public int getDataItemCount() {
        return comments.size();
    }

    @Override
    public int getDataItemViewType(int position) {
        // Every comment row uses the same view type, so createDataViewHolder never needs to look
        // at viewType.
        return 1;
    }

    /**
     * Appends in place to the list passed to the constructor, which the caller also holds. Nothing
     * here notifies the RecyclerView, so the caller has to do that before the new rows appear.
     */
    public void addComments(List<FeedComment> cs) {
        comments.addAll(cs);
    }

    public void setReplyListener(CommentReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setDeleteListener(CommentDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView avatarView;

        private TextView nameView;

        private TextView timeView;

        private TextView contentView;

        private View divider;

        /**
         * The comment most recently bound to this holder. Asynchronous callbacks compare against
         * it by identity, so a response that arrives after the row was recycled is dropped.
         */
        private FeedComment boundComment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            timeView = (TextView) itemView.findViewById(R.id.time);
            contentView = (TextView) itemView.findViewById(R.id.comment);
            divider = itemView.findViewById(R.id.line);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {

            final FeedComment comment = comments.get(position);
            boundComment = comment;

            ResultCallback<FeedUserInfo> uiResultCallback = new ResultCallback<FeedUserInfo>() {
                @Override
                public void onSuccess(FeedUserInfo data) {
                    // If this holder has since been bound to a different comment, the response
                    // belongs to an older row and must not overwrite the current name or avatar.
                    if (boundComment != comment) {
                        return;
                    }
                    nameView.setText(data.getDisplayName());
                    imageLoader.displayThumbnailRefresh(data.getUserAvatarUrl(), avatarView, false);
                }

                // A failed lookup is ignored, so the name and avatar views keep whatever they
                // already show.
                @Override
                public void onError(int errCode, String errMsg) {
                }
            };

            // Each lookup gets its own UserInfoService with its own callback. The author lookup
            // and the target lookup below therefore run independently and may finish in either
            // order.
            new UserInfoService(context, uiResultCallback).requestUserInfoPublic(comment.getUserId());

            // In this branch contentView is only set when the target's profile arrives, not while
            // binding.
            if (comment.getToUserId() != null) {
                uiResultCallback = new ResultCallback<FeedUserInfo>() {
                    @Override
                    public void onSuccess(FeedUserInfo data) {
                        if (boundComment != comment) {
                            return;
                        }
                        String name = data.getDisplayName();
                        // my_zone_comment_text takes the target name and the comment text as its
                        // two format arguments; the name is then coloured within the result.
                        String text = context.getString(R.string.my_zone_comment_text, name, comment.getText());
                        SpannableString spanText = new SpannableString(text);
                        // Colours the first occurrence of the name in the formatted text. For
                        // example, if the name "Ann" starts at index 4, characters 4 to 7 are
                        // coloured. If the name does not appear, the text is shown without colour.
                        int start = text.indexOf(name);
                        if (start >= 0) {
                            spanText.setSpan(
                                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.feed_name_text)),
                                    start, start + name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        contentView.setText(spanText);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }
                };

                new UserInfoService(context, uiResultCallback).requestUserInfoPublic(comment.getToUserId());

            } else {
                contentView.setText(comment.getText());
            }
            // createTime is taken as epoch milliseconds for the Date. Unlike the name and content,
            // the time is set immediately on every bind.
            timeView.setText(AppUtils.formatCommentTime(new Date(comment.getCreateTime()), null, context));
        }

        @Override
        public void onClick(View v) {
            // Looks up the comment by the holder's current adapter position rather than by
            // boundComment.
            final FeedComment comment = comments.get(getAdapterPosition());
            if (userId.equals(comment.getUserId())) {
                ActionSheet actionSheet = new ActionSheet(context);
                List<String> menus = new ArrayList<>();
                menus.add(context.getString(R.string.delete));
                actionSheet.setTitle(context.getString(R.string.my_zone_detail_control));
                // The sheet has only one entry, at index 0, so onItemClick ignores the index and
                // always treats the tap as delete.
                actionSheet.setItems(menus, 0, false, R.color.feed_action_red, R.color.text_color_666);
                actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onItemClick(int index) {
                        // deleteListener has to be set before a user taps their own comment,
                        // because the call is made without a null check.
                        deleteListener.onDelete(comment);
                    }
                });
                actionSheet.show();
            } else {
                InputDialog inputDialog = new InputDialog(context);
                inputDialog.setTitle(context.getString(R.string.my_zone_comment));
                inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                    @Override
                    public void onInputConfirmed(String text) {
                        // Replies on the same feed and addresses the reply to the comment's
                        // author. replyListener has to be set beforehand, because it is called
                        // without a null check.
                        replyListener.onReply(comment.getFeedId(), text, comment.getUserId());
                    }
                });
                inputDialog.show();
            }
        }
    }

    public interface CommentReplyListener {
        /**
         * touserId is the author of the comment being answered, as passed from onClick.
         */
        void onReply(String feedId, String text, Long touserId);
    }

    public interface CommentDeleteListener {
        void onDelete(FeedComment comment);
    }
}
