package io.valralor.android.dev.models.strorefront;

import java.util.ArrayList;

/**
 * Entity Model for storefront object.
 */

public class EntityStorefront {
    public int multiIssue;
    public Header storefrontHeader;
    public ArrayList<EntityStorefrontIssue> issues;

    /**
     * Entity Model for storefront header image object.
     */
    public static class Header {
        public String headerType;
        public String src;
        public String href;
        public int magazineIssueUDID;
    }
}
