/*
 * One service listing: id, name, provider, logo link, location and a list of label strings, all
 * read-only.
 */
package com.seltara.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务
 */
public class ServerItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String provider;
    private String logo;
    private String loaction;
    /**
     * Starts as an empty list, so it stays non-null unless a mapper overwrites it.
     */
    private List<String> labels = new ArrayList<String>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public String getLogo() {
        return logo;
    }

    public String getLoaction() {
        return loaction;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this item.
     */
    public List<String> getLabels() {
        return labels;
    }
}
