// Stand-in for Glide's ObjectKey signature (shrunk name g.b); a cache key made of a long.
package com.bumptech.glide.g;

public class b {
    private final long value;

    public b(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof b && ((b) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
