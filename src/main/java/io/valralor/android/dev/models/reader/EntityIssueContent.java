package io.valralor.android.dev.models.reader;

/**
 * Entity Model for issue content (article) object.
 */

public class EntityIssueContent {
    public int articleID;
    public String articleName;
    public String articleImage;
}
