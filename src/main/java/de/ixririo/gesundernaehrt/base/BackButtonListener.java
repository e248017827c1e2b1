/*
 * Callback for a back press; BaseActivity implements it and can hand presses to another listener.
 */
package de.ixririo.gesundernaehrt.base;

public interface BackButtonListener {
    public void backButtonPressed();
}
