/*
 * Plain holder for the account row, with empty, key-only and full constructors; the full one takes
 * the fields in declaration order, pk first. Each field is nullable and changes only through its
 * setter or a constructor.
 */
package com.mibetro.midrive.app.model;

/**
 * The signed-in account. Stored as the single row with key 0 (see DbService), filled from the
 * "accountUser" part of getAllUserInfo and from local edits.
 */
public class DBAccountUser {

    /**
     * Key of the stored row; nothing in this class sets it, so it stays null unless passed to a
     * constructor or setPk.
     */
    private Long pk;
    private String userName;
    private String nickName;
    private String mobile;
    private String email;
    private String passWord;

    public DBAccountUser() {
    }

    public DBAccountUser(Long pk) {
        this.pk = pk;
    }

    /**
     * Five String arguments follow pk in a row, so swapping two of them, such as mobile and email,
     * compiles without complaint.
     */
    public DBAccountUser(Long pk, String userName, String nickName, String mobile, String email, String passWord) {
        this.pk = pk;
        this.userName = userName;
        this.nickName = nickName;
        this.mobile = mobile;
        this.email = email;
        this.passWord = passWord;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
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

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }
}
