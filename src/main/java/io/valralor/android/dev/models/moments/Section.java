package io.valralor.android.dev.models.moments;

/**
 * Entity Model for moment section item object.
 */

public class Section {
    /**
     * Plain public fields with no checks, so any of them may be null.
     */
    public String title;
    public String type;
    public String categoryId;
}
