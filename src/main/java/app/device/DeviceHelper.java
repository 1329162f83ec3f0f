/*
 * Two stateless helpers over Android services: one reads DisplayMetrics from the context's
 * resources, and the other hands a URI to MediaPlayer and leaves the cleanup to its completion
 * listener.
 */
package app.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

public class DeviceHelper {

    /**
     * The screen as sent in the registration's Display field, e.g. "1080x1920 480dpi".
     */
    public static String getDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels + " " + metrics.densityDpi + "dpi";
    }

    /**
     * Plays the sound once; a sound that can't be played is logged.
     */
    public static void playSound(Context context, Uri sound) {
        try {
            // MediaPlayer.create returns null when the sound can't be prepared; the next call then
            // throws, and the catch below logs it.
            MediaPlayer player = MediaPlayer.create(context, sound);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " PLAY SOUND ERROR: ", e);
        }
    }
}
