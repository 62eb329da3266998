// Stand-in for MPAndroidChart (not served by any registry here): only what BatteryPieChart uses.
package com.github.mikephil.charting.components;

/** The chart's legend; this stand-in draws none, so only the switch is kept. */
public class Legend extends ComponentBase {
}
