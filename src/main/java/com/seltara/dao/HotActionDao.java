/*
 * Read-only record of one hot activity: an id, a title, a cover image link, start and end times, a
 * province and city, and an integer status that this class does not interpret.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 热门活动
 */
public class HotActionDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    private String coverImgUrl;
    /**
     * Start and end times stay as unparsed strings, so any formatting or comparison of them is
     * left to the caller.
     */
    private String startTime;
    private String endTime;
    private String province;
    private String city;
    private int status;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public int getStatus() {
        return status;
    }
}
