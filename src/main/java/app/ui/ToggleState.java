/*
 * Three-valued toggle state: ON, OFF or HALF.
 */
package app.ui;

public enum ToggleState {
    ON,
    OFF,
    HALF
}
