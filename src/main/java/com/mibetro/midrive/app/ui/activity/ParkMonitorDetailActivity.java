/*
 * Shows the details of one parked-vehicle monitoring record as a list, with options to play or
 * download its video. The record comes from the "park_monitor" JSON extra. When that extra is
 * empty, it comes from a MonitorVideoRequest keyed by the "video_id" extra. Either way, loadVideo
 * stores the record in video and fills itemTypes with row kinds, which DetailAdapter and
 * DetailViewHolder read to choose layouts and text. A follow-up AccountCarDetailService call fills
 * vehicleName and refreshes the vehicle row. When shown, the toolbar button asks for storage-write
 * permission and then runs startDownload, which drives a FileDownloader behind a cancellable
 * progress dialog.
 */
package com.mibetro.midrive.app.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.AccountCarDetailService;
import com.mibetro.midrive.app.account.MonitorVideoRequest;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.model.ParkMonitorVideo;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.model.DeviceType;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.ui.widget.FixedRatioImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParkMonitorDetailActivity extends BaseActivity {

    /**
     * Row kinds stored in itemTypes; bind switches on them, while getItemViewType collapses them
     * to three layouts (5 to 1, 6 to 2, everything else to 3).
     */
    private final static int TYPE_EVENT = 0;
    private final static int TYPE_TIME = 1;
    private final static int TYPE_DEVICE = 2;
    private final static int TYPE_VEHICLE = 3;
    private final static int TYPE_VIDEO = 4;
    private final static int TYPE_HAS_VIDEO = 5;
    private final static int TYPE_VIDEO_ERR = 6;


    /**
     * When non-empty, this is parsed directly and no network request is made for the record.
     */
    private String parkMonitorJson;
    private String videoId;
    private ParkMonitorVideo video;
    /**
     * Ordered row list that drives getItemCount and bind; both loadVideo branches add EVENT, TIME,
     * DEVICE and VEHICLE first, so the vehicle row is always at index 3.
     */
    private List<Integer> itemTypes = new ArrayList<>();

    private RecyclerView recyclerView;
    private DetailAdapter adapter;

    /**
     * Rebuilt on every startDownload; the download callbacks and the cancel dialog all act on
     * whichever instance is current.
     */
    private HorizontalProgressDialog progressDialog;
    private FileDownloader downloader;
    private MessageDialog cancelDialog;


    private ImageDisplayer imageLoader;
    /**
     * Stays null until the car lookup succeeds; while it is empty, the vehicle row shows the
     * un_bind string.
     */
    private String vehicleName;

    /**
     * Turns the record's start time into text in the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_monitor_detail);
        setTitle(getString(R.string.park_monitor_detail));

        // Only one of these extras is used: the JSON when present, otherwise the id passed to
        // requestVideo.
        parkMonitorJson = getIntent().getStringExtra("park_monitor");
        videoId = getIntent().getStringExtra("video_id");
        imageLoader = ServiceProvider.getImageDisplayer(this);
        initDownloader();
        // initList must run before loadVideo, which uses recyclerView and adapter at once when
        // the record arrives as JSON.
        initList();
        loadVideo();
    }

    /**
     * Builds the downloader once; startDownload calls this again, and the null check keeps that
     * from replacing the existing instance.
     */
    private void initDownloader() {
        if (downloader == null) {
            downloader = new FileDownloader.DownloaderBuilder(this).setDirectory(FileDownloader.resolveDirectory(this, BaseApplication.fromContext(this).getDefaultDirectory())).setOptions(new DownloadOptions() {
                @Override
                public String toFileName(String url) {
                    // Keeps the last path segment and drops any query string, so
                    // ".../clips/a1.mp4?e=99" gives "a1.mp4". Without a '?' indexOf returns -1
                    // and the whole segment is kept.
                    int endName = url.indexOf("?");
                    // For ".../clips/a1.mp4?e=99", endName is the index of '?', the search for '/'
                    // runs backward from there, and +1 moves past the slash; with no slash,
                    // lastIndexOf gives -1, so the name starts at 0.
                    int startName = url.lastIndexOf("/", endName > 0 ? endName : url.length()) + 1;
                    if (endName > 0) {
                        return url.substring(startName, endName);
                    } else {
                        return url.substring(startName);
                    }
                }
            }).build();
        }
    }

    /**
     * Fills video and itemTypes, shows the list, and in both branches starts the vehicle-name
     * lookup; only the network branch shows a loading indicator and error views.
     */
    private void loadVideo() {
        if (TextUtils.isEmpty(parkMonitorJson)) {
            showLoading();
            new MonitorVideoRequest(this, new ResultCallback<ParkMonitorVideo>() {
                @Override
                public void onSuccess(ParkMonitorVideo parkMonitorVideo) {
                    hideLoadingDialog();
                    if (parkMonitorVideo != null) {
                        video = parkMonitorVideo;
                        itemTypes.add(TYPE_EVENT);
                        itemTypes.add(TYPE_TIME);
                        itemTypes.add(TYPE_DEVICE);
                        itemTypes.add(TYPE_VEHICLE);
                        // In this branch, the video-description row is added only when eventStatus
                        // is neither 1 nor 2 (null counts as neither); the JSON branch always adds
                        // it.
                        if (!(video.getEventStatus() != null && (video.getEventStatus() == 1 || video.getEventStatus() == 2))) {
                            itemTypes.add(TYPE_VIDEO);
                        }

                        // Only null is tested here, while the JSON branch also skips an empty URL;
                        // a getQiniuSychronized() of 0 gives the error row and no download button,
                        // and any other value gives the cover row plus the download button.
                        if (video.getVideoUrl() != null) {
                            if (video.getQiniuSychronized() == 0) {
                                itemTypes.add(TYPE_VIDEO_ERR);
                                hideMoreButton();
                            } else {
                                itemTypes.add(TYPE_HAS_VIDEO);
                                setMoreButton(R.drawable.ic_home_download, downloadClickListener);
                            }
                        }

                        recyclerView.setVisibility(View.VISIBLE);
                        // The adapter was attached while itemTypes was empty, so a full refresh is
                        // needed for the new rows to appear.
                        adapter.notifyDataSetChanged();

                        // 获取车辆名
                        if (video.getAccountCarId() != null) {
                            new AccountCarDetailService(ParkMonitorDetailActivity.this, new ResultCallback<DBCarserviceAccountcar>() {
                                @Override
                                public void onSuccess(DBCarserviceAccountcar bean) {
                                    // With both values present, the name becomes "CarName ABC123";
                                    // with only one present, that value is used alone; with a null
                                    // bean or both values null, vehicleName keeps its previous
                                    // value.
                                    if (bean != null && bean.getCarName() != null && bean.getCarLicenseCode() != null) {
                                        vehicleName = bean.getCarName() + " " + bean.getCarLicenseCode();
                                    } else if (bean != null && bean.getCarName() != null) {
                                        vehicleName = bean.getCarName();
                                    } else if (bean != null && bean.getCarLicenseCode() != null) {
                                        vehicleName = bean.getCarLicenseCode();
                                    }
                                    // Index 3 is the vehicle row, so only that row is rebound, now
                                    // showing vehicleName.
                                    adapter.notifyItemChanged(3);
                                }

                                // A failed lookup is ignored and the vehicle row keeps the un_bind
                                // text.
                                @Override
                                public void onError(int code, String msg) {

                                }
                            }).requestAccountCar(video.getAccountCarId());
                        }

                    } else {
                        // A successful response with no record hides the list and shows the
                        // empty-state image and message instead.
                        recyclerView.setVisibility(View.GONE);
                        showErrorMessage(ContextCompat.getDrawable(ParkMonitorDetailActivity.this,
                                        R.mipmap.ic_prak_monitor_empty),
                                getString(R.string.prak_monitor_empty));

                    }
                }

                @Override
                public void onError(int code, String msg) {
                    hideLoadingDialog();
                    recyclerView.setVisibility(View.GONE);
                    // Request failures hide the list and show the network error view; no rows are
                    // added.
                    showNetworkErrorView(0);
                }
            }).requestVideo(videoId);
        } else {
            // Parsed straight into video; the rows below depend on every field being read from
            // this object.
            video = JSONObject.parseObject(parkMonitorJson, ParkMonitorVideo.class);
            itemTypes.add(TYPE_EVENT);
            itemTypes.add(TYPE_TIME);
            itemTypes.add(TYPE_DEVICE);
            itemTypes.add(TYPE_VEHICLE);
            itemTypes.add(TYPE_VIDEO);
            if (!TextUtils.isEmpty(video.getVideoUrl())) {
                if (video.getQiniuSychronized() == 0) {
                    itemTypes.add(TYPE_VIDEO_ERR);
                    hideMoreButton();
                } else {
                    itemTypes.add(TYPE_HAS_VIDEO);
                    setMoreButton(R.drawable.ic_home_download, downloadClickListener);
                }
            }
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // 获取车辆名
            if (video.getAccountCarId() != null) {
                new AccountCarDetailService(ParkMonitorDetailActivity.this, new ResultCallback<DBCarserviceAccountcar>() {
                    @Override
                    public void onSuccess(DBCarserviceAccountcar bean) {
                        if (bean != null && bean.getCarName() != null && bean.getCarLicenseCode() != null) {
                            vehicleName = bean.getCarName() + " " + bean.getCarLicenseCode();
                        } else if (bean != null && bean.getCarName() != null) {
                            vehicleName = bean.getCarName();
                        } else if (bean != null && bean.getCarLicenseCode() != null) {
                            vehicleName = bean.getCarLicenseCode();
                        }
                        adapter.notifyItemChanged(3);
                    }

                    @Override
                    public void onError(int code, String msg) {

                    }
                }).requestAccountCar(video.getAccountCarId());
            }
        }
    }

    /**
     * Must run before any adapter notify call in loadVideo, because both recyclerView and adapter
     * are used there.
     */
    private void initList() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row count changes never alter the list's own size, so layout is not redone on each
        // notify.
        recyclerView.setHasFixedSize(true);
        adapter = new DetailAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Three layouts: plain label/value rows, the video-error row and the video-cover row; every
     * row's content comes from itemTypes at bind time.
     */
    private class DetailAdapter extends RecyclerView.Adapter {
        /**
         * Holds the most recently created holder; createHolder returns it.
         */
        DetailViewHolder currentHolder;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DetailViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createHolder(parent, viewType);
        }

        /**
         * viewType 3 inflates the label/value row, 2 the video-error row and 1 the cover/play row;
         * getItemViewType produces only these three values.
         */
        public DetailViewHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == 3) {
                currentHolder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_park_monitor_detail, parent, false));
            } else if (viewType == 2) {
                currentHolder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_park_monitor_video_err, parent, false));
            } else if (viewType == 1) {
                currentHolder = new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_park_monitor_has_video, parent, false));
            }
            return currentHolder;
        }

        public void bindHolder(DetailViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return itemTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            // itemTypes holds Integer values, which are unboxed for the comparison; 5 is
            // TYPE_HAS_VIDEO and 6 is TYPE_VIDEO_ERR.
            if (itemTypes.get(position) == 5) {
                return 1;
            } else if (itemTypes.get(position) == 6) {
                return 2;
            }
            return 3;
        }
    }

    /**
     * One holder class serves all three layouts; each row type in bind touches only the views its
     * layout uses, and fields for views a layout lacks are left unused.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView playView;
        private FixedRatioImageView coverView;

        private TextView titleView;
        private TextView contentView;
        private View dividerView;

        public DetailViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            contentView = (TextView) itemView.findViewById(R.id.content);
            dividerView = itemView.findViewById(R.id.divider);
            playView = (ImageView) itemView.findViewById(R.id.video_play);
            coverView = (FixedRatioImageView) itemView.findViewById(R.id.default_video);
        }

        /**
         * TYPE_VIDEO_ERR reaches the default case, so its row shows its inflated layout unchanged.
         */
        public void bind(int position) {
            switch (itemTypes.get(position)) {
                case TYPE_EVENT:
                    // The divider is hidden on the first row and shown on every later label/value
                    // row.
                    dividerView.setVisibility(View.INVISIBLE);
                    titleView.setText(getString(R.string.park_monitor_detal_event_type));
                    // Status 1 maps to the suspect text and 2 to the normal text; null or any
                    // other value maps to the abnormal text.
                    if (video.getEventStatus() != null && video.getEventStatus() == 1) {
                        contentView.setText(getString(R.string.park_monitor_event_suspect));
                    } else if (video.getEventStatus() != null && video.getEventStatus() == 2) {
                        contentView.setText(getString(R.string.park_monitor_event_normal));
                    } else {
                        contentView.setText(getString(R.string.park_monitor_event_abnormal));
                    }
                    break;
                case TYPE_TIME:
                    dividerView.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.park_monitor_detal_event_time));
                    // The start time is read as epoch milliseconds; zero or a negative value shows
                    // "--".
                    if (video.getStartTime() > 0L) {
                        contentView.setText(dateFormat.format(new Date(video.getStartTime())));
                    } else {
                        contentView.setText("--");
                    }
                    break;
                case TYPE_DEVICE:
                    dividerView.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.park_monitor_detal_event_device));
                    // Module, type and channel must all be present; module and type select a
                    // platform plugin, which names the device from the channel and device id, and
                    // "--" is shown when no plugin matches.
                    if (video.getModule() != null && video.getType() != null && video.getChannel() != null) {
                        DeviceType deviceType = new DeviceType();
                        deviceType.setModule(video.getModule().intValue());
                        deviceType.setType(video.getType().intValue());
                        IPlatformPlugin plugin = AppUtils.findPluginForDevice(ParkMonitorDetailActivity.this, deviceType);
                        contentView.setText(plugin != null ? plugin.getDeviceNameById(video.getChannel(), video.getDeviceId()) : "--");
                    } else {
                        contentView.setText("--");
                    }
                    break;
                case TYPE_VEHICLE:
                    dividerView.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.park_monitor_detal_event_vehicle));
                    if (!TextUtils.isEmpty(vehicleName)) {
                        contentView.setText(vehicleName);
                    } else {
                        contentView.setText(getString(R.string.un_bind));
                    }
                    break;
                case TYPE_VIDEO:
                    dividerView.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.park_monitor_detal_event_video));
                    // Status 5 always uses the content_5 text; otherwise the text depends on
                    // whether a URL exists and on getQiniuSychronized().
                    if (video.getEventStatus() != null && video.getEventStatus() == 5) {
                        contentView.setText(getString(R.string.park_monitor_detal_event_video_content_5));
                    } else {
                        if (video.getVideoUrl() != null) {
                            if (video.getQiniuSychronized() > 0) {
                                // 有视频且已上传Qiniu
                                if (video.getStartTime() > 0 && video.getEndTime() > 0) {
                                    // Integer division truncates to whole seconds: start 10,000
                                    // and end 40,500 gives 30,500 / 1000 = 30; a gap under one
                                    // second gives 0, which falls back to the content_4 text.
                                    int duration = (int) ((video.getEndTime() - video.getStartTime()) / 1000L);
                                    if (duration > 0) {
                                        contentView.setText(getString(R.string.park_monitor_detal_event_video_content_3, duration));
                                    } else {
                                        contentView.setText(getString(R.string.park_monitor_detal_event_video_content_4));
                                    }
                                } else {
                                    contentView.setText(getString(R.string.park_monitor_detal_event_video_content_4));
                                }
                            } else {
                                // 有视频但未上传Qiniu
                                contentView.setText(getString(R.string.park_monitor_detal_event_video_content_1));
                            }
                        } else {
                            // 无视频
                            contentView.setText(getString(R.string.park_monitor_detal_event_video_content_5));
                        }
                    }
                    break;
                case TYPE_HAS_VIDEO:
                    // With a cover URL, the image loads into playView, which is also the click
                    // target; without one, the static cover is shown and the click listener is
                    // cleared so a reused holder cannot open the player.
                    if (video.getCoverUrl() != null) {
                        playView.setVisibility(View.VISIBLE);
                        playView.setOnClickListener(this);
                        coverView.setVisibility(View.GONE);
                        imageLoader.displayImageRefresh(video.getCoverUrl(), playView, false);
                    } else {
                        playView.setVisibility(View.GONE);
                        playView.setOnClickListener(null);
                        coverView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Passes the video URL, not the cover, to VideoPlayerActivity under the "url" extra.
            if (v.getId() == R.id.video_play) {
                Intent intent = new Intent(ParkMonitorDetailActivity.this, VideoPlayerActivity.class);
                intent.putExtra("url", video.getVideoUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * A field initializer, so this listener exists before onCreate calls setMoreButton with it;
     * startDownload runs as the action of BaseActivity.requestPermissions for
     * WRITE_EXTERNAL_STORAGE.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestPermissions(new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startDownload();
                }
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    };

    /**
     * Calls initDownloader again so the downloader exists even if it was cleared; the method stops
     * when there is no URL, before any dialog appears.
     */
    private void startDownload() {
        initDownloader();
        if (video.getVideoUrl() == null) {
            return;
        }
        recyclerView.setKeepScreenOn(true);
        progressDialog = new HorizontalProgressDialog(this);
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setPercentMessageAndProgress("0%", 0);
        // A plain cancel of the progress dialog stops the download by URL with no confirmation.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloader.cancel(video.getVideoUrl());
            }
        });
        // The dialog's own cancel control stops the download first and then asks for confirmation,
        // so the transfer is already halted while the question is shown.
        progressDialog.setCancelListener(new HorizontalProgressDialog.OnProgressCancelListener() {
            @Override
            public void onCancel() {
                downloader.cancel(video.getVideoUrl());
                cancelDialog = new MessageDialog(ParkMonitorDetailActivity.this);
                cancelDialog.setMessage(getString(R.string.download_cancel_message));
                // Choosing cancel here resumes by calling downloadVideo again with the same URL,
                // reusing the current progress dialog.
                cancelDialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadVideo(video.getVideoUrl());
                    }
                });
                cancelDialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming cancels the progress dialog, which ends the whole download
                        // flow.
                        progressDialog.cancel();
                    }
                });
                // Dismissing the confirmation without choosing a button is treated like choosing
                // cancel, so the download restarts.
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadVideo(video.getVideoUrl());
                    }
                });
                cancelDialog.show();
            }
        });
        progressDialog.show();
        // The first download starts only after the dialog is showing, so the progress callbacks
        // always have a dialog to update.
        downloadVideo(video.getVideoUrl());
    }

    /**
     * Every callback here works on the progressDialog field, so it must be set before this is
     * called, as startDownload and the cancel dialog ensure.
     */
    private void downloadVideo(String url) {
        downloader.download(url, null, new DownloadListener() {
            @Override
            public void onProgress(long total, long progress) {
                // Multiplying before dividing keeps precision in long arithmetic: a progress of
                // 3,000,000 out of 12,000,000 gives 300,000,000 / 12,000,000 = 25.
                int percent = (int) (progress * 100 / total);
                progressDialog.setPercentMessageAndProgress(percent + "%", percent);
            }

            @Override
            public void onStart() {
                recyclerView.setKeepScreenOn(true);
            }

            @Override
            public void onCancelled() {
                // Only the keep-screen-on flag is reset here; closing the dialog is left to the
                // cancel listeners.
                recyclerView.setKeepScreenOn(false);
            }

            @Override
            public void onSuccess(File file) {
                progressDialog.setPercentMessageAndProgress("100%", 100);
                progressDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                // The file is registered with the application only if it exists, is non-empty and
                // the record has a positive start time; the success toast is shown either way.
                if (file.exists() && file.length() > 0L && video.getStartTime() > 0) {
                    // Module and type become null when absent, and the codec flag is true for
                    // "H265" in any letter case.
                    BaseApplication.fromContext(ParkMonitorDetailActivity.this).onRecordEventExtended(file.getName(), file.getPath(),
                            (short) 0, file.length(),
                            video.getStartTime(),//事件发生时间,
                            video.getChannel(),
                            video.getModule() == null ? null : video.getModule().intValue(),
                            video.getType() == null ? null : video.getType().intValue(),
                            video.getDeviceId(),
                            "H265".equalsIgnoreCase(video.getCodec()), 1);
                }
                showToast(getString(R.string.download_video_success));
            }

            @Override
            public void onError() {
                // Failure and missing storage both close the dialog and release the screen,
                // differing only in the toast shown.
                progressDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                progressDialog.dismiss();
                recyclerView.setKeepScreenOn(false);
                showToast(getString(R.string.download_storage_unavailable));
            }

            // Nothing is shown for this stage, so the dialog keeps its last percentage.
            @Override
            public void onChecking() {
            }
        }, true);
    }
}
