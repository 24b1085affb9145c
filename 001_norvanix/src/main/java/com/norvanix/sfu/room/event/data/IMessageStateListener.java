/*
 * Callback with a single onReady method that takes no arguments and returns nothing.
 */
package com.norvanix.sfu.room.event.data;

public interface IMessageStateListener {
	void onReady();
}
