/*
 * Keeps which of four items have been bought, buying one by sending a text message on a background
 * thread and saving the outcome. The constructor restores the flags from the "buydata" record.
 * startPurchase stores the item index and starts run on a new thread, which sends the code and,
 * only if sending succeeds, marks that item and writes all four flags back.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseManager implements Runnable {
    public String code = "YOUR_SMS_CODE";
    public Thread worker = null;
    /**
     * False while a purchase attempt is running; run sets it true when the attempt ends, whether
     * or not the message was sent.
     */
    public boolean done;
    public boolean[] bought = null;
    public byte item;

    public PurchaseManager (BaseCanvas gameScreen) {
        done = false;
        bought = new boolean[4];
        loadBought();
    }

    /**
     * newItem must be 0 to 3, because run uses it directly as an index into bought.
     */
    public final void startPurchase (byte newItem) {
        item = newItem;
        done = false;
        worker = new Thread (this);
        worker.start();
    }

    public final void stopWorker() {
        worker = null;
    }

    public final void run() {
        done = false;
        if (sendSms (code)) {
            bought[item] = true;
            saveBought();
        }

        // This is reached after a failed send too, so done alone does not tell whether the item
        // was bought.
        done = true;
    }

    /**
     * Returns false if opening or sending throws an IOException or SecurityException, if no
     * connection was opened, or if closing it throws.
     */
    private static boolean sendSms (String code) {
        boolean success = true;
        MessageConnection connection = null;

        try {
            String address = "sms://916066";
            System.out.println (address);
            connection = (MessageConnection) Connector.open (address);
            TextMessage message = (TextMessage) connection.newMessage ("text");
            message.setAddress (address);
            message.setPayloadText (code);
            connection.send (message);
        } catch (IOException e) {
            success = false;
        } catch (SecurityException e) {
            success = false;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                System.out.println ("smsconn.close() error!!!");
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    private void saveBought() {
        // One byte per item, 1 for bought and 0 otherwise, in the same order as bought.
        byte[] data = new byte[4];

        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (bought[i] ? 1 : 0);
        }

        GameUtils.readWriteRecord (false, data, "buydata");
    }

    private void loadBought() {
        byte[] data = GameUtils.readWriteRecord (true, null, "buydata");
        // When the record exists it must hold at least four bytes. A missing record leaves every
        // item unbought.
        if (data != null) {
            for (int i = 0; i < 4; ++i) {
                bought[i] = (data[i] == 1) ? true : false;
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                bought[i] = false;
            }
        }
    }
}
