package io.valralor.android.dev.models.moments;

import java.util.ArrayList;

/**
 * Entity Model for moment section object.
 */

public class Sections {
    /**
     * Holds the sections in list order; the list itself may be empty.
     */
    public ArrayList<Section> items;
}
