/*
 * Mutable holder for a user's profile fields, all kept as strings. The id is fixed at construction
 * and never changes. Every other field starts null and is filled through its setter, except email,
 * which has a getter but no setter here. Callers build an instance with the id, then set whichever
 * fields they have.
 */
package com.zalbezo.gp.model;

/**
 * Facebook 用户资料（提交到服务器）
 */
public class FacebookUser {

    /**
     * Final and assigned only in the constructor, so this is the one field a caller cannot change
     * after creation.
     */
    private final String id;
    private String email;
    private String firstName;
    private String gender;
    private String lastName;
    private String link;
    private String locale;
    private String name;
    private String timezone;
    private String verified;
    private String updatedTime;
    private String clientId;
    private String clientSecret;

    /**
     * Accepts any id, including null; nothing here checks it.
     */
    public FacebookUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Nothing in this class assigns email, so this returns null for every instance.
     */
    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getVerified() {
        return verified;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
