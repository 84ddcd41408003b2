// Stand-in for Xaero's Minimap session (not the real mod): the one session and its processor.
package xaero.common;

import xaero.common.minimap.MinimapProcessor;

public class XaeroMinimapSession {
    private static final XaeroMinimapSession CURRENT = new XaeroMinimapSession();

    private final MinimapProcessor minimapProcessor = new MinimapProcessor();

    public static XaeroMinimapSession getCurrentSession() {
        return CURRENT;
    }

    public MinimapProcessor getMinimapProcessor() {
        return minimapProcessor;
    }
}
