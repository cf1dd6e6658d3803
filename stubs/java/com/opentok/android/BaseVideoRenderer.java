// Stand-in for the OpenTok Android SDK's BaseVideoRenderer (com.opentok.android), written from
// the app's callers: only the style keys and values passed to setStyle.
package com.opentok.android;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
}
