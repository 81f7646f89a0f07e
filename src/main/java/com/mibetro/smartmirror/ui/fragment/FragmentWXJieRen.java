/*
 * Lists WXJierenHistory entries received through WeChat, loaded in pages from WechatHistoryService
 * into the shared histories list that HistoryAdapter displays. loadHistories does the first load
 * with a progress spinner, stopRefreshDelayed reloads the first page on refresh, and
 * notifyLoadFinishedDelayed appends the page that follows lastHistoryId. A first page of 20 or
 * more entries turns load-more on and a shorter later page turns it off, while listGeneration lets
 * a refresh discard a page requested before it. Each row shows avatar, decoded nickname, relative
 * time and address, and its send button pushes that destination as navigation to the current
 * device. The host activity must be a WXJieRenHistoryActivity, whose toolbar these loads update.
 */
package com.mibetro.smartmirror.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;
import com.mibetro.midrive.base.ui.refresh.RecyclerFragment;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.model.WXJierenHistory;
import com.mibetro.smartmirror.navigation.MarkWechatReadService;
import com.mibetro.smartmirror.navigation.SetNavigationService;
import com.mibetro.smartmirror.navigation.WechatHistoryService;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.midrive.base.ui.widget.CircleImageView;
import com.mibetro.smartmirror.ui.activity.WXJieRenHistoryActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragmentWXJieRen extends RecyclerFragment {
    private HistoryAdapter adapter;
    private ImageDisplayer dataService;
    /**
     * Both formats use the default locale and time zone; dateFormat is used only for entries older
     * than yesterday.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Null until the first successful load; replaced by each first-page response and appended to
     * by later pages.
     */
    private List<WXJierenHistory> histories;

    /**
     * Id of the last entry of the most recent page, passed to loadHistoryPage as the paging
     * cursor.
     */
    private long lastHistoryId = 0;

    /** Whether the last loaded page was full, so another page may follow. */
    private boolean hasMorePages = false;

    /** Bumped when a refresh replaces the list, so a page requested before it is not appended. */
    private int listGeneration = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataService = ServiceProvider.getImageDisplayer(getActivity());
        adapter = new HistoryAdapter();
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(adapter);

    }

    public List<WXJierenHistory> getHistories() {
        return histories;
    }


    /**
     * Requires histories to be non-null, that is, a load must already have returned a list.
     */
    public void clearHistories() {
        histories.clear();
        adapter.notifyDataSetChanged();
    }

    // 标记微信接人历史为已读
    private void markRead() {
        // Both outcomes are ignored; marking read follows each non-empty first page, not the later
        // pages.
        MarkWechatReadService markWechatReadService = new MarkWechatReadService(getActivity(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
        markWechatReadService.markWechatRead();
    }


    public void loadHistories() {
        showCircleProgress();
        // Load-more stays off until the response shows whether a further page may exist.
        hasMorePages = false;
        setLoadMoreEnabled(false);
        WechatHistoryService wechatHistoryService = new WechatHistoryService(getActivity(), new ResultCallback<List<WXJierenHistory>>() {
            @Override
            public void onSuccess(List<WXJierenHistory> list) {
                hideCircleProgress();
                histories = list;
                Log.d("wxhis_initData", "mDatas=  " + histories);
                // A null or empty list shows the empty-state screen and resets the toolbar instead
                // of showing the delete-all button.
                if (histories == null || histories.size() == 0) {
                    showFullScreenError(getResources().getDrawable(R.mipmap.ic_weixinjieren_message_empty), getResources().getString(R.string.sm_wx_jieren_list_message_null));
                    ((WXJieRenHistoryActivity) getActivity()).resetToolbar();
                } else {
                    ((WXJieRenHistoryActivity) getActivity()).showDeleteAllButton();
                    // A page of 20 or more entries may have a successor: 20 entries enable
                    // load-more, while 15 leave it off.
                    if (list.size() >= 20) {
                        setLoadMoreEnabled(true);
                        hasMorePages = true;
                    }
                    // The last entry's id becomes the cursor for the next page.
                    lastHistoryId = list.get(list.size() - 1).getId();
                    adapter.notifyDataSetChanged();
                    markRead();
                }
            }

            @Override
            public void onError(int code, String msg) {
                hideCircleProgress();
                // On failure the more button is disabled, and histories keeps its previous value.
                showFullScreenError(0);
                ((BaseActivity) getActivity()).setMoreButtonEnabled(false);
            }
        });
        wechatHistoryService.loadFirstPage();
    }

    @Override
    public void stopRefreshDelayed() {
        // Load-more is off while the refresh runs so no page is appended to the list being
        // replaced; the generation check in notifyLoadFinishedDelayed covers a page already in
        // flight.
        setLoadMoreEnabled(false);
        WechatHistoryService wechatHistoryService = new WechatHistoryService(getActivity(), new ResultCallback<List<WXJierenHistory>>() {
            @Override
            public void onSuccess(List<WXJierenHistory> list) {
                setRefreshing(false);
                hideFullScreenError();

                setRefreshing(false);
                histories = list;
                // Any page requested before this refresh now fails its generation check and is
                // dropped.
                listGeneration++;
                hasMorePages = false;
                if (histories != null && histories.size() > 0) {
                    ((WXJieRenHistoryActivity) getActivity()).showDeleteAllButton();
                    if (list.size() >= 20) {
                        setLoadMoreEnabled(true);
                        hasMorePages = true;
                    }
                    lastHistoryId = list.get(list.size() - 1).getId();
                    ((BaseActivity) getActivity()).setMoreButtonEnabled(true);
                    adapter.notifyDataSetChanged();
                    markRead();
                } else {
                    // The adapter is notified before the empty screen shows, so rows from the
                    // previous list are removed.
                    adapter.notifyDataSetChanged();
                    showFullScreenError(getResources().getDrawable(R.mipmap.ic_weixinjieren_message_empty), getString(R.string.sm_wx_jieren_list_message_null));
                    ((WXJieRenHistoryActivity) getActivity()).resetToolbar();
                }
            }

            @Override
            public void onError(int code, String msg) {
                ((BaseActivity) getActivity()).showToast(msg);
                setRefreshing(false);
                // The refresh failed, so load-more returns to the state that matches the list
                // still shown.
                setLoadMoreEnabled(hasMorePages);
            }
        });
        wechatHistoryService.loadFirstPage();

    }

    //上拉加载
    @Override
    public void notifyLoadFinishedDelayed() {
        // Captured so the response can tell whether a refresh replaced the list while this page
        // loaded.
        final int generation = listGeneration;
        WechatHistoryService wechatHistoryService = new WechatHistoryService(getActivity(), new ResultCallback<List<WXJierenHistory>>() {
            @Override
            public void onSuccess(List<WXJierenHistory> list) {

                // The stale page is dropped, but notifyLoadFinished is still called to close this
                // load.
                if (generation != listGeneration) {
                    notifyLoadFinished();
                    return;
                }
                // A null or short page ends paging: 12 entries are appended and load-more is
                // turned off.
                if (list == null || list.size() < 20) {
                    setLoadMoreEnabled(false);
                    hasMorePages = false;
                }
                if (list != null && list.size() > 0) {
                    lastHistoryId = list.get(list.size() - 1).getId();
                    // histories is non-null here because load-more is only enabled after a first
                    // page of at least 20 entries was stored in it, and a later refresh changes
                    // the generation.
                    histories.addAll(list);
                }
                notifyLoadFinished();
            }

            @Override
            public void onError(int code, String msg) {
                notifyLoadError(msg);
            }
        });
        wechatHistoryService.loadHistoryPage(lastHistoryId);
    }

    public class HistoryAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int dataViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wx_jieren, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((HistoryViewHolder) holder).bind(position);
        }

        @Override
        public int getDataItemCount() {
            // Zero rows until a list arrives, so the adapter can be attached before any load.
            return histories == null ? 0 : histories.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            return 0;
        }

    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView avatarView;
        TextView nicknameView;
        TextView timeView;
        TextView addressView;
        TextView sendButton;

        /**
         * Position at bind time, read back in onClick to find the entry.
         */
        private int position;

        /**
         * URL this holder is currently bound to; the image callback compares against it because a
         * recycled holder may receive the image requested for an earlier row.
         */
        private String avatarUrl;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            avatarView = (CircleImageView) itemView.findViewById(R.id.img);
            nicknameView = (TextView) itemView.findViewById(R.id.title);
            timeView = (TextView) itemView.findViewById(R.id.time);
            addressView = (TextView) itemView.findViewById(R.id.address);
            sendButton = (TextView) itemView.findViewById(R.id.send);
        }

        public void bind(int position) {
            this.position = position;
            WXJierenHistory historyItem = histories.get(position);

            final String avatar = historyItem.getUserPicUrl();
            String nickname = historyItem.getWechatNickName();
            String address = historyItem.getAddress();
            final long updateTime = historyItem.getUpdateTimeStamp();
            long nowTime = System.currentTimeMillis();
            // Both timestamps are cut to midnight in the default time zone before subtracting, so
            // the count follows calendar days: an entry at 23:50 yesterday seen at 00:10 today
            // gives 1 and is labelled yesterday, though only 20 minutes apart.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(updateTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long updateTimeDay = calendar.getTimeInMillis();

            calendar.setTimeInMillis(nowTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long nowTimeDay = calendar.getTimeInMillis();

            // milliseconds per day
            long days = (nowTimeDay - updateTimeDay) / 86400000L;
            String time = null;
            if (days == 0) {
                time = getString(R.string.today) + ' ' + timeFormat.format(new Date(updateTime));
            } else if (days == 1) {
                time = getString(R.string.yesterday) + ' ' + timeFormat.format(new Date(updateTime));
            } else {
                time = dateFormat.format(new Date(updateTime)) + ' ' + timeFormat.format(new Date(updateTime));
            }

            avatarUrl = avatar;
            // The placeholder icon shows until the avatar loads.
            avatarView.setImageResource(R.mipmap.sm_ic_weixinjieren);
            dataService.loadImage(avatar, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // do nothing
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // do nothing
                }

                @Override
                public void onLoadingProgress(String imageUri, View view, int progress) {
                    // do nothing
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    if (TextUtils.equals(avatar, avatarUrl)) {
                        avatarView.setImageBitmap(bitmap);
                    }
                }
            });
            // The nickname arrives Base64-encoded and is decoded with the platform default
            // charset.
            nicknameView.setText(new String(Base64.decode(nickname, Base64.DEFAULT)));
            timeView.setText(time);
            addressView.setText(address);
            // The button label includes the product form for the host activity's plugin.
            sendButton.setText(getString(R.string.sm_wx_jieren_send, MediaHelper.getProductForm(((BaseActivity) getActivity()).getPlugin(), getContext())));

            sendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.send) {
                // Uses the position stored at bind; a null entry is ignored.
                final WXJierenHistory items = histories.get(position);
                if (items == null) return;
                final BaseActivity activity = (BaseActivity) getActivity();
                String deviceId = activity.getCurrentDeviceId();
                // Without a current device nothing is sent, and a toast names the product form.
                if (TextUtils.isEmpty(deviceId)) {
                    activity.showToast(getString(R.string.sm_navigation_no_device, MediaHelper.getProductForm(activity.getPlugin(), activity)));
                    return;
                }
                // The button shows the send label and stays disabled until a result arrives, which
                // blocks repeat taps.
                sendButton.setText(R.string.send);
                sendButton.setEnabled(false);

                final SetNavigationService setNavigationService = new SetNavigationService(getContext(), new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean value) {
                        // Success and failure both restore the label and enable the button after a
                        // 1000 ms delay, then show a toast.
                        mSafeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendButton.setText(getString(R.string.sm_wx_jieren_send, MediaHelper.getProductForm(((BaseActivity) getActivity()).getPlugin(), getActivity())));
                                sendButton.setEnabled(true);
                                ((BaseActivity) getActivity()).showToast(getString(R.string.send_success));

                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        mSafeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendButton.setText(getString(R.string.sm_wx_jieren_send, MediaHelper.getProductForm(((BaseActivity) getActivity()).getPlugin(), getActivity())));
                                sendButton.setEnabled(true);
                                ((BaseActivity) getActivity()).showToast(msg);
                            }
                        }, 1000);
                    }
                });
                // Coordinates are stored as strings on the entry and parsed to doubles for the
                // request.
                setNavigationService.setNavigation(deviceId,
                        Double.parseDouble(items.getDestCoordinatesLat()), Double.parseDouble(items.getDestCoordinatesLng()), items.getAddress(),
                        items.getDestCoordinatesPoi());
            }
        }
    }

}
