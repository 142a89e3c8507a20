/*
 * Tests MailTransport's send paths against transports that the session builds by reflection from
 * the "mail.transport." properties. Each RecordingTransport registers itself in the static
 * transports list when constructed. After a send, the list therefore shows how many transports
 * were created and, in creation order, what each connected with and sent. setUp clears the list
 * before every test. Types a, b and c map to a recording, a refusing and a broken transport; any
 * other type has no transport.
 */
package app.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import mailevent.TransportEvent;
import mailevent.TransportListener;

import org.junit.Before;
import org.junit.Test;

public class MailTransportTest {
    /**
     * Static and shared by every instance, because the session, not the test, constructs the
     * transports.
     */
    static final List<RecordingTransport> transports = new ArrayList<>();

    static class Recipient extends Address {
        final String type;

        Recipient(String type) {
            this.type = type;
        }

        @Override
        public String getType() {
            return type;
        }
    }

    /** Records its connections and sends; type "a" in the tests. */
    public static class RecordingTransport extends MailTransport {
        /**
         * Holds "user/password" from the last connect, so null credentials read as "null/null".
         */
        String user;
        int connects;
        int queued;
        List<Address[]> sent = new ArrayList<>();

        /**
         * Must stay public with a no-argument constructor, since Session creates it through
         * getDeclaredConstructor().newInstance().
         */
        public RecordingTransport() {
            transports.add(this);
        }

        @Override
        public void connect(String user, String password) throws MessagingException {
            // Keeps the inherited connect so the connected flag is set as for a real transport;
            // the tests check that it is false again after the send.
            super.connect(user, password);
            this.user = user + "/" + password;
            connects++;
        }

        @Override
        public void sendMessage(Message message, Address[] addresses) throws MessagingException {
            sent.add(addresses);
        }

        @Override
        public void queueEvent(TransportEvent event, Vector<TransportListener> listeners) {
            queued++;
            super.queueEvent(event, listeners);
        }
    }

    /** Type "b": refuses its first address, which stays valid but unsent. */
    public static class RefusingTransport extends RecordingTransport {
        @Override
        public void sendMessage(Message message, Address[] addresses) throws MessagingException {
            // Reports only the group's first address as valid but unsent, so with b1 and b2 in one
            // group only b1 shows up.
            throw new SendFailedException("refused", null, null, new Address[] {addresses[0]}, null);
        }
    }

    /** Type "c": its server is down. */
    public static class BrokenTransport extends RecordingTransport {
        @Override
        public void sendMessage(Message message, Address[] addresses) throws MessagingException {
            throw new MessagingException("down");
        }
    }

    Session session;

    @Before
    public void setUp() {
        transports.clear();
        Properties props = new Properties();
        props.setProperty("mail.transport.a", RecordingTransport.class.getName());
        props.setProperty("mail.transport.b", RefusingTransport.class.getName());
        props.setProperty("mail.transport.c", BrokenTransport.class.getName());
        session = Session.getInstance(props, null);
    }

    @Test
    public void sendGroupsRecipientsByTypeWithOneConnectionAndSendPerGroup() throws Exception {
        Address a1 = new Recipient("a"), a2 = new Recipient("a"), x1 = new Recipient("x");
        Properties props = new Properties();
        props.setProperty("mail.transport.a", RecordingTransport.class.getName());
        props.setProperty("mail.transport.x", RecordingTransport.class.getName());
        MailTransport.send(new Message(Session.getInstance(props, null), a1, x1, a2));

        // One transport per type, a and x, even though type a has two recipients.
        assertEquals(2, transports.size());
        List<List<Address>> groups = new ArrayList<>();
        for (RecordingTransport transport : transports) {
            assertEquals(1, transport.connects);
            // A send without credentials connects with a null user and a null password.
            assertEquals("null/null", transport.user);
            assertEquals(1, transport.sent.size());
            assertFalse(transport.connected);
            groups.add(Arrays.asList(transport.sent.get(0)));
        }
        // Compared as sets because the order of the groups is not fixed; within the a group the
        // recipients keep their message order, a1 then a2.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList(a1, a2), Arrays.asList(x1))), new HashSet<>(groups));
    }

    @Test
    public void noRecipientsFailsBeforeAnyConnection() throws Exception {
        // A null and an empty recipient array must both fail the same way, and before any
        // transport is built.
        for (Address[] none : new Address[][] {null, {}}) {
            try {
                MailTransport.send(new Message(session, none));
                fail();
            } catch (SendFailedException e) {
                assertEquals("No recipient addresses", e.getMessage());
            }
        }
        assertTrue(transports.isEmpty());
    }

    @Test
    public void oneTypeConnectsWithTheCredentialsAndPassesFailuresUnchanged() throws Exception {
        Address a1 = new Recipient("a"), a2 = new Recipient("a");
        MailTransport.sendGrouped(new Message(session), new Address[] {a1, a2}, "user", "secret");
        assertEquals("user/secret", transports.get(0).user);
        assertArrayEquals(new Address[] {a1, a2}, transports.get(0).sent.get(0));

        try {
            MailTransport.sendGrouped(new Message(session), new Address[] {new Recipient("c")}, null, null);
            fail();
        } catch (MessagingException e) {
            // Checks the exact class, so a single group's failure is rethrown as is rather than
            // wrapped in a SendFailedException.
            assertEquals(MessagingException.class, e.getClass());
            assertEquals("down", e.getMessage());
        }
        // Index 1 is the broken transport from the second call; it is closed even though its send
        // threw.
        assertFalse(transports.get(1).connected);
    }

    @Test
    public void failingGroupsAndATypeWithoutTransportMergeIntoOneException() throws Exception {
        Address a1 = new Recipient("a"), b1 = new Recipient("b"), b2 = new Recipient("b");
        Address c1 = new Recipient("c"), d1 = new Recipient("d");
        try {
            MailTransport.send(new Message(session, a1, b1, c1, d1, b2));
            fail();
        } catch (SendFailedException e) {
            // Type d has no transport, so d1 is invalid; b1 comes from the refusal, and a1's
            // successful send is not reported as valid sent.
            assertArrayEquals(new Address[] {d1}, e.getInvalidAddresses());
            assertArrayEquals(new Address[] {b1}, e.getValidUnsentAddresses());
            assertNull(e.getValidSentAddresses());
            // The two group failures are chained behind the merged exception in either order, and
            // the first one is also its cause.
            MessagingException first = (MessagingException) e.getNextException();
            MessagingException second = (MessagingException) first.getNextException();
            assertSame(first, e.getCause());
            assertEquals(new HashSet<>(Arrays.asList("refused", "down")), new HashSet<>(Arrays.asList(first.getMessage(), second.getMessage())));
            assertNull(second.getNextException());
        }
        // Three transports, for a, b and c; none for d.
        assertEquals(3, transports.size());
        for (RecordingTransport transport : transports) {
            assertFalse(transport.connected);
        }
    }

    @Test
    public void fireEventReachesEachListenerAndBuildsNothingWithoutAList() {
        RecordingTransport transport = new RecordingTransport();
        Message message = new Message(session);
        Address[] sent = {new Recipient("a")};
        transport.fireEvent(TransportEvent.MESSAGE_DELIVERED, sent, null, null, message);
        // With listeners unset, fireEvent never reaches queueEvent.
        assertEquals(0, transport.queued);

        List<TransportEvent> received = new ArrayList<>();
        // The same method reference added twice gives two deliveries, one per listener entry.
        transport.listeners = new Vector<>(Arrays.asList(received::add, received::add));
        transport.fireEvent(TransportEvent.MESSAGE_DELIVERED, sent, null, null, message);
        assertEquals(2, received.size());
        TransportEvent event = received.get(0);
        assertSame(transport, event.getSource());
        assertEquals(TransportEvent.MESSAGE_DELIVERED, event.type);
        assertSame(sent, event.validSent);
        assertSame(message, event.message);
    }
}
