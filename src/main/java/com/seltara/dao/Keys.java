/*
 * One door-lock key: its id, the lock it belongs to, a display name, a validity window given as
 * two time strings, and the key itself as hex text.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 门禁钥匙
 */
public class Keys implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String lockId;
    private String name;
    private String effectiveTime;
    private String expireTime;
    /**
     * Kept as text; this class neither parses nor checks it.
     */
    private String hexKey;

    public int getId() {
        return id;
    }

    public String getLockId() {
        return lockId;
    }

    public String getName() {
        return name;
    }

    public String getEffectiveTime() {
        return effectiveTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getHexKey() {
        return hexKey;
    }
}
