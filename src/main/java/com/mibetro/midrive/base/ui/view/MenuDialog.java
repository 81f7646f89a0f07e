/*
 * A menu sheet anchored at the top and full width, listing items above a cancel row. Callers set
 * the items and click listener, or a ready-made adapter, plus an optional background colour,
 * before the dialog is first created, because onCreate reads those fields once while building the
 * window. onCreate styles the window for the status bar by API level, inflates the content, sizes
 * the window, and connects the list and the cancel button. A supplied adapter takes precedence
 * over the built-in one made from the items.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.StatusBarUtils;

public class MenuDialog extends Dialog {
    ListView listView;
    CharSequence items[];
    DialogInterface.OnClickListener itemClickListener;
    LayoutInflater inflater;
    BaseAdapter adapter;
    /**
     * Inflated in onCreate from menu_dialog and set as the window content.
     */
    View contentView;

    // -1 means no custom background color was set
    int backgroundColor = -1;
    private Context context;

    public MenuDialog(Context context) {
        super(context, R.style.MenuDialog);

        this.context = context;
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    public void setBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.TOP);

        inflater = LayoutInflater.from(getContext());
        contentView = inflater.inflate(R.layout.menu_dialog, null);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimaryDark to a resource id and loads the colour. It becomes
        // the window background only when a vendor light-status-bar call reports success.
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int dynamicColor = context.getResources().getColor(typedValue.resourceId);
        // API 21 and up: a full-screen window; if the MIUI light-mode call succeeds, the
        // primary-dark colour is used, otherwise an opaque light grey.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(dynamicColor));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
            }
            // leave room for the status bar
            if (Build.VERSION.SDK_INT <= 23) {
                // Adds 25 dp of top padding, converted to pixels, on API 21 through 23 only.
                contentView.setPadding(0, (int) CommonUtils.dp2px(getContext().getResources(), 25), 0, 0);
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            // API 19 and 20: a translucent status bar, trying MIUI and then Flyme light mode
            // before falling back to grey. Below 19 the window keeps its theme background.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (StatusBarUtils.setMiuiStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(dynamicColor));
            } else if (StatusBarUtils.setFlymeStatusBarLightMode(getWindow(), true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(dynamicColor));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 207, 207, 207)));
            }
        }
        setWindowAnimation(getWindow());
        getWindow().setContentView(contentView);

        if(backgroundColor != -1){
            contentView.setBackgroundColor(backgroundColor);
        }

        // A y of 0 with top gravity puts the sheet flush at the top, stretched to full width and
        // only as tall as its content.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(R.id.select_dialog_listview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored when no listener is set. The dialog is dismissed before the
                // callback, which receives a null dialog argument and the tapped position.
                if (itemClickListener != null) {
                    dismiss();
                    itemClickListener.onClick(null, position);
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The built-in adapter is made only when no adapter was supplied and items exist; with
        // neither, the list gets no adapter.
        if (adapter == null && items != null) {

            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return MenuDialog.this.items.length;
                }

                @Override
                public Object getItem(int position) {
                    return MenuDialog.this.items[position];
                }

                @Override
                public long getItemId(int position) {
                    // Every row reports id 0.
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // Inflates a row only when the list offers no view to reuse; the text is set
                    // on every call.
                    if(convertView == null){
                        convertView = inflater.inflate(R.layout.menu_dialog_item, null);
                    }
                    ((TextView)convertView.findViewById(R.id.text1)).setText(items[position]);

                    return convertView;
                }
            };
        }

        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    private void setWindowAnimation(Window window) {
        window.setWindowAnimations(R.style.MenuDialogAnimation);
    }

    @Override
    public void onBackPressed() {
        // Dialog.onBackPressed cancels the dialog because onCreate made it cancelable; dismiss is
        // then called as well.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

    }
}
