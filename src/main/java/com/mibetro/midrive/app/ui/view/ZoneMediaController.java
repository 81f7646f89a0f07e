/*
 * Extends the viewer's media controller with a view counter, a quality label and a download button
 * inflated from its own layout. Quality and download are hidden on reset and shown when playback
 * starts. showDefault shows the counter when a positive count has been set, and hide hides it.
 * hide and setPortrait both dismiss an attached popup window that is showing. Clicks on quality
 * and download go to an optional listener, and setVideoQuality keeps the label in step whether or
 * not the view exists yet.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.viewer.MediaController;

public class ZoneMediaController extends MediaController {

    private TextView viewCountView;
    private TextView qualityView;
    private View downloadView;
    private ZoneMediaListener listener;
    private Context context;

    /**
     * Kept so that a quality set before inflateView can still be applied when the label is
     * created.
     */
    private String videoQuality;
    private ActionPopupWindow popWindow;
    private Integer videoCount;

    public ZoneMediaController(Context context) {
        super(context);
        this.context = context;
    }

    public ZoneMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ZoneMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Both views stay null until inflateView runs, hence the checks here and in onPlaybackStart.
     */
    @Override
    public void reset() {
        super.reset();

        if (null != qualityView) {
            qualityView.setVisibility(INVISIBLE);
        }
        if (null != downloadView) {
            downloadView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onPlaybackStart() {
        super.onPlaybackStart();
        if (null != qualityView) {
            qualityView.setVisibility(VISIBLE);
        }
        if (null != downloadView) {
            downloadView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void showDefault() {
        super.showDefault();
        // A count that is null, zero or negative leaves the counter as it was.
        if (viewCountView != null && videoCount != null && videoCount.intValue() > 0) {
            viewCountView.setVisibility(View.VISIBLE);
            viewCountView.setText(formatViewCount(videoCount));
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (null != popWindow && popWindow.isShowing()) {
            popWindow.dismiss();
        }
        if (viewCountView != null) {
            viewCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPortrait(boolean portrait) {
        super.setPortrait(portrait);
        if (null != popWindow && popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }

    /**
     * Inflates into this controller and wires the clicks; the listener field is read at click
     * time, so a listener set later still receives them.
     */
    @Override
    public View inflateView() {
        LayoutInflater layoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.zone_media_controller, this);
        viewCountView = view.findViewById(R.id.video_count_views);
        qualityView = view.findViewById(R.id.video_quality);
        downloadView = view.findViewById(R.id.video_download);
        if (!TextUtils.isEmpty(videoQuality)) {
            qualityView.setText(videoQuality);
        }
        qualityView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onQualityClick(v);
                }
            }
        });
        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onDownloadClick(v);
                }
            }
        });
        return view;
    }

    public void setPopWindow(ActionPopupWindow popWindow) {
        this.popWindow = popWindow;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
        if (null != qualityView) {
            qualityView.setText(videoQuality);
        }
    }

    public void setZoneMediaListener(ZoneMediaListener zoneMediaListener) {
        this.listener = zoneMediaListener;
    }

    /**
     * Takes effect the next time showDefault runs.
     */
    public void setVideoCount(Integer videoCount) {
        this.videoCount = videoCount;
    }

    /**
     * Counts of 10000 or more use the larger-unit string with integer division, e.g. 25000 gives
     * 2; smaller counts such as 9999 are passed unchanged.
     */
    public String formatViewCount(Integer videoCount) {
        if (videoCount >= 10000) {
            return context.getString(R.string.my_zone_video_views, videoCount / 10000);
        } else {
            return context.getString(R.string.my_zone_video_view, videoCount);
        }
    }

    public interface ZoneMediaListener {
        void onQualityClick(View view);
        void onDownloadClick(View view);
    }

}
