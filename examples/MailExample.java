import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import app.mail.Address;
import app.mail.MailTransport;
import app.mail.Message;
import app.mail.SendFailedException;
import app.mail.Session;
import mailevent.TransportEvent;
import mailevent.TransportListener;

/**
 * Sends one message to mail and phone addresses through a transport for each type, then to a
 * type that has no transport. Run from the project's root after a build:
 * java -cp target/classes examples/MailExample.java
 */
public class MailExample {

    public static class Recipient extends Address {
        public String type;
        public String name;

        public Recipient(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Prints what it receives and tells the listener that prints events. */
    public static class PrintingTransport extends MailTransport {
        public PrintingTransport() {
            listeners = new Vector<TransportListener>();
            listeners.add(new TransportListener() {
                @Override
                public void onTransportEvent(TransportEvent event) {
                    System.out.println("  event " + event.type + " from " + event.getSource().getClass().getSimpleName()
                            + ": sent to " + Arrays.toString(event.validSent));
                }
            });
        }

        @Override
        public void sendMessage(Message message, Address[] addresses) {
            System.out.println(getClass().getSimpleName() + " received " + Arrays.toString(addresses));
            fireEvent(TransportEvent.MESSAGE_DELIVERED, addresses, null, null, message);
        }
    }

    public static class MailServerTransport extends PrintingTransport {
    }

    public static class PhoneTransport extends PrintingTransport {
    }

    public static void main(String[] args) throws Exception {
        // The single-file launcher loads this file in a class loader of its own: the session
        // looks transports up through the thread's context class loader, so point it there.
        Thread.currentThread().setContextClassLoader(MailExample.class.getClassLoader());
        Properties props = new Properties();
        props.setProperty("mail.transport.rfc822", MailServerTransport.class.getName());
        props.setProperty("mail.transport.phone", PhoneTransport.class.getName());
        Session session = Session.getInstance(props, null);

        MailTransport.send(new Message(session,
                new Recipient("rfc822", "ann@mail.example"),
                new Recipient("phone", "+1 555 0100"),
                new Recipient("rfc822", "bob@mail.example")));

        try {
            MailTransport.send(new Message(session,
                    new Recipient("rfc822", "ann@mail.example"),
                    new Recipient("fax", "+1 555 0199")));
        } catch (SendFailedException e) {
            System.out.println("Send failed, invalid: " + Arrays.toString(e.getInvalidAddresses()));
        }
    }
}
