/*
 * Plain holder for one page of Hisi file nodes, filled by whoever reads a page from the camera;
 * nothing is computed here, and each value stays as the caller set it.
 */
package com.mibetro.dashcam.model.hisi;

import java.util.List;

/**
 * One page of a Hisi file list; completed when the page was not full.
 */
public class HisiFileBrowserResult {
    /**
     * False until setCompleted is called, so a result that was never marked counts as not
     * completed.
     */
    private boolean completed;
    private List<HisiFileNode> fileNodeList;
    /**
     * Kept as given; no check ties it to the size of fileNodeList.
     */
    private int amount;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List<HisiFileNode> getFileNodeList() {
        return fileNodeList;
    }

    public void setFileNodeList(List<HisiFileNode> fileNodeList) {
        this.fileNodeList = fileNodeList;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
