/*
 * Package-private enumeration of three states: ready, running and paused.
 */
package com.weldevex.shoppingscout.utils;

enum AnimateState {
	asReady,
	asRunning,
	asPause,
}
