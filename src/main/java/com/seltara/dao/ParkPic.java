/*
 * Serializable park-picture type that declares only its serial version and no fields.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 园区图片信息
 *
 */
public class ParkPic implements Serializable{
	private static final long serialVersionUID = 1L;
}
