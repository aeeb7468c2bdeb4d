/*
 * Stand-in for the Wireless Messaging API's Message, which no registry serves: the one member
 * that the game calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress (String address);
}
