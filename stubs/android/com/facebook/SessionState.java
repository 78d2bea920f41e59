package com.facebook;

/**
 * Plain sign-in stand-in, not Facebook: the states of a Session.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
