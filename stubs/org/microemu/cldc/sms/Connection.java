/*
 * Billing stand-in: the "sms" protocol for MicroEmulator's Connector, which has none. There is no
 * billing service here, so every send is refused and every purchase answers unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open (String name) throws IOException {
        return new Connection();
    }

    public Message newMessage (String type) {
        return new Text();
    }

    public void send (Message message) throws IOException {
        Text text = (Text) message;
        throw new IOException ("no billing service: " + text.address + " " + text.payload + " not sent");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        public void setAddress (String address) {
            this.address = address;
        }

        public void setPayloadText (String text) {
            payload = text;
        }
    }
}
