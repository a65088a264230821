/*
 * Carries a reader web page's title, web URL, HTML body and the galleries it references, as plain
 * public fields.
 */
package io.valralor.android.dev.models.readerWebPage;

import io.valralor.android.dev.models.reader.EntityIssueGalleries;

import java.util.ArrayList;

/**
 * Entity Model for issue webPage object.
 */

public class EntityReaderWebPage {
    public String title;
    public String webUrl;
    public String html;
    public ArrayList<EntityIssueGalleries> galleries;
}
