/*
 * A transport's listener: onTransportEvent receives each event the transport fires.
 */
package mailevent;

import java.util.EventListener;

public interface TransportListener extends EventListener {
    void onTransportEvent(TransportEvent event);
}
