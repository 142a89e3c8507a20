package app.mail;

/**
 * A send that failed in whole or in part, with the addresses sent to, not sent to, and invalid.
 */
public class SendFailedException extends MessagingException {
    public Address[] validSent;
    public Address[] validUnsent;
    public Address[] invalid;

    public SendFailedException(String message) {
        super(message);
    }

    public SendFailedException(String message, Exception next, Address[] validSent, Address[] validUnsent, Address[] invalid) {
        super(message, next);
        this.validSent = validSent;
        this.validUnsent = validUnsent;
        this.invalid = invalid;
    }

    public Address[] getValidSentAddresses() {
        return validSent;
    }

    public Address[] getValidUnsentAddresses() {
        return validUnsent;
    }

    public Address[] getInvalidAddresses() {
        return invalid;
    }
}
