/*
 * Holds counts of media files, split by recording type and by front or rear camera, plus a photo
 * count, all kept as Strings. The fields are public and also have getters and setters, so a value
 * written one way is read back the other way.
 */
package com.mibetro.dashcam.model;

public class FileNumModel {
    /**
     * Stored independently of the per-type fields; nothing here checks that it matches their sum.
     */
    public String numCount;
    //正常录像
    public String normalFront;
    //正常录像
    public String normalRear;
    //事件录像
    public String eventFront;
    //事件录像
    public String eventRear;
    //停车录像
    public String parkFront;
    //停车录像
    public String parkRear;
    //延时录像
    public String timeLaspeFront;
    //延时录像
    public String timeLaspeRear;
    //图片
    public String photo;

    public String getNumCount() {
        return numCount;
    }

    public void setNumCount(String numCount) {
        this.numCount = numCount;
    }

    public String getNormalFront() {
        return normalFront;
    }

    public void setNormalFront(String normalFront) {
        this.normalFront = normalFront;
    }

    public String getNormalRear() {
        return normalRear;
    }

    public void setNormalRear(String normalRear) {
        this.normalRear = normalRear;
    }

    public String getEventFront() {
        return eventFront;
    }

    public void setEventFront(String eventFront) {
        this.eventFront = eventFront;
    }

    public String getEventRear() {
        return eventRear;
    }

    public void setEventRear(String eventRear) {
        this.eventRear = eventRear;
    }

    public String getParkFront() {
        return parkFront;
    }

    public void setParkFront(String parkFront) {
        this.parkFront = parkFront;
    }

    public String getParkRear() {
        return parkRear;
    }

    public void setParkRear(String parkRear) {
        this.parkRear = parkRear;
    }

    public String getTimeLaspeFront() {
        return timeLaspeFront;
    }

    public void setTimeLaspeFront(String timeLaspeFront) {
        this.timeLaspeFront = timeLaspeFront;
    }

    public String getTimeLaspeRear() {
        return timeLaspeRear;
    }

    public void setTimeLaspeRear(String timeLaspeRear) {
        this.timeLaspeRear = timeLaspeRear;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
