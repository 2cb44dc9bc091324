/*
 * Enumerates four back-door method choices and fixes DEFAULT as the fallback.
 */
package zml.lib.causalai.inference;

public enum BackdoorMethods {

	DEFAULT,
	EXHAUSTIVE,
	MIN,
	MAX;

	protected static final BackdoorMethods BACKDOOR_DEFAULT = BackdoorMethods.DEFAULT;



}
