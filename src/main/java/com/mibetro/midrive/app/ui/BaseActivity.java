/*
 * Subclass of BaseProjectActivity that adds no members of its own.
 */
package com.mibetro.midrive.app.ui;

import com.mibetro.midrive.base.ui.BaseProjectActivity;

public class BaseActivity extends BaseProjectActivity {
}
