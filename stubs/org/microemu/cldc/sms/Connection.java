// Stand-in for the SMS billing gateway, which is not rebuilt: the emulator opens "sms://" URLs
// through this class, and it refuses every send, so nothing is ever paid for. Only test code
// switches it to paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static boolean paid = false;
    public static int sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("billing refused");
        }
        sent++;
    }

    public void close() {
    }
}
