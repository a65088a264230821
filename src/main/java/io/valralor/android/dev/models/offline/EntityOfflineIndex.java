package io.valralor.android.dev.models.offline;

import java.util.ArrayList;

/**
 * Entity Model for offline index object.
 */

public class EntityOfflineIndex {
    public ArrayList<EntityOfflineIndexIssue> issues;
}
