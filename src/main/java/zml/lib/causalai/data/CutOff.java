/*
 * Enumerates three cut-off choices as bare constants with no fields or behaviour.
 */
package zml.lib.causalai.data;

public enum CutOff {
	TWO_TAU_MAX, MAX_LAG, MAX_LAG_OR_TAU_MAX
}
