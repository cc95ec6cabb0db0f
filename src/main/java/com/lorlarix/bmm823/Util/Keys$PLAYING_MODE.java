package com.lorlarix.bmm823.Util;

/**
 * Two modes only, so switches on this type must handle both.
 */
public enum Keys$PLAYING_MODE {
		OFFLINE, ONLINE
	}
