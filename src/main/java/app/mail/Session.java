package app.mail;

import java.util.Properties;

/**
 * Names a transport class for each address type: the property "mail.transport." + type holds the
 * class name of a MailTransport with a no-argument constructor.
 */
public class Session {
    public Properties props;

    public Session(Properties props) {
        this.props = props;
    }

    /**
     * The second argument is an authenticator, which this session does not use: pass null.
     */
    public static Session getInstance(Properties props, Object authenticator) {
        return new Session(props);
    }

    /**
     * A new transport for the address's type, or null when the properties name none.
     */
    public MailTransport getTransport(Address address) throws MessagingException {
        String className = props.getProperty("mail.transport." + address.getType());
        if (className == null) {
            return null;
        }
        try {
            return (MailTransport) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MessagingException("No transport " + className, e);
        }
    }
}
