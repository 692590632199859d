/*
 * A bookable meeting room: its id, name, price per half hour, picture link, and the time spans
 * already booked as Ordertime entries.
 */
package com.seltara.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 会议室（univalence：每半小时单价，"0.0" 为免费）
 */
public class MeetingRoomDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * The price is text, so numeric use needs parsing, e.g. Double.parseDouble("0.0") gives 0.0
     * for a free room.
     */
    private String univalence;
    private String pictureUrl;
    /**
     * Starts as an empty list; the getter returns this live list, not a copy.
     */
    private List<Ordertime> ordertime = new ArrayList<Ordertime>();

    public int getId() {
        return id;
    }

    /**
     * The only setter, so id is the only field that can change after construction.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUnivalence() {
        return univalence;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public List<Ordertime> getOrdertime() {
        return ordertime;
    }
}
