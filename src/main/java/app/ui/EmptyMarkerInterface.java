/*
 * Declares no methods, so implementing it only marks a type.
 */
package app.ui;

public interface EmptyMarkerInterface {
}
