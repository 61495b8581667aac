/*
 * Holds one chat message as a Firebase Realtime Database record: the sender's identity and admin
 * level, an optional quoted reply and an optional linked news item. Firebase builds instances
 * through the no-argument constructor and fills them through the setters, while code can use
 * either constructor directly. @Exclude keeps the local sending flag and the alias accessors out
 * of what is read from or written to the database. hasReply and hasNewsMention each decide
 * presence from a single id field.
 */
package com.my.esheeq.model;

import com.google.firebase.database.Exclude;

public class MessageModel {
    private String messageId;
    private String text;
    /**
     * Kept as Object rather than a numeric type, so any reader must check its runtime type before
     * treating it as a timestamp.
     */
    private Object time;
    private String username;
    private String senderName;
    private String gender;
    private int admin;

    /**
     * The four reply fields are all null when the short constructor is used; only replyToId
     * decides whether hasReply reports a reply.
     */
    private String replyToId;
    private String replyToMessage;
    private String replyToSender;
    private String replyToUsername;

    // خانات لإرسال الأخبار
    private String newsId;
    /**
     * No constructor sets the news fields, so they are filled only by setters or by Firebase, and
     * hasNewsMention stays false until newsId is set.
     */
    private String newsTitle;
    private String newsImg;
    private String newsDescription;
    private String newsLink;

    // متغير لمعرفة هل الرسالة في طور الإرسال (يتجاهله Firebase)
    private boolean isSending = false;

    public MessageModel() {} // ضروري جداً لـ Firebase

    // Constructor كامل
    public MessageModel(String messageId, String text, Object time, String username, String senderName, String gender,
            int admin, String replyToId, String replyToMessage, String replyToSender, String replyToUsername) {
        this.messageId = messageId;
        this.text = text;
        this.time = time;
        this.username = username;
        this.senderName = senderName;
        this.gender = gender;
        this.admin = admin;
        this.replyToId = replyToId;
        this.replyToMessage = replyToMessage;
        this.replyToSender = replyToSender;
        this.replyToUsername = replyToUsername;
    }

    // Constructor مبسط (بدون بيانات الرد)
    public MessageModel(String messageId, String text, Object time, String username, String senderName, String gender,
            int admin) {
        // Delegates to the full constructor with null for all four reply fields, so hasReply is
        // false for such messages.
        this(messageId, text, time, username, senderName, gender, admin, null, null, null, null);
    }

    // Getters
    public String getMessageId() { return messageId; }
    public String getText() { return text; }
    public Object getTime() { return time; }
    public String getUsername() { return username; }
    public String getSenderName() { return senderName; }
    public String getGender() { return gender; }
    public int getAdmin() { return admin; }

    public String getReplyToId() { return replyToId; }
    public String getReplyToMessage() { return replyToMessage; }
    public String getReplyToSender() { return replyToSender; }
    public String getReplyToUsername() { return replyToUsername; }

    public String getNewsId() { return newsId; }
    public String getNewsTitle() { return newsTitle; }
    public String getNewsImg() { return newsImg; }
    public String getNewsDescription() { return newsDescription; }
    public String getNewsLink() { return newsLink; }
    
    // Getter محلي
    @Exclude
    public boolean isSending() { return isSending; }

    // Setters (ضروري لـ Firebase لتحويل البيانات)
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public void setText(String text) { this.text = text; }
    public void setTime(Object time) { this.time = time; }
    public void setUsername(String username) { this.username = username; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public void setGender(String gender) { this.gender = gender; }
    public void setAdmin(int admin) { this.admin = admin; }

    public void setReplyToId(String replyToId) { this.replyToId = replyToId; }
    public void setReplyToMessage(String replyToMessage) { this.replyToMessage = replyToMessage; }
    public void setReplyToSender(String replyToSender) { this.replyToSender = replyToSender; }
    public void setReplyToUsername(String replyToUsername) { this.replyToUsername = replyToUsername; }

    public void setNewsId(String newsId) { this.newsId = newsId; }
    public void setNewsTitle(String newsTitle) { this.newsTitle = newsTitle; }
    public void setNewsImg(String newsImg) { this.newsImg = newsImg; }
    public void setNewsDescription(String newsDescription) { this.newsDescription = newsDescription; }
    public void setNewsLink(String newsLink) { this.newsLink = newsLink; }
    
    /**
     * With both the getter and the setter excluded, Firebase neither writes nor reads the flag, so
     * objects the database builds always start with false.
     */
    @Exclude
    public void setSending(boolean sending) { this.isSending = sending; }

    // دوال مساعدة (Helpers)
    public boolean hasReply() {
        // An empty id counts as no reply: replyToId "" with a non-null replyToMessage still gives
        // false.
        return replyToId != null && !replyToId.isEmpty();
    }

    public boolean hasNewsMention() {
        return newsId != null && !newsId.isEmpty();
    }

    // أسماء بديلة (يتجاهلها Firebase)
    @Exclude
    public String getMyname() { return senderName; }
    
    /**
     * Excluded so the same messageId and senderName values are not written a second time under
     * extra keys; getIDmessage and setIDmessage read and write the same messageId field as
     * getMessageId and setMessageId.
     */
    @Exclude
    public String getIDmessage() { return messageId; }
    
    @Exclude
    public void setIDmessage(String id) { this.messageId = id; }
}
