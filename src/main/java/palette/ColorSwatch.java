package palette;

/** A colour found in a picture. */
public class ColorSwatch {
    private final int rgb;

    public ColorSwatch(int rgb) {
        this.rgb = rgb;
    }

    /** The opaque colour; -1 (opaque white) stands for none. */
    public int getRgb() {
        return rgb;
    }
}
