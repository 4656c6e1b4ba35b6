/*
 * Three lifecycle phases reported for a consumer: starting, running, stopping.
 */
package com.taobao.drc.clusterclient;

public enum ConsumerState {
    STARTING, RUNNING, STOPPING
}
