/*
 * Selects how getSignificance turns a dependence value into a p-value.
 */
package zml.lib.causalai.conditionalindependence;

public enum Significance {
    ANALYTIC,
    FIXED_THRESHOLD,
}
