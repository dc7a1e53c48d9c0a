package app.credential;

/**
 * A dfault credential template that was not type-specific.
 */
public class StringNaiTemplate extends NaiTemplate {
    /**
     * The stored format is normalized, and a null format becomes empty.
     */
    public StringNaiTemplate(String naiFormat) {
        this.naiFormat = normalizeToNaiFormat(naiFormat);
    }
}
