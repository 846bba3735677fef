// Stand-in for the Flutter engine's method channel: it keeps its handler, through which the Dart side
// delivers calls, and keeps the calls the app sends to the Dart side so they can be read.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PlatformMethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    public final String name;
    public MethodCallHandler handler;
    public final List<ChannelCall> sent = new ArrayList<>();

    public PlatformMethodChannel(FlutterHostActivity host, String name) {
        this.name = name;
        host.channels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /**
     * The call is only recorded and callback is never answered, unlike Flutter, which sends it to
     * Dart and answers the callback.
     */
    public void invokeMethod(String method, Object arguments, ChannelResult callback) {
        synchronized (sent) {
            sent.add(new ChannelCall(method, arguments));
        }
    }
}
