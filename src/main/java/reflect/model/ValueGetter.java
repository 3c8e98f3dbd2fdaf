/*
 * A named member whose value is read by get with no arguments.
 */
package reflect.model;

import functions.Nameable;

public interface ValueGetter extends Member, Nameable {
    Object get();
}
