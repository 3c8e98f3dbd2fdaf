/*
 * A property read from a given receiver object through get, with a getter accessor and a
 * getDelegate lookup that also takes the receiver.
 */
package reflect.model;

import functions.Accessor;

public interface DelegatedProperty extends Member, Accessor {
    DelegatedGetter getGetter();

    Object get(Object obj);

    public interface DelegatedGetter extends Member.MemberAccessor, Accessor {
    }

    Object getDelegate(Object obj);
}
