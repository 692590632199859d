/*
 * Serializable news-detail type that declares only its serial version and no fields.
 */
package com.seltara.dao;

import java.io.Serializable;

public class NewsDetail implements Serializable {
	private static final long serialVersionUID = 1L;
}
