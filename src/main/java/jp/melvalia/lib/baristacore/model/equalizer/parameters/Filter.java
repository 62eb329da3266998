package jp.melvalia.lib.baristacore.model.equalizer.parameters;

/**
 * Filter type of a user EQ band; the ordinal is the value the device sends and takes.
 */
public enum Filter {
    BYPASS,
    LOW_PASS_1, HIGH_PASS_1, ALL_PASS_1, LOW_SHELF_1, HIGH_SHELF_1, TILT_1,
    LOW_PASS_2, HIGH_PASS_2, ALL_PASS_2, LOW_SHELF_2, HIGH_SHELF_2, TILT_2,
    PARAMETRIC_EQUALIZER
}
