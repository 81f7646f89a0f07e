/*
 * A single-choice list dialog with an optional title and a bottom button. One of the four item
 * setters stores the labels, optional detail lines and optional selected index before binding.
 * bindWindow then builds a RecyclerView whose adapter reads those fields each time it binds a row.
 * Tapping a row records its position as the selection, refreshes the list, reports the position to
 * the select listener and dismisses. The button runs buttonListener, which by default only
 * dismisses.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.List;

public class SelectDialog extends BaseDialog {

    private ItemAdapter adapter;
    private List<String> items;
    /**
     * Meaningful only while showChecks is true. The setters without a selection leave any earlier
     * value in place but turn the checks off.
     */
    private int selectedIndex;
    private String title;
    private RecyclerView recyclerView;
    private List<String> details;
    /**
     * Public and set by the item setters; when false, no row gets the check icon or the highlight
     * colour.
     */
    public boolean showChecks;
    private OnItemSelectListener selectListener;

    public SelectDialog(Context context) {
        super(context);
    }

    /**
     * The default button action. setButtonListener swaps it, but bindWindow attaches whatever the
     * field holds at that moment, so a replacement must be set before binding.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectDialog.this.dismiss();
        }
    };

    @Override
    public void bindWindow(Window window) {
        // An empty or null title hides both the title and its divider.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
            window.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) window.findViewById(R.id.list);
        setupList();

        Button button = (Button) window.findViewById(R.id.btn_single);
        // The button label is always the cancel string, whatever action is attached.
        button.setText(R.string.cancel);
        button.setOnClickListener(buttonListener);
    }

    public void setButtonListener(View.OnClickListener listener) {
        buttonListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_field_select;
    }

    /**
     * Needs recyclerView from bindWindow. Each call builds a fresh adapter over the current
     * fields.
     */
    public void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);

        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItemsWithSelection(List<String> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.showChecks = true;
    }

    public void setItems(List<String> items) {
        this.items = items;
        this.showChecks = false;
    }

    public void setItemsWithDetailsAndSelection(List<String> items, List<String> details, int selectedIndex) {
        this.items = items;
        this.details = details;
        this.selectedIndex = selectedIndex;
        this.showChecks = true;
    }

    public void setItemsWithDetails(List<String> items, List<String> details) {
        this.items = items;
        this.details = details;
        this.showChecks = false;
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView selectIcon;
        TextView valueView;
        TextView detailView;

        public ItemHolder(View itemView) {
            super(itemView);
            selectIcon = (ImageView) itemView.findViewById(R.id.select);
            valueView = (TextView) itemView.findViewById(R.id.value);
            detailView = (TextView) itemView.findViewById(R.id.detail);
            itemView.setOnClickListener(this);
        }

        public void bind(int position) {

            valueView.setText(items.get(position));
            // detailView is null when the inflated row layout has no detail view. The two branches
            // also use different colours for unselected rows.
            if (detailView != null) {
                // A details list shorter than items leaves the extra rows with empty detail text;
                // for example, three items and two details blank the third row's detail.
                if (details == null || position >= details.size()) {
                    detailView.setText("");
                } else {
                    detailView.setText(details.get(position));
                }

                if (showChecks) {
                    // Example: with selectedIndex 2, only row 2 shows the check icon and the
                    // highlight colour. Other rows hide the icon with INVISIBLE, which keeps its
                    // space so the text stays aligned.
                    if (selectedIndex == position) {
                        selectIcon.setVisibility(View.VISIBLE);
                        valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text_lightseagreen));
                    } else {
                        selectIcon.setVisibility(View.INVISIBLE);
                        valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_text_666));
                    }
                } else {
                    selectIcon.setVisibility(View.INVISIBLE);
                    valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_text_666));
                }

            } else {
                if (showChecks) {
                    if (selectedIndex == position) {
                        selectIcon.setVisibility(View.VISIBLE);
                        valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text_lightseagreen));
                    } else {
                        selectIcon.setVisibility(View.INVISIBLE);
                        valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text));
                    }
                } else {
                    selectIcon.setVisibility(View.INVISIBLE);
                    valueView.setTextColor(getContext().getResources().getColor(R.color.dialog_btn_text));
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The row's current adapter position becomes the selection. The refresh moves the
            // check before the dialog closes, and the listener receives the same index.
            selectedIndex = getAdapterPosition();
            adapter.notifyDataSetChanged();

            if (selectListener != null) {
                selectListener.onItemSelected(selectedIndex);
            }
            SelectDialog.this.dismiss();
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            // The layout is chosen per holder: any non-empty details list gives every row the
            // two-line layout, otherwise every row gets the single-line one.
            if (details != null && details.size() > 0) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R
                        .layout.item_list_two_line_single_select, parent, false));
            } else {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R
                        .layout.item_list_single_select, parent, false));
            }
        }

        public void bindItemHolder(ItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Null items give an empty list.
            return items == null ? 0 : items.size();
        }
    }

    public void setSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }
}
