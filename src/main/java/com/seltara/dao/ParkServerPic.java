/*
 * Serializable park-service picture type that declares only its serial version and no fields.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 园区服务图片列表
 * <p>ClassName:ParkServerPic<br/>
 *
 */
public class ParkServerPic implements Serializable{
	private static final long serialVersionUID = 1L;
}
