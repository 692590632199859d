/*
 * A park entry with a long id, a name, an image link and an address, exposed through getters only.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 入驻园区
 */
public class ParkListDao implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A long, like the order ids in Query and QueryDetail, while the other records here use int
     * ids.
     */
    private long id;
    private String name;
    private String imgUrl;
    private String address;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getAddress() {
        return address;
    }
}
