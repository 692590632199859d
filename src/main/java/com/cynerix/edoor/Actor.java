package com.cynerix.edoor;

/**
 * One step of the unlocking flow: handles the events that reach it.
 */
interface Actor {

    void handle(Event event);
}
