/*
 * Carries no fields beyond its serial version id.
 */
package com.seltara.dao;

import java.io.Serializable;

/**
 * 订单列表项
 */
public class SelectOrderList implements Serializable {

    private static final long serialVersionUID = 1L;
}
