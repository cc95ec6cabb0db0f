/*
 * An enum with two constants, OFFLINE and ONLINE, and no fields or behaviour.
 */
package com.lorlarix.bmm823.Util;

/**
 * Two modes only, so switches on this type must handle both.
 */
public enum PlayingMode {
		OFFLINE, ONLINE
	}
