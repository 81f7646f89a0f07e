/*
 * Shows a map centred on a place passed in the launching intent and lets the user pan to pick a
 * point. That point can be sent to the current device as a navigation target, or added to or
 * removed from a saved-places list kept by a remote service and a local database. Intent extras
 * fill the fields, initViews asks the map to move there, and each finished move hands back a
 * PoiEntity that becomes poiEntity and sets canCollect. The click handlers act only on that last
 * poiEntity, while the mapMoving and touching flags together decide when the action buttons are
 * enabled.
 */
package com.mibetro.smartmirror.ui.activity.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.map.callback.MapEventListener;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.app.map.view.MapView;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.InputDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.model.DBCollectionposition;
import com.mibetro.smartmirror.service.api.AddCollectionPositionService;
import com.mibetro.smartmirror.service.api.DeleteCollectionPositionService;
import com.mibetro.smartmirror.navigation.SetNavigationService;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.List;

public class SendPoiActivity extends BaseActivity implements View.OnClickListener {

    private MapView mapView;
    private TextView nameView;
    private TextView addressView;
    private ImageView locationButton;
    private ImageView zoomUpButton;
    private ImageView zoomDownButton;

    private TextView sendLocationView;

    private TextView collectionButton;

    private String cachedAddress;

    private DeviceCacheManager positionManager;

    /**
     * True from the map's move-start callback until its move-finish callback; while set, lifting a
     * finger does not re-enable the buttons.
     */
    private boolean mapMoving;

    /**
     * True between a touch down and its up or cancel; while set, a finished move does not
     * re-enable the buttons.
     */
    private boolean touching;

    /**
     * Last point reported by a finished map move; stays null until the first move finishes, and
     * both actions ignore clicks until then.
     */
    private PoiEntity poiEntity;

    /**
     * Saved-place id from the intent, or -1 when absent; a negative value always offers Add, and
     * Delete removes the entry with this id rather than one looked up from poiEntity.
     */
    private long recordId;

    /**
     * Opening coordinates from the intent; the locate button returns the map here, and a finished
     * move within 0.00002 degrees of them keeps the passed title and snippet.
     */
    private double latitude;
    private double longitude;
    /**
     * Passed name and address of the point; shown at start and reused whenever a move ends near
     * the opening coordinates.
     */
    String title;
    String snippet;

    private DatabaseManager collectionStore;
    /**
     * Chooses what the collection button does on click: true opens the naming dialog to add, false
     * asks to delete recordId; set on each finished move.
     */
    private boolean canCollect;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        positionManager = DeviceCacheManager.getInstance(this);
        collectionStore = DatabaseManager.getInstance(this);
        mapMoving = false;
        touching = false;
        setContentView(R.layout.activity_send_poi);
        setTitle(getString(R.string.sm_navigation_send_pos));
        Bundle bundle = getIntent().getExtras();

        // Everything below, including view setup, runs only when the intent carries extras.
        if (null != bundle) {
            title = bundle.getString("title");////定位的名字
            snippet = bundle.getString("snippet");//定位的地址
            latitude = bundle.getDouble("latitude");  //定位的纬度
            longitude = bundle.getDouble("longitude");  //定位的经度
            /*
             *判断是否是收藏详情
             * != -1，从收藏列表传入的，为-1，从定位查询列表传入的
             * 作用，收藏详情，可点击的是“删除”，定位查询列表界面，可点击的是“收藏”
             */
            recordId = bundle.getLong("recordid", -1);
            // initViews must run before the button text is set, since it looks up
            // collectionButton; the text chosen here is provisional and is replaced once the first
            // map move finishes.
            initViews(savedInstanceState);
            if (recordId < 0) {////不从收藏列表页面进入的都默认为是新地点可以收藏
                collectionButton.setText(getString(R.string.sm_collection_position_add));
            } else if (isNotCollectedAt(title, snippet, latitude, longitude)) {
                // Here a stored entry must match the passed title, snippet and coordinates, so an
                // entry whose stored name differs from the title shows Add.
                collectionButton.setText(getString(R.string.sm_collection_position_add));
            } else {
                collectionButton.setText(getString(R.string.sm_collection_position_delete));
            }
        }
    }

    private void initViews(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map);
        nameView = findViewById(R.id.name);
        addressView = findViewById(R.id.address);
        locationButton = findViewById(R.id.location);
        zoomUpButton = findViewById(R.id.zoom_up);
        zoomDownButton = findViewById(R.id.zoom_down);
        sendLocationView = findViewById(R.id.send_location);
        // The send label is a formatted string whose argument is the product form MediaHelper
        // reports for the current plugin.
        sendLocationView.setText(getString(R.string.sm_navigation_send_navi, MediaHelper.getProductForm(getPlugin(), this)));

        collectionButton = findViewById(R.id.set_collection_position);
        // Hands the two zoom image views to the map; they get no click listener here.
        mapView.setZoomButtons(zoomUpButton, zoomDownButton);

        nameView.setText(title);
        addressView.setText(snippet);
        locationButton.setEnabled(true);
        locationButton.setOnClickListener(this);
        sendLocationView.setOnClickListener(this);

        collectionButton.setOnClickListener(this);

        // The map view receives onCreate with the saved state before moveTo; the lifecycle methods
        // below forward the matching calls.
        mapView.onCreate(savedInstanceState);
        // Passing mapListener means this initial move already fills poiEntity and canCollect when
        // it finishes.
        mapView.moveTo(latitude, longitude, mapListener);
    }


    /**
     * Returns false as soon as any stored place has exactly the entity's address and lies within
     * the isNearPoi tolerance; the name is not compared, unlike isNotCollectedAt. An empty list
     * returns true. Stored coordinates are strings parsed with Double.valueOf, which throws
     * NumberFormatException on text that is not a number.
     */
    private boolean isNotCollected(PoiEntity entity) {
        boolean isNotCollected = true;
        List<DBCollectionposition> collectionPositionList = collectionStore.listCollectionPositions();
        for (DBCollectionposition collectionPosition : collectionPositionList) {
            if (collectionPosition.getAddress().equals(entity.getAddress())
                    && isNearPoi(Double.valueOf(collectionPosition.getCoordinatesLat()), Double.valueOf(collectionPosition.getCoordinatesLng()), entity)) {
                isNotCollected = false;
                break;
            }
        }
        return isNotCollected;
    }

    /**
     * Like isNotCollected but also requires the stored name to equal the given name, and measures
     * distance against the latitude and longitude fields rather than the parameters, which only
     * appear in the log line.
     */
    private boolean isNotCollectedAt(String name, String address, double latitude, double longitude) {
        boolean isNotCollected = true;
        List<DBCollectionposition> collectionPositionList = collectionStore.listCollectionPositions();
        for (DBCollectionposition collectionPosition : collectionPositionList) {
            if (collectionPosition.getAddressName().equals(name) && collectionPosition.getAddress().equals(address)
                    && isNearCoordinates(Double.valueOf(collectionPosition.getCoordinatesLat()), Double.valueOf(collectionPosition.getCoordinatesLng()))) {
                isNotCollected = false;
                Logger.log("CanCollectionPos 4", name + ":" + collectionPosition.getAddressName() + ";" + address + ":" + collectionPosition.getAddress() + ";" + latitude + ":" + Double.valueOf(collectionPosition.getCoordinatesLat()) + ";" + longitude + ":" + Double.valueOf(collectionPosition.getCoordinatesLng()) + ";");
                break;
            }
        }
        return isNotCollected;
    }

    /**
     * Both axes must differ by less than 0.00002 degrees. Example: stored 31.00001 against
     * 31.00000 differs by about 0.00001 and counts as near, while a difference of 0.00003 on
     * either axis does not.
     */
    private boolean isNearPoi(double latitude, double longitude, PoiEntity entity) {
        if (!(Math.abs(latitude - entity.getLatitude()) >= 0.00002) && !(Math.abs(longitude - entity.getLongitude()) >= 0.00002)) {
            return true;
        }
        return false;
    }

    // Compares a stored place with the point this screen was opened at, as isNearPoi does
    private boolean isNearCoordinates(double lat, double lng) {
        if (!(Math.abs(lat - latitude) >= 0.00002) && !(Math.abs(lng - longitude) >= 0.00002)) {
            return true;
        }
        return false;
    }


    /**
     * Listener given to every moveTo call; its callbacks write mapMoving, touching, poiEntity and
     * canCollect, which onClick and sendLocationToDevice read.
     */
    private MapEventListener mapListener = new MapEventListener() {
        @Override
        public void onMapMoveStart() {
            mapMoving = true;
        }

        @Override
        public void onMapMoveFinish(PoiEntity entity, AddressInfo addressInfo) {
            // Replaces the entity's name and address with titles MediaHelper builds from
            // addressInfo, before any comparison below.
            entity.setName(MediaHelper.getLocationTitle(SendPoiActivity.this, addressInfo));
            entity.setAddress(MediaHelper.getLocationSubtitle(SendPoiActivity.this, addressInfo));
            mapMoving = false;
            // Buttons come back only if no finger is down; otherwise onMapTouch re-enables them on
            // ACTION_UP or ACTION_CANCEL.
            if (!touching) {
                sendLocationView.setEnabled(true);
                collectionButton.setEnabled(true);
            }

            poiEntity = entity;
            // When the map rests within 0.00002 degrees of the opening point, the passed title and
            // snippet replace the names from addressInfo, so the sent or saved point carries the
            // names the screen was opened with.
            if (isNearPoi(latitude, longitude, entity)) {
                nameView.setText(title);
                addressView.setText(snippet);
                addressView.setVisibility(View.VISIBLE);
                poiEntity.setName(title);
                poiEntity.setAddress(snippet);
            } else {
                // An empty name shows an unknown-location label, and an empty address hides the
                // address row instead of showing blank text.
                if (TextUtils.isEmpty(entity.getName())) {
                    nameView.setText(R.string.sm_location_unknow);
                } else {
                    nameView.setText(entity.getName());
                }
                if (TextUtils.isEmpty(entity.getAddress())) {
                    addressView.setVisibility(View.GONE);
                } else {
                    addressView.setVisibility(View.VISIBLE);
                    addressView.setText(entity.getAddress());
                }
            }

            // A screen opened without a record id always offers Add; one opened from a saved entry
            // offers Delete only while the current point still matches a stored address and
            // position, so panning away switches it to Add.
            if (recordId < 0) {
                collectionButton.setText(getString(R.string.sm_collection_position_add));
                canCollect = true;
            } else if (isNotCollected(poiEntity)) {
                collectionButton.setText(getString(R.string.sm_collection_position_add));
                canCollect = true;
            } else {
                collectionButton.setText(getString(R.string.sm_collection_position_delete));
                canCollect = false;
            }
        }

        @Override
        public void onMapTouch(MotionEvent motionEvent) {
            // Buttons stay disabled from ACTION_DOWN until the finger is lifted and any map move
            // has finished, whichever comes last re-enables them; other actions such as
            // ACTION_MOVE change nothing.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    sendLocationView.setEnabled(false);
                    collectionButton.setEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    if (!mapMoving) {
                        sendLocationView.setEnabled(true);
                        collectionButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_location) {
            sendLocationToDevice();
        } else if (v.getId() == R.id.location) {
            // Recentres on the opening point; the finished move runs mapListener again, restoring
            // the passed title and snippet.
            mapView.moveTo(latitude, longitude, mapListener);
        } else if (v.getId() == R.id.set_collection_position) {
            // Ignored until the first map move has produced a point.
            if (poiEntity == null) {
                return;
            }
            if (canCollect) {
                // Allows adding while at most four places are stored, so the list tops out at
                // five: with four stored the dialog opens, with five the limit toast shows.
                if(collectionStore.listCollectionPositions().size() <= 4){
                    InputDialog inputDialog = new InputDialog(this);
                    inputDialog.setTitle(getString(R.string.sm_collection_position_named));
                    inputDialog.setHint(getString(R.string.sm_collection_position_named_tip));
                    // The typed name must be 1 to 20 characters and becomes the stored address
                    // name; address and coordinates come from poiEntity at confirm time.
                    inputDialog.setMaxLength(20);
                    inputDialog.setMinLength(1);
                    inputDialog.setListener(new InputDialog.OnInputConfirmedListener() {
                        @Override
                        public void onInputConfirmed(String name) {
                            final DBCollectionposition collectionposition = new DBCollectionposition();
                            collectionposition.setAddress(poiEntity.getAddress());
                            collectionposition.setAddressName(name);
                            collectionposition.setCoordinatesLat(String.valueOf(poiEntity.getLatitude()));
                            collectionposition.setCoordinatesLng(String.valueOf(poiEntity.getLongitude()));
                            showLoading();
                            // The local database is written only after the service succeeds, using
                            // the returned Long as the record id; on error nothing is stored and
                            // the screen stays open showing the message.
                            new AddCollectionPositionService(SendPoiActivity.this, new ResultCallback<Long>() {
                                @Override
                                public void onSuccess(Long entity) {
                                    collectionposition.setRecordId(entity);
                                    collectionStore.saveCollectionPosition(collectionposition);
                                    hideLoadingDialog();
                                    showToast(getString(R.string.sm_collection_position_add_ok));
                                    finish();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    hideLoadingDialog();
                                    showToast(msg);
                                }
                            }).addCollectionPosition(collectionposition);
                        }
                    });
                    inputDialog.show();
                }else {
                    showToast(getString(R.string.sm_collection_position_size_over_tip));
                }

            } else {
                // Delete asks for confirmation first; cancel only dismisses the dialog.
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.sm_collection_position_delete_title));
                dialog.setLeftButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        // The service deletes by the intent's recordId, and the local row with
                        // that id is removed only after success, followed by closing the screen.
                        new DeleteCollectionPositionService(SendPoiActivity.this, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean entity) {
                                hideLoadingDialog();
                                collectionStore.deleteCollectionPosition(recordId);
                                showToast(getString(R.string.sm_collection_position_delete_ok));
                                finish();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                hideLoadingDialog();
                                showToast(msg);
                            }
                        }).deleteCollectionPosition(recordId);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs each activity lifecycle call forwarded to it in step with the
        // activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void sendLocationToDevice() {
        // The target device id comes from BaseActivity; with none selected the user gets a toast
        // naming the product form and nothing is sent.
        String store  = getCurrentDeviceId();
        Logger.log("yknure", "   "+store);
        if (TextUtils.isEmpty(store)) {
            showToast(getString(R.string.sm_navigation_no_device, MediaHelper.getProductForm(getPlugin(), this)));
            return;
        }
        // No point yet means the first map move has not finished, so the click does nothing.
        if (poiEntity == null) {
            return;
        }
        String name;
        // Empty name and address fall back to placeholder strings so the request always carries
        // text; coordinates are sent as the map reported them.
        if(TextUtils.isEmpty(poiEntity.getName())){
            name = getString(R.string.sm_location_unknow);
        }else{
            name = poiEntity.getName();
        }
        String address;
        if(TextUtils.isEmpty(poiEntity.getAddress())){
            address = getString(R.string.sm_navigation_error_address);
        }else{
            address = poiEntity.getAddress();
        }
        showLoading();
        // Success and failure both dismiss the loading dialog; unlike the collection actions, the
        // screen stays open after sending.
        new SetNavigationService(SendPoiActivity.this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean entity) {
                hideLoadingDialog();
                showToast(getString(R.string.send_success));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        }).setNavigation(store, poiEntity.getLatitude(), poiEntity.getLongitude(), address, name);
    }
}
