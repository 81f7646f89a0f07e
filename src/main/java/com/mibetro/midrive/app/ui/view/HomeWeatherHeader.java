/*
 * Shows a weather summary header that, once an activity is attached, paints the last cached
 * weather, asks for storage and location permissions, locates the device, fetches weather for
 * those coordinates and switches between data, refreshing and error states. A successful result is
 * stamped with the current time and cached as JSON under "saved.last.weather", which loadWeather
 * reads back on the next start. latitude and longitude are shared between the location callback
 * and the retry path of requestWeather. lastDateText is set whenever weather is shown, and
 * refreshIfDateChanged uses it to decide whether to reload. A double tap on the weather area goes
 * to an optional listener.
 */
package com.mibetro.midrive.app.ui.view;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.common.WeatherService;
import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.app.map.callback.LocationCallback;
import com.mibetro.midrive.app.map.model.LocationInfo;
import com.mibetro.midrive.app.model.Weather;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomeWeatherHeader extends RelativeLayout {

    /**
     * Inner inflated root; it gets the touch listener, is passed to the double-tap callback and
     * receives any alpha set on the header.
     */
    private View weatherView;

    private TextView degreeView;
    private TextView degreeUnitView;
    private TextView descView;
    private TextView dateView;
    private TextView weekView;
    private TextView pm25View;
    private View statusContainer;
    private ImageView iconView;
    private TextView statusView;

    private CustomActivity activity;

    /**
     * Last accepted fix, written by locateWeather and reused by requestWeather, including when the
     * user retries from an error state.
     */
    private double latitude, longitude;
    public DoubleClickListener doubleClickListener;
    private GestureDetector gestureDetector;
    /**
     * The same pattern is used both to display the date and to compare days, so its resolution
     * decides how often refreshIfDateChanged reloads.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.urgent_video_format));
    /**
     * Formatted date of the weather last shown; null until showWeather runs, which keeps
     * refreshIfDateChanged from reloading before any weather exists.
     */
    private String lastDateText;

    public void setOnDoubleClickListener(DoubleClickListener onDoubleClickListener) {
        this.doubleClickListener = onDoubleClickListener;
    }

    public HomeWeatherHeader(Context context) {
        super(context);
    }

    public HomeWeatherHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeWeatherHeader(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Inflates the layout into this view itself, so the lookups in initViews only find children
     * after this step.
     */
    @Override
    protected void onFinishInflate() {

        LayoutInflater.from(getContext()).inflate(R.layout.activity_main_weather_header, this);

        initViews();
    }

    /**
     * Needs to run after inflation, because loadWeather uses the views and this activity to
     * request permissions.
     */
    public void setActivity(CustomActivity activity) {
        this.activity = activity;

        loadWeather();
    }

    /**
     * 日期切换，重新请求
     */
    public void refreshIfDateChanged() {
        // Example: weather stamped before midnight formats differently from the current date after
        // midnight, so the header reloads; matching strings leave it alone.
        if (!TextUtils.isEmpty(lastDateText)) {
            Date now = new Date();
            if (!lastDateText.equals(dateFormat.format(now))) {
                loadWeather();
            }
        }
    }

    /**
     * Fades only the inner weather view; the header's own alpha is left untouched.
     */
    @Override
    public void setAlpha(float alpha) {
        weatherView.setAlpha(alpha);
    }

    private void initViews() {
        weatherView = findViewById(R.id.weather);
        degreeView = findViewById(R.id.weather_degree);
        degreeUnitView = findViewById(R.id.weather_degree_unit);
        descView = findViewById(R.id.weather_desc);
        dateView = findViewById(R.id.weather_date);
        weekView = findViewById(R.id.weather_week);
        pm25View = findViewById(R.id.weather_pm2);
        statusContainer = findViewById(R.id.status_container);
        iconView = findViewById(R.id.weather_icon);
        statusView = findViewById(R.id.weather_status);

        // 默认全部隐藏
        degreeView.setVisibility(View.GONE);
        degreeUnitView.setVisibility(View.GONE);
        descView.setVisibility(View.GONE);
        dateView.setVisibility(View.GONE);
        weekView.setVisibility(View.GONE);
        pm25View.setVisibility(View.GONE);

        // The detector is built with the activity field, which only setActivity assigns.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (null != doubleClickListener) {
                    doubleClickListener.onDoubleClick(weatherView);
                    return true;
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            // Returning true here keeps the detector receiving the rest of the gesture; without it
            // no double tap would be recognised.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }
        });

        // The touch listener returns the detector's answer, so touches on the weather area are
        // consumed whenever the detector reports them handled.
        weatherView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void loadWeather() {
        // Cached weather is shown first so the header has content while permissions and location
        // are pending; an empty cache leaves the fields hidden.
        String lastWeather = (String) PreferenceUtils.get(getContext(), "saved.last.weather", "");
        if (!TextUtils.isEmpty(lastWeather)) {
            Weather weather = JSON.parseObject(lastWeather, Weather.class);
            showWeather(weather);
        }

        // The first action runs locateWeather once the three permissions are granted; the second
        // shows the locate error, whose tap repeats this same request.
        activity.requestPermissions(new ThrowingAction() {

            @Override
            public void run() throws Exception {
                locateWeather();
            }

        }, new ThrowingAction() {

            @Override
            public void run() throws Exception {
                showLocateError();
            }

        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Hides the description and PM2.5 text and turns the status row into a spinning refresh icon;
     * temperature and date keep what they showed.
     */
    private void showRefreshing() {
        descView.setVisibility(View.GONE);
        pm25View.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);

        iconView.setImageResource(R.mipmap.ic_weather_refresh);
        statusView.setText(R.string.home_weather_refresh);
        // Clearing the click listener stops a tap during refreshing from starting another request.
        statusContainer.setOnClickListener(null);

        iconView.clearAnimation();
        iconView.setImageResource(R.mipmap.ic_weather_refresh);
        // One full turn around the icon's centre per second, repeated until clearRefreshAnimation
        // is called from a result or error path.
        RotateAnimation loadingAnim = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnim.setDuration(1000L);
        loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
        iconView.setAnimation(loadingAnim);
        loadingAnim.start();
    }

    private void clearRefreshAnimation() {
        iconView.clearAnimation();
    }

    private void showWeather(Weather weather) {
        degreeView.setVisibility(View.VISIBLE);
        degreeUnitView.setVisibility(View.VISIBLE);
        descView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.VISIBLE);
        weekView.setVisibility(View.VISIBLE);
        pm25View.setVisibility(View.VISIBLE);
        statusContainer.setVisibility(View.GONE);

        // Concatenation with an empty string turns the temperature into text, e.g. 23 becomes
        // "23".
        degreeView.setText("" + weather.getTemperature());
        descView.setText(weather.getDesc());
        // When PM2.5 is null the view is still made visible but keeps its previous text.
        if (weather.getPm25() != null) {
            pm25View.setText(getResources().getString(R.string.home_weather_pm, "" + weather.getPm25()));
        }

        // createTime is epoch milliseconds: either the cached value from an earlier success or the
        // time just set by requestWeather.
        Date date = new Date(weather.getCreateTime());
        lastDateText = dateFormat.format(date);
        dateView.setText(lastDateText);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.getInstance uses the default time zone, which decides which weekday a timestamp
        // falls on before it is mapped to the localized string.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                weekView.setText(getResources().getString(R.string.monday));
                break;
            case Calendar.TUESDAY:
                weekView.setText(getResources().getString(R.string.tuesday));
                break;
            case Calendar.WEDNESDAY:
                weekView.setText(getResources().getString(R.string.wednesday));
                break;
            case Calendar.THURSDAY:
                weekView.setText(getResources().getString(R.string.thursday));
                break;
            case Calendar.FRIDAY:
                weekView.setText(getResources().getString(R.string.friday));
                break;
            case Calendar.SATURDAY:
                weekView.setText(getResources().getString(R.string.saturday));
                break;
            case Calendar.SUNDAY:
                weekView.setText(getResources().getString(R.string.sunday));
                break;
        }
    }

    /**
     * Shown when permissions are refused or no usable fix arrives; tapping the status row asks for
     * permissions again and so restarts the whole locate flow.
     */
    private void showLocateError() {
        descView.setVisibility(GONE);
        pm25View.setVisibility(GONE);
        statusContainer.setVisibility(VISIBLE);

        iconView.setImageResource(R.mipmap.ic_weather_error);
        statusView.setText(R.string.home_weather_locate_error);
        statusContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestPermissions(new ThrowingAction() {

                    @Override
                    public void run() throws Exception {
                        locateWeather();
                    }

                }, new ThrowingAction() {

                    @Override
                    public void run() throws Exception {
                        showLocateError();
                    }

                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });
    }

    /**
     * serverError true means the service answered without usable data, false means the request
     * itself failed; the retry skips locating and reuses the stored coordinates.
     */
    private void showErrorState(boolean serverError) {
        descView.setVisibility(GONE);
        pm25View.setVisibility(GONE);
        statusContainer.setVisibility(VISIBLE);

        iconView.setImageResource(R.mipmap.ic_weather_error);
        statusView.setText(serverError ? R.string.home_weather_server_error : R.string.home_weather_net_error);
        statusContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRefreshing();
                requestWeather();
            }
        });
    }

    private void locateWeather() {
        // The spinner starts before the locator so it stays visible for the whole lookup.
        showRefreshing();

        LocationHelper.createLocator(getContext()).start(new LocationCallback() {
            @Override
            public void onLocation(LocationInfo locationInfo) {
                // A fix is rejected only when both coordinates are zero or negative, e.g. (0, 0);
                // a fix such as (-33.9, 151.2) passes.
                if (null == locationInfo || (locationInfo.getLongitude() <= 0 && locationInfo.getLatitude() <= 0)) {
                    // The one-second delay keeps the refresh icon visible briefly before the error
                    // replaces it.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearRefreshAnimation();
                            showLocateError();
                        }
                    }, 1000L);
                    return;
                }
                latitude = locationInfo.getLatitude();
                longitude = locationInfo.getLongitude();
                requestWeather();
            }
        }, true);
    }

    private void requestWeather() {
        // Coordinates are sent as decimal strings, longitude first, e.g. 39.9 becomes "39.9".
        new WeatherService(getContext(), new ResultCallback<Weather>() {

            @Override
            public void onSuccess(Weather result) {
                clearRefreshAnimation();
                // A result missing temperature or description counts as a server error instead of
                // being shown partly filled.
                if (null == result || null == result.getTemperature() || null == result.getDesc()) {
                    showErrorState(true);
                    return;
                }
                // Stamping with the local clock drives the date and weekday shown and the later
                // date-change check.
                result.setCreateTime(System.currentTimeMillis());
                PreferenceUtils.put(getContext(), "saved.last.weather", JSON.toJSONString(result));
                showWeather(result);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Network errors also wait one second before showing, matching the locate error
                // path.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearRefreshAnimation();
                        showErrorState(false);
                    }
                }, 1000L);
            }

        }).requestWeather(String.valueOf(longitude), String.valueOf(latitude));
    }

    /**
     * Receives the inner weather view when it is double tapped.
     */
    public interface DoubleClickListener {
        void onDoubleClick(View v);
    }
}
