package io.valralor.android.dev.models.tab;

/**
 * Entity Model for tab section object.
 */

public class EntitySection {
    /**
     * Title and raw HTML body of one tab section.
     */
    public String title;
    public String html;
}
