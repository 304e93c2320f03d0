/*
 * Where a feature code comes from: system, base or custom definition.
 */
package ir.melvizo.pline.enums;

public enum FeatureCodeSource {
    SYSTEM, BASE, CUSTOM
}
