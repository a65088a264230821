package io.valralor.android.dev.models.strorefront;

/**
 * Entity Model for storefront filter object. filter is the JSON posted to getStorefront.
 */

public class EntityFilterItem {
    public String title;
    public String filter;
}
