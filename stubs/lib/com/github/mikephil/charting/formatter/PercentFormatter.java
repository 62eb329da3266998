// Stand-in for MPAndroidChart (not served by any registry here): only what BatteryPieChart uses.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/** Shows a value as a percentage with one decimal, e.g. "72.0 %". */
public class PercentFormatter extends ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.getDefault(), "%.1f %%", value);
    }
}
