/*
 * Wraps a source name so it can serve as a map or set key: two keys are equal exactly when their
 * names are equal, two null names included, and hashCode follows the same name.
 */
package com.transsion.jsonMapping.bean;

import java.util.Objects;

/** A configured source, by name. */
public class SourceKey {
    private final String source;

    public SourceKey(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceKey && Objects.equals(source, ((SourceKey) o).source);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(source);
    }

    @Override
    public String toString() {
        // Returns the bare name, which may be null.
        return source;
    }
}
