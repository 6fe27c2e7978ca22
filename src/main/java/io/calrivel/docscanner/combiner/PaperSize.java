package io.calrivel.docscanner.combiner;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * A sheet size in millimetres.
 */
public class PaperSize implements Serializable {
    public String name;
    public float width;
    public float height;

    public PaperSize(String name, float width, float height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PaperSize)) {
            return false;
        }
        PaperSize other = (PaperSize) obj;
        return Objects.equals(name, other.name) && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, width, height);
    }

    @Override
    public String toString() {
        if (width <= 0 || height <= 0) {
            return name;
        }
        return String.format(Locale.US, "%s (%s x %s mm)", name, format(width), format(height));
    }

    private static String format(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }
}
