/*
 * Profile of the signed-in user: eleven read-only fields whose toString yields their JSON form.
 */
package com.seltara.dao;

import java.io.Serializable;

import com.google.gson.Gson;

/**
 * 用户信息（gender：1 男，2 女）
 */
public class UserDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String nickname;
    /**
     * An int, so a value missing from the source reads as 0, which matches neither of the two
     * codes in the class comment.
     */
    private int gender;
    private String headImgPath;
    private String mobile;
    private String email;
    private String company;
    private String position;
    private String province;
    private String city;
    private String description;

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getGender() {
        return gender;
    }

    public String getHeadImgPath() {
        return headImgPath;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDescription() {
        return description;
    }

    /** 缓存中的 "user" 是这个 JSON */
    @Override
    public String toString() {
        // Builds a new Gson on each call and serialises the instance fields. The static
        // serialVersionUID is skipped, and null fields are omitted under Gson's default settings.
        // Parsing this JSON back into UserDao with Gson restores the same fields; omitted ones
        // come back null.
        return new Gson().toJson(this);
    }
}
