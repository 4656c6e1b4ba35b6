/*
 * Populates a shared static Log with an id and name, then calls toString.
 */
package com.taobao.drc;

import com.taobao.drc.log.Log;

public class Main {

	private static Log log = new Log();

	public static void main(final String[] args) {
        log.setId(10);
        log.setName("dddddd");
        log.toString();
	}
}
