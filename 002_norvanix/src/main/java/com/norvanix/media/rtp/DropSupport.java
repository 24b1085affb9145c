/*
 * Decides for each packet whether to drop it by comparing the current queue size with a limit that
 * adapts as packets arrive, and keeps running totals for a statistics report. shouldDrop is meant
 * to be called once per received packet. Each call updates the drop rate and moves the limit one
 * step toward the configured rate band, staying within the configured queue size bounds. The
 * bounds and rates are read from Config once, when the class loads.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.rtmp.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropSupport {

	private static Logger logger = LoggerFactory.getLogger("_com.norvanix.media.rtp.CallRecorder");

	private int receivedPackets;
	private int droppedPackets = 0;
	
	private float dropRate;
	
	private int queueLimitSum = 0;
	private int queueSizeSum = 0;
	
	/**
	 * Drop rates are percentages, because dropRate is scaled by 100, so the default band of 0.5 to
	 * 1 means half a percent to one percent.
	 */
	public static float minDropRate;
	public static float maxDropRate;

	/**
	 * The static block below always replaces these initial values, either with the configured
	 * value or with its default of 10 or 50.
	 */
	public static int minQueueSize = 2;
	public static int maxQueueSize = 20;

	protected int queueLimit;

	static {
		String prop = null;
		try {
			prop = Config.getInstance().getProperty("min_drop_rate");
			minDropRate = Float.parseFloat(prop);
		} catch (Exception e) {
			minDropRate = 0.5f;
		}
		try {
			prop = Config.getInstance().getProperty("max_drop_rate");
			maxDropRate = Float.parseFloat(prop);
		} catch (Exception e) {
			maxDropRate = 1f;
		}
		try {
			prop = Config.getInstance().getProperty("min_queue_size");
			minQueueSize = Integer.parseInt(prop);
		} catch (Exception e) {
			minQueueSize = 10;
		}
		try {
			prop = Config.getInstance().getProperty("max_queue_size");
			maxQueueSize = Integer.parseInt(prop);
		} catch (Exception e) {
			maxQueueSize = 50;
		}
	}

	/**
	 * Starts halfway between the bounds; with the defaults this is 10 + (50 - 10) / 2 = 30.
	 */
	public DropSupport() {
		queueLimit = minQueueSize + (maxQueueSize - minQueueSize) / 2;
	}

	public boolean shouldDrop(int queueSize) {
		boolean shouldDrop = false;
		receivedPackets++;
		if (queueSize >= queueLimit) {
			shouldDrop = true;
			droppedPackets++;
		}
		// Example: 1 drop in 50 packets gives 2.0, which is above the default max of 1, so the
		// limit rises by one. With no drops the rate is 0, below 0.5, so the limit falls by one.
		dropRate = (float) droppedPackets / receivedPackets * 100;
		if (dropRate > maxDropRate) {
			queueLimit++;
			queueLimit = Math.min(maxQueueSize, queueLimit);
		} else {
			if (dropRate < minDropRate) {
				queueLimit--;
				queueLimit = Math.max(minQueueSize, queueLimit);
			}
		}
		queueLimitSum += queueLimit;
		queueSizeSum += queueSize;
		logger.debug(" dropRate: " + dropRate + " queueLimit: " + queueLimit + " queueSize:" + queueSize + " dropPackets: " + droppedPackets + " receivedPackets: " + receivedPackets);
		return shouldDrop;
	}

	/**
	 * The means use integer division and are truncated; the zero check keeps them from dividing by
	 * zero.
	 */
	String getStatistics() {
		if (receivedPackets == 0) {
			return "no packets";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("DropSupport stat\n");
		sb.append("--ReceivedPackets: " + receivedPackets + "\n");
		sb.append("--DropPackets: " + droppedPackets + "\n");
		sb.append("--DropRate: " + dropRate + "\n");
		sb.append("--QueueSize mean: " + queueSizeSum / receivedPackets + "\n");
		sb.append("--QueueLimit mean: " + queueLimitSum / receivedPackets + "\n");
		return sb.toString();
	}

}
