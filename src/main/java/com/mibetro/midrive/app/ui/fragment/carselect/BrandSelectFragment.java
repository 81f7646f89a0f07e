/*
 * Lists vehicle brands grouped under name-prefix headers, with a side bar for jumping to a header,
 * and passes the tapped brand to the host CarSelectActivity through showSeriesList. The host calls
 * setNeedsReload before the view is built, and createView then either shows the lists kept from an
 * earlier load or clears them and calls loadBrands. The success callback sorts the brands, groups
 * them into items and letters, and calls showList, which builds a new BrandAdapter over items.
 * Items is shared with the adapter: a String entry is a header and a VehicleBrand entry is a brand
 * row, with each header placed directly before its group.
 */
package com.mibetro.midrive.app.ui.fragment.carselect;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.car.VehicleBrandService;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.ui.BaseAppActivity;
import com.mibetro.midrive.app.ui.activity.CarSelectActivity;
import com.mibetro.midrive.app.ui.view.AZSideBarView;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrandSelectFragment extends BaseAppActivity {
    /**
     * Host activity cast in onCreate; used for the title and for moving on to the series step.
     */
    private CarSelectActivity activity;

    private RecyclerView recyclerView;
    private AZSideBarView sideBar;
    private LinearLayoutManager layoutManager;

    /**
     * Mixed list of header Strings and VehicleBrand rows; getItemViewType tells them apart only by
     * runtime type, so nothing else may be stored here.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Header strings in the same order as their headers in items; given to the side bar, whose
     * selections scrollToLetter looks up again in items.
     */
    private List<String> letters = new ArrayList<>();
    private ImageDisplayer imageLoader;
    /**
     * When false, createView reuses items and letters from an earlier load; it is cleared only
     * after a successful load, so a failed load is retried the next time the view is created.
     */
    private boolean needsReload;
    private UserToken userToken;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CarSelectActivity) getActivity();
        imageLoader = ServiceProvider.getImageDisplayer(getActivity());
        Log.i("BrandSelect", "onCreate");
        userToken = UserTokenStore.getInstance(getActivity()).getUserToken();
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    @Override public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setTitle(R.string.select_vehiclebrand);
        View view = inflater.inflate(R.layout.brand_list, container);
        initViews(view);
        // Both lists are cleared before the request because the callback only appends; without
        // this a second load would add another copy of every header and brand.
        if (needsReload) {
            items.clear();
            letters.clear();
            loadBrands();
        }
    }

    /**
     * The request is asynchronous: the progress indicator shown here is hidden in whichever
     * callback runs.
     */
    public void loadBrands() {
        showCircleProgress();
        VehicleBrandService carBrandService = new VehicleBrandService(getActivity(), new ResultCallback<List<VehicleBrand>>() {
            @Override public void onSuccess(List<VehicleBrand> carBrands) {
                hideCircleProgress();
                // An empty or null result is shown as the same full-screen error as a failed
                // request, and the lists stay empty.
                if (carBrands == null || carBrands.size() <= 0) {
                    hideCircleProgress();
                    showFullScreenError(0);
                    return;
                }
                // Sorting by the full brand string fixes the header order, because prefixList
                // below takes prefixes in the order they first appear. For example, "BMW-X5",
                // "Audi-Q7", "Audi-A4" sorts to Audi-A4, Audi-Q7, BMW-X5, giving the headers Audi
                // then BMW. String.compareTo is case-sensitive, so uppercase names sort before
                // lowercase ones.
                Collections.sort(carBrands, new Comparator() {
                    @Override public int compare(Object o1, Object o2) {
                        VehicleBrand brandOne = (VehicleBrand) o1;
                        VehicleBrand brandTwo = (VehicleBrand) o2;
                        return brandOne.getBrand().compareTo(brandTwo.getBrand());
                    }
                });
                // Group brands by the part of the name before "-"
                List<String> prefixList = new ArrayList<>();

                for (VehicleBrand brand : carBrands) {
                    // The prefix is the trimmed text before the first "-", so " Audi - A4 " gives
                    // "Audi". A name without "-" becomes its own prefix.
                    String prefix = brand.getBrand().trim().split("-")[0].trim();
                    if (!prefixList.contains(prefix)) {
                        prefixList.add(prefix);
                    }
                }
                // For each prefix, the matching brands are collected, and the header is appended
                // followed by its brands. recordItems is reused and must be cleared after each
                // group.
                List<Object> recordItems = new ArrayList<>();
                for (String s : prefixList) {
                    for (VehicleBrand brand : carBrands) {
                        if (s.equals(brand.getBrand().trim().split("-")[0].trim())) {
                            recordItems.add(brand);
                        }
                    }
                    // Letters receives the same whole prefix string as the header, so the side bar
                    // offers prefixes rather than single letters, and scrollToLetter can find them
                    // with an exact match.
                    items.add(s);
                    letters.add(s);
                    items.addAll(recordItems);
                    recordItems.clear();
                }
                showList();
                // Reset only here, after the lists are filled, so an empty or failed response
                // leaves the flag set.
                needsReload = false;
            }

            @Override public void onError(int code, String msg) {
                hideCircleProgress();
                showFullScreenError(0);
            }
        });
        carBrandService.requestVehicleBrands();
    }

    /**
     * The layout manager is kept in a field because scrollToLetter needs it. The call to showList
     * at the end shows the previously loaded lists when no reload follows.
     */
    public void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity());
        sideBar = (AZSideBarView) view.findViewById(R.id.azsidebar);
        sideBar.setOnLetterChangeListener(new AZSideBarView.OnLetterChangeListener() {
            @Override public void onLetterChanged(String letter) {
                scrollToLetter(letter);
            }
        });
        showList();
    }

    /**
     * Looks up the first entry in items equal to the chosen string and puts it at the top with no
     * offset; a string not found in items is ignored.
     */
    private void scrollToLetter(String letter) {
        int pos = items.indexOf(letter);
        if (pos >= 0) {
            layoutManager.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Does nothing until initViews has found the RecyclerView. Each call sets a new adapter
     * instead of notifying the old one, so the view always reflects the current items and letters.
     */
    public void showList() {
        if (recyclerView == null || items == null) {
            return;
        }
        sideBar.setLetters(letters);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new BrandAdapter());
    }

    public class BrandAdapter extends RecyclerView.Adapter {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_LABEL = 1;

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BrandViewHolder brandViewHolder = (BrandViewHolder) holder;
            bindItem(brandViewHolder, position);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBrandViewHolder(parent, viewType);
        }

        public BrandViewHolder createBrandViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_LABEL) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_select_label, parent, false);
                return new BrandViewHolder(v, viewType);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_select, parent, false);
                return new BrandViewHolder(v, viewType);
            }

        }

        /**
         * Position 0 is treated as a header because grouping always starts items with one. A brand
         * row's divider is hidden when the next entry is a header or when the row is last. For
         * example, with items [Audi, A4, A6, BMW, X5], A4 keeps its divider, A6 loses it before
         * BMW, and X5 loses it as the last row.
         */
        public void bindItem(BrandViewHolder holder, int positon) {
            if (positon == 0) {
                holder.bindLabel((String) items.get(positon), View.VISIBLE);
            } else {
                if (getItemViewType(positon) == TYPE_LABEL) {
                    holder.bindLabel((String) items.get(positon), View.VISIBLE);
                } else if (getItemViewType(positon) == TYPE_ITEM && positon < getItemCount() - 1) {
                    // Hide the divider of the last brand before a new label
                    if (getItemViewType(positon + 1) == TYPE_LABEL) {
                        holder.bindBrand((VehicleBrand) items.get(positon), View.INVISIBLE);
                    } else {
                        holder.bindBrand((VehicleBrand) items.get(positon), View.VISIBLE);
                    }
                } else if (positon == getItemCount() -1){
                    holder.bindBrand((VehicleBrand) items.get(positon), View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof String ? TYPE_LABEL : TYPE_ITEM;
        }

        @Override public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * One holder class serves both layouts; each layout uses only its own views: the label views
     * for headers and the name, logo, line and arrow views for brand rows. The click listener is
     * attached only to brand rows.
     */
    public class BrandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView labelView;
        private TextView nameView;
        private ImageView logoView;
        private View labelLine;
        private View itemLine;
        private ImageView arrowView;
        private VehicleBrand brand;

        public BrandViewHolder(View itemView, int viewType) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.label);
            nameView = (TextView) itemView.findViewById(R.id.text);
            logoView = (ImageView) itemView.findViewById(R.id.img);
            labelLine = itemView.findViewById(R.id.label_line);
            itemLine = itemView.findViewById(R.id.item_line);
            arrowView = (ImageView) itemView.findViewById(R.id.list_arrow);
            switch (viewType) {
                case BrandAdapter.TYPE_ITEM:
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        public void bindLabel(String label, int line) {
            labelView.setText(label);
            labelLine.setVisibility(line);
        }

        /**
         * Shows the text after the first "-" when there is one, since the prefix already appears
         * in the header: "Audi - A4" shows "A4", while "Tesla" shows "Tesla". The arrow is always
         * hidden in this list.
         */
        public void bindBrand(VehicleBrand brand, int line) {
            this.brand = brand;
            if (brand.getBrand().trim().split("-").length >= 2) {
                nameView.setText(brand.getBrand().trim().split("-")[1].trim());
            } else {
                nameView.setText(brand.getBrand().trim().split("-")[0].trim());
            }
            imageLoader.displayThumbnail(brand.getLogoUrl(), logoView);

            if (line == View.INVISIBLE) {
                itemLine.setVisibility(View.INVISIBLE);
            } else {
                itemLine.setVisibility(View.VISIBLE);
            }
            arrowView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            // Brand is set by bindBrand, so this only blocks clicks on a row that has not been
            // bound yet.
            if (brand != null) {
                activity.showSeriesList(brand, true);
            }
        }
    }

}
