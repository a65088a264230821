package io.valralor.android.dev.models.reader;

import java.util.ArrayList;

/**
 * Entity Model for issue gallery object.
 */

public class EntityIssueGalleries {
    public int id;
    public ArrayList<EntityIssuePageMarkersGalleryImage> images;
}
