/*
 * Wraps the list of door keys; keyList has no initialiser, so it is null until filled.
 */
package com.seltara.dao;

import java.io.Serializable;
import java.util.List;

/**
 * 钥匙列表
 */
public class DoorKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Keys> keyList;

    public List<Keys> getKeyList() {
        return keyList;
    }
}
