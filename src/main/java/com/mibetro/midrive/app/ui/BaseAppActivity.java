/*
 * Abstract subclass of BaseFragment that declares no members, so it cannot be instantiated
 * directly.
 */
package com.mibetro.midrive.app.ui;

import com.mibetro.midrive.base.ui.BaseFragment;

public abstract class BaseAppActivity extends BaseFragment {
}
