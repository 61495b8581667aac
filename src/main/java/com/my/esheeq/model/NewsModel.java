package com.my.esheeq.model;

/**
 * Realtime Database model for one app_news item. The database fills it through the public no-arg
 * constructor and the setters; the id is the node's key, set by the reader.
 */
public class NewsModel {
    private String id;
    private String title;
    private String description;
    private String img;
    private String link;
    private String btnText;

    public NewsModel() {} // ضروري لـ Firebase

    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImg() { return img; }
    public String getLink() { return link; }
    public String getBtnText() { return btnText; }

    // Setters (ضروري لـ Firebase لتحويل البيانات)
    public void setId(String id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setImg(String img) { this.img = img; }
    public void setLink(String link) { this.link = link; }
    public void setBtnText(String btnText) { this.btnText = btnText; }
}
