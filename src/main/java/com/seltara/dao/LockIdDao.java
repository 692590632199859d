/*
 * A plain pair of key and value strings with getters only; both stay null until filled.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 锁编号与会议室名称
 */
public class LockIdDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
