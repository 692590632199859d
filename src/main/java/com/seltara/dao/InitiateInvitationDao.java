/*
 * A newly created invitation: an id, the pass link and the visit time, set together through the
 * three-argument constructor.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 新发起的邀请（url 为通行证链接）
 */
public class InitiateInvitationDao implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the three-argument constructor; it has no getter.
     */
    private int id;
    private String url;
    private String visitTime;

    /**
     * Leaves every field at its default: id 0, url and visitTime null.
     */
    public InitiateInvitationDao() {
    }

    public InitiateInvitationDao(int id, String url, String visitTime) {
        this.id = id;
        this.url = url;
        this.visitTime = visitTime;
    }

    public String getUrl() {
        return url;
    }

    public String getVisitTime() {
        return visitTime;
    }
}
