/*
 * Wraps a list so WheelView can ask for its size and for items by index; the list is held by
 * reference, not copied.
 */
package com.seltara.view;

import java.util.List;

/**
 * WheelView的列表适配器，显示每项的toString()
 */
public class ArrayWheelAdapter<T> {

    private List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    /** length：调用方传入的最大长度，不使用 */
    public ArrayWheelAdapter(List<T> items, int length) {
        this(items);
    }

    public int getItemsCount() {
        // A null list counts as empty; getItem expects an index from 0 to count minus one.
        return items == null ? 0 : items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
