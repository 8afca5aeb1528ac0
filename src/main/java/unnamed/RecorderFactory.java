/*
 * Creates a MediaRecorder through the constructor that takes a Context.
 */
package unnamed;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class RecorderFactory {
    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
