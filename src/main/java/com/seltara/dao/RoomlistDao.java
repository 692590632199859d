/*
 * One room inside a building, with only an id and a name; BuildingDao holds a list of these.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 楼宇中的房间
 */
public class RoomlistDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
