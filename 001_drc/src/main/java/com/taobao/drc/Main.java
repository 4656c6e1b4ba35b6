package com.taobao.drc;

import com.taobao.drc.log.Log;

public class Main {

	/**
	 * One Log instance, shared by every call to main.
	 */
	private static Log ll = new Log();

	public static void main(final String[] args) {
        ll.setId(10);
        ll.setName("dddddd");
        ll.toString();
	}
}
