/*
 * One delete step for a single media item, with queries for whether it finished and succeeded.
 */
package com.mibetro.dashcam.ui.filter;

import com.mibetro.dashcam.model.MediaFileItem;

public interface FileOperation {
    void deleteFile(MediaFileItem file);
    boolean isDone();
    boolean isSuccess();
}
