package com.mibetro.dashcam.model;

import java.util.List;

/**
 * One page of a text-family file list; completed when the page was not full.
 */
public class FileBrowserResult {
    private boolean completed;
    private List<FileNode> fileList;
    private int amount;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List<FileNode> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileNode> fileList) {
        this.fileList = fileList;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
