package app.mail;

/**
 * A recipient. getType() names its kind, for example "rfc822"; the session picks a transport
 * by it.
 */
public abstract class Address {
    public abstract String getType();
}
