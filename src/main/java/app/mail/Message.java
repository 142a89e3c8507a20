package app.mail;

/**
 * A message and its recipients. A message without a session is sent through one built from the
 * system properties.
 */
public class Message {
    public Session session;
    public Address[] recipients;

    public Message(Session session, Address... recipients) {
        this.session = session;
        this.recipients = recipients;
    }

    /**
     * Writes pending changes before the message is sent. This plain message keeps none; a
     * subclass that does saves them here.
     */
    public void saveChanges() throws MessagingException {
    }

    public Address[] getAllRecipients() throws MessagingException {
        return recipients;
    }
}
