package com.mibetro.midrive.app.ui.widget.viewflow;

import android.widget.BaseAdapter;

/**
 * Adapter of a ViewFlow. A looping adapter reports a very large getCount and maps positions onto
 * its real items; getRealCount is that number of items, which the flow indicator shows.
 */
public abstract class ViewFlowAdapter extends BaseAdapter {

    public abstract int getRealCount();
}
