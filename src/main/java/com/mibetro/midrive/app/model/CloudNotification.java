package com.mibetro.midrive.app.model;

/**
 * A pushed cloud notification. type 1 carries a NotifyMsg as JSON in content, 2 a plain
 * notice, 3 an advertisement page as JSON in content; title and text fill the dialog.
 */
public class CloudNotification {

    private Integer type;
    private String title;
    private String text;
    private String content;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
