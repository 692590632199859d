/*
 * Outcome of scanning a visitor pass: the inviter, the visitor's name, the visit time as text, and
 * two integer flags, isAvailable and state, which this class does not interpret.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 扫描通行证的结果
 */
public class InvitationDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inviter;
    private String visitorName;
    private String visiteTime;
    /**
     * An int, so a value missing from the source reads as 0.
     */
    private int isAvailable;
    private int state;

    public String getInviter() {
        return inviter;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisiteTime() {
        return visiteTime;
    }

    public int getIsAvailable() {
        return isAvailable;
    }

    public int getState() {
        return state;
    }
}
