package com.parse;

/**
 * Clears Parse's static state, so that each new Application may initialise it again.
 */
public class ParseReset {
	public static void reset() {
		ParsePlugins.reset();
		ParseCorePlugins.getInstance().reset();
		Parse.eventuallyQueue = null;
	}
}
