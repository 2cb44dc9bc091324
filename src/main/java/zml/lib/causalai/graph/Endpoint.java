/*
 * Mark at one end of an Edge; declaration order sets Edge.compareTo ordering.
 */
package zml.lib.causalai.graph;

public enum Endpoint {
    TAIL, ARROW, CIRCLE
}
