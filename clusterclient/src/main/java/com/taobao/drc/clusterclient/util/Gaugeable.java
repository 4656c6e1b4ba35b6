/*
 * Anything that can report a snapshot of named metric values.
 */
package com.taobao.drc.clusterclient.util;

import java.util.Map;

public interface Gaugeable {
    public Map<String, Object> getMetrics();
}
