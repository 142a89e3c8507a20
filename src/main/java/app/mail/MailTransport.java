/*
 * Sends a message by splitting its recipients into groups by address type and passing each group
 * to a transport obtained from the session, then gathers per-group failures into one
 * SendFailedException. send is the entry point: it saves the message and then calls sendGrouped.
 * With only one address type, a single transport is connected, used and closed, and its exceptions
 * pass straight to the caller. With several types, each group is tried in turn and failures are
 * collected, so one failing group does not stop the others. fireEvent hands a TransportEvent to
 * queueEvent along with the volatile listener vector.
 */
package app.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mailevent.TransportEvent;
import mailevent.TransportListener;

public abstract class MailTransport extends TransportBase {

    /**
     * Delivers the message to exactly the given addresses; sendGrouped calls it on a transport
     * only after connect and always closes that transport afterwards.
     */
    public abstract void sendMessage(
        Message message,
        Address[] addresses
    )
        throws MessagingException;

    /**
     * No credentials are passed, so transports connect through their no-argument connect; a
     * message with no recipients fails in sendGrouped with SendFailedException.
     */
    public static void send(Message message)
        throws MessagingException
    {
        message.saveChanges();
        sendGrouped(
            message,
            message.getAllRecipients(),
            null,
            null
        );
    }
	
	public volatile Vector<TransportListener> listeners;
	
	public void fireEvent(
        int type,
        Address[] validSent,
        Address[] validUnsent,
        Address[] invalid,
        Message message)
    {
        // With no listener vector, no event object is built at all.
        if (listeners == null) {
            return;
        }
        queueEvent(new TransportEvent(this,  type,  validSent,  validUnsent, invalid, message), this.listeners);
    }

    /**
     * Throws SendFailedException for a null or empty address array; the user and password are used
     * only when every address shares one type.
     */
    public static void sendGrouped
    (
        Message msg,
        Address[] addresses,
        String user,
        String password)
        throws MessagingException
    {
        if ((addresses == null) || (addresses.length == 0)) {
            throw new SendFailedException("No recipient addresses");
        }
        // Keyed by the string from getType; each list keeps addresses in array order, though the
        // map's iteration order over groups is not fixed.
        Map<String, List> groupsByType = new HashMap<String, List>();
        List validUnsentList = new ArrayList();
        List invalidList = new ArrayList();
        List validSentList = new ArrayList();
        // Group the recipients by address type
        for (int i = 0; i < addresses.length; i++) {
            // Example: addresses a1, a2 of type A and b1 of type B give {A: [a1, a2], B: [b1]}, so
            // two groups and the multi-transport path below.
            String addressType = addresses[i].getType();
            if (groupsByType.containsKey(addressType))
            {
                List subList = groupsByType.get(addressType);
                subList.add(addresses[i]);
            }
            else
            {
                List subList = new ArrayList();
                subList.add(addresses[i]);
                groupsByType.put(addressType, subList);
            }
        }
        int sendFailed = 0;
        if (groupsByType.size() == 0) {
            throw new SendFailedException("No recipient addresses");
        }
        // A message without its own session falls back to a session built from the system
        // properties.
        Session session = msg.session;
        if (session == null) {    	
            session = Session.getInstance(System.getProperties(), null);
        }
        
        // In the single-group path, exceptions from connect or sendMessage reach the caller
        // unchanged, and the failure lists are not used.
        if (groupsByType.size() == 1)
        {
            MailTransport mainMailTransport = session.getTransport(
                addresses[0]
            );
            try
            {
                if (user != null) {
                    mainMailTransport.connect(user, password);
                } else {
                    mainMailTransport.connect();
                }
                // The whole original array is sent here, not a grouped copy.
                mainMailTransport.sendMessage(msg, addresses);
            } finally {
            	
                // Closing in finally keeps the connection from staying open when sending throws.
                mainMailTransport.close();
            }
            return;
        }
        
        // Holds the first exception caught; later ones are handed to its setNextException so the
        // final exception can carry all of them.
        MessagingException sendFailedException = null;
        Collection groups = groupsByType.values();
        for (Iterator iterator = groups.iterator(); iterator.hasNext();)
        {
        	
            List subList = (List)iterator.next();

            int groupSize = subList.size();
            Address[] arrayOfAddresses = new Address[groupSize];
            
            subList.toArray(arrayOfAddresses);
            
            MailTransport mainMailTransport =
                session.getTransport(
                    arrayOfAddresses[0]
            );
            // Without a transport for this address type, the whole group is reported as invalid
            // and nothing is attempted for it.
            if (mainMailTransport == null)
            {
            	for (int i = 0; i < groupSize; i++) {
                    invalidList.add(arrayOfAddresses[i]);
                }
            }
            else
            {
                try
                {
                    // This path always uses the no-argument connect.
                    mainMailTransport.connect();
                    mainMailTransport.sendMessage(msg, arrayOfAddresses);
                }
                catch (SendFailedException sfex)
                {
                    // This catch must come before the MessagingException one: SendFailedException
                    // is assigned to a MessagingException variable, so the broader catch would
                    // otherwise take it and its address lists would be lost.
                    sendFailed = 1;
                    if (sendFailedException == null) {
                        sendFailedException = sfex;
                    } else {
                        sendFailedException.setNextException(sfex);
                    }
                    Address[] invalidAddresses
                        = sfex.getInvalidAddresses();
                    if (invalidAddresses != null) {
                        for (int i = 0; i < invalidAddresses.length; i++) {
                            invalidList.add(invalidAddresses[i]);
                        }
                    }
                    Address[] validSentAddresses
                        = sfex.getValidSentAddresses();
                    if (validSentAddresses != null) {
                        for (int i = 0; i < validSentAddresses.length; i++) {
                            validSentList.add(validSentAddresses[i]);
                        }
                    }
                    Address[] validUnsentAddresses
                        = sfex.getValidUnsentAddresses();
                    if (validUnsentAddresses != null) {
                        for (int i = 0; i < validUnsentAddresses.length; i++) {
                            validUnsentList.add(validUnsentAddresses[i]);
                        }
                    }
                }
                catch (MessagingException mex)
                {
                    // Other messaging failures are chained too, but they carry no per-address
                    // detail, so none of the lists change.
                    sendFailed = 1;
                    if (sendFailedException == null) {
                        sendFailedException = mex;
                    } else {
                        sendFailedException.setNextException(mex);
                    }
                }
                finally
                {
                    mainMailTransport.close();
                }
            }
        }
        
        // Failure is reported when any group threw, or a transport reported invalid or unsent
        // addresses even without throwing.
        if ((sendFailed != 0) || (invalidList.size() != 0) || (validUnsentList.size() != 0)) {
            // Empty lists turn into null arrays, not zero-length ones, in the thrown exception.
            Address[] validSentArray = null;
            if (validSentList.size() > 0)
            {
                validSentArray = new Address[validSentList.size()];
                validSentList.toArray(validSentArray);
            }
            Address[] validUnsentArray = null;
            if (validUnsentList.size() > 0)
            {
                validUnsentArray = new Address[validUnsentList.size()];
                validUnsentList.toArray(validUnsentArray);
            }
            Address[] invalidArray = null;
            if (invalidList.size() > 0)
            {
                invalidArray = new Address[invalidList.size()];
                invalidList.toArray(invalidArray);
            }
            throw new SendFailedException("Sending failed", sendFailedException, validSentArray, validUnsentArray, invalidArray);
        }
    }
}
