// Stand-in for compat.PipParamsFactory, written from the app's callers (ProfVideoCallActivity): a
// new builder of picture-in-picture parameters.
package compat;

import android.app.PictureInPictureParams;

public final class PipParamsFactory {
    private PipParamsFactory() {
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
