// Stand-in for MPAndroidChart (not served by any registry here): only what BatteryPieChart uses.
package com.github.mikephil.charting.formatter;

/** Turns a slice value into its label text. */
public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
