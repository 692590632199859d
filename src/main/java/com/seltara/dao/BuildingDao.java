/*
 * A building with an int id, a name and its rooms as RoomlistDao entries, all exposed through
 * getters only.
 */
package com.seltara.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 楼宇
 */
public class BuildingDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * Starts as an empty list, so it stays non-null unless a mapper overwrites it.
     */
    private List<RoomlistDao> roomlist = new ArrayList<RoomlistDao>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy, so caller changes affect this object.
     */
    public List<RoomlistDao> getRoomlist() {
        return roomlist;
    }
}
