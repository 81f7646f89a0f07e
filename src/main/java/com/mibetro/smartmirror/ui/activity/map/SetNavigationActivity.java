/*
 * Lets the user pick and send navigation targets to the current device: a fixed top row for the
 * home and company positions, followed by saved collection positions and past search results read
 * from the local database. onCreate fills the home and company slots from the local
 * general-position table and starts a server fetch; if the server returns any data, it replaces
 * both local tables and the list is rebuilt. onResume rebuilds the list each time the screen comes
 * back. refreshList flattens the data into the shared items list, which NavAdapter shows after one
 * header row, and NavViewHolder routes clicks to the search screen, the send screen, the device or
 * the clear-history dialog. Places picked on the search screen come back through onActivityResult,
 * are saved on the server and locally, and rebind only the header row.
 */
package com.mibetro.smartmirror.ui.activity.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.model.DBCollectionposition;
import com.mibetro.smartmirror.model.DBGeneralposition;
import com.mibetro.smartmirror.model.DBSearchPoi;
import com.mibetro.smartmirror.model.GeneralAndCollectionPosition;
import com.mibetro.smartmirror.service.api.GeneralAndCollectionPositionService;
import com.mibetro.smartmirror.service.api.UpdateGeneralPositionService;
import com.mibetro.smartmirror.navigation.SetNavigationService;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.ArrayList;
import java.util.List;

public class SetNavigationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult maps REQUEST_HOME to position
     * type 1 and REQUEST_COMPANY to type 2.
     */
    private static final int REQUEST_HOME = 1;
    private static final int REQUEST_COMPANY = 2;

    /**
     * These numbers serve two roles: NavItem.type values set in refreshList, and view types
     * returned by getItemViewType, where the same number selects a different layout. For example,
     * an item of type TYPE_CONTENT (the history label) is drawn with the TYPE_LABEL layout.
     * Collection and history rows keep the default type 0.
     */
    private static final int TYPE_LABEL = 1;
    private static final int TYPE_CONTENT = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_LINE = 4;
    private static final int MODE_COLLECTION_ONLY = 1;
    private static final int MODE_HISTORY_ONLY = 2;
    private static final int MODE_COLLECTION_AND_HISTORY = 3;

    private View searchLayout;
    private RecyclerView recyclerView;
    /**
     * Home (type 1) and company (type 2) slots. Each stays null unless a matching position with a
     * non-null latitude was found. bindHeader and the header click handling both branch on null,
     * so code that changes these must also rebind row 0.
     */
    private DBGeneralposition homePosition;
    private DBGeneralposition companyPosition;
    private NavAdapter adapter;
    private DatabaseManager database;
    private DeviceCacheManager settingsStore;

    /**
     * Rows below the header; adapter position p maps to items.get(p - 1). refreshList rebuilds it
     * in place, so the adapter always reads this same list object.
     */
    List<NavItem> items = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsStore = DeviceCacheManager.getInstance(this);
        setContentView(R.layout.activity_set_navigation);
        database = DatabaseManager.getInstance(this);
        initViews();
        // The fetch is started before the local read below. If the server answers with any data,
        // its callback resets both slots and fills them from the server data instead.
        loadPositionsFromServer();
        List<DBGeneralposition> listGeneralPositions = database.listGeneralPositions();
        // A null or empty table leaves both slots null, so the header shows arrows for both.
        if(listGeneralPositions != null && listGeneralPositions.size() >0) {
            // A later entry of the same type overwrites an earlier one, so with duplicates the
            // last matching entry in the list wins.
            for(DBGeneralposition generalposition: listGeneralPositions) {
                if(generalposition.getPositionType() == 1 && generalposition.getCoordinatesLat() != null) {
                    homePosition = generalposition;
                } else if(generalposition.getPositionType() == 2 && generalposition.getCoordinatesLat() != null) {
                    companyPosition = generalposition;
                }

            }
        }
    }

    private void initViews() {
        setTitle(getString(R.string.sm_navigation_send_pos));
        searchLayout = findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.history_and_collection_list);
        adapter = new NavAdapter();
        // The header is refreshed with notifyItemChanged(0); with no item animator set, such
        // changes appear without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("SetnavigationAct OnResume");
        // Rebuilding here picks up history entries stored again by saveSearchHistory, or cleared,
        // while another screen was on top.
        refreshList();
    }

    @Override
    public void onClick(View v) {
        // Opens the search screen with a plain start, not for result, passing the current device
        // id, so nothing from this path reaches onActivityResult.
        if (v.getId() == R.id.search_layout) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "search");
            bundle.putString("baseDeviceId", getCurrentDeviceId());
            CommonUtils.startActivity(this, SearchPoiActivity.class, bundle);
        }
    }

    private void loadPositionsFromServer() {
        showLoading();
        // showLoading is paired with hideLoadingDialog in both callbacks.
        GeneralAndCollectionPositionService generalAndCollectionPositionService = new GeneralAndCollectionPositionService(this, new ResultCallback<GeneralAndCollectionPosition>() {
            @Override
            public void onSuccess(GeneralAndCollectionPosition data) {
                hideLoadingDialog();
                if(data.getGeneralpositionList().isEmpty() && data.getCollectionpositionList().isEmpty()) {
                    // Nothing on the server; keep the locally stored positions.
                } else {
                    List<DBGeneralposition> generalpositionList = data.getGeneralpositionList();
                    List<DBCollectionposition> collectionpositionList = data.getCollectionpositionList();
                    // homePosition and companyPosition are reset before this loop, so a slot
                    // missing from the server data is unset, matching the cleared table.
                    homePosition = null;
                    companyPosition = null;
                    // Both tables are replaced as a whole. If only one server list has entries,
                    // the other table is still cleared and ends up empty.
                    database.clearGeneralPositions();
                    for (DBGeneralposition generalPosition : generalpositionList) {
                        database.saveGeneralPosition(generalPosition);
                        if(generalPosition.getPositionType() == 1 && generalPosition.getCoordinatesLat() != null) {
                            homePosition = generalPosition;
                        } else if(generalPosition.getPositionType() == 2 && generalPosition.getCoordinatesLat() != null) {
                            companyPosition = generalPosition;
                        }
                    }

                    database.clearCollectionPositions();
                    for (DBCollectionposition collectionPosition : collectionpositionList) {
                        database.saveCollectionPosition(collectionPosition);
                    }
                    // refreshList ends with notifyDataSetChanged, which also rebinds row 0, so the
                    // header shows the new slots.
                    refreshList();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On failure the slots and tables loaded in onCreate stay as they were; only the
                // message is shown.
                hideLoadingDialog();
                showToast(msg);
            }
        });
        generalAndCollectionPositionService.getGeneralAndCollectionPosition();
    }

    /**
     * Asks for confirmation before deleting all search history. Cancel is given a null listener;
     * confirm clears the table and rebuilds the list, which then drops the history label as well.
     */
    public void showClearHistoryDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.sm_navigation_history_delete_alert));
        dialog.setLeftButton(getString(R.string.cancel), null);
        dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.clearSearchPois();
                refreshList();
            }
        });
        dialog.show();
    }

    private void refreshList() {
        // The list is cleared in place because the adapter holds this same list object.
        if(items.size() != 0) {
            items.clear();
        }
        List<DBSearchPoi> searchPois = database.loadSearchPois();
        List<DBCollectionposition> list = database.listCollectionPositions();
        if(list.isEmpty() && searchPois.isEmpty()) {
            // Only the header row is shown.
        } else if(!list.isEmpty() && searchPois.isEmpty()){
            // Collection-only case: the collection label comes first, then one CollectionItem per
            // saved position.
            items.add(new NavItem(TYPE_LABEL));
            for(DBCollectionposition collPos: list) {
                items.add(new CollectionItem(collPos));
            }
        } else if(!searchPois.isEmpty() && list.isEmpty()) {
            // History-only case: the history label (type TYPE_CONTENT) heads the search entries.
            items.add(new NavItem(TYPE_CONTENT));
            for(DBSearchPoi searchPoi: searchPois) {
                items.add(new HistoryItem(searchPoi));
            }
        } else {
            // Example: two collection positions and one history entry give items [LABEL, C, C,
            // HEADER, CONTENT, H]. With the header, the adapter shows seven rows: 0 header, 1
            // collection label, 2 and 3 collection rows, 4 line, 5 history label, 6 history row.
            items.add(new NavItem((TYPE_LABEL)));
            for(DBCollectionposition collPos: list) {
                items.add(new CollectionItem(collPos));
            }
            // Separator item, shown with the line layout
            items.add(new NavItem((TYPE_HEADER)));
            items.add(new NavItem((TYPE_CONTENT)));
            for(DBSearchPoi searchPoi: searchPois) {
                items.add(new HistoryItem(searchPoi));
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends a stored home or company position to the current device. A null position or an empty
     * device id stops before any request; in the second case the toast names the product form.
     * Coordinates are stored as strings and parsed with Double.valueOf, which throws on null or
     * non-numeric text.
     */
    private void sendPositionToDevice(DBGeneralposition position) {
        if(position == null) return;
        String deviceId = getCurrentDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            showToast(getString(R.string.sm_navigation_no_device, MediaHelper.getProductForm(getPlugin(), this)));
            return;
        }
        // The dialog is final so that both callbacks can dismiss it; each outcome dismisses it
        // before showing its toast.
        final CircleProgressDialog progressDialog = new CircleProgressDialog(this);
        progressDialog.show();
        new SetNavigationService(this, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                progressDialog.dismiss();
                showToast(getString(R.string.send_success));
            }

            @Override
            public void onError(int code, String msg) {
                progressDialog.dismiss();
                showToast(msg);
            }
        }).setNavigation(deviceId,
                Double.valueOf(position.getCoordinatesLat()),
                Double.valueOf(position.getCoordinatesLng()),
                position.getAddress(),
                position.getCoordinatesPoi());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_HOME && resultCode == RESULT_OK) {
            savePosition((PoiEntity) data.getParcelableExtra("data"), Short.valueOf((short)1));
        } else if (requestCode == REQUEST_COMPANY && resultCode == RESULT_OK) {
            savePosition((PoiEntity) data.getParcelableExtra("data"), Short.valueOf((short)2));
        }
    }

    /**
     * Sends the picked place to the server as a general position, with the type as its decimal
     * string; for example, (short) 2 becomes "2". On success, the position the server returns, not
     * the picked PoiEntity, is stored locally and placed in the home or company slot.
     */
    private void savePosition(PoiEntity data, Short positionType) {
        showLoading();
        UpdateGeneralPositionService updateGeneralPositionService = new UpdateGeneralPositionService(this, new ResultCallback<DBGeneralposition>() {
            @Override
            public void onSuccess(DBGeneralposition data) {
                database.saveGeneralPosition(data);
                if (data.getPositionType() == 1 && data.getCoordinatesLat() != null) {
                    homePosition = data;
                } else if (data.getPositionType() == 2 && data.getCoordinatesLat() != null) {
                    companyPosition = data;
                }
                // Only row 0 is rebound, since bindHeader is the only reader of the slots.
                adapter.notifyItemChanged(0);
                hideLoadingDialog();
                showToast(getString(R.string.change_success));
            }

            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showToast(msg);
            }
        });
        updateGeneralPositionService.updateGeneralPosition(String.valueOf(positionType), String.valueOf(data.getLatitude()), String.valueOf(data.getLongitude()), data.getName(), data.getAddress());
    }

    /**
     * Adapter for the header row plus items. Every row uses NavViewHolder, and position 0 is never
     * looked up in items.
     */
    public class NavAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NavViewHolder mHolder = (NavViewHolder) holder;
            bindViewHolder(mHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createNavViewHolder(parent, viewType);
        }

        /**
         * viewType here is a layout selector from getItemViewType, not a NavItem.type. TYPE_LABEL
         * gives the label layout, TYPE_CONTENT the collection or history row, TYPE_HEADER the
         * home/company header, and anything else (TYPE_LINE) the separator line.
         */
        public NavViewHolder createNavViewHolder(ViewGroup parent, int viewType) {
            if(viewType == TYPE_LABEL) {
                return new NavViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_label, parent, false));
            } else if(viewType == TYPE_CONTENT) {
                return new NavViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_content, parent, false));
            } else if(viewType == TYPE_HEADER) {
                return new NavViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_header, parent, false));
            } else {
                return new NavViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_line, parent, false));
            }
        }

        /**
         * Position 0 binds the header from the activity's slots. Any other position binds
         * items.get(position - 1) and passes the adapter position along, which bindItem uses to
         * look at the preceding item.
         */
        public void bindViewHolder(NavViewHolder holder, int position) {
            if(position == 0) {
                holder.bindHeader();
            } else {
                holder.bindItem(items.get(position - 1), position);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty items list still shows the home and
            // company entries.
            return items.size() + 1;
        }

        // Row 0 is the home/company header; list items map 1/2 to labels and 3 to the separator line.
        @Override
        public int getItemViewType(int position) {
            if(position == 0) {
                return TYPE_HEADER;
            } else if(items.get(position - 1).type == TYPE_LABEL ||
                    items.get(position - 1).type == TYPE_CONTENT) {
                return TYPE_LABEL;
            } else if(items.get(position - 1).type == TYPE_HEADER) {
                return TYPE_LINE;
            }
            // Everything else uses the content layout. This covers every CollectionItem and
            // HistoryItem, because both keep type 0.
            return TYPE_CONTENT;
        }
    }

    /**
     * One holder class serves all four layouts. The constructor looks up every id, and ids missing
     * from the inflated layout give null, so only the fields of that layout may be used. The bound
     * item and position are kept for onClick.
     */
    public class NavViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView navigationLabelTitle;
        private ImageView navigationLabelIcon;
        private ImageView navigationContentIcon;
        private TextView nameText;
        private TextView addressText;
        private View lineBottom;
        private View homeAddress;
        private TextView homeAddressStreet;
        private View homeAddressAction;
        private View homeAddressArrow;
        private View homeAddressEdit;
        private View companyAddress;
        private TextView companyAddressStreet;
        private View companyAddressAction;
        private View companyAddressArrow;
        private View companyAddressEdit;

        private NavItem item;
        int position;

        public NavViewHolder(View itemView) {
            super(itemView);

            homeAddress = itemView.findViewById(R.id.home_address);
            companyAddress = itemView.findViewById(R.id.company_address);

            homeAddressStreet = (TextView) itemView.findViewById(R.id.home_address_street);
            homeAddressAction = itemView.findViewById(R.id.home_address_action);
            homeAddressArrow = itemView.findViewById(R.id.home_address_arrow);
            homeAddressEdit = itemView.findViewById(R.id.home_address_edit);

            companyAddressStreet = (TextView) itemView.findViewById(R.id.company_address_street);
            companyAddressAction = itemView.findViewById(R.id.company_address_action);
            companyAddressArrow = itemView.findViewById(R.id.company_address_arrow);
            companyAddressEdit = itemView.findViewById(R.id.company_address_edit);

            navigationLabelTitle = (TextView) itemView.findViewById(R.id.navigation_label_title);
            navigationLabelIcon = (ImageView) itemView.findViewById(R.id.navigation_label_icno);
            navigationContentIcon = (ImageView) itemView.findViewById(R.id.navigation_content_icon);
            nameText = (TextView) itemView.findViewById(R.id.name_text);
            addressText = (TextView) itemView.findViewById(R.id.address_text);
            lineBottom = itemView.findViewById(R.id.line_bottom);
        }

        /**
         * Each slot shows either an edit icon with its POI text when set, or an arrow when empty.
         * Listeners are set again on every bind. The action views always open the search for
         * result, while tapping the row itself sends the set position or opens the search when the
         * slot is empty.
         */
        public void bindHeader() {
            Logger.log("bindheadview");
            homeAddressAction.setOnClickListener(this);
            companyAddressAction.setOnClickListener(this);

            if(homePosition != null) {
                homeAddressArrow.setVisibility(View.GONE);
                homeAddressEdit.setVisibility(View.VISIBLE);
                homeAddressStreet.setText(homePosition.getCoordinatesPoi());
            } else {
                homeAddressArrow.setVisibility(View.VISIBLE);
                homeAddressEdit.setVisibility(View.GONE);
            }
            if(companyPosition != null) {
                companyAddressArrow.setVisibility(View.GONE);
                companyAddressEdit.setVisibility(View.VISIBLE);
                companyAddressStreet.setText(companyPosition.getCoordinatesPoi());
            } else {
                companyAddressArrow.setVisibility(View.VISIBLE);
                companyAddressEdit.setVisibility(View.GONE);
            }

            homeAddress.setOnClickListener(this);
            companyAddress.setOnClickListener(this);
        }

        /**
         * Content rows are told apart by class and label rows by type. The separator (type
         * TYPE_HEADER) matches no branch and needs no binding.
         */
        public void bindItem(NavItem item, int position) {
            this.item = item;
            this.position = position;
            if(item instanceof CollectionItem) {
                nameText.setText(((CollectionItem) item).collectionPosition.getAddressName());
                addressText.setText(((CollectionItem) item).collectionPosition.getAddress());
                navigationContentIcon.setImageResource(R.mipmap.ic_navigation_location);
                // items.get(position - 2) is the item just before this one, which is itself at
                // position - 1. A row directly after its label hides its bottom line. For example,
                // at adapter position 2, items[0] is the collection label, so the first collection
                // row has no line. Every content row follows a label, so position is at least 2.
                if(items.get(position - 2).type == TYPE_LABEL) {
                    lineBottom.setVisibility(View.GONE);
                } else {
                    lineBottom.setVisibility(View.VISIBLE);
                }
                itemView.setOnClickListener(this);
            } else if(item instanceof HistoryItem) {
                nameText.setText(((HistoryItem) item).searchPoi.getName());
                addressText.setText(((HistoryItem) item).searchPoi.getAddress());
                navigationContentIcon.setImageResource(R.mipmap.ic_navigation_history);
                // The same rule applies to history rows, whose label has type TYPE_CONTENT.
                if(items.get(position - 2).type == TYPE_CONTENT) {
                    lineBottom.setVisibility(View.GONE);
                } else {
                    lineBottom.setVisibility(View.VISIBLE);
                }
                itemView.setOnClickListener(this);
            } else if(item.type == TYPE_LABEL) {
                navigationLabelTitle.setText(getString(R.string.sm_collection_position_title));
                // The collection label hides its icon but keeps the icon's space (INVISIBLE). Only
                // the history label shows the icon and makes it clickable.
                navigationLabelIcon.setVisibility(View.INVISIBLE);
            } else if(item.type == TYPE_CONTENT) {
                navigationLabelTitle.setText(getString(R.string.sm_navigation_history_label));
                navigationLabelIcon.setVisibility(View.VISIBLE);
                navigationLabelIcon.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.home_address_action) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "home");
                Intent intent1 = new Intent(SetNavigationActivity.this, SearchPoiActivity.class);
                intent1.putExtras(bundle);
                startActivityForResult(intent1, REQUEST_HOME);
            } else if (v.getId() == R.id.company_address_action) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "company");
                Intent intent1 = new Intent(SetNavigationActivity.this, SearchPoiActivity.class);
                intent1.putExtras(bundle);
                startActivityForResult(intent1, REQUEST_COMPANY);
            } else if (v.getId() == R.id.home_address) {
                if(homePosition != null) {
                    sendPositionToDevice(homePosition);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "home");
                    Intent intent1 = new Intent(SetNavigationActivity.this, SearchPoiActivity.class);
                    intent1.putExtras(bundle);
                    startActivityForResult(intent1, REQUEST_HOME);
                }
            } else if(v.getId() == R.id.company_address) {
                if(companyPosition != null) {
                    sendPositionToDevice(companyPosition);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "company");
                    Intent intent1 = new Intent(SetNavigationActivity.this, SearchPoiActivity.class);
                    intent1.putExtras(bundle);
                    startActivityForResult(intent1, REQUEST_COMPANY);
                }
            } else if(v.getId() == R.id.navigation_label_icno) {
                // Only the history label registers this icon, so for it the check passes and the
                // clear-history dialog opens.
                if(item.type != TYPE_LABEL) {
                    showClearHistoryDialog();
                }
            } else if(v.getId() == R.id.navigation_content) {
                // Content rows register itemView itself, so this branch runs when that root view
                // carries the navigation_content id. Collection rows parse their string
                // coordinates and also pass their record id; history rows pass numeric coordinates
                // directly.
                if(item instanceof CollectionItem) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", Double.valueOf(((CollectionItem) item).collectionPosition.getCoordinatesLat()));
                    bundle.putDouble("longitude", Double.valueOf(((CollectionItem) item).collectionPosition.getCoordinatesLng()));
                    bundle.putString("title", ((CollectionItem) item).collectionPosition.getAddressName());
                    bundle.putString("snippet", ((CollectionItem) item).collectionPosition.getAddress());
                    bundle.putLong("recordid", ((CollectionItem) item).collectionPosition.getRecordId());
                    bundle.putString("baseDeviceId", getCurrentDeviceId());
                    CommonUtils.startActivity(SetNavigationActivity.this, SendPoiActivity.class, bundle);
                } else if(item instanceof HistoryItem){
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", ((HistoryItem) item).searchPoi.getLatitude());
                    bundle.putDouble("longitude", ((HistoryItem) item).searchPoi.getLongitude());
                    bundle.putString("title", ((HistoryItem) item).searchPoi.getName());
                    bundle.putString("snippet", ((HistoryItem) item).searchPoi.getAddress());
                    bundle.putString("baseDeviceId", getCurrentDeviceId());
                    CommonUtils.startActivity(SetNavigationActivity.this, SendPoiActivity.class, bundle);
                    // The tapped history entry is stored again with the current time after the
                    // send screen is started. The list is rebuilt later in onResume, when this
                    // screen returns.
                    saveSearchHistory(((HistoryItem) item).searchPoi);
                }
            }
        }

        /**
         * Entries are matched by their longitude turned into a string; for example, 116.3 is
         * looked up as "116.3". Any stored entry with that longitude is removed before the entry
         * is re-added, so two places that share a longitude count as one entry.
         */
        private void saveSearchHistory(DBSearchPoi searchPoi) {
            DatabaseManager database = DatabaseManager.getInstance(SetNavigationActivity.this);
            DBSearchPoi dbSearchPoi = database.findSearchPoiByLongitude(String.valueOf(searchPoi.getLongitude()));
            if(dbSearchPoi != null) {
                database.removeSearchPoi(dbSearchPoi);
            }
            searchPoi.setTime(System.currentTimeMillis());
            database.addSearchPoi(searchPoi);
        }
    }

    /**
     * Row model for items. type holds TYPE_LABEL, TYPE_CONTENT or TYPE_HEADER for label and
     * separator rows, and stays 0 for the subclasses below.
     */
    public class NavItem {
        public int type;

        public NavItem() {
        }

        public NavItem(int type) {
            this.type = type;
        }
    }

    /**
     * Collection row; because its type stays 0, getItemViewType gives it the content layout.
     */
    public class CollectionItem extends NavItem{
        public DBCollectionposition collectionPosition;
        public CollectionItem(DBCollectionposition collectionposition) {
            super();
            this.collectionPosition = collectionposition;
        }
    }

    /**
     * Search-history row; like CollectionItem it keeps type 0 and is recognised by its class in
     * bindItem and onClick.
     */
    public class HistoryItem extends NavItem{
        public DBSearchPoi searchPoi;
        public HistoryItem(DBSearchPoi searchPoi) {
            super();
            this.searchPoi = searchPoi;
        }

    }
}
