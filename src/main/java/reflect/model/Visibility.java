/*
 * Lists four visibility levels; entries holds them in declaration order, built once from values().
 */
package reflect.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
