// Stand-in for Xaero's MinimapProcessor (not the real mod): the "no minimap" flag, printing each change.
package xaero.common.minimap;

public class MinimapProcessor {
    private boolean noMinimapMessageReceived;

    public boolean getNoMinimapMessageReceived() {
        return noMinimapMessageReceived;
    }

    public void setNoMinimapMessageReceived(boolean received) {
        if (received != noMinimapMessageReceived) {
            System.out.println("[minimap] " + (received ? "hidden" : "shown"));
        }
        noMinimapMessageReceived = received;
    }
}
