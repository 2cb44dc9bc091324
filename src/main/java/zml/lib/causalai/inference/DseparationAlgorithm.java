package zml.lib.causalai.inference;

/**
 * Enumeration of Dseparation algorithms */
public enum DseparationAlgorithm {
  /**
   * DEFAULT is what CausalInference passes for front-door identification.
   */
  NAIVE, DEFAULT;
}
