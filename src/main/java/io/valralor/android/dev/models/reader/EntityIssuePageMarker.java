/*
 * Holds one marker placed on an issue page: its visible box, its hidden-icon box, and link, media
 * and content fields.
 */
package io.valralor.android.dev.models.reader;

import java.util.ArrayList;

/**
 * Entity Model for page marker object.
 */

public class EntityIssuePageMarker {
    public String type;
    public int visible;
    public int left;
    public int top;
    public int width;
    public int height;
    public int hiddenIconLeft;
    public int hiddenIconTop;
    public int hiddenIconWidth;
    public int hiddenIconHeight;
    public String service;
    public String embed;
    public String thumbnail;
    public String href;
    public String emailAddress;
    public String fileUrl;
    public String thumbUrl;
    public String html;
    public String link;
    public String imageUrl;
    public int pageNumber;
    /**
     * Same element type that ActGallery reads from its "images" extra.
     */
    public ArrayList<EntityIssuePageMarkersGalleryImage> images;
}
