/*
 * Names the playlist manager's states, from in-progress steps through results to cancellations and
 * errors, stored and broadcast by constant name.
 */
package com.caldarix.syakir.hosting_web;

/**
 * The state of the playlist manager's last operation. It is persisted by name in the manager's
 * shared preferences and sent by name in its broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	SAVED,
	EXPANDED,
	// The saved playlist was loaded and is recent enough
	FRESH,
	// The saved playlist is older than the maximum age
	STALE,
	// There is no saved playlist file
	NOT_FOUND,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING
}
