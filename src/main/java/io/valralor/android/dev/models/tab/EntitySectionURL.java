package io.valralor.android.dev.models.tab;

/**
 * Entity Model for tab section of type webview: the page to load and the CSS to inject.
 */

public class EntitySectionURL {
    public String url;
    public String css;
}
