/*
 * Holds the state of one post while it is written and uploaded. The outer fields carry the text,
 * place and coordinates for the whole post. Video holds one video with its thumbnail, and Picture
 * holds one picture; each has its own upload tokens and uploaded flags, so progress is checked
 * item by item. Everything is plain fields with getters and setters and no logic, so keeping type
 * consistent with whether video or pictures is filled is left to the caller.
 */
package com.mibetro.midrive.app.model;

import java.util.List;

/**
 * A post being written in PublishActivity, kept as JSON across restarts and as the draft
 * "saved.unfinish.feed". type 1 is a video post, 2 a picture post. Upload progress is stored on
 * the video and on each picture, so an interrupted publish resumes where it stopped; feed is set
 * once the server has created the post.
 */
public class PublishObject {

    /**
     * A primitive int, so it is 0 until setType runs, and 0 is neither of the two post types.
     */
    private int type;
    /**
     * Video posts only: whether the post is public.
     */
    private boolean open;
    /**
     * Video posts only: whether the trimmed video is kept in the local gallery.
     */
    private boolean save;
    private String text;
    private String poi;
    /**
     * Latitude and longitude are kept as Strings, not numbers, so they hold whatever text was set
     * and are never parsed here.
     */
    private String coordinatesLat;
    private String coordinatesLng;
    /**
     * Left null unless set; nothing here ties it to type, so a picture post still carries a video
     * if one was set.
     */
    private Video video;
    /**
     * The list reference is stored as given, and getPictures returns that same list, so changes
     * made through either reference show in the post.
     */
    private List<Picture> pictures;
    /**
     * Reuses the Feed type, so the saved state carries the server's id and createTime for the post
     * once it is set.
     */
    private Feed feed;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * isOpen and isSave follow the boolean getter convention, so bean-based JSON mapping names
     * these properties open and save.
     */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public String getCoordinatesLat() {
        return coordinatesLat;
    }

    public void setCoordinatesLat(String coordinatesLat) {
        this.coordinatesLat = coordinatesLat;
    }

    public String getCoordinatesLng() {
        return coordinatesLng;
    }

    public void setCoordinatesLng(String coordinatesLng) {
        this.coordinatesLng = coordinatesLng;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    /**
     * The trimmed video and its thumbnail, each uploaded with its own token.
     */
    public static class Video {

        /**
         * Local file paths of the trimmed video and of its thumbnail, which are uploaded as two
         * separate files.
         */
        private String videoPath;
        private String thumbPath;
        /**
         * Primitive fields default to false and 0, so a Video restored from JSON that lacks them
         * reads as not HEVC with zero width and height.
         */
        private boolean hevc;
        private int videoWidth;
        private int videoHeight;
        /**
         * Recording time of the first frame, in milliseconds since the epoch.
         */
        private Long startTime;
        /**
         * Boxed like startTime, so it is null until set, and nothing here checks that it comes
         * after startTime.
         */
        private Long endTime;
        /**
         * videoOutputName and thumbOutputName are stored apart from the fileName of each token,
         * and neither is filled from the other here.
         */
        private String videoOutputName;
        private String thumbOutputName;
        /**
         * Each of the two files has its own token, so one can be uploaded and marked done while
         * the other is still pending.
         */
        private QiniuUploadToken videoUploadToken;
        private QiniuUploadToken thumbUploadToken;
        /**
         * Defaults to false, so a fresh Video reads as nothing uploaded; each flag changes only
         * through its own setter.
         */
        private boolean videoUploaded;
        private boolean thumbUploaded;

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public void setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
        }

        public boolean isHevc() {
            return hevc;
        }

        public void setHevc(boolean hevc) {
            this.hevc = hevc;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void setStartTime(Long startTime) {
            this.startTime = startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public void setEndTime(Long endTime) {
            this.endTime = endTime;
        }

        public String getVideoOutputName() {
            return videoOutputName;
        }

        public void setVideoOutputName(String videoOutputName) {
            this.videoOutputName = videoOutputName;
        }

        public String getThumbOutputName() {
            return thumbOutputName;
        }

        public void setThumbOutputName(String thumbOutputName) {
            this.thumbOutputName = thumbOutputName;
        }

        /**
         * Returns the token object itself, so changing its fields changes the token held by this
         * Video.
         */
        public QiniuUploadToken getVideoUploadToken() {
            return videoUploadToken;
        }

        public void setVideoUploadToken(QiniuUploadToken videoUploadToken) {
            this.videoUploadToken = videoUploadToken;
        }

        public QiniuUploadToken getThumbUploadToken() {
            return thumbUploadToken;
        }

        public void setThumbUploadToken(QiniuUploadToken thumbUploadToken) {
            this.thumbUploadToken = thumbUploadToken;
        }

        public boolean isVideoUploaded() {
            return videoUploaded;
        }

        public void setVideoUploaded(boolean videoUploaded) {
            this.videoUploaded = videoUploaded;
        }

        public boolean isThumbUploaded() {
            return thumbUploaded;
        }

        public void setThumbUploaded(boolean thumbUploaded) {
            this.thumbUploaded = thumbUploaded;
        }
    }

    /**
     * A picture of the post with the device it came from.
     */
    public static class Picture {

        /**
         * Local path of the picture and the name it is uploaded under.
         */
        private String path;
        private String outputName;
        /**
         * Creation time of the picture, in milliseconds since the epoch.
         */
        private Long startTime;
        /**
         * Describes the device the picture came from; deviceChannel is a Long, like channel on
         * DBLocalMediaItem.
         */
        private Integer deviceType;
        private Integer deviceModule;
        private Long deviceChannel;
        private String deviceId;
        /**
         * One token and one uploaded flag per picture, so progress is tracked picture by picture
         * rather than for the whole list.
         */
        private QiniuUploadToken uploadToken;
        /**
         * Stays false until setUploaded(true) is called for this picture.
         */
        private boolean uploaded;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getOutputName() {
            return outputName;
        }

        public void setOutputName(String outputName) {
            this.outputName = outputName;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void setStartTime(Long startTime) {
            this.startTime = startTime;
        }

        public Integer getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(Integer deviceType) {
            this.deviceType = deviceType;
        }

        public Integer getDeviceModule() {
            return deviceModule;
        }

        public void setDeviceModule(Integer deviceModule) {
            this.deviceModule = deviceModule;
        }

        public Long getDeviceChannel() {
            return deviceChannel;
        }

        public void setDeviceChannel(Long deviceChannel) {
            this.deviceChannel = deviceChannel;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public QiniuUploadToken getUploadToken() {
            return uploadToken;
        }

        public void setUploadToken(QiniuUploadToken uploadToken) {
            this.uploadToken = uploadToken;
        }

        public boolean isUploaded() {
            return uploaded;
        }

        public void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }
    }
}
