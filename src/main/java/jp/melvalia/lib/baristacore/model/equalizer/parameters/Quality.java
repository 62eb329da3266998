package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

/**
 * Equalizer parameter for Q.<br>
 * <p>
 * class Quality signifies the Q factor and is derived from Parameter.
 * It provides support for the formatted string of the Q value if the value of hasValue in Parameter is true.
 * </p>
 * 
 *
 */
public class Quality extends Parameter {
    
    public Quality() {
        super(ParameterType.QUALITY);
    }

    private final DecimalFormat formatter = new DecimalFormat();

    @Override
    public int getFactor() {
        return 4096;
    }

    @Override
    String formatValue(double n) {
        if (hasValue) {
            // At most two decimals, e.g. 0.7071 gives "0.71".
            formatter.setMaximumFractionDigits(2);
            return formatter.format(n);
        } else {
            // Without a value the placeholder has no unit, unlike the gain classes.
            return "-";
        }
    }
}
