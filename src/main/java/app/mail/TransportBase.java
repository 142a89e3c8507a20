package app.mail;

import java.util.ArrayList;
import java.util.Vector;

import mailevent.TransportEvent;
import mailevent.TransportListener;

/**
 * A connection's life: connect, with or without credentials, and close. Subclasses that talk to
 * a server override connect(user, password) and close() and call these.
 */
public abstract class TransportBase {
    public boolean connected;

    public void connect() throws MessagingException {
        connect(null, null);
    }

    public void connect(String user, String password) throws MessagingException {
        connected = true;
    }

    public void close() throws MessagingException {
        connected = false;
    }

    /**
     * Hands the event to each listener, in the order they were added.
     */
    public void queueEvent(TransportEvent event, Vector<TransportListener> listeners) {
        for (TransportListener listener : new ArrayList<TransportListener>(listeners)) {
            listener.onTransportEvent(event);
        }
    }
}
