/*
 * Clock abstraction in milliseconds; SYSTEM reads System.currentTimeMillis.
 */
package com.taobao.drc.clusterclient.util;

public interface Time {
    long millis();

    Time SYSTEM = new Time() {
        @Override
        public long millis() {
            return System.currentTimeMillis();
        }
    };
}
