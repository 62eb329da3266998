package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

/**
 * Equalizer parameter for Gain.
 * class Gain signifies the Gain and is derived from Parameter. It provides support for the formatted string of the Gain if the value of hasValue in Parameter is true.
 * 
 *
 */
public class Gain extends Parameter {
    
    public Gain() {
        super(ParameterType.GAIN);
    }

    /**
     * DecimalFormat isn't thread-safe, so each instance keeps its own formatter.
     */
    private final DecimalFormat formatter = new DecimalFormat();

    @Override
    public int getFactor() {
        return 60;
    }

    @Override
    String formatValue(double n) {
        if (hasValue) {
            // At most one decimal, using the default locale, e.g. 3.14 gives "3.1 dB".
            formatter.setMaximumFractionDigits(1);
            return formatter.format(n) + " dB";
        } else {
            return "- dB";
        }
    }
    
}
