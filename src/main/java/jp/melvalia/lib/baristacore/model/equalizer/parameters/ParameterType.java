package jp.melvalia.lib.baristacore.model.equalizer.parameters;

/**
 * Kind of a band parameter; the ordinal is the parameter number sent in the GAIA EQ commands.
 */
public enum ParameterType {
    FILTER, FREQUENCY, GAIN, QUALITY
}
