/*
 * Holds EventParams, the ordered string map that callers hand to EventLogger.logAppEvent as an
 * event's parameters.
 */
package base.common.event;

import java.util.LinkedHashMap;

public class EventParamsHolder {

    /**
     * An event's parameters in insertion order; toString prints them as {key=value, ...}.
     */
    public static class EventParams extends LinkedHashMap<String, String> {
    }
}
