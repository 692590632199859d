/*
 * Holds one home-page banner entry as five read-only strings; with private fields and no setters
 * or constructor arguments, values can only be filled reflectively, for example by a JSON mapper
 * such as Gson, or by deserialization.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 首页轮播图
 */
public class BannerDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private String picPath;
    private String relatedId;
    private String title;
    private String url;
    private String type;

    public String getPicPath() {
        return picPath;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
