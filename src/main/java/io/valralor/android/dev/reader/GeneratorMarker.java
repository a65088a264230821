/*
 * Builds the HTML fragment for one page marker. A switch on the marker type picks the JavaScript
 * call to run on click, an optional background image, a small icon for hidden markers and a play
 * overlay for visible videos. The second half then assembles these into one absolutely positioned
 * div. Text placed inside quoted JavaScript arguments passes through jsString first. The result is
 * an empty string when no click action was set, which happens for live_ads and unknown types.
 */
package io.valralor.android.dev.reader;

import android.text.TextUtils;
import android.util.Log;

import io.valralor.android.dev.models.reader.EntityIssuePageMarker;

public class GeneratorMarker {
    private static final String TAG = "GenMarker";

    /**
     * pageNumber and position only end up in the output for gallery markers, where they are
     * written into the click call so the marker can be found again by page and list index.
     */
    public static String getHTMLmarker(int pageNumber, int position, EntityIssuePageMarker marker) {
        String markerHtml = "";
        // null means emit nothing at all; an empty string means emit the div without an onClick
        // handler, as html_box does.
        String click = null;
        String html = "";
        String markerSmallImg = null;
        String markerOverlay = null;
        String backgroundUrl = null;
        Boolean backgroundVisible = false;

        switch (marker.type) {
            case "video":
                click = "video('"+jsString(marker.service)+"','"+jsString(marker.embed)+"')";
                // A visible value of 0 shows only a small type icon; any other value fills the box
                // with the video thumbnail and puts a play overlay on top.
                if (marker.visible==0) {
                    markerSmallImg = "file:///android_asset/mark_i_video.png";
                } else {
                    backgroundUrl=marker.thumbnail;
                    markerOverlay = "file:///android_asset/play.png";
                }
                break;

            case "link":
                click = "url('"+jsString(marker.href)+"')";
                if (marker.visible==0) {
                    markerSmallImg = "file:///android_asset/mark_i_link.png";
                } else {
                    backgroundVisible = true;
                }
                break;

            case "e_mail":
                click = "email('"+jsString(marker.emailAddress)+"')";
                // Email markers never get an icon, whatever their visibility, and always get the
                // tinted background class.
                backgroundVisible = true;
                break;

            case "audio":
                click = "url('"+jsString(marker.fileUrl)+"')";
                if (marker.visible==0) {
                    markerSmallImg = "file:///android_asset/mark_i_audio.png";
                }
                break;

            case "gallery":
                // Numbers go in unquoted, e.g. gallery(3,1) for the second marker on page 3.
                click = "gallery(" + pageNumber + "," + position + ")";
                if (marker.visible==0) {
                    markerSmallImg = "file:///android_asset/mark_i_photo.png";
                } else {
                    try {
                        backgroundUrl = marker.thumbUrl;
                    } catch (Exception ex) {;}
                    backgroundVisible = true;
                }
                break;

            case "html_box":
                // The empty click keeps the div but leaves out onClick; the marker's own HTML is
                // appended raw, without escaping, right after the div.
                click = "";
                html = marker.html;
                break;

            case "banner":
                click = "url('"+jsString(marker.link)+"')";
                backgroundUrl = marker.imageUrl;
                break;

            case "live_ads":
                // Leaving click null here makes the method return an empty string.
                break;

            case "jump_to_page":
                backgroundVisible = true;
                click = "jumpToPage("+marker.pageNumber+")";
                break;

            default:
                // Unknown types also leave click null, so they produce no markup.
                Log.e(TAG, "Unknown marker type: " + marker.type);
                break;
        }

        if (click!=null) {
            int leftCenter = 0;
            int topCenter = 0;
            int max = 0;

            // The opening tag ends with "/>", and the images built below follow it before the
            // closing div.
            markerHtml = "<div ";

            if (!click.equals("")) {
                markerHtml += "onClick=\"WAI."+click+";\" ";
            }

            String markerClass = "class=\"marker";
            if (marker.visible == 1) {
                markerClass += " marker-visible";
            }
            if (backgroundVisible) {
                markerClass += " marker-background-visible";
            }
            markerClass += "\" ";
            markerHtml += markerClass;

            markerHtml += "style=\"left:" + marker.left + "px;top:" + marker.top + "px;width:" + marker.width + "px;height:" + marker.height + "px;\" />";

            if (backgroundUrl!=null) {
                markerHtml += "<img src=\"" + TextUtils.htmlEncode(backgroundUrl) + "\" style=\"top:0;left:0;width:100%;height:100%;\" />";
            }

            markerHtml += html;

            // Hidden-marker icons are offset from the marker's own position: hiddenIconLeft 120
            // with left 100 gives left:20px.
            if (marker.visible == 0 && markerSmallImg != null) {
                markerHtml += "<img class=\"markerImg\" src=\"" + markerSmallImg + "\" style=\"left:" + (marker.hiddenIconLeft - marker.left) + "px;top:" + (marker.hiddenIconTop - marker.top) + "px;width:" + marker.hiddenIconWidth + "px;height:" + marker.hiddenIconHeight + "px;\" />";
            } else {

                if (markerSmallImg!=null) {
                    markerHtml += "<img class=\"markerImg\" src=\"" + markerSmallImg + "\" style=\"left:" + marker.hiddenIconLeft + "px;top:" + marker.hiddenIconTop + "px;width:" + marker.hiddenIconWidth + "px;height:" + marker.hiddenIconHeight + "px;\" />";
                }

                // The overlay is a square with a side of two fifths of the marker height, centred
                // in the box. For width 300 and height 200, max is 40, giving an 80px square at
                // left 110 and top 60.
                if (markerOverlay!=null) {
                    leftCenter = Math.round((float) marker.width / 2);
                    topCenter = Math.round((float) marker.height / 2);
                    max = Math.round((float) marker.height / 5);
                    markerHtml += "<img class=\"markerOverlay\" src=\"" + markerOverlay + "\" style=\"left:" + (leftCenter-max) + "px;top:" + (topCenter-max) + "px;width:" + (2*max) + "px;height:" + (2*max) + "px;\" />";
                }
            }

            markerHtml += "</div>";
        }

        return markerHtml;
    }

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
