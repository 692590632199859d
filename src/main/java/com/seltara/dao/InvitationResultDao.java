/*
 * One entry of the invitation history: the invitation id, its pass link, the visit time, the
 * visitor's name and mobile number, and an integer state, all read-only.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 邀请记录
 */
public class InvitationResultDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String url;
    private String visiteTime;
    private String visitorName;
    private String visitorMobile;
    /**
     * An int whose codes are not defined here; an absent value reads as 0.
     */
    private int state;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getVisiteTime() {
        return visiteTime;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getVisitorMobile() {
        return visitorMobile;
    }

    public int getState() {
        return state;
    }
}
