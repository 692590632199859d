/*
 * Carries no fields beyond its serial version id.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 免费会议室预订
 */
public class FreeMeeting implements Serializable {

    private static final long serialVersionUID = 1L;
}
