package io.valralor.android.dev.models.strorefront;

/**
 * Entity Model for web storefront object.
 */

public class EntityWebStorefront {
    public String html;
}
