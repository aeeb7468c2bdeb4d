/*
 * Stand-in for the Wireless Messaging API's TextMessage, which no registry serves: the one member
 * that the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText (String text);
}
