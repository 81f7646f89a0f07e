/*
 * Declares four snapshot type int constants, 0 to 3, in an annotation kept only in source.
 */
package com.mibetro.smartmirror.ui.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SnapshotType {

    int TYPE_FIRST = 0;
    int TYPE_SECOND = 1;
    int TYPE_THIRD = 2;
    int TYPE_FOURTH = 3;
}
