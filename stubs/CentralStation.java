/*
 * Stand-in for the Maerklin central station (CS2), a device that is not rebuilt here.
 * It receives the station's 13-byte frames on UDP 15731, prints each and answers it as the station
 * does: the same frame with the response bit (lowest bit of byte 1) set, sent to the sender's host
 * on UDP 15730, after a short pause so that the server has bound that port by then.
 * Start from the project root: java stubs/CentralStation.java
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HexFormat;

public class CentralStation {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(15731)) {
            System.out.println("CS2 stand-in listening on UDP 15731");
            while (true) {
                DatagramPacket frame = new DatagramPacket(new byte[13], 13);
                socket.receive(frame);
                byte[] data = frame.getData();
                System.out.println("received " + HexFormat.of().formatHex(data));
                data[1] |= 1;
                Thread.sleep(20);
                socket.send(new DatagramPacket(data, data.length, frame.getAddress(), 15730));
            }
        }
    }
}
