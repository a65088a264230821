/*
 * Data holder for one storefront issue: id, title and number, retailer, price and currency,
 * release date and front page URL.
 */
package io.valralor.android.dev.models.strorefront;

/**
 * Entity Model for storefront issue object.
 */

public class EntityStorefrontIssue {
    public int magazineIssueUDID;
    public int appVersion;
    public int isBook;
    public boolean canDownload;
    public boolean hasTeaser;
    public String magazineTitle;
    public String magazineIssueNumber;
    public String retailer;
    public String releaseDate;
    public String frontPageURL;
    public String price;
    public String currency;
}
