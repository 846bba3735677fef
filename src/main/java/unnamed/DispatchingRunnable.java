/*
 * One Runnable class picks its job by id. A 5 holds an Intent; when collectSharedFiles returns
 * paths, it queues a 4 holding that list through runOnUiThread. The channel call therefore always
 * happens on the main thread. A 4 holds the path list itself as arg.
 */
package unnamed;

import com.dordelia.dordelia_share.MainActivity;

// Numbered runnables: 4 sends newly copied paths to the Dart side, 5 copies an intent's shared files.
public final class DispatchingRunnable implements Runnable {
    public final int id;
    public final MainActivity activity;
    public final Object arg;

    public DispatchingRunnable(int id, MainActivity activity, Object arg) {
        this.id = id;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (id) {
            case 4:
                // While shareChannel is null the paths are not sent, and nothing here retries
                // them.
                if (activity.shareChannel != null) {
                    activity.shareChannel.invokeMethod("sharedFiles", arg, null);
                }
                break;
            case 5:
                java.util.List paths = activity.collectSharedFiles((android.content.Intent) arg);
                // An empty result posts nothing, so the Dart side never gets an empty sharedFiles
                // call.
                if (!paths.isEmpty()) {
                    activity.runOnUiThread(new DispatchingRunnable(4, activity, paths));
                }
                break;
            default:
                throw new IllegalStateException("Unknown runnable " + id);
        }
    }
}
