/*
 * Receives the integer code from the tile-add request and answers the pending channel call with
 * it.
 */
package unnamed;

// Hands the System UI's answer to a tile request back to the Dart side.
public final class TileRequestCallback implements java.util.function.Consumer<Integer> {
    public final ChannelResult result;

    public TileRequestCallback(ChannelResult result) {
        this.result = result;
    }

    @Override
    public void accept(Integer resultCode) {
        // Every code, refusals included, is delivered as success, so the Dart side must read the
        // number itself.
        result.success(resultCode);
    }
}
