/*
 * Lists notification messages for the statusType taken from arguments or saved state, and loads
 * them only when the page first becomes visible. That first load can start from setUserVisibleHint
 * once the view exists, or from onViewCreated if the page is already visible. needsFirstLoad and
 * rootView, reset in onCreate and onDestroy, let only one of the two start it. Each load keeps the
 * creation timestamp of the last message, and load-more passes it back to NotifyListLoader.
 * Tapping a row sends its id to NotifyStatusService if its status is not 2, then opens the detail
 * screen with the message as JSON.
 */
package com.mibetro.midrive.app.ui.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.account.NotifyListLoader;
import com.mibetro.midrive.app.account.NotifyStatusService;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.NotifyMsgDetailActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotifyMsgFragment extends RecyclerFragment {
    private static final String TAG = "b";
    private NotifyMsgAdapter adapter;
    /**
     * Read from saved state first, then from the arguments. It is null if neither exists, and is
     * passed unchanged to every NotifyListLoader request.
     */
    private Integer statusType;
    private boolean needsFirstLoad;
    /**
     * True while the page is visible after its view exists; cleared once it is hidden.
     */
    private boolean loaded;
    private List<NotifyMsg> messages;
    /**
     * Creation timestamp of the last message held. Load-more sends it together with statusType.
     */
    private Long lastTimeStamp;
    private View rootView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints can arrive before the view exists, and those are ignored here. onViewCreated
        // checks getUserVisibleHint to cover that case.
        if (rootView == null) {
            Logger.debug(TAG, "setUserVisibleHint rootView == null   ");
            return;
        }
        // the first time the page becomes visible, load its data
        if (needsFirstLoad && isVisibleToUser) {
            onFirstVisible();
            needsFirstLoad = false;
        }
        if (isVisibleToUser) {
            setLoading(true);
            loaded = true;
        } else {
            // The hidden state is applied only once per visible period.
            if (loaded) {
                loaded = false;
                setLoading(false);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key. So a state saved while statusType was null
        // restores as 0, not null.
        if (savedInstanceState != null) {
            statusType = savedInstanceState.getInt("notify_status_type");
        } else if (getArguments() != null) {
            statusType = getArguments().getInt("notify_status_type");
        }
        Logger.debug(TAG, "onCreate notify_status_type::" + statusType);
        // Each creation starts from the first-load state, so the data loads on first visibility.
        resetState();
        adapter = new NotifyMsgAdapter();
        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemDecoration(new NotifyMsgItemDecoration());
        setAdapter(adapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (statusType != null) {
            outState.putInt("notify_status_type", statusType);
        }
    }

    public void setLoading(boolean loading) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first view creation after a reset records rootView and may start the first
        // load.
        if (rootView == null) {
            rootView = view;
            if (getUserVisibleHint()) {
                if (needsFirstLoad) {
                    onFirstVisible();
                    needsFirstLoad = false;
                }
                setLoading(true);
                loaded = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetState();
    }

    public void onFirstVisible() {
        Logger.debug(TAG, "onFirstVisible");
        loadMessages();
    }

    public boolean isLoaded() {
        return loaded;
    }

    private void resetState() {
        needsFirstLoad = true;
        loaded = false;
        rootView = null;
    }


    /**
     * Initial load: a null result keeps any earlier list. No messages at all shows the
     * empty-message image and text, while a failure shows the generic full-screen error.
     */
    public void loadMessages() {
        setLoadMoreEnabled(false);
        new NotifyListLoader(getActivity(), new ResultCallback<List<NotifyMsg>>() {
            @Override
            public void onSuccess(List<NotifyMsg> result) {
                if (result != null) {
                    messages = result;
                }
                if (messages == null || messages.size() == 0) {
                    setVisibility(View.INVISIBLE);
                    showFullScreenError(getResources().getDrawable(R.mipmap.ic_msg_empty),getString(R.string.notify_msg_list_null));
                } else {
                    // Ten or more messages turn load-more on. Otherwise it stays off, as set at
                    // the top of loadMessages.
                    if (messages.size() >= 10) {
                        setLoadMoreEnabled(true);
                    }
                    // The last entry's timestamp is kept for the next load-more request.
                    lastTimeStamp = messages.get(messages.size() - 1).getCreateTimeStamp();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                setVisibility(View.INVISIBLE);
                showFullScreenError(0);
            }
        }).getNotifyList(statusType);
    }

    @Override
    public void onRefreshStarted() {
        setLoadMoreEnabled(false);
        new NotifyListLoader(getActivity(), new ResultCallback<List<NotifyMsg>>() {
            @Override
            public void onSuccess(List<NotifyMsg> result) {
                setVisibility(View.VISIBLE);
                hideFullScreenError();
                setRefreshing(false);
                messages = result;
                if (messages != null && messages.size() > 0) {
                    if (messages.size() >= 10) {
                        setLoadMoreEnabled(true);
                    }
                    lastTimeStamp = result.get(result.size() - 1).getCreateTimeStamp();
                    adapter.notifyDataSetChanged();
                } else {
                    setVisibility(View.INVISIBLE);
                    showFullScreenError(getResources().getDrawable(R.mipmap.ic_msg_empty),getString(R.string.notify_msg_list_null));
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                ((BaseActivity) getActivity()).showToast(msg);
                setRefreshing(false);
            }
        }).getNotifyList(statusType);
    }

    @Override
    public void notifyLoadFinishedDelayed() {
        new NotifyListLoader(getActivity(), new ResultCallback<List<NotifyMsg>>() {
            @Override
            public void onSuccess(List<NotifyMsg> result) {
                if (result == null || result.size() < 10) {
                    setLoadMoreEnabled(false);
                }
                if (null != result && result.size() > 0) {
                    messages.addAll(result);
                    lastTimeStamp = result.get(result.size() - 1).getCreateTimeStamp();
                }
                notifyLoadFinished();
            }

            @Override
            public void onError(int errorCode, String msg) {
                notifyLoadError(msg);
            }
        }).getNotifyList(lastTimeStamp, statusType);
    }

    /**
     * Only messages whose status is not 2 are sent. For statuses 1, 2 and 1, the ids of the first
     * and third go out in one request, and no request is made when all are 2. On success those
     * same objects get status 2 and all rows are rebound, so their marks disappear. A failure
     * changes nothing and shows nothing.
     */
    private void markAsRead(final NotifyMsg... notifyMsgs) {
        List<Long> ids = new ArrayList<>();
        final List<NotifyMsg> unread = new ArrayList<>();
        for (NotifyMsg msg : notifyMsgs) {
            if (msg.getStatus() != 2) {
                ids.add(msg.getId());
                unread.add(msg);
            }
        }
        if (ids.size() > 0) {
            new NotifyStatusService(getActivity(), new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    for (NotifyMsg msg : unread) {
                        msg.setStatus(2);
                    }
                    adapter.notifyItemRangeChanged(0, messages.size());
                    AppUtils.sendWaterfallRefresh(getActivity());
                }

                @Override
                public void onError(int errorCode, String msg) {
                }
            }).updateNotifyStatus(ids);
        }
    }


    public class NotifyMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView date;
        TextView content;
        ImageView mark;
        ImageView arrow;
        View divider;
        int position;
        /**
         * The message most recently bound to this holder; onClick acts on it.
         */
        NotifyMsg message;

        public NotifyMsgViewHolder(View itemView, int position) {
            super(itemView);
            this.position = position;
            title = (TextView) itemView.findViewById(R.id.notify_title);
            date = (TextView) itemView.findViewById(R.id.notify_date);
            content = (TextView) itemView.findViewById(R.id.notify_content);
            mark = (ImageView) itemView.findViewById(R.id.notify_mark);
            arrow = (ImageView) itemView.findViewById(R.id.arrow_msg);
            divider = itemView.findViewById(R.id.divider);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {
            message = messages.get(position);
            title.setText(message.getNotifyMsgHandler().getTitle(getContext()));
            date.setText(AppUtils.formatRelativeTime(date.getContext(), message.getCreateTimeStamp()));
            content.setText(AppUtils.stripSuffixAfterSeparator(message.getNotifyMsgHandler().getMessage(getContext())));
            // Only status 1 shows the mark; any other value hides it.
            if (message.getStatus() == 1) {
                mark.setVisibility(View.VISIBLE);
            } else {
                mark.setVisibility(View.INVISIBLE);
            }
            divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The status request starts before the detail screen opens. The message is serialized
            // with fastjson and passed as a string extra.
            markAsRead(message);
            Object obj = JSONObject.toJSON(message);
            Intent intent = new Intent();
            Logger.debug(TAG, "notifyMsg =  " + obj.toString());
            intent.putExtra("notify_detail", obj.toString());
            intent.setClass(getContext(), NotifyMsgDetailActivity.class);
            startActivity(intent);
        }
    }

    public class NotifyMsgAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
            return new NotifyMsgViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_notify, parent, false), viewType);
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            NotifyMsgViewHolder h = (NotifyMsgViewHolder) holder;
            h.bind(position);
        }

        @Override
        public int getDataItemCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            return 1;
        }
    }

    public class NotifyMsgItemDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        }
    }
}
