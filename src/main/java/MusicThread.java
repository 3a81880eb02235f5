import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one billing SMS, the product code to the service number; only when it is sent does it
 * confirm the purchase and advance firstTime.
 */
public class MusicThread implements Runnable {
    private World world;

    public MusicThread(World world, int kind) {
        this.world = world;
    }

    public void run() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + world.serialCode);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(world.productCode);
            connection.send(message);
            connection.close();
            World.firstTime++;
            World.confirmPressed = true;
        } catch (Exception e) {
        }
    }
}
