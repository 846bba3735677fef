// Stand-in for the Flutter engine's host activity: no engine and no UI. It keeps the method channels
// by name, so the Dart side (the start command, a test) can reach them, and runs the engine set-up from onCreate.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterHostActivity extends Activity {
    public final Map<String, PlatformMethodChannel> channels = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No engine is created or passed, unlike Flutter's configureFlutterEngine, which receives
        // one.
        configureFlutterEngine();
    }

    // The engine set-up: the host activity creates its channels here.
    public void configureFlutterEngine() {
    }
}
