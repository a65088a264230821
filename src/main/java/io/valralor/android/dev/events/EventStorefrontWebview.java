package io.valralor.android.dev.events;

/**
 * Otto event: reload the web storefront.
 */
public class EventStorefrontWebview {
}
