/*
 * Lists the phases of loading, expanding and saving a playlist, each with its running state and
 * its outcome states.
 */
package com.elvavex.iwanfals;

/**
 * State of a playlist manager. The managers store it by name() in their shared preferences and
 * send it in their broadcasts, and readers parse it back with valueOf, so a constant must never be
 * renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
