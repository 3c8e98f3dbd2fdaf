package reflect.model;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    /**
     * Built once from values(), so it follows declaration order; reordering constants changes
     * entries and ordinals.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
