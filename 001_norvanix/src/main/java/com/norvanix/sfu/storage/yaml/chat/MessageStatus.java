package com.norvanix.sfu.storage.yaml.chat;

/**
 * Instant message status enum
 */
public enum MessageStatus {
	/**
	 * calculateState treats READ as also delivered.
	 */
	PENDING,
	DELIVERED,
	READ;
}
