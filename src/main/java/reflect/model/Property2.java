/*
 * Extends the delegated property model with a setter.
 */
package reflect.model;

import functions.Invocable;

public interface Property2 extends DelegatedProperty, Member {
    Setter getSetter();

    public interface Setter extends Assignable, Invocable {
    }
}
