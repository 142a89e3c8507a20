package mailevent;

import java.util.EventObject;

import app.mail.Address;
import app.mail.Message;

/**
 * What a transport reports of one send: its type and the addresses sent to, not sent to and
 * invalid.
 */
public class TransportEvent extends EventObject {
    public static final int MESSAGE_DELIVERED = 1;

    public int type;
    public Address[] validSent;
    public Address[] validUnsent;
    public Address[] invalid;
    public Message message;

    public TransportEvent(Object source, int type, Address[] validSent, Address[] validUnsent, Address[] invalid, Message message) {
        super(source);
        this.type = type;
        this.validSent = validSent;
        this.validUnsent = validUnsent;
        this.invalid = invalid;
        this.message = message;
    }
}
