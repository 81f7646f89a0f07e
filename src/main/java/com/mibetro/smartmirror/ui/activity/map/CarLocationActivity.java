/*
 * Shows the user's car on a map: after a location permission request it fetches the car's position
 * and then its parking photo, plots the point, looks up an address for it and enables a route
 * button. Data moves from requestCarPosition to fetchCarLocation to refreshCarView, which then
 * starts loadCarPic and the reverse geocoder. The loading dialog opened in loadCarPosition is
 * closed by whichever callback ends that chain. The callbacks write latitude, longitude,
 * carPosition and carPicBitmap, and the marker, location and route handlers read them. Tapping the
 * car marker opens the photo full screen, where a long press can save it to a file.
 */
package com.mibetro.smartmirror.ui.activity.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.midrive.app.map.callback.MarkerClickListener;
import com.mibetro.midrive.app.map.callback.RegeoCallback;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.view.RouteMapView;
import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.download.options.DownloadOptions;
import com.mibetro.midrive.download.DownloadListener;
import com.mibetro.midrive.download.FileDownloader;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.smartmirror.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.StatusBarUtils;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.carposition.CarPositionDesService;
import com.mibetro.smartmirror.carposition.CarPositionPicService;
import com.mibetro.smartmirror.model.CarpositionserviceCarpositionSet;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;
import com.mibetro.smartmirror.util.TimeFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CarLocationActivity extends BaseActivity implements View.OnClickListener {

    private RouteMapView routeMapView;
    private TextView infoText;
    private TextView infoTimeText;
    /**
     * Formats only the hour and minute in 24-hour form; the date part comes from TimeFormatter in
     * refreshCarView.
     */
    private SimpleDateFormat timeFormat;
    private TextView summaryText;
    private TextView actionButton;
    private View runningToast;
    private TextView runningToastInfo;
    /**
     * Both stay 0 until a position is parsed; refreshCarView treats 0 and 0 as no known position,
     * and the location and route buttons use whatever values are current.
     */
    private double latitude;
    private double longitude;
    private String carAddress;
    private String carAddressDetail;
    private ImageView locationButton;
    private ImageView zoomUpButton;
    private ImageView zoomDownButton;
    private ImageDisplayer imageLoader;

    /**
     * Set only by the error paths of the two position requests and never cleared here;
     * showLocationHint checks gpsSwitchNeeded before picSwitchNeeded.
     */
    private boolean gpsSwitchNeeded;
    private boolean picSwitchNeeded;
    /**
     * Assigned only in the fetchCarLocation callbacks, so it stays null when the first request
     * fails.
     */
    private CarpositionserviceCarpositionSet carPosition;
    /**
     * Inflated once without a parent and reused as the custom map marker; loadCarPic swaps its
     * background and the visibility of its picture.
     */
    private View carMarkerView;
    private ImageView carPicView;
    /**
     * Set only when the marker image finishes loading; the marker click opens the photo viewer
     * only when this and carPosition are both non-null.
     */
    private Bitmap carPicBitmap;
    private View rootLayout;
    /**
     * Created on the first save and reused for every later save.
     */
    private FileDownloader downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = findViewById(com.mibetro.midrive.base.R.id.root);
        setContentView(R.layout.activity_car_location);
        timeFormat = new SimpleDateFormat("HH:mm");
        imageLoader = ServiceProvider.getImageDisplayer(this);
        carMarkerView = LayoutInflater.from(this).inflate(R.layout.map_car_marker, null);
        // Views are bound before requestLocationPermission because the permission callback starts
        // the load that ends in refreshCarView, which writes to these views.
        initViews(savedInstanceState);
        requestLocationPermission();
    }

    private void initViews(Bundle savedInstanceState) {
        setTitle(getString(R.string.sm_route_title));
        routeMapView = findViewById(R.id.route_map);
        // The map view needs the saved state here and the later lifecycle calls forwarded, as the
        // overrides near the end do.
        routeMapView.onCreate(savedInstanceState);
        routeMapView.setOnMarkClickListener(new MarkerClickListener() {
            @Override
            public boolean onMarkerClick(String extraInfo) {
                // Only the marker tagged "carlocation" reacts; the method returns true for every
                // marker, so the tap is consumed either way.
                if ("carlocation".equals(extraInfo)) {
                    // Without a position or a loaded photo a hint dialog is shown instead; if
                    // neither flag is set and a URL exists while the image is still loading,
                    // showLocationHint shows nothing.
                    if (carPosition == null || carPicBitmap == null) {
                        showLocationHint();
                    } else {
                        final PhotoView photoView = new PhotoView(CarLocationActivity.this);
                        // Full-screen dialog holding a zoomable view of the bitmap that is already
                        // loaded; nothing is fetched at this point.
                        final Dialog dialog = new Dialog(CarLocationActivity.this, R.style.FullScreenDialog);
                        dialog.setContentView(photoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        photoView.setImageBitmap(carPicBitmap);
                        photoView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The save dialog appears only after write storage permission is
                                // granted; no action is passed for the refusal case.
                                requestPermissions(new ThrowingAction() {
                                    @Override
                                    public void run() throws Exception {
                                        showSavePhotoDialog();
                                    }
                                    // 动态权限申请
                                }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                // Returning false leaves the long press unconsumed.
                                return false;
                            }
                        });
                        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                            }
                            // PhotoView 1.2.4 reports no taps outside the photo; the dialog is
                            // cancelable with back.
                            public void onOutsidePhotoTap() {
                                dialog.dismiss();
                            }
                        });
                        dialog.setCancelable(true);
                        dialog.show();

                        // Window styling is applied to the dialog after show().
                        setupDialogWindow(dialog);
                    }
                }
                return true;
            }
        });
        infoText = findViewById(R.id.info);
        infoTimeText = findViewById(R.id.info_time);
        summaryText = findViewById(R.id.summary);
        actionButton = findViewById(R.id.action_buttom);
        carPicView = carMarkerView.findViewById(R.id.car_pic);
        locationButton = findViewById(R.id.location);
        zoomUpButton = findViewById(R.id.zoom_up);
        zoomDownButton = findViewById(R.id.zoom_down);
        runningToast = findViewById(R.id.running_toast);
        runningToastInfo = findViewById(R.id.running_toast_info);
        // The zoom buttons are handed to the map view, which wires their clicks itself.
        routeMapView.setZoomButtons(zoomUpButton, zoomDownButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on the current coordinates with the default marker (null view), even
                // while they are still 0 before loading finishes.
                routeMapView.showCarLocation(latitude, longitude, (View) null);
            }
        });
    }

    /**
     * The confirm button starts downloadParkPhoto; the cancel button passes no action.
     */
    private void showSavePhotoDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.sm_save_park_photo));
        dialog.setLeftButton(getString(R.string.cancel), null);
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadParkPhoto();
            }
        });
        dialog.show();
    }

    /**
     * Reached only from the photo viewer, which opens only when carPosition is non-null, so
     * carPosition is set whenever this reads its picture URL.
     */
    private void downloadParkPhoto() {
        if (downloader == null) {
            downloader = new FileDownloader.DownloaderBuilder(this)
                    .setDirectory(FileDownloader.resolveDirectory(this, BaseApplication.fromContext(this).getDefaultDirectory()))
                    .setOptions(new DownloadOptions())
                    .build();
        }
        // The success, error and storage-unavailable callbacks each hide this loading dialog; the
        // start, checking, cancel and progress events do nothing.
        showLoading();
        downloader.download(carPosition.getParkPicUrl(), null, new DownloadListener() {
            @Override
            public void onSuccess(File file) {
                hideLoadingDialog();
                showToast(getString(R.string.sm_saved_park_ptoto));
                // The saved file is recorded with the app only if it exists and is non-empty; its
                // time is the position's update timestamp, or the current time when that is null.
                if (file.exists() && file.length() > 0) {
                    BaseApplication.fromContext(CarLocationActivity.this).onRecordEventExtended(file.getName(), file.getPath(),
                            Short.valueOf((short) 1), file.length(), carPosition.getUpdateTimeStamp() != null ? carPosition.getUpdateTimeStamp() : System.currentTimeMillis(),
                            getDeviceChannel(),getDeviceModule(),getDeviceType(),getCurrentDeviceId(),false, 0);
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onChecking() {

            }

            @Override
            public void onError() {
                hideLoadingDialog();
                showToast(getString(R.string.download_fail));
            }

            @Override
            public void onStorageUnavailable() {
                hideLoadingDialog();
                showToast(getString(R.string.download_storage_unavailable));
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onProgress(long readsDone, long totalSize) {

            }
        }, true);
    }

    /**
     * Styles the photo dialog's window to sit under a black status bar. On Lollipop and later it
     * clears translucency, lays out behind the status bar and paints the bar black. Dark status
     * bar icons are switched off on the activity window by trying the MIUI helper, then the Flyme
     * helper, and the generic helper only if both return false.
     */
    private void setupDialogWindow(Dialog dialog) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog
                    .getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (!StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)
                    && !StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                StatusBarUtils
                        .setStatusBarLightMode(getWindow(), false);
            }
            dialog.getWindow().setStatusBarColor(
                    getResources().getColor(R.color.black));

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 获取windowBackground
            TypedValue typedValue = new TypedValue();
            // On KitKat the status bar is made translucent and the dialog background black; all
            // three branches set the same background, but the MIUI and Flyme calls still run in
            // order for their effect on the activity window. Below KitKat nothing is changed.
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = getResources().getColor(typedValue.resourceId);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), false)) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), false)) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            } else {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            }
            // The activity root takes the theme's windowBackground color resolved above.
            rootLayout.setBackgroundColor(color);
        }
    }

    /**
     * Loading is shown once here; requestCarPosition's success path leaves it open, and
     * fetchCarLocation's callbacks close it.
     */
    private void loadCarPosition() {
        showLoading();
        //先请求坐标再请求图片
        requestCarPosition();
    }

    private void requestCarPosition() {
        new CarPositionDesService(this, new ResultCallback<CarpositionserviceCarpositionSet>() {
            @Override
            public void onSuccess(CarpositionserviceCarpositionSet info) {
                if (info != null) {
                    // The picture URL from the first response is cleared, so the only URL used is
                    // the one the picture request returns.
                    info.setParkPicUrl(null);
                }
                fetchCarLocation(info);
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                // Code 501207 sets both flags and 501205 sets only the GPS flag; both then draw
                // the map without error text and show the hint. Any other code shows the server
                // message and draws the no-position state with the network error text, unless an
                // earlier load left non-zero coordinates.
                if (code == 501207) {
                    refreshCarView(false);
                    gpsSwitchNeeded = true;
                    picSwitchNeeded = true;
                    showLocationHint();
                } else if (code == 501205) {
                    refreshCarView(false);
                    gpsSwitchNeeded = true;
                    showLocationHint();
                } else {
                    showToast(msg);
                    refreshCarView(true);
                }
            }
        }).requestCarPositionDes(getCurrentDeviceId());
    }

    /**
     * Second request of the chain; the position from the first request is held in the parameter
     * and stored into the field only when this request answers, so carPosition is set together
     * with its picture URL.
     */
    private void fetchCarLocation(final CarpositionserviceCarpositionSet carPosition) {
        new CarPositionPicService(this, new ResultCallback<CarpositionserviceCarpositionSet>() {
            @Override
            public void onSuccess(CarpositionserviceCarpositionSet picUrl) {
                hideLoadingDialog();
                CarLocationActivity.this.carPosition = carPosition;
                if (picUrl != null && CarLocationActivity.this.carPosition != null) {
                    CarLocationActivity.this.carPosition.setParkPicUrl(picUrl.getParkPicUrl());
                }
                // Coordinates are parsed only when the latitude string is non-empty; a failed
                // parse is swallowed, so "31.2" with a null longitude sets latitude to 31.2 and
                // leaves longitude at its earlier value, 0 at first.
                if (CarLocationActivity.this.carPosition != null && !TextUtils.isEmpty(CarLocationActivity.this.carPosition.getCoordinatesLat())) {
                    try {
                        latitude = Double.parseDouble(CarLocationActivity.this.carPosition.getCoordinatesLat());
                        longitude = Double.parseDouble(CarLocationActivity.this.carPosition.getCoordinatesLng());
                    } catch (Exception e) {
                    }
                }
                refreshCarView(false);
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                // Code 501206 still keeps and draws the position but marks the picture switch as
                // needed, since no photo URL arrived; any other code leaves the field unset and
                // shows the server message.
                if (code == 501206) {
                    CarLocationActivity.this.carPosition = carPosition;
                    if (CarLocationActivity.this.carPosition != null && !TextUtils.isEmpty(CarLocationActivity.this.carPosition.getCoordinatesLat())) {
                        try {
                            latitude = Double.parseDouble(CarLocationActivity.this.carPosition.getCoordinatesLat());
                            longitude = Double.parseDouble(CarLocationActivity.this.carPosition.getCoordinatesLng());
                        } catch (Exception e) {
                        }
                    }
                    refreshCarView(false);
                    picSwitchNeeded = true;
                } else {
                    showToast(msg);
                    refreshCarView(true);
                }
            }
        }).requestCarPositionPic(getCurrentDeviceId());
    }

    /**
     * Picks one message by priority: GPS switch, then picture switch, then no photo URL; when none
     * applies, for example a URL exists but the bitmap is still loading, it returns without a
     * dialog.
     */
    private void showLocationHint() {
        MessageDialog dialog = new MessageDialog(CarLocationActivity.this);
        if (gpsSwitchNeeded) {
            dialog.setMessage(getString(R.string.sm_route_gps_switch_msg, MediaHelper.getProductForm(getPlugin(), CarLocationActivity.this)));
        } else if (picSwitchNeeded) {
            dialog.setMessage(getString(R.string.sm_route_pic_switch_msg, MediaHelper.getProductForm(getPlugin(), CarLocationActivity.this)));
        } else if (carPosition == null || TextUtils.isEmpty(carPosition.getParkPicUrl())){
            dialog.setMessage(getString(R.string.sm_route_no_pic_msg));
        } else {
            return;
        }
        dialog.setSingleButton(getString(R.string.know), null);
        dialog.show();
    }

    /**
     * The error flag matters only when no position is known: true shows the network error text and
     * false the unknown-location text.
     */
    public void refreshCarView(boolean error) {
        // The map is first drawn with the default marker; loadCarPic redraws it with the photo
        // marker once the image loads.
        routeMapView.showCarLocation(latitude, longitude, (View) null);
        // A position counts as known when either coordinate is non-zero. For example, 0 and
        // 116.4, or -33.9 and -70.6, is known, while 0 and 0 falls through to the "no car
        // position" branch.
        if (latitude != 0 || longitude != 0) {
            loadCarPic();
            LocationHelper.createReverseGeocoder(this).reverseGeocodeGps(latitude, longitude, new RegeoCallback() {
                @Override
                public void onAddressResolved(AddressInfo info) {
                    carAddress = MediaHelper.getLocationTitle(CarLocationActivity.this, info);
                    carAddressDetail = MediaHelper.getLocationSubtitle(CarLocationActivity.this, info);
                    updateAddressViews();
                }
            });
            // The running banner is hidden when there is no position or status, or the status is
            // 2. Status 3 shows the disconnect message with the product form; any other value
            // shows the running message.
            if (carPosition == null || carPosition.getCarStatus() == null || carPosition.getCarStatus() == 2) {
                runningToast.setVisibility(View.GONE);
            } else {
                runningToast.setVisibility(View.VISIBLE);
                if (carPosition.getCarStatus() == 3) {
                    runningToastInfo.setText(getString(R.string.sm_route_car_disconnect, MediaHelper.getProductForm(getPlugin(), CarLocationActivity.this)));
                } else {
                    runningToastInfo.setText(R.string.sm_route_car_running);
                }
            }
            actionButton.setText(R.string.sm_route_rout);
            actionButton.setEnabled(true);
            // The fields are read when the button is tapped, so an address resolved after this
            // point is still passed to CarRouteActivity; before that the address extras may be
            // null.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CarLocationActivity.this, CarRouteActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("carAddress", carAddress);
                    intent.putExtra("CarAddressDetail", carAddressDetail);
                    startActivity(intent);
                }
            });
        } else {
            if (error) {
                infoText.setText(R.string.sm_location_net_error);
            } else {
                infoText.setText(R.string.sm_location_unknow);
            }
            // Any earlier listener on the info text is removed in the no-position state.
            infoText.setOnClickListener(null);
            summaryText.setText(R.string.sm_route_no_car_position);
            summaryText.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.sm_route_rout);
            actionButton.setEnabled(false);
        }
        // The update time is shown only when a timestamp exists, and is otherwise left as it was;
        // a timestamp at 8:07 pm local time gives the formatted date followed by "20:07".
        if (carPosition != null && carPosition.getUpdateTimeStamp() != null) {
            infoTimeText.setVisibility(View.VISIBLE);
            String date = TimeFormatter.formatDate(this, new Date(carPosition.getUpdateTimeStamp()));
            String time = timeFormat.format(new Date(carPosition.getUpdateTimeStamp()));
            infoTimeText.setText(date + " " + time);
        }
    }

    /**
     * With a URL the marker gets the photo frame and the image loads asynchronously; on completion
     * the bitmap is kept for the viewer and the map is redrawn with carMarkerView. Without a URL
     * the marker view switches to the empty frame and hides its picture, while the map keeps the
     * default marker drawn by refreshCarView.
     */
    private void loadCarPic() {
        String loadUrl = null;
        if (carPosition != null) {
            loadUrl = carPosition.getParkPicUrl();
        }
        if (!TextUtils.isEmpty(loadUrl)) {
            carMarkerView.setBackgroundResource(R.mipmap.sm_bg_car_location_car_maker);
            carPicView.setVisibility(View.VISIBLE);
            imageLoader.loadImage(loadUrl, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    carPicBitmap = loadedImage;
                    carPicView.setImageDrawable(new BitmapDrawable(loadedImage));
                    routeMapView.showCarLocation(latitude, longitude, carMarkerView);
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {

                }

                @Override
                public void onLoadingStarted(String uri, View view) {
                    
                }

                @Override
                public void onLoadingProgress(String uri, View view, int progress) {

                }
            });
        } else {
            carMarkerView.setBackgroundResource(R.mipmap.sm_bg_car_location_car_maker_pic_empty);
            carPicView.setVisibility(View.GONE);
        }
    }

    /**
     * Each address line is hidden when its text is empty, so a result with a title but no subtitle
     * also hides the summary line.
     */
    private void updateAddressViews() {
        if (TextUtils.isEmpty(carAddress)) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(carAddress);
        }
        if (TextUtils.isEmpty(carAddressDetail)) {
            summaryText.setVisibility(View.GONE);
        } else {
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(carAddressDetail);
        }
    }



    /**
     * The map view follows the activity's resume, pause, state saving and destruction through
     * these forwarded calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        routeMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        routeMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        routeMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        routeMapView.onDestroy();
    }

    /**
     * The granted and refused paths both run loadCarPosition, so the car's position loads whether
     * or not location permission is given.
     */
    private void requestLocationPermission() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
                loadCarPosition();
            }
        }, new ThrowingAction() {
            @Override
            public void run() throws Exception {
                loadCarPosition();
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onClick(View v) {
    }
}
