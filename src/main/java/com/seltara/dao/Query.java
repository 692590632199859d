/*
 * One order in the order list: id, bill number, status code, booked begin and end times, payment
 * deadline, room name, cover picture id and unit price. All times and the price stay as strings.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 订单列表中的订单（status：0 待支付，1 待使用，2 使用中，3 已完成，4 已取消，5 退款中，6 已取消）
 */
public class Query implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String billNo;
    /**
     * Uses the codes listed in the class comment; a value missing from the source reads as 0,
     * which is "waiting for payment".
     */
    private int status;
    private String beginTime;
    private String endTime;
    private String payEndTime;
    private String buildingRoomName;
    private String coverPicId;
    private String univalence;

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is the only field with a setter, so it can change after parsing while the rest stays
     * as received.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPayEndTime() {
        return payEndTime;
    }

    public String getBuildingRoomName() {
        return buildingRoomName;
    }

    public String getCoverPicId() {
        return coverPicId;
    }

    public String getUnivalence() {
        return univalence;
    }
}
