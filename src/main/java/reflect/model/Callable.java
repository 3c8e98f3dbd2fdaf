/*
 * Describes a callable member: its parameters, return type, type parameters, visibility and
 * modifier flags. It can be invoked with positional arguments through call or with a map through
 * callBy.
 */
package reflect.model;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
    List getParameters();

    TypeRef getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();

    Object call(Object... objArr);

    Object callBy(Map map);
}
