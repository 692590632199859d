package com.seltara.dao;

/**
 * 预订日期（mouth 为汉字月份，如 "三"；week 如 "周三"）
 */
public class DateDao {

    public String year;
    public String mouth;
    public String day;
    public String week;
}
