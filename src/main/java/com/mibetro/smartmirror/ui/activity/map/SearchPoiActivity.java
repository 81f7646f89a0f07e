/*
 * Lets the user type a place name and pick a matching point of interest, with the title chosen by
 * the "from" extra. Typing schedules an input-tip lookup on the handler 100 ms after the last
 * edit. Tip results arrive in onPoiResult and are shown only if they still match the text. The
 * search button cancels any pending tip lookup and runs a full search, showing a loading dialog
 * and then either results, an empty screen or a network error screen. Location permission is
 * requested once, on create.
 */
package com.mibetro.smartmirror.ui.activity.map;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.app.map.PoiSearchApi;
import com.mibetro.midrive.app.map.callback.SearchCallback;
import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.view.FullscreenErrorView;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.ui.adapter.PoiListAdapter;

import java.util.List;

/**
 * 输入地址页
 */

public class SearchPoiActivity extends BaseActivity implements View.OnClickListener, SearchCallback {
    /**
     * Stays empty when the intent has no extras. Otherwise it takes the "from" value, which is
     * null when that key is absent. It is passed to the adapter and used to pick the title.
     */
    private String source = "";

    private PoiListAdapter adapter;
    private ListView resultListView;
    private EditText searchEditText;
    private View searchButton;
    private ImageView clearButton;
    private FullscreenErrorView errorView;
    private ImageView errorIcon;
    private TextView errorMessage;

    /**
     * Both messages read the field's text when they are handled, not when they are sent.
     */
    public static final int MSG_AUTO_SEARCH = 1;
    public static final int MSG_SEARCH = 2;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages run there and the callbacks can update views.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_SEARCH) {
                poiSearcher.searchInputTips(searchEditText.getText().toString(), SearchPoiActivity.this);
            } else if (msg.what == MSG_SEARCH) {
                showLoading();
                // Uses its own callback, so full results show whatever the current text is. Empty
                // or failed results switch to the error screen, unlike the tip callback
                // implemented by the activity.
                poiSearcher.searchPoi(searchEditText.getText().toString(), new SearchCallback() {
                    @Override
                    public void onPoiResult(String query, List<PoiEntity> pois) {
                        hideLoadingDialog();
                        if (pois != null && pois.size() > 0) {
                            showResults(query, pois);
                        } else {
                            showEmptyResult();
                        }
                    }

                    @Override
                    public void onPoiError(String query, int errorCode) {
                        hideLoadingDialog();
                        showNetworkError();
                    }
                });
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (searchEditText.getText().toString().length() != 0) {
                // Removing before re-sending debounces the lookup: each edit pushes it 100 ms
                // later, so fast typing triggers a single lookup.
                searchHandler.removeMessages(MSG_AUTO_SEARCH);
                searchHandler.sendEmptyMessageDelayed(MSG_AUTO_SEARCH, 100);
                clearButton.setVisibility(View.VISIBLE);
                searchButton.setEnabled(true);
            } else {
                // onCreate builds the adapter before initViews attaches this watcher, so the list
                // is cleared and the search button disabled whenever the field empties.
                if (adapter != null) {
                    adapter.clearPois();
                    adapter.notifyDataSetChanged();
                    clearButton.setVisibility(View.GONE);
                    searchButton.setEnabled(false);
                }
            }
        }
    };

    private PoiSearchApi poiSearcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchpoi);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            source = bundle.getString("from");
        }

        // Must exist before initViews, which hands it to the list view.
        adapter = new PoiListAdapter(this, source, getCurrentDeviceId());
        poiSearcher = LocationHelper.createPoiSearchApi(this);
        initViews();

        // Requests coarse and fine location with an empty granted action. Nothing on this screen
        // waits for the result.
        requestLocationPermission();
    }

    private void initViews() {
        if ("home".equals(source)) {
            setTitle(getString(R.string.sm_navigation_home_label));
        } else if ("company".equals(source)){
            setTitle(getString(R.string.sm_navigation_company_label));
        }else {
            setTitle(getString(R.string.sm_navigation_send_pos));
        }
        searchButton = findViewById(R.id.btn_search);
        resultListView = (ListView) findViewById(R.id.search_poi_listview);

        searchEditText = (EditText) findViewById(R.id.search_editText);
        clearButton = (ImageView) findViewById(R.id.search_clear);
        errorView = (FullscreenErrorView) findViewById(R.id.fullscreen_error_root);
        errorIcon = (ImageView) findViewById(R.id.error_icon);
        errorMessage = (TextView) findViewById(R.id.error_msg);

        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        searchEditText.addTextChangedListener(searchTextWatcher);

        resultListView.setAdapter(adapter);

        errorView.setVisibility(View.GONE);

    }

    private void showNetworkError() {
        resultListView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(R.mipmap.ic_base_net_error);
        errorMessage.setText(R.string.net_error);
    }

    private void showEmptyResult() {
        resultListView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(R.mipmap.sm_ic_poi_search_empty);
        errorMessage.setText(R.string.sm_navigation_search_empty);
    }

    private void showResultList() {
        resultListView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // An empty field shows a dialog instead of searching. Otherwise any queued tip lookup is
        // dropped before the full search message is sent.
        if (v.getId() == R.id.btn_search) {
            if (!TextUtils.isEmpty(searchEditText.getText())) {
                searchHandler.removeMessages(MSG_AUTO_SEARCH);
                searchHandler.sendEmptyMessage(MSG_SEARCH);
            } else {
                MessageDialog delUserDialog = new MessageDialog(SearchPoiActivity.this);
                delUserDialog.setMessage(getString(R.string.sm_navigation_address_empty_toast));
                delUserDialog.setSingleButton(getString(R.string.know), null);
                delUserDialog.show();
            }
        } else if (v.getId() == R.id.search_clear) {
            // Setting empty text fires the watcher, which clears the list, hides this button and
            // disables searching.
            searchEditText.setText("");
        }
    }

    /**
     * Switches from the error screen back to the list before handing the query and results to the
     * adapter.
     */
    public void showResults(String query, List<PoiEntity> pois) {
        showResultList();
        adapter.setPois(query, pois);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPoiResult(String query, List<PoiEntity> pois) {
        // Stale tips are ignored: results for "ca" are dropped once the field reads "caf", because
        // the query no longer equals the current text.
        if (query.equals(searchEditText.getText().toString())) {
            showResults(query, pois);
        }
    }

    /**
     * A failed tip lookup leaves the screen as it is. Only full searches show the network error.
     */
    @Override
    public void onPoiError(String query, int errorCode) {

    }

    private void requestLocationPermission() {
        requestPermissions(new ThrowingAction() {
            @Override
            public void run() throws Exception {
            }
        }, null, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
