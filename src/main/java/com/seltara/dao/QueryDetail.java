/*
 * Full detail of one order as a bean with setters, so it can be filled by hand as well as by a
 * mapper. Status is an int; dates, times, fees and codes are strings.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 订单详情（payType："1" 微信，"2" 支付宝；refundstatus："0" 未退款，"1" 已退款）
 */
public class QueryDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A long, matching the id type of Query, so an id taken from a list item fits here without
     * narrowing.
     */
    private long id;
    private int orderStatus;
    private String billNo;
    private String createOrderTime;
    /**
     * payType and refundstatus are string codes, so a check needs equals, e.g. "2".equals(payType)
     * for the second payment type; == compares references and can fail on equal text.
     */
    private String payType;
    private String roomName;
    /**
     * Date and time of the booking are held as two separate strings and are not combined or parsed
     * here.
     */
    private String orderDate;
    private String orderTime;
    /**
     * Money amounts are kept as text, so any arithmetic needs parsing first, e.g. new
     * BigDecimal("12.50"); binary floating point can drift on cent values.
     */
    private String totalFee;
    private String refundFee;
    private String refundRate;
    private String refundstatus;

    public long getId() {
        return id;
    }

    /**
     * Setters replace the value outright with no checks, so null or any number is accepted as
     * given.
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCreateOrderTime() {
        return createOrderTime;
    }

    public void setCreateOrderTime(String createOrderTime) {
        this.createOrderTime = createOrderTime;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public String getRefundFee() {
        return refundFee;
    }

    public void setRefundFee(String refundFee) {
        this.refundFee = refundFee;
    }

    public void setRefundRate(String refundRate) {
        this.refundRate = refundRate;
    }

    public String getRefundstatus() {
        return refundstatus;
    }

    public void setRefundstatus(String refundstatus) {
        this.refundstatus = refundstatus;
    }
}
