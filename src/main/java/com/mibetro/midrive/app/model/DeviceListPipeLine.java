/*
 * Hands out devices one at a time from pages that arrive in chunks. setData restarts with a first
 * page, appendData adds later pages, and next walks all pages in order through one running index.
 * A null, empty or short page (fewer than pageSize items) marks the list complete.
 * needLoadNextPage tells the caller to fetch more once less than a page of unread items remains.
 */
package com.mibetro.midrive.app.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 设备顺序读取器(列表)
 */
public class DeviceListPipeLine {

    private int pageSize;
    private boolean complete;
    List<List<JSONObject>> datas = new ArrayList<>();
    JSONObject current;
    int currentIndex;
    int currentTotalSize;

    private Long mLastBindTime; // 最后一个设备的绑定时间

    public DeviceListPipeLine(int pageSize){
        this.pageSize = pageSize;
    }

    /**
     * Clears the cursor, the stored pages and the completion flag before taking the first page. A
     * null or empty page means the list is complete at once.
     */
    public void setData(List<JSONObject> collection){
        current = null;
        currentIndex = 0;
        currentTotalSize = 0;
        complete = false;
        datas.clear();
        if( collection == null || collection.size() <= 0){
            complete = true;
        } else {
            currentTotalSize = collection.size();
            datas.add(collection);
            Long bindTime = getBindTime(collection.get(collection.size() - 1));
            mLastBindTime = bindTime;
            if(collection.size() < pageSize){
                complete = true;
            }
        }
    }

    public void appendData(List<JSONObject> collection){
        if( collection == null || collection.size() <= 0){
            complete = true;
        } else {
            currentTotalSize +=  collection.size();
            datas.add(collection);
            Long bindTime = getBindTime(collection.get(collection.size() - 1));
            mLastBindTime = bindTime;
            if(collection.size() < pageSize){
                complete = true;
            }
        }
    }

    public boolean complete(){
        return complete;
    }

    /**
     * Finds the page holding the cursor by subtracting the sizes of earlier pages. For example,
     * with two pages of 10 and currentIndex 12, it returns item 2 of the second page. Past the end
     * it returns null and does not move the cursor.
     */
    public JSONObject next(){
        int beginIndex = 0;
        for (List<JSONObject> collection : datas){
            if( currentIndex < collection.size() + beginIndex ){
                current = collection.get(currentIndex - beginIndex);
                currentIndex ++;
                return current;
            } else {
                beginIndex += collection.size();
            }
        }
        return null;
    }

    /**
     * With pageSize 10, 20 items loaded and 12 read, 8 remain, which is fewer than 10, so another
     * page is wanted.
     */
    public boolean needLoadNextPage(){
        if(complete()){
            return false;
        }
        int count = currentTotalSize - currentIndex;
        return count < pageSize;
    }

    public boolean hasNextPage(){
        return currentIndex < currentTotalSize || !complete;
    }

    public JSONObject get(){
        return current;
    }

    /**
     * Yields null when bindTime is absent or is not a Long, such as an Integer, because the failed
     * cast is caught and ignored.
     */
    public Long getBindTime(JSONObject object){
        Long resultTime = null;
        Object bindTimeObj = object.get("bindTime");
        try {
            resultTime = (Long) bindTimeObj ;
        } catch (Exception e){
        }
        return resultTime;
    }

    public Long getLastBindTime() {
        return mLastBindTime;
    }
}
