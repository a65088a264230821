package io.valralor.android.dev.models.reader;

import java.util.ArrayList;

/**
 * Entity Model for issue page object.
 */

public class EntityIssuePage {
    public int pageNumber;
    public int articleID;
    public long ordWordStart;
    public long ordWordEnd;
    public String fileUrl;
    public String thumbUrl;
    public int isAd;
    public String adLink;
    /**
     * Reflow pages: page head and body HTML.
     */
    public String head;
    public String body;
    public ArrayList<EntityIssuePageMarker> markers;
    /**
     * Filled by the reader: index of the page's article and page within the article.
     */
    public int articlePosition;
    public int articlePage;
}
