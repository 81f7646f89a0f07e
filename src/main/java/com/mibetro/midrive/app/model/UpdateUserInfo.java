/*
 * Collects profile changes to send. Each field is set through its setter and left null when
 * unchanged, and there is no constructor beyond the default and no validation.
 */
package com.mibetro.midrive.app.model;

/**
 * Body fields of updateUserInfo. Fields left null are not serialized, so only the set ones are
 * sent; the underscored names are the server's keys.
 */
public class UpdateUserInfo {

    private String avatar;
    /**
     * Boxed Short so it can stay null and be left out of the body; a primitive short would always
     * carry a value.
     */
    private Short gender;
    private Long birthday;
    /**
     * Sent as a String, while DBAccountUserInfo keeps driving experience as a Long, so the value
     * must be turned into text before it is set here.
     */
    private String driving_experience;
    private String nick;
    private String mobile;
    private String email;
    private String real_name;
    private String address;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Short getGender() {
        return gender;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    /**
     * The accessor names keep the underscore, so bean-based JSON mapping derives the property name
     * driving_experience from them.
     */
    public String getDriving_experience() {
        return driving_experience;
    }

    public void setDriving_experience(String driving_experience) {
        this.driving_experience = driving_experience;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
