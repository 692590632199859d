package com.cynerix.edoor;

/**
 * A Bluetooth callback event: its type (Connected, Disconnected, Discovered, Read, Wrote) and data.
 */
class Event<T> {

    private final String type;
    private final Object[] data;

    Event(String type, Object... data) {
        this.type = type;
        this.data = data;
    }

    String getType() {
        return type;
    }

    Object[] getData() {
        return data;
    }
}
