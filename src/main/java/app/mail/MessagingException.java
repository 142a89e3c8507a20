package app.mail;

/**
 * An exception that can carry a chain of further exceptions: the next one is also the cause.
 */
public class MessagingException extends Exception {
    public Exception next;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Exception next) {
        super(message);
        this.next = next;
    }

    public Exception getNextException() {
        return next;
    }

    @Override
    public Throwable getCause() {
        return next;
    }

    /**
     * Adds the exception at the end of the chain. Returns false when the chain ends in an
     * exception that cannot carry another.
     */
    public synchronized boolean setNextException(Exception exception) {
        MessagingException last = this;
        while (last.next instanceof MessagingException) {
            last = (MessagingException) last.next;
        }
        if (last.next != null) {
            return false;
        }
        last.next = exception;
        return true;
    }
}
