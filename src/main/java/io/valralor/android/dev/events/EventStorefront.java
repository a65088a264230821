package io.valralor.android.dev.events;

/**
 * Otto event: reload the issue storefront (with ActMain's current filter).
 */
public class EventStorefront {
}
