/*
 * Enumerates two load states: a default state and a loading state.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum LoadState {
	DEFAULT,
	LOADING
}
