package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

/**
 * Equalizer parameter for Master Gain.
 * <p>
 * class MasterGain signifies the Master Gain and is derived from Parameter.
 * It provides support for the formatted string of the Gain if the value of hasValue in Parameter is true.
 * </p>
 * 
 *
 */
public class MasterGain extends Parameter {
    
    public MasterGain() {
        // Unlike Gain, no ParameterType is given, so the type is null.
        super(null);
    }

    private final DecimalFormat formatter = new DecimalFormat();

    @Override
    public int getFactor() {
        return 60;
    }

    @Override
    String formatValue(double n) {
        if (hasValue) {
            // At most one decimal, e.g. -2.46 gives "-2.5 dB"; without a value n is ignored.
            formatter.setMaximumFractionDigits(1);
            return formatter.format(n) + " dB";
        } else {
            return "- dB";
        }
    }
}
