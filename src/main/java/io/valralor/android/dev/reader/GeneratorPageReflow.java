/*
 * Wraps a reflowable page's own head and body markup in a complete HTML document. The shared head
 * comes before the page head, the start and end fragments surround the page body, and color
 * becomes the body's class. A null bodyStart or bodyEnd counts as empty.
 */
package io.valralor.android.dev.reader;

import io.valralor.android.dev.models.reader.EntityIssuePage;
import io.valralor.android.dev.models.reader.EntityIssuePageMarker;

import java.util.ArrayList;

public class GeneratorPageReflow {
    private static final String TAG = "GenPageReflow";

    public static String getHTML(int pageNumber, String commonHead, String bodyStart, String bodyEnd, EntityIssuePage page, String color) {
        String html="";

        if (bodyStart==null) bodyStart = "";
        if (bodyEnd==null) bodyEnd = "";

        html = "<!DOCTYPE html><head>"+commonHead+page.head+"</head><body class=\""+color+"\">"+bodyStart+page.body+bodyEnd+"</body></html>";

        return html;
    }

    /**
     * Concatenates each marker's fragment in list order, passing its index as position; a null
     * list yields an empty string.
     */
    private static String getAllMarkersHtml(int pageNumber, ArrayList<EntityIssuePageMarker> markers) {
        String html="";

        if (markers!=null) {
            int markersCnt = markers.size();

            for (int i = 0; i <= markersCnt - 1; i++) {
                EntityIssuePageMarker marker = markers.get(i);
                html += GeneratorMarker.getHTMLmarker(pageNumber,i,marker);
            }
        }

        return html;
    }
}
