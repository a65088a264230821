/*
 * Builds the HTML for a fixed-layout page: the page image at the given size, two half-width tap
 * zones, and every marker from GeneratorMarker on top. With offline support on and a downloaded
 * copy present, the page and thumbnail URLs are first rewritten to that local file. The thumbnail
 * loads first, and its onload reveals the markers; the full image's onload then hides the
 * thumbnail. For ad pages both tap zones call WAI.url with the ad link.
 */
package io.valralor.android.dev.reader;

import android.text.TextUtils;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.reader.EntityIssuePage;
import io.valralor.android.dev.models.reader.EntityIssuePageMarker;
import io.valralor.android.dev.offline.OfflineWorker;

import java.io.File;
import java.util.ArrayList;

public class GeneratorPageReplica {
    private static final String TAG = "GenPageReplica";

    public static String getHTML(long issueID, int pageNumber, EntityIssuePage page, int width, int height) {

        // Replace file paths if offline
        if (App.offlineSupport) {
            // Downloaded files sit in a folder named i_ plus the issue id under the app's files
            // directory, each named by OfflineWorker.stringToHash of its remote URL.
            File rootDir = new File(App.getContext().getFilesDir(), "i_"+issueID);
            File theFile;
            theFile = new File(rootDir,OfflineWorker.stringToHash(page.fileUrl));
            if (theFile.exists()) {
                // This changes the passed page object, so later calls see the local path. Both
                // image tags then load the same file.
                page.fileUrl="file://"+theFile.getAbsolutePath();
                page.thumbUrl = page.fileUrl;
            }
        }

        // #c1 covers the left half and #c2 the right half, e.g. 512px each for width 1024.
        int halfWidth = width/2;

        // The viewport fixes the layout width to the page width. The .marker rule starts hidden,
        // so no marker shows before the thumbnail has loaded.
        String html = "<html><head><meta name=\"viewport\" content=\"width=" + width + "\" />" +
                "<style>" +
                    "body{" +
                        "width:"+width+"px;" +
                        "height:"+height+";" +
                        "margin:0;padding:0;" +
                        "background-color:#666666;" +
                    "}" +
                    ".pageImg{" +
                        "position:absolute;" +
                        "left:0;" +
                        "top:0;" +
                        "width:"+width+"px;" +
                        "height:"+height+"px;" +
                    "}" +
                    ".marker{" +
                        "position:absolute;visibility:hidden;" +
                    "}" +
                    ".marker-background-visible{" +
                        "background:rgba(226,226,226,0.3);" +
                    "}" +
                    ".markerImg {" +
                        "position:absolute;" +
                    "}" +
                    ".markerOverlay {" +
                        "position:absolute;" +
                    "}" +
                    "#c1{" +
                        "position:absolute;" +
                        "top:0px;" +
                        "left:0;" +
                        "width:"+halfWidth+"px;" +
                        "height:"+height+"px;" +
                    "}" +
                    "#c2{" +
                        "position:absolute;" +
                        "top:0px;" +
                        "left:"+halfWidth+";" +
                        "width:"+halfWidth+"px;" +
                        "height:"+height+"px;" +
                    "} " +
                "</style>" +
                "</head><body>" +
                    "<div id='page'>" +
                        "<img src=\"" + TextUtils.htmlEncode(String.valueOf(page.thumbUrl)) + "\" class=\"pageImg\" "+"id=\"pageThumb\" onload=\"thumbLoaded();\"/>" +
                        "<img src=\"" + TextUtils.htmlEncode(String.valueOf(page.fileUrl)) + "\" class=\"pageImg\" onload=\"imageLoaded();\"/>";

        // Only isAd equal to 1 makes the zones clickable; the ad link is escaped because it sits
        // inside a quoted JavaScript argument.
        if (page.isAd==1) {
            String adClick = "WAI.url('"+jsString(page.adLink)+"')";
            html += "<div id='c1' onClick=\""+adClick+"\"></div>";
            html += "<div id='c2' onClick=\""+adClick+"\"></div>";
        } else {
            html += "<div id='c1'></div>";
            html += "<div id='c2'></div>";
        }

        // Markers come after the tap zones in the document, so as positioned elements without
        // z-index they stack above them and take the taps.
        html += getAllMarkersHtml(pageNumber, page.markers);

        // thumbLoaded scans every stylesheet for the rule whose selector is exactly ".marker" and
        // sets it visible, showing all markers at once. imageLoaded hides the thumbnail once the
        // full image has arrived.
        html += "</div>" +
                    "<script>" +
                        "function imageLoaded() {" +
                        "   document.getElementById('pageThumb').style.visibility = 'hidden';" +
                        "};" +
                        "function thumbLoaded() {" +
                        "   var ss = document.styleSheets;" +
                        "   for (var i=0; i<ss.length; i++) {" +
                        "       var rules = ss[i].cssRules || ss[i].rules;" +
                        "       for (var j=0; j<rules.length; j++) {" +
                        "           if (rules[j].selectorText === \".marker\") {" +
                        "               rules[j].style.visibility = \"visible\";" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "};" +
                    "</script>" +
                "</body></html>";

        return html;
    }

    /**
     * Same loop as in GeneratorPageReflow: list order, index as position, and an empty string for
     * a null list.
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

    /**
     * Escapes the same characters as GeneratorMarker's copy, so ad links and marker arguments are
     * quoted alike.
     */
    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
