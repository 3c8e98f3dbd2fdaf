/*
 * Adds function modifier flags to Callable and declares isSuspend again with the same signature.
 */
package reflect.model;

import base.Annotatable;

public interface Function2 extends Callable, Annotatable {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override // reflect.model.Callable
    boolean isSuspend();
}
