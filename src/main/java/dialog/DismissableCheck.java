/*
 * Single-method contract reporting whether the implementer may be dismissed now.
 */
package dialog;

public interface DismissableCheck {

  boolean isDismissable();
}
