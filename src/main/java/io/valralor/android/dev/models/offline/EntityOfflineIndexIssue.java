package io.valralor.android.dev.models.offline;

/**
 * Entity Model for offline index issue object.
 */

public class EntityOfflineIndexIssue {
    public long id;
    public String name;
    public String label;
    public String releaseDate;
    public String cover;
}
