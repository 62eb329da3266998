package jp.melvalia.lib.baristacore.model.equalizer.parameters;

/**
 * One equalizer parameter: its raw device value is the displayed value times {@link #getFactor()}.
 */
public abstract class Parameter {
    final ParameterType type;
    /** False until a value has been read from the device. */
    boolean hasValue = false;

    Parameter(ParameterType type) {
        this.type = type;
    }

    public abstract int getFactor();

    abstract String formatValue(double value);
}
