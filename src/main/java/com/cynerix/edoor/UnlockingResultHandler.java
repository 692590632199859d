package com.cynerix.edoor;

import java.util.List;

/**
 * The unlocking result (the device reply, "ERR" or "FATAL") and the log lines.
 */
public interface UnlockingResultHandler {

    void handle(String result, List<String> logs);
}
