// Stand-in for the Flutter engine's method result: keeps the answer for the Dart side to read.
package unnamed;

public class ChannelResult {
    public boolean notImplemented;
    public Object value;
    public String errorCode;

    public void success(Object value) {
        this.value = value;
    }

    /**
     * errorDetails is dropped here, unlike Flutter, which passes it on to the Dart side.
     */
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        this.value = errorMessage;
    }

    public void notImplemented() {
        notImplemented = true;
    }

    @Override
    public String toString() {
        return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + value : String.valueOf(value);
    }
}
