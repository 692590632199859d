/*
 * Callback that receives the index of a selected item.
 */
package com.seltara.view;

/**
 * listener接口
 */
public interface OnItemSelectedListener {

	public void onItemSelected(int index);
}
