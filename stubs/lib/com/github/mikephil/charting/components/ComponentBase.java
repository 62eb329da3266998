// Stand-in for MPAndroidChart (not served by any registry here): only what BatteryPieChart uses.
package com.github.mikephil.charting.components;

/** A chart part that can be switched off. */
public abstract class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
