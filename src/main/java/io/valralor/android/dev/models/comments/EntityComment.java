package io.valralor.android.dev.models.comments;

/**
 * Entity Model for article comment object.
 */

public class EntityComment {
    public long id;
    public String author;
    public String text;
    public String date;
}
