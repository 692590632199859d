/*
 * One booked span of a room as two strings: the start in milliseconds and the length in minutes.
 * The end is therefore begin + duration × 60000, so a 30-minute slot adds 1,800,000 ms.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 会议室已预订时段（beginTime 毫秒，duration 分钟）
 */
public class Ordertime implements Serializable {

    private static final long serialVersionUID = 1L;

    private String beginTime;
    private String duration;

    public String getBeginTime() {
        return beginTime;
    }

    public String getDuration() {
        return duration;
    }
}
