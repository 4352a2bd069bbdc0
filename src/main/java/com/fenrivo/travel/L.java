/*
 * Static logging helpers over SLF4J: each call gets a logger named after the tag object's runtime
 * class and logs at debug, error or info level, attaching the throwable only when one is given.
 * Debug output is gated by a compile-time flag, and the two-argument forms pass a null throwable.
 */
package com.fenrivo.travel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L {
	public static final boolean SHOW_DEBUG_MESSAGES = true;

	public static void d(Object tag, String msg, Throwable e) {
		if (SHOW_DEBUG_MESSAGES) {
			// A null tag throws NullPointerException here, and an anonymous class used as tag logs
			// under that anonymous class.
			Logger l = LoggerFactory.getLogger(tag.getClass());
			if (e != null) {
				l.debug(msg, e);
			} else {
				l.debug(msg);
			}
		}
	}

	public static void d(Object tag, String msg) {
		d(tag, msg, null);
	}

	public static void error(Object tag, String msg, Throwable e) {
		Logger l = LoggerFactory.getLogger(tag.getClass());
		if (e != null) {
			l.error(msg, e);
		} else {
			l.error(msg);
		}
	}

	public static void error(Object tag, String msg) {
		error(tag, msg, null);
	}

	public static void info(Object tag, String msg, Throwable e) {
		Logger l = LoggerFactory.getLogger(tag.getClass());
		if (e != null) {
			l.info(msg, e);
		} else {
			l.info(msg);
		}
	}

	public static void info(Object tag, String msg) {
		info(tag, msg, null);
	}
}
