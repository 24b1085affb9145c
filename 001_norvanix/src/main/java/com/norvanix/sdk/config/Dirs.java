/*
 * Two enum constants, conf and bin, that name directory kinds.
 */
package com.norvanix.sdk.config;

public enum Dirs {
	conf,
	bin;
}
