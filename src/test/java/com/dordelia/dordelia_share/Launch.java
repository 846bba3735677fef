/*
 * The three shadows take over host pieces for every test that lists them in @Config. One answers
 * tile requests through the caller's executor, one accepts every APK digest, and one empty
 * SigningInfo shadow leaves the framework class in charge. start builds the activity through
 * setup, so the channels exist before any call. Both call and awaitSent idle the main looper,
 * because answers and sends are posted there.
 */
package com.dordelia.dordelia_share;

import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.util.apk.SignatureInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.PlatformMethodChannel;

// The start (see README): launches MainActivity in Robolectric with the intent given by -Daction and -Dfiles,
// plays the Dart side for one call given by -Dchannel, -Dmethod and -Dargs (JSON), and prints the answer
// and what the app sent to the Dart side. Its host shadows and helpers serve the tests too.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.ShadowSystemUi.class, Launch.ShadowApkDigest.class, Launch.ShadowSigners.class})
public class Launch {
    // Plays the System UI's answer to a request to add a tile, and keeps what was asked.
    @Implements(StatusBarManager.class)
    public static class ShadowSystemUi {
        /**
         * These are static so a test can set answer before the request and read component and
         * label afterwards.
         */
        public static int answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
        public static ComponentName component;
        public static CharSequence label;

        @Implementation
        protected void requestAddTileService(ComponentName component, CharSequence label, Icon icon, Executor executor, Consumer<Integer> callback) {
            ShadowSystemUi.component = component;
            ShadowSystemUi.label = label;
            // The callback runs through the caller's executor. If that executor posts to the main
            // thread, the answer only arrives once the looper is idled, as call does.
            executor.execute(() -> callback.accept(answer));
        }
    }

    // The APK digest needs a JDK-internal buffer class that this host lacks; the signers are still parsed.
    @Implements(className = "android.util.apk.ApkSigningBlockUtils", isInAndroidSdk = false)
    public static class ShadowApkDigest {
        /**
         * Returning without throwing counts as a matching digest for every archive.
         */
        @Implementation
        protected static void verifyIntegrity(Map<Integer, byte[]> expectedDigests, RandomAccessFile apk, SignatureInfo signatureInfo) {
        }
    }

    // Robolectric's own SigningInfo shadow hides the parsed signers: this empty one lets the real class answer.
    @Implements(SigningInfo.class)
    public static class ShadowSigners {
    }

    @Test
    public void launch() throws Exception {
        String action = System.getProperty("action", Intent.ACTION_MAIN);
        // A bare name such as SEND becomes android.intent.action.SEND; a value containing a dot is
        // used as is.
        Intent intent = new Intent(action.contains(".") ? action : "android.intent.action." + action);
        ArrayList<Uri> uris = new ArrayList<>();
        // Splitting "" yields [""], which the isEmpty check drops, so without -Dfiles there are no
        // streams.
        for (String file : System.getProperty("files", "").split(",")) {
            if (!file.isEmpty()) uris.add(Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        // SEND carries a single stream, so only the first path is attached. Any other action with
        // files gets the whole list.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && !uris.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (!uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        MainActivity activity = start(intent);
        // Waiting only makes sense when files were shared, since the copy then sends one
        // sharedFiles call.
        if (!uris.isEmpty()) awaitSent(activity.shareChannel, 1);
        String channel = System.getProperty("channel");
        if (channel != null) {
            // args defaults to JSON null, which plain turns into Java null.
            Object args = plain(new JSONTokener(System.getProperty("args", "null")).nextValue());
            System.out.println("answer: " + call(activity, channel, System.getProperty("method"), args));
        }
        // channels keeps insertion order, so output lists channels in the order the activity
        // created them.
        for (PlatformMethodChannel sentOn : activity.channels.values()) {
            for (ChannelCall sent : sentOn.sent) System.out.println("sent on " + sentOn.name + ": " + sent);
        }
    }

    static MainActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so configureFlutterEngine has
        // already registered the channels.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Delivers one call from the Dart side and runs the main thread until it is answered.
    static ChannelResult call(MainActivity activity, String channel, String method, Object args) {
        ChannelResult result = new ChannelResult();
        // An unknown channel name makes get return null, and this line then throws
        // NullPointerException.
        activity.channels.get(channel).handler.onMethodCall(new ChannelCall(method, args), result);
        // Idling runs whatever the handler posted to the main thread, so those answers are in
        // result before it is returned. Work left on other threads is not awaited.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    // Waits for the copy thread to send to the Dart side.
    static void awaitSent(PlatformMethodChannel channel, int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, idling the looper each time so a send posted by the
        // copy thread can run. After about five seconds it returns quietly even if count was not
        // reached.
        for (int i = 0; i < 500 && channel.sent.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Converts org.json values into Map, List and plain values, recursively: {"a":[1,null]}
    // becomes {a=[1, null]}.
    static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            // The LinkedHashMap keeps the order in which the JSONObject yields its keys.
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
