/*
 * Builds a feed post from a trimmed local video or up to nine local pictures, uploads the files
 * and then creates the feed. Each edit writes the PublishObject to preferences as a JSON draft,
 * and that draft is reloaded when the activity starts with no extras. Publishing is a chain that
 * resumes from the first unfinished step: get an upload token, bind the upload service, wait for
 * its result message in onHandleMessage, then move on to the next file. After the last file,
 * submitFeed creates the feed and openMyZone hands the result on. A local broadcast can remove a
 * file that was deleted elsewhere from the current draft.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.api.qiniu.UploadTokenService;
import com.mibetro.midrive.app.api.feed.FeedCreateService;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.app.model.PublishObject;
import com.mibetro.midrive.app.model.QiniuUploadToken;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.EventListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.service.callback.WebBridge;
import com.mibetro.midrive.base.ui.view.HorizontalProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener for every control on the screen. It holds one PublishObject that
 * the views, the upload chain and the saved draft all read and change.
 */
public class PublishActivity extends BaseActivity implements OnClickListener {

    static final String TAG = "PublishActivity";

    /**
     * Intent and saved-state keys: EXTRA_PUBLISH_OBJECT carries a serialized PublishObject, and
     * EXTRA_VIDEO_ITEM carries a serialized DBLocalMediaItem that makes onCreate open the trim
     * screen.
     */
    public static final String EXTRA_PUBLISH_OBJECT = "publishObject";
    public static final String EXTRA_VIDEO_ITEM = "videoItem";
    /**
     * Used only in the saved-instance Bundle, to keep localMediaItem across recreation.
     */
    private static final String EXTRA_LOCAL_MEDIA_ITEM = "localMediaItem";

    /**
     * Values stored in PublishObject.type. They choose the title, the options row, the list layout
     * and which upload branch runs.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PICTURES = 2;

    /**
     * Values of shareTarget. Zero means no target, and that value is passed on to MyZoneActivity
     * as "ShareType".
     */
    public static final int SHARE_WX_TIMELINE = 1;
    public static final int SHARE_WX = 2;
    public static final int SHARE_WB = 3;

    /**
     * Opens the screen for a single video. The item goes as JSON, and onCreate sends it straight
     * to the trim screen before anything else is shown.
     */
    public static void launchVideo(Context context, DBLocalMediaItem videoItem) {
        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra(EXTRA_VIDEO_ITEM, JSON.toJSONString(videoItem));
        context.startActivity(intent);
    }

    /**
     * Builds a pictures-type PublishObject from the given items in argument order. Only that
     * object is passed, so the device fields travel inside each Picture rather than through
     * localMediaItem.
     */
    public static void launchPictures(Context context, DBLocalMediaItem... pictures) {
        PublishObject publishObject = new PublishObject();
        publishObject.setType(TYPE_PICTURES);
        List<PublishObject.Picture> list = new ArrayList<>();
        for (DBLocalMediaItem picture : pictures) {
            list.add(toPublishPicture(picture));
        }
        publishObject.setPictures(list);

        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra(EXTRA_PUBLISH_OBJECT, JSON.toJSONString(publishObject));
        context.startActivity(intent);
    }

    /**
     * Copies the device fields, the path and the creation timestamp, which becomes the picture's
     * startTime, into a new Picture. Upload flags and tokens start unset.
     */
    private static PublishObject.Picture toPublishPicture(DBLocalMediaItem item) {
        PublishObject.Picture picture = new PublishObject.Picture();
        picture.setDeviceType(item.getDeviceType());
        picture.setDeviceModule(item.getDeviceModule());
        picture.setDeviceChannel(item.getChannel());
        picture.setDeviceId(item.getDeviceId());
        picture.setPath(item.getPath());
        picture.setStartTime(item.getCreateTimeStamp());
        return picture;
    }

    /**
     * Request codes for the location picker, photo picker, video picker and trim screen.
     * onActivityResult uses them to tell the results apart.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_PHOTOS = 2;
    private static final int REQUEST_VIDEOS = 3;
    private static final int REQUEST_VIDEO_TRIM = 4;

    // item view types: wide video, narrow video, picture, add button
    private static final int VIEW_VIDEO = 0;
    private static final int VIEW_PLACEHOLDER = 1;
    private static final int VIEW_PICTURE = 2;
    private static final int VIEW_ADD = 3;

    // messages posted by the upload service callbacks
    private static final int UPLOAD_SUCCESS = 1;
    private static final int UPLOAD_ERROR = 2;
    private static final int UPLOAD_CANCEL = 3;
    private static final int UPLOAD_PROGRESS = 4;

    /**
     * Local broadcast action handled by deleteReceiver. EXTRA_FILE must hold the absolute path
     * exactly as it is stored in the draft, because matching is by string equality.
     */
    public static final String ACTION_DELETE_FILE = "com.mibetro.midrive.app.ui.activity.gallery.PublishActivity.delete.file";

    public static final String EXTRA_FILE = "file";

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. An empty or
     * missing path is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DELETE_FILE.equals(intent.getAction())) {
                String file = intent.getStringExtra(EXTRA_FILE);
                if (!TextUtils.isEmpty(file)) {
                    removeDeletedFile(file);
                }
            }
        }
    };

    private TextView returnView;
    private TextView titleView;
    private TextView publishButton;
    private EditText contentEdit;
    private RecyclerView mediaList;
    private View locationView;
    private TextView poiView;
    private View optionsContainer;
    private View openOption;
    private ImageView openIcon;
    private View saveOption;
    private ImageView saveIcon;
    private ImageView wxTimelineIcon;
    private ImageView wxIcon;
    private ImageView wbIcon;

    /**
     * Shared by every upload step. A dialog that is already showing is reused, so progress
     * continues in one dialog across the video, thumbnail and each picture.
     */
    private HorizontalProgressDialog progressDialog;
    private ItemAdapter adapter;

    /**
     * Reset by every assignOutputNames call. It goes into each MD5 built by buildOutputName, so
     * names made in one pass share this timestamp.
     */
    private long startTime;
    private LocalMediaCache localMediaManager;
    /**
     * Only the view code changes this value. onSaveInstanceState does not store it, so it starts
     * at zero after recreation.
     */
    private int shareTarget;

    /**
     * The single source of truth for what is being published: text, location, options, media,
     * per-file upload tokens and flags, and the created feed. It is serialized whole into the
     * draft and the saved state.
     */
    private PublishObject publishObject;
    private ImageDisplayer imageLoader;
    private ISnsManager snsManager;
    /**
     * Starts true, so cancelling the very first trim closes the screen. It turns false after a
     * successful trim, so a later cancelled re-trim keeps the current video.
     */
    private boolean finishWhenEmpty = true;
    /**
     * Supplies the device type, module, channel and id for video token requests and for the
     * saved-file record. Until startVideoTrim sets it, it is an empty item.
     */
    private DBLocalMediaItem localMediaItem;

    /**
     * Decides the starting content in this order: saved state, then the launch intent, then the
     * preferences draft. If none of them yields anything, the screen finishes before any view is
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        hideTitleBar();

        imageLoader = ServiceProvider.getImageDisplayer(this);
        localMediaManager = LocalMediaCache.getInstance(this);
        snsManager = BaseApplication.fromContext(this).getSnsManager();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DELETE_FILE);
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver, intentFilter);

        // The video's device fields come from localMediaItem, which is kept across recreation; a
        // draft resumed from the preferences has none, so its fields go out empty.
        localMediaItem = savedInstanceState == null ? null
                : JSON.parseObject(savedInstanceState.getString(EXTRA_LOCAL_MEDIA_ITEM), DBLocalMediaItem.class);
        // Falls back to an empty item, so the token requests in uploadVideo and uploadThumb can
        // call its getters without a null check.
        if (localMediaItem == null) {
            localMediaItem = new DBLocalMediaItem();
        }

        String publishObjectJson;
        String videoItem;
        // A restored state takes precedence over the launch intent. onSaveInstanceState stores no
        // videoItem, so after recreation videoItem is null and the trim screen is not opened
        // again.
        if (savedInstanceState != null) {
            publishObjectJson = savedInstanceState.getString(EXTRA_PUBLISH_OBJECT);
            videoItem = savedInstanceState.getString(EXTRA_VIDEO_ITEM);
        } else {
            publishObjectJson = getIntent().getStringExtra(EXTRA_PUBLISH_OBJECT);
            videoItem = getIntent().getStringExtra(EXTRA_VIDEO_ITEM);
        }

        // In the video path the PublishObject starts with no Video. The Video is filled in only
        // when the trim screen returns, so until then the list shows the add tile and publishing
        // stays disabled.
        if (!TextUtils.isEmpty(videoItem)) {
            publishObject = new PublishObject();
            publishObject.setType(TYPE_VIDEO);
            publishObject.setOpen(false);
            publishObject.setSave(false);
            startVideoTrim(JSON.parseObject(videoItem, DBLocalMediaItem.class));
        } else {
            // Neither source gave a publish object, so the unfinished draft is loaded. clearDraft
            // writes an empty string, which this check treats as no draft.
            if (TextUtils.isEmpty(publishObjectJson)) {
                publishObjectJson = (String) PreferenceUtils.get(this, "saved.unfinish.feed", "");
            }
            // Finishing here still leaves the delete receiver registered, and onDestroy
            // unregisters it.
            if (TextUtils.isEmpty(publishObjectJson)) {
                finish();
                return;
            }

            publishObject = JSON.parseObject(publishObjectJson, PublishObject.class);
        }

        // Output names must exist before any upload token is requested. assignOutputNames only
        // fills names that are empty, so names restored from a draft keep their values.
        assignOutputNames();
        initViews();
    }

    /**
     * Makes the chosen item the source of the video's device fields, then asks the trim screen for
     * a clip. The result comes back in onActivityResult under REQUEST_VIDEO_TRIM.
     */
    private void startVideoTrim(DBLocalMediaItem videoItem) {
        localMediaItem = videoItem;
        Intent intent = new Intent("com.mibetro.midrive.action.video.trim");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("file", localMediaItem.getPath());
        // Falls back to the current time when the item has no creation timestamp, so the trim
        // screen always receives a start value.
        intent.putExtra("videoStart", localMediaItem.getCreateTimeStamp() != null ? localMediaItem.getCreateTimeStamp() : System.currentTimeMillis());
        intent.putExtra("hevc", videoItem.getHevc());
        startActivityForResult(intent, REQUEST_VIDEO_TRIM);
    }

    /**
     * Gives each video file, thumbnail and picture a server-side file name if it has none. Video
     * and thumbnail pass a null flag, so string concatenation appends "null" to the hashed text.
     * Pictures pass their hashCode, which keeps pictures that share the same startTime apart.
     */
    private void assignOutputNames() {
        startTime = System.currentTimeMillis();
        if (publishObject.getVideo() != null) {
            if (TextUtils.isEmpty(publishObject.getVideo().getVideoOutputName()))
                publishObject.getVideo().setVideoOutputName(buildOutputName(null, getFileExtension(publishObject.getVideo().getVideoPath())));
            if (TextUtils.isEmpty(publishObject.getVideo().getThumbOutputName()))
                publishObject.getVideo().setThumbOutputName(buildOutputName(null, getFileExtension(publishObject.getVideo().getThumbPath())));
        }
        if (publishObject.getPictures() != null) {
            for (PublishObject.Picture picture : publishObject.getPictures()) {
                if (TextUtils.isEmpty(picture.getOutputName()))
                    picture.setOutputName(buildOutputName(picture.hashCode() + "", getFileExtension(picture.getPath())));
            }
        }
    }

    /**
     * Returns everything from the last dot, dot included: "/a/clip.mp4" gives ".mp4", and a path
     * with no dot gives "". A null path throws.
     */
    public String getFileExtension(String path) {
        int dot = path.lastIndexOf(".");
        if (dot >= 0) {
            return path.substring(dot, path.length());
        } else {
            return "";
        }
    }

    /**
     * Hashes user id, a space, startTime and flag, appends the extension and upper-cases the whole
     * result. For example, extension ".jpg" becomes a 32-character hex MD5 followed by ".JPG", all
     * in capitals.
     */
    public String buildOutputName(String flag, String ext) {
        String nameMd5 = CommonUtils.getStringMd5(BaseApplication.fromContext(this).getUserToken().getUserID() + " " + startTime + flag);
        return (nameMd5 + ext).toUpperCase();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The publish object and localMediaItem survive recreation; the share target is not saved
        // here.
        outState.putString(EXTRA_PUBLISH_OBJECT, JSON.toJSONString(publishObject));
        outState.putString(EXTRA_LOCAL_MEDIA_ITEM, JSON.toJSONString(localMediaItem));
    }

    /**
     * Asks for confirmation whenever the draft holds a location, text, a video or at least one
     * picture. Confirming calls finish(), which skips super.onBackPressed. The draft stays in
     * preferences either way.
     */
    @Override
    public void onBackPressed() {
        boolean published = false;
        // Any one of these conditions is enough to count as unsaved content. For example, a
        // picture post with no text but two pictures still shows the dialog.
        if (publishObject != null
                && ((!TextUtils.isEmpty(publishObject.getPoi()) || !TextUtils.isEmpty(publishObject.getText()))
                || (publishObject.getType() == TYPE_VIDEO && publishObject.getVideo() != null)
                || (publishObject.getType() == TYPE_PICTURES && publishObject.getPictures() != null && publishObject.getPictures().size() > 0))) {
            published = true;
        }
        if (published) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(getString(R.string.publish_exit));
            dialog.setLeftButton(getString(R.string.cancel), null);
            dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
        // release() runs on the upload thread, so both sides hold the list's lock.
        synchronized (uploadConnections) {
            for (ServiceConnection connection : uploadConnections) {
                unbindService(connection);
            }
            uploadConnections.clear();
        }
    }

    /**
     * Binds the views and wires every control to this activity's onClick. The state-driven views
     * are refreshed before the adapter is attached, so the first layout already reflects a
     * restored draft.
     */
    private void initViews() {
        returnView = (TextView) findViewById(R.id.publish_return);
        titleView = (TextView) findViewById(R.id.publish_title);
        publishButton = (TextView) findViewById(R.id.publish);
        contentEdit = (EditText) findViewById(R.id.text_content);
        mediaList = (RecyclerView) findViewById(R.id.recyclerView);
        locationView = findViewById(R.id.location);
        poiView = (TextView) findViewById(R.id.poi);
        optionsContainer = findViewById(R.id.op_container);
        openOption = findViewById(R.id.op_open);
        openIcon = (ImageView) findViewById(R.id.op_open_icon);
        saveOption = findViewById(R.id.op_save);
        saveIcon = (ImageView) findViewById(R.id.op_save_icon);
        wxTimelineIcon = (ImageView) findViewById(R.id.wx_timeline_icon);
        wxIcon = (ImageView) findViewById(R.id.wx_icon);
        wbIcon = (ImageView) findViewById(R.id.wb_icon);

        findViewById(R.id.op_open_helper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("url", AppConfigLoader.getInstance(PublishActivity.this).getConfig().appParamList.h5feedhelper);
                CommonUtils.startActivity(PublishActivity.this, WebViewActivity.class, args);
            }
        });

        titleView.setText(publishObject.getType() == TYPE_VIDEO ? R.string.publish_video_title : R.string.publish_picture_title);
        returnView.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        locationView.setOnClickListener(this);
        openOption.setOnClickListener(this);
        saveOption.setOnClickListener(this);
        wxTimelineIcon.setOnClickListener(this);
        wxIcon.setOnClickListener(this);
        wbIcon.setOnClickListener(this);

        if (!TextUtils.isEmpty(publishObject.getText())) {
            contentEdit.setText(publishObject.getText());
        }
        // Every keystroke copies the text into publishObject and rewrites the whole draft. setText
        // above runs before the watcher is added, so restoring the text does not trigger a save.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                publishObject.setText(s.toString());
                saveDraft();
            }
        });

        // selectShareTarget(0) with shareTarget already 0 takes the toggle-off branch. It leaves
        // the target at 0 and just sets all three icons to disabled.
        updatePoi();
        updateOptions();
        selectShareTarget(0);
        updatePublishButton();

        mediaList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mediaList.setItemAnimator(new DefaultItemAnimator());
        adapter = new ItemAdapter();
        mediaList.setAdapter(adapter);
        DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL);
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.publish_item_divider));
        mediaList.addItemDecoration(decoration);
    }

    /**
     * Publishing is allowed for a video post only once a trimmed Video exists, and for a picture
     * post only with at least one picture. Otherwise the button is disabled and drawn at 40
     * percent opacity.
     */
    private void updatePublishButton() {
        if (publishObject != null
                && publishObject.getType() == TYPE_PICTURES
                && publishObject.getPictures() != null && publishObject.getPictures().size() > 0) {
            publishButton.setAlpha(1f);
            publishButton.setEnabled(true);
        } else if (publishObject != null
                && publishObject.getType() == TYPE_VIDEO
                && publishObject.getVideo() != null) {
            publishButton.setAlpha(1f);
            publishButton.setEnabled(true);
        } else {
            publishButton.setAlpha(0.4f);
            publishButton.setEnabled(false);
        }
    }

    private void updatePoi() {
        if (!TextUtils.isEmpty(publishObject.getPoi())) {
            poiView.setText(publishObject.getPoi());
        } else {
            poiView.setText("");
        }
    }

    /**
     * The public-visibility and save-to-local options apply only to video posts. For pictures the
     * whole options row is hidden.
     */
    private void updateOptions() {
        if (publishObject.getType() == TYPE_VIDEO) {
            optionsContainer.setVisibility(View.VISIBLE);
            openIcon.setImageResource(publishObject.isOpen() ? R.mipmap.ic_publish_checked : R.mipmap.ic_publish_unchecked);
            saveIcon.setImageResource(publishObject.isSave() ? R.mipmap.ic_publish_checked : R.mipmap.ic_publish_unchecked);
        } else {
            optionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Works as a single-choice toggle among the three targets. Tapping the selected target clears
     * it to 0, and tapping another replaces it only if the required app is installed.
     */
    private void selectShareTarget(int which) {
        if (shareTarget == which) {
            shareTarget = 0;
        } else {
            // The two WX targets share one install check. If the app is missing, the method shows
            // a dialog and returns, leaving both shareTarget and the icons unchanged.
            if (which == SHARE_WX_TIMELINE || which == SHARE_WX) {
                if (!snsManager.isWXInstalled(this)) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessage(getString(R.string.wx_share_not_install));
                    dialog.setSingleButton(getString(R.string.know), null);
                    dialog.show();
                    return;
                }
            } else if (which == SHARE_WB) {
                if (!snsManager.isWBInstalled(this)) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessage(getString(R.string.wb_share_not_install));
                    dialog.setSingleButton(getString(R.string.know), null);
                    dialog.show();
                    return;
                }
            }
            shareTarget = which;
        }

        // Each icon shows its normal image only while it is the current target, so at most one is
        // highlighted.
        if (shareTarget == SHARE_WX_TIMELINE) {
            wxTimelineIcon.setImageResource(R.mipmap.ic_publish_wx_time_line_normal);
        } else {
            wxTimelineIcon.setImageResource(R.mipmap.ic_publish_wx_time_line_disable);
        }

        if (shareTarget == SHARE_WX) {
            wxIcon.setImageResource(R.mipmap.ic_publish_wx_normal);
        } else {
            wxIcon.setImageResource(R.mipmap.ic_publish_wx_disable);
        }

        if (shareTarget == SHARE_WB) {
            wbIcon.setImageResource(R.mipmap.ic_publish_wb_normal);
        } else {
            wbIcon.setImageResource(R.mipmap.ic_publish_wb_disable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish_return:
                onBackPressed();
                break;
            case R.id.publish:
                // On a mobile network the user must confirm first. The dialog shows the summed
                // size of the existing files, and only the confirm button calls startPublish.
                if (CommonUtils.isMobileNetwork(CommonUtils.getAvailableNetworkInfo())) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessage(getString(R.string.publish_large_file_on_4g, CommonUtils.formatFileSize(getTotalFileSize(), null, 0)));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPublish();
                        }
                    });
                    dialog.show();
                } else {
                    startPublish();
                }
                break;
            case R.id.location:
                Intent intent = new Intent(this, PublishLocationActivity.class);
                startActivityForResult(intent, REQUEST_LOCATION);
                break;
            case R.id.op_open:
                // The open and save flags are toggled, saved to the draft right away and then
                // redrawn.
                publishObject.setOpen(!publishObject.isOpen());
                saveDraft();
                updateOptions();
                break;
            case R.id.op_save:
                publishObject.setSave(!publishObject.isSave());
                saveDraft();
                updateOptions();
                break;
            case R.id.wx_timeline_icon:
                selectShareTarget(SHARE_WX_TIMELINE);
                break;
            case R.id.wx_icon:
                selectShareTarget(SHARE_WX);
                break;
            case R.id.wb_icon:
                selectShareTarget(SHARE_WB);
                break;
        }
    }

    /**
     * Sums the sizes of the files that still exist. A missing file adds 0, so a fully deleted
     * selection reports 0 bytes.
     */
    private long getTotalFileSize() {
        long total = 0;
        if (publishObject.getType() == TYPE_VIDEO && publishObject.getVideo() != null) {
            File file = new File(publishObject.getVideo().getVideoPath());
            if (file.exists()) {
                total += file.length();
            }
        } else if (publishObject.getType() == TYPE_PICTURES && publishObject.getPictures() != null) {
            for (PublishObject.Picture picture : publishObject.getPictures()) {
                File file = new File(picture.getPath());
                if (file.exists()) {
                    total += file.length();
                }
            }
        }
        return total;
    }

    /**
     * Picks the first step that is not yet done, using the flags and feed that the draft keeps.
     * Pressing publish again after an error therefore resumes: for example, with the video
     * uploaded but not the thumbnail, it goes straight to uploadThumb.
     */
    private void startPublish() {
        if (publishObject.getType() == TYPE_VIDEO && publishObject.getVideo() != null) {
            if (!publishObject.getVideo().isVideoUploaded()) {
                uploadVideo();
            } else if (!publishObject.getVideo().isThumbUploaded()) {
                uploadThumb();
            } else if (publishObject.getFeed() == null) {
                submitFeed();
            } else {
                openMyZone();
            }
        } else if (publishObject.getType() == TYPE_PICTURES && publishObject.getPictures() != null && publishObject.getPictures().size() > 0) {
            // Starts with the first picture that is not uploaded. uploadPicture then continues in
            // index order. Only when every picture is already uploaded does it create or open the
            // feed directly.
            boolean all = true;
            for (int i = 0; i < publishObject.getPictures().size(); i++) {
                PublishObject.Picture picture = publishObject.getPictures().get(i);
                if (picture.isUploaded()) {
                    continue;
                } else {
                    all = false;
                    uploadPicture(i);
                    break;
                }
            }

            if (all) {
                if (publishObject.getFeed() == null) {
                    submitFeed();
                } else {
                    openMyZone();
                }
            }
        }
    }

    /**
     * Uploads the trimmed video, the first step of a video post, in two parts: it requests a
     * token, and on success it binds the upload service for the file. Completion arrives as an
     * UPLOAD_SUCCESS message and continues to uploadThumb.
     */
    private void uploadVideo() {
        // A fresh, non-cancelable dialog is made only if none is showing. Keep-screen-on is set on
        // the publish button and cleared on every error, cancel or finish path.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(this);
            progressDialog.setMessage(getString(R.string.publish_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.hideCloseButton();
            publishButton.setKeepScreenOn(true);
        }
        // The video upload covers 0 to 90 percent of the bar, so it starts at 0 with an empty
        // label.
        progressDialog.setPercentMessageAndProgress("", 0);

        UploadTokenService uploadTokenService = new UploadTokenService(this, new ResultCallback<QiniuUploadToken>() {
            @Override
            public void onSuccess(QiniuUploadToken uploadToken) {
                // The token is stored and saved to the draft before the upload starts. Its file
                // name later identifies this upload in the service messages.
                publishObject.getVideo().setVideoUploadToken(uploadToken);
                PublishActivity.this.saveDraft();
                bindUploadService(publishObject.getVideo().getVideoPath(), publishObject.getVideo().getVideoUploadToken().getFileName(), publishObject.getVideo().getVideoUploadToken().getUploadToken());
            }

            @Override
            public void onError(int code, String msg) {
                progressDialog.dismiss();
                publishButton.setKeepScreenOn(false);
                // These two codes get the resource-limit dialog. Any other code shows the server
                // message as a toast.
                if (code == 503002 || code == 503003) {
                    showResourceLimitDialog();
                } else {
                    showToast(msg);
                }
            }
        });
        // The device fields come from localMediaItem, which startVideoTrim sets.
        uploadTokenService.requestUploadTokenFull(
                localMediaItem.getDeviceType(),
                localMediaItem.getDeviceModule(),
                localMediaItem.getChannel(),
                localMediaItem.getDeviceId(),
                publishObject.getCoordinatesLat(),
                publishObject.getCoordinatesLng(),
                publishObject.getPoi(),
                publishObject.getVideo().getStartTime(),
                publishObject.getVideo().getEndTime(),
                publishObject.getVideo().getVideoOutputName(),
                publishObject.getVideo().isHevc(),
                publishObject.getVideo().getVideoWidth(),
                publishObject.getVideo().getVideoHeight());

    }

    /**
     * Uploads the thumbnail after the video. The token request references the video token's file
     * name, so it needs the video token, which startPublish and the success handler both have by
     * this point.
     */
    private void uploadThumb() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(this);
            progressDialog.setMessage(getString(R.string.publish_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.hideCloseButton();
            publishButton.setKeepScreenOn(true);
        }
        // The thumbnail covers the last 10 percent of a video post, so the bar jumps to 90 here.
        progressDialog.setPercentMessageAndProgress("90%", 90);

        UploadTokenService uploadTokenService = new UploadTokenService(this, new ResultCallback<QiniuUploadToken>() {
            @Override
            public void onSuccess(QiniuUploadToken uploadToken) {
                publishObject.getVideo().setThumbUploadToken(uploadToken);
                PublishActivity.this.saveDraft();
                bindUploadService(publishObject.getVideo().getThumbPath(), publishObject.getVideo().getThumbUploadToken().getFileName(), publishObject.getVideo().getThumbUploadToken().getUploadToken());
            }

            @Override
            public void onError(int code, String msg) {
                progressDialog.dismiss();
                publishButton.setKeepScreenOn(false);
                if (code == 503002 || code == 503003) {
                    showResourceLimitDialog();
                } else {
                    showToast(msg);
                }
            }
        });
        // Unlike the video request, this one sends no POI, no end time and no size.
        uploadTokenService.requestUploadTokenReferKey(localMediaItem.getDeviceType(),
                localMediaItem.getDeviceModule(),
                localMediaItem.getChannel(),
                localMediaItem.getDeviceId(),
                publishObject.getCoordinatesLat(),
                publishObject.getCoordinatesLng(),
                publishObject.getVideo().getStartTime(),
                publishObject.getVideo().getThumbOutputName(),
                publishObject.getVideo().getVideoUploadToken().getFileName());
    }

    /**
     * Uploads the picture at index, skipping pictures already marked as uploaded by calling itself
     * with index + 1. Once index reaches the list size, it calls submitFeed.
     */
    private void uploadPicture(final int index) {
        // Overall progress before this picture starts. For example, index 2 of 4 gives 50, and
        // index 4 of 4 gives 100 just before the feed is submitted.
        int percent = index * 100 / publishObject.getPictures().size();
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new HorizontalProgressDialog(this);
            progressDialog.setMessage(getString(R.string.publish_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.hideCloseButton();
            publishButton.setKeepScreenOn(true);
        }
        progressDialog.setPercentMessageAndProgress(percent == 0 ? "" : percent + "%", percent);

        // This check runs after the progress update, so the last step draws 100 percent before the
        // feed request.
        if (index >= publishObject.getPictures().size()) {
            submitFeed();
            return;
        }
        final PublishObject.Picture picture = publishObject.getPictures().get(index);
        // A skipped picture adds one recursion level per already uploaded picture. There are at
        // most nine in the picker.
        if (picture.isUploaded()) {
            uploadPicture(index + 1);
            return;
        }

        UploadTokenService uploadTokenService = new UploadTokenService(this, new ResultCallback<QiniuUploadToken>() {
            @Override
            public void onSuccess(QiniuUploadToken uploadToken) {
                picture.setUploadToken(uploadToken);
                PublishActivity.this.saveDraft();
                bindUploadService(picture.getPath(), picture.getUploadToken().getFileName(), picture.getUploadToken().getUploadToken());
            }

            @Override
            public void onError(int code, String msg) {
                progressDialog.dismiss();
                publishButton.setKeepScreenOn(false);
                if (code == 503002 || code == 503003) {
                    showResourceLimitDialog();
                } else {
                    showToast(msg);
                }
            }
        });
        uploadTokenService.requestUploadTokenStart(picture.getDeviceType(), picture.getDeviceModule(), picture.getDeviceChannel(),
                picture.getDeviceId(), publishObject.getCoordinatesLat(), publishObject.getCoordinatesLng(), publishObject.getPoi(),
                picture.getStartTime(), picture.getOutputName());
    }

    private void showResourceLimitDialog() {
        MessageDialog dlg = new MessageDialog(this);
        dlg.setMessage(getString(R.string.publish_resource_limited));
        dlg.setSingleButton(getString(R.string.know), null);
        dlg.show();
    }

    /**
     * Handles the codes posted by the upload listener. obj carries the id of the upload that
     * raised the event and arg1 carries progress from 0 to 100. The id is compared with the token
     * file names to find which file the event belongs to.
     */
    @Override
    public void onHandleMessage(Message message) {
        super.onHandleMessage(message);
        // Every message this method handles carries the id in obj.
        String tokenId = (String) message.obj;
        int percent = message.arg1;
        int percent2;
        switch (message.what) {
            // For a video post, an id that does not match the video token's file name is taken to
            // be the thumbnail. The success of the video leads to uploadThumb, and the success of
            // the thumbnail leads to submitFeed.
            case UPLOAD_SUCCESS:
                if (publishObject.getType() == TYPE_VIDEO) {
                    if (tokenId.equals(publishObject.getVideo().getVideoUploadToken().getFileName())) {
                        publishObject.getVideo().setVideoUploaded(true);
                        saveDraft();
                        uploadThumb();
                    } else {
                        publishObject.getVideo().setThumbUploaded(true);
                        saveDraft();
                        submitFeed();
                    }
                } else {
                    // Marks the matching picture as uploaded and starts the next index. An id that
                    // matches no picture stops the chain without any message.
                    for (int i = 0; i < publishObject.getPictures().size(); i++) {
                        PublishObject.Picture picture = publishObject.getPictures().get(i);
                        if (tokenId.equals(picture.getUploadToken().getFileName())) {
                            picture.setUploaded(true);
                            saveDraft();
                            uploadPicture(i + 1);
                            break;
                        }
                    }
                }
                break;
            // A failed upload closes the dialog and keeps the progress saved so far. Another press
            // on publish resumes through startPublish.
            case UPLOAD_ERROR:
                progressDialog.dismiss();
                publishButton.setKeepScreenOn(false);
                showToast(getString(R.string.net_error));
                break;
            // A cancel only clears keep-screen-on. The progress dialog is left as it is.
            case UPLOAD_CANCEL:
                publishButton.setKeepScreenOn(false);
                break;
            // Maps the progress of one file onto the whole post.
            case UPLOAD_PROGRESS:
                if (publishObject.getType() == TYPE_VIDEO) {
                    if (tokenId.equals(publishObject.getVideo().getVideoUploadToken().getFileName())) {
                        // The video takes 90 percent of the bar. For example, 50 percent of the
                        // video shows as 45.
                        percent2 = percent * 90 / 100;
                    } else {
                        // The thumbnail fills 90 to 100. For example, 50 percent of the thumbnail
                        // shows as 95.
                        percent2 = 90 + percent / 10;
                    }
                } else {
                    percent2 = 0;
                    for (int i = 0; i < publishObject.getPictures().size(); i++) {
                        PublishObject.Picture picture = publishObject.getPictures().get(i);
                        if (tokenId.equals(picture.getUploadToken().getFileName())) {
                            // Each picture gets an equal share. For example, with 3 pictures, the
                            // second (i = 1) at 60 percent shows 100/3 + 60/3 = 33 + 20 = 53 in
                            // integer arithmetic.
                            percent2 = i * 100 / publishObject.getPictures().size() + percent / publishObject.getPictures().size();
                            break;
                        }
                    }
                }
                progressDialog.setPercentMessageAndProgress(percent2 == 0 ? "" : percent2 + "%", percent2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the coordinates and POI as strings. They are stored, saved and shown,
        // and later sent with each token request.
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            publishObject.setCoordinatesLat(data.getStringExtra("latitude"));
            publishObject.setCoordinatesLng(data.getStringExtra("longitude"));
            publishObject.setPoi(data.getStringExtra("poi"));
            saveDraft();
            updatePoi();
        } else if (requestCode == REQUEST_PHOTOS && resultCode == RESULT_OK && data != null) {
            ArrayList<String> fileNameList = data.getStringArrayListExtra("fileNameList");
            List<PublishObject.Picture> pictures = new ArrayList<>();

            if (fileNameList != null) {
                for (String fileName : fileNameList) {
                    DBLocalMediaItem item = localMediaManager.getLocalMediaItem(fileName);
                    // localMediaManager must know every returned file name. The item lookup is
                    // used without a null check.
                    PublishObject.Picture picture = findPictureByPath(item.getPath());
                    if (picture == null) {
                        picture = toPublishPicture(item);
                    }
                    // Only new pictures lack an output name. They get one from the current
                    // startTime and their own hashCode.
                    if (TextUtils.isEmpty(picture.getOutputName()))
                        picture.setOutputName(buildOutputName(picture.hashCode() + "", getFileExtension(picture.getPath())));
                    pictures.add(picture);
                }
            }

            // Replacing the list can reduce it to empty, which disables the publish button.
            publishObject.setPictures(pictures);
            updatePublishButton();
            saveDraft();
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_VIDEOS && resultCode == RESULT_OK && data != null) {
            ArrayList<String> fileNameList = data.getStringArrayListExtra("fileNameList");

            // Only the first selected video is used, and it goes through trimming again before it
            // replaces the current one.
            if (fileNameList != null && fileNameList.size() > 0) {
                DBLocalMediaItem item = localMediaManager.getLocalMediaItem(fileNameList.get(0));
                startVideoTrim(item);
            }
        } else if (requestCode == REQUEST_VIDEO_TRIM) {
            if (resultCode == RESULT_OK && data != null) {
                // After one success, later cancellations never close the screen.
                finishWhenEmpty = false;
                PublishObject.Video video = new PublishObject.Video();
                video.setVideoPath(data.getStringExtra("resultFile"));
                video.setThumbPath(data.getStringExtra("resultFileThumb"));
                video.setHevc(data.getBooleanExtra("isHevc", false));
                // Falls back to 1920 x 1080 unless the trim screen reports both dimensions as
                // positive. The size drives the tile shape and is sent with the video token
                // request.
                int width = 1920, height = 1080;
                if (data.getIntExtra("width", -1) > 0 && data.getIntExtra("height", -1) > 0) {
                    width = data.getIntExtra("width", -1);
                    height = data.getIntExtra("height", -1);
                }
                video.setVideoWidth(width);
                video.setVideoHeight(height);
                video.setStartTime(data.getLongExtra("startTime", 0));
                video.setEndTime(data.getLongExtra("endTime", 0));
                publishObject.setVideo(video);

                // A new Video has no output names, so this gives it fresh ones based on a new
                // startTime. The upload flags of the new Video start unset.
                assignOutputNames();
                updatePublishButton();
                saveDraft();
                adapter.notifyDataSetChanged();
            } else {
                if (finishWhenEmpty) {
                    finish();
                }
            }
        }
    }

    /**
     * Returns the first draft picture whose path equals the given one. An empty path never
     * matches, and neither does a draft with no pictures.
     */
    private PublishObject.Picture findPictureByPath(String path) {
        List<PublishObject.Picture> pictures = publishObject.getPictures();
        if (pictures != null && pictures.size() > 0) {
            for (PublishObject.Picture picture : pictures) {
                if (!TextUtils.isEmpty(path) && path.equals(picture.getPath())) {
                    return picture;
                }
            }
        }

        return null;
    }

    /**
     * Refers to the most recently connected upload binder. The connection callbacks and release
     * set it back to null.
     */
    WebBridge uploadService;
    /**
     * Holds every connection that is bound and not yet released. It is guarded by its own lock
     * because release runs from the service's callbacks while onDestroy runs on the main thread.
     */
    private final List<ServiceConnection> uploadConnections = new ArrayList<>();

    /**
     * Binds the package's upload service with a new connection for each file. On connect, the
     * connection registers a listener and starts the upload. Each event posts a message to
     * handler, and a final event (success, error or cancel) also releases that connection.
     */
    public void bindUploadService(final String file, final String fileName, final String uploadToken) {
        Intent intent = new Intent("com.mibetro.midrive.action.qiniuuploadservice");
        // Limiting the intent to this package makes the implicit action resolve only to this app's
        // service.
        intent.setPackage(getPackageName());
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "in ServiceConnection onServiceDisconnected");
                uploadService = (WebBridge) service;
                uploadService.setListener(new EventListener() {
                    @Override
                    public void onJson(String id, JSONObject json) {
                        Logger.debug(TAG, "qiniuUploader Success::" + json);
                        // Only the id is forwarded. The JSON result is just logged, and
                        // onHandleMessage works from the tokens kept in publishObject.
                        handler.sendMessage(handler.obtainMessage(UPLOAD_SUCCESS, id));
                        release();
                    }

                    @Override
                    public void onMessage(String id) {
                        handler.sendMessage(handler.obtainMessage(UPLOAD_ERROR, id));
                        release();
                    }

                    @Override
                    public void onFailure(String id) {
                        handler.sendMessage(handler.obtainMessage(UPLOAD_CANCEL, id));
                        release();
                    }

                    @Override
                    public void onNumber(String id, double percent) {
                        // Converts the service's fraction into a whole percent in arg1. For
                        // example, 0.375 becomes 37.
                        handler.sendMessage(handler.obtainMessage(UPLOAD_PROGRESS, (int) (percent * 100), 0, id));
                    }
                });

                // The upload starts only after the listener is set, so no early event can be
                // missed.
                uploadService.invoke(file, fileName, uploadToken);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the service process dies, the upload is simply not continued. Nothing is
                // posted here, so the dialog remains until the user or another event changes it.
                uploadService = null;
                Logger.debug(TAG, "in ServiceConnection onServiceDisconnected");
            }

            // Unbinds at most once. remove returns true only for the first caller, so a later
            // release, or onDestroy after it, will not unbind the same connection twice.
            public void release() {
                uploadService = null;
                synchronized (uploadConnections) {
                    if (uploadConnections.remove(this)) {
                        unbindService(this);
                    }
                }
            }
        };
        // The connection is recorded before bindService, so onDestroy can unbind it even if it
        // never connects.
        synchronized (uploadConnections) {
            uploadConnections.add(connection);
        }
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates the feed from the uploaded object ids. On success it records the feed, copies the
     * video locally if asked, clears the draft and opens MyZoneActivity. If the feed is created
     * but openMyZone is not reached, startPublish later opens it again without creating a second
     * feed.
     */
    private void submitFeed() {
        // When the chain came from uploads the progress dialog is still open and is reused.
        // Otherwise, for example on a retry with all files already uploaded, the generic loading
        // indicator is shown instead.
        if (progressDialog == null || !progressDialog.isShowing()) {
            showLoading();
        }

        FeedCreateService service = new FeedCreateService(this, new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed result) {
                // The bar is set to 100 only when the progress dialog is the one in use.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setPercentMessageAndProgress("100%", 100);
                }
                publishButton.setKeepScreenOn(false);
                publishObject.setFeed(result);
                saveVideoToLocal();
                clearDraft();
                openMyZone();
            }

            @Override
            public void onError(int code, String msg) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                hideLoadingDialog();
                publishButton.setKeepScreenOn(false);
                showToast(msg);
            }
        });

        // A video feed sends the open flag, the text and the video token's object id and file
        // name. A picture feed sends only the text and the object ids in list order.
        if (publishObject.getType() == TYPE_VIDEO) {
            service.createFeed(publishObject.isOpen(), publishObject.getText(),
                    publishObject.getVideo().getVideoUploadToken().getObjectId(), publishObject.getVideo().getVideoUploadToken().getFileName());
        } else {
            // Every picture must hold an upload token here, which the upload chain ensures before
            // it reaches this call.
            String[] ids = new String[publishObject.getPictures().size()];
            for (int i = 0; i < publishObject.getPictures().size(); i++) {
                ids[i] = publishObject.getPictures().get(i).getUploadToken().getObjectId();
            }
            service.createFeedWithPics(publishObject.getText(), ids);
        }
    }

    /**
     * Runs only for a video post with the save option on and a known video path. Any other case
     * returns without doing anything.
     */
    private void saveVideoToLocal() {
        if (publishObject == null) return;
        if (!publishObject.isSave()) return;
        if (publishObject.getType() != TYPE_VIDEO) return;
        if (publishObject.getVideo() == null) return;
        if (TextUtils.isEmpty(publishObject.getVideo().getVideoPath())) return;

        // The file move runs on a new background thread, while openMyZone goes on at once on the
        // main thread. Any exception is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target is the app's default directory on external storage, named after
                    // the video's upper-case output name. An existing file there is deleted first.
                    File newFile = new File(Environment.getExternalStorageDirectory(), (MiDrive.getInstance(PublishActivity.this).getDefaultDirectory()) + "/" + publishObject.getVideo().getVideoOutputName());
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    File oldFile = new File(publishObject.getVideo().getVideoPath());
                    if (oldFile.exists()) {
                        // The size and modification time are read before the move, so the record
                        // uses the source file's values.
                        long fileSize = oldFile.length();
                        long createDate = oldFile.lastModified();
                        // renameTo moves the trimmed file rather than copying it. Its result is
                        // not checked, so the record is still reported if the move fails.
                        oldFile.renameTo(newFile);

                        BaseApplication.fromContext(PublishActivity.this).onRecordEventExtended(newFile.getName(), newFile.getPath(),
                                (short) 0, fileSize, createDate, localMediaItem != null ? localMediaItem.getChannel() : null
                                , localMediaItem != null ? localMediaItem.getDeviceModule() : null
                                , localMediaItem != null ? localMediaItem.getDeviceType() : null
                                , localMediaItem != null ? localMediaItem.getDeviceId() : null
                                , publishObject.getVideo().isHevc(), 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The final step of every publish path. It closes both progress indicators, passes the share
     * target and the full PublishObject with its feed to MyZoneActivity, then finishes this
     * screen.
     */
    private void openMyZone() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        hideLoadingDialog();

        Intent intent = new Intent(this, MyZoneActivity.class);
        // Zero here means the user picked no share target.
        intent.putExtra("ShareType", shareTarget);
        intent.putExtra("PublishObject", JSON.toJSONString(publishObject));
        startActivity(intent);
        finish();
    }

    /**
     * Removes a file that was deleted elsewhere. For pictures, only the first entry with an equal
     * path is removed, yet the button, draft and list are refreshed even when nothing matched. For
     * video, the Video is cleared only on an exact path match, which brings the add tile back.
     */
    private void removeDeletedFile(String file) {
        if (publishObject != null && publishObject.getType() == TYPE_PICTURES
                && publishObject.getPictures() != null && publishObject.getPictures().size() > 0) {
            // The iterator is raw, so each entry is cast to Picture. Null entries are skipped
            // rather than matched.
            Iterator iterator = publishObject.getPictures().iterator();
            while (iterator.hasNext()) {
                PublishObject.Picture picture = (PublishObject.Picture) iterator.next();
                if (picture != null && file.equals(picture.getPath())) {
                    iterator.remove();
                    break;
                }
            }
            updatePublishButton();
            saveDraft();
            adapter.notifyDataSetChanged();
        } else if (publishObject != null && publishObject.getType() == TYPE_VIDEO
                && publishObject.getVideo() != null) {
            if (file.equals(publishObject.getVideo().getVideoPath())) {
                publishObject.setVideo(null);
                updatePublishButton();
                saveDraft();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Overwrites the single draft slot with the current object in full. The same key is read in
     * onCreate and emptied by clearDraft.
     */
    private void saveDraft() {
        PreferenceUtils.put(this, "saved.unfinish.feed", JSON.toJSONString(publishObject));
    }

    /**
     * An empty string, not a removal, marks "no draft". onCreate's isEmpty check depends on that.
     */
    private void clearDraft() {
        PreferenceUtils.put(this, "saved.unfinish.feed", "");
    }

    /**
     * A holder for all four tile types. Image tiles get the thumbnail view and the two video types
     * are also resized. Every tile sends clicks to onClick, which acts according to the tile type
     * and the post type.
     */
    class ItemViewHolder extends ViewHolder implements OnClickListener {
        ImageView thumbView;

        public ItemViewHolder(View itemView, int type) {
            super(itemView);
            // The add tile has no image view, so thumbView stays null for it. bindHolder never
            // draws into an add tile.
            if (type == VIEW_VIDEO || type == VIEW_PICTURE || type == VIEW_PLACEHOLDER) {
                thumbView = (ImageView) itemView.findViewById(R.id.img);
                if (type == VIEW_VIDEO) {
                    // Both video tile types are 96 dp high, and their width follows the video's
                    // aspect ratio. For example, 1920 x 1080 gives about 1.78 times the height.
                    float height = CommonUtils.dp2px(getResources(), 96);
                    // The fallback ratios, 16:9 here and 4:3 in the placeholder branch, apply only
                    // when no Video exists. getItemViewType never returns either video type in
                    // that case.
                    float width = publishObject.getVideo() != null ? height * publishObject.getVideo().getVideoWidth() / publishObject.getVideo().getVideoHeight() : height * 16 / 9f;
                    LayoutParams lp = itemView.getLayoutParams();
                    lp.height = (int) height;
                    lp.width = (int) width;
                    itemView.setLayoutParams(lp);
                } else if (type == VIEW_PLACEHOLDER) {
                    float height = CommonUtils.dp2px(getResources(), 96);
                    float width = publishObject.getVideo() != null ? height * publishObject.getVideo().getVideoWidth() / publishObject.getVideo().getVideoHeight() : height * 4 / 3f;
                    LayoutParams lp = itemView.getLayoutParams();
                    lp.height = (int) height;
                    lp.width = (int) width;
                    itemView.setLayoutParams(lp);
                }
            }
            itemView.setOnClickListener(this);
        }

        /**
         * Picture tiles open the photo viewer on all draft paths, starting at the tapped position.
         * Video tiles open the video viewer. The add tile requests storage permission and then
         * opens the gallery picker.
         */
        @Override
        public void onClick(View v) {
            // The adapter position matches the picture index because pictures fill positions 0 up
            // to the list size and the add tile comes last.
            if (getItemViewType() == VIEW_PICTURE && publishObject.getType() == TYPE_PICTURES) {
                ArrayList<String> paths = new ArrayList<>();
                for (PublishObject.Picture picture : publishObject.getPictures()) {
                    paths.add(picture.getPath());
                }
                Bundle args = new Bundle();
                args.putStringArrayList("file_list", paths);
                args.putInt("file_pos", getAdapterPosition());
                CommonUtils.startActivity(PublishActivity.this, PublishPhotoViewerActivity.class, args);
            } else if ((getItemViewType() == VIEW_VIDEO || getItemViewType() == VIEW_PLACEHOLDER) && publishObject.getType() == TYPE_VIDEO && publishObject.getVideo() != null) {
                Bundle args = new Bundle();
                args.putString("url", publishObject.getVideo().getVideoPath());
                args.putBoolean("hevc", publishObject.getVideo().isHevc());
                CommonUtils.startActivity(PublishActivity.this, PublishVideoViewerActivity.class, args);
            } else if (getItemViewType() == VIEW_ADD) {
                if (publishObject.getType() == TYPE_PICTURES) {
                    final ArrayList<String> files = new ArrayList<>();
                    if (publishObject.getPictures() != null) {
                        for (PublishObject.Picture picture : publishObject.getPictures()) {
                            files.add(picture.getPath());
                        }
                    }
                    requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            Intent intent = new Intent(PublishActivity.this, LocalGalleryActivity.class);
                            intent.putExtra("pickPhoto", true);
                            intent.putStringArrayListExtra("pickSelected", files);
                            // The current paths are sent as the preselection and the limit is
                            // nine, matching the list cap in the adapter. The result replaces the
                            // whole list in onActivityResult.
                            intent.putExtra("pickPhotoLimit", 9);
                            startActivityForResult(intent, REQUEST_PHOTOS);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (publishObject.getType() == TYPE_VIDEO) {
                    requestPermissions(new ThrowingAction() {
                        @Override
                        public void run() throws Exception {
                            Intent intent = new Intent(PublishActivity.this, LocalGalleryActivity.class);
                            intent.putExtra("pickVideo", true);
                            startActivityForResult(intent, REQUEST_VIDEOS);
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Shows one horizontal row taken straight from publishObject: one tile for a video post, or
     * the pictures followed by an add tile. There is no separate data list, so
     * notifyDataSetChanged is needed after every change to publishObject.
     */
    class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_VIDEO || viewType == VIEW_PLACEHOLDER) {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_publish_video, parent, false), viewType);
            } else if (viewType == VIEW_PICTURE) {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_publish_picture, parent, false), viewType);
            } else {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_publish_add, parent, false), viewType);
            }
        }

        public void bindHolder(ItemViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_VIDEO || getItemViewType(position) == VIEW_PLACEHOLDER) {
                imageLoader.displayImageRefresh("file://" + publishObject.getVideo().getThumbPath(), holder.thumbView, true);
            } else if (getItemViewType(position) == VIEW_PICTURE) {
                PublishObject.Picture picture = publishObject.getPictures().get(position);
                imageLoader.displayImage("file://" + picture.getPath(), holder.thumbView);
            }
        }

        /**
         * For a video post, the only tile depends on whether a Video exists and on its
         * width-to-height ratio. For a picture post, positions inside the list and below nine are
         * pictures, and anything beyond is the add tile.
         */
        @Override
        public int getItemViewType(int position) {
            if (publishObject.getType() == TYPE_VIDEO) {
                if (publishObject.getVideo() != null) {
                    // Ratios under 1.7 use the placeholder type. For example, 1440 x 1080 gives
                    // 1.33 and becomes VIEW_PLACEHOLDER, while 1920 x 1080 gives 1.78 and becomes
                    // VIEW_VIDEO.
                    if (publishObject.getVideo().getVideoWidth() * 1.0f / publishObject.getVideo().getVideoHeight() < 1.7f) {
                        return VIEW_PLACEHOLDER;
                    } else {
                        return VIEW_VIDEO;
                    }
                } else {
                    return VIEW_ADD;
                }
            } else {
                // The position < 9 check ensures that even a draft with more than nine pictures
                // never shows beyond the ninth.
                if (publishObject.getPictures() != null && position < publishObject.getPictures().size() && position < 9) {
                    return VIEW_PICTURE;
                } else {
                    return VIEW_ADD;
                }
            }
        }

        /**
         * A video post always has one tile, either the video or the add button. A picture post
         * with no pictures shows just the add tile.
         */
        @Override
        public int getItemCount() {
            if (publishObject == null) return 0;
            if (publishObject.getType() == TYPE_VIDEO) {
                return 1;
            } else {
                if (publishObject.getPictures() == null || publishObject.getPictures().size() <= 0) {
                    return 1;
                } else {
                    // Reserves one extra slot for the add tile until there are nine pictures. For
                    // example, 3 pictures give 4 items, while 9 or more give exactly 9 with no add
                    // tile.
                    return publishObject.getPictures().size() >= 9 ? 9 : publishObject.getPictures().size() + 1;
                }
            }
        }

    }
}
