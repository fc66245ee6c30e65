/*
 * Tests the server through its client protocol: six-byte commands on TCP 23456 (0xFE, ID high and
 * low byte, command, two data bytes), checked against the UDP frames TestStation records, the
 * printed output and the shared Engine and Switch objects. Before the server starts, its port is
 * held for three seconds so that the server has to retry. One client socket and the server's state
 * persist across tests, so each test sets the values it checks. The helpers build the expected hex
 * frames from an ID and a value.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.TestStation.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server as MaerklinServerApplication runs it, a client on TCP 23456 and the test as the
 * station on loopback.
 */
class ServerTest {

    /**
     * Engine IDs in the order the server sets them at start-up, stops them and lists them in the
     * status report.
     */
    private static final int[] ENGINES = { 2, 16389, 16391 };
    /**
     * Switch IDs in report order. The last, 12514, is the turntable, which gets no frame at
     * start-up.
     */
    private static final int[] SWITCHES = { 12291, 12292, 12293, 12295, 12296, 12297, 12299, 12300, 12301, 12302, 12514 };
    /**
     * GO and STOP differ only in one data byte, 01 against 00.
     */
    private static final String GO = "00000778050000000001000000";
    private static final String STOP = "00000778050000000000000000";

    private static Socket client;
    /**
     * Read from the output before any clear() erases it, and checked later in the start-up test.
     */
    private static boolean retried;

    /**
     * This method's name hides TestStation's, so the call inside it must be qualified.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // the server starts while its port is still taken for a moment
        ServerSocket taken = new ServerSocket(23456);
        // The socket is freed after three seconds, while TestStation.startServer blocks until the
        // server reports its socket, which can only happen after the retry.
        daemon(() -> {
            try {
                Thread.sleep(3000);
                taken.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestStation.startServer();
        retried = output().contains("Accessing user-interaction-port failed! Trying again!");
        client = new Socket("127.0.0.1", 23456);
    }

    @BeforeEach
    void forgetEarlierFrames() throws InterruptedException {
        clear();
    }

    private static void send(Socket socket, int id, int command, int high, int low) throws Exception {
        // The cast keeps the low eight bits, so 16389 (0x4005) goes out as 0x40, 0x05.
        socket.getOutputStream().write(new byte[] { (byte) 0xFE, (byte) (id / 256), (byte) id, (byte) command, (byte) high, (byte) low });
    }

    private static void send(int id, int command, int high, int low) throws Exception {
        send(client, id, command, high, low);
    }

    /**
     * Waits for the server's message, then requires that no frame arrives within 300 ms.
     */
    private static void expectRefused(int id, int command, int high, int low, String message) throws Exception {
        send(id, command, high, low);
        awaitOutput(message);
        expectNoFrame();
    }

    private static String speedFrame(int id, int speed) {
        // speedFrame(16389, 300) gives "000807780600004005012c0000": the ID in five hex digits,
        // then the speed in four.
        return String.format("0008077806000%05x%04x0000", id, speed);
    }

    private static String directionFrame(int id, int direction) {
        return String.format("000a077805000%05x%02x000000", id, direction);
    }

    private static String switchFrame(int id, int direction) {
        // The switch direction is one byte, followed by 01.
        return String.format("0016077806000%05x%02x010000", id, direction);
    }

    private static byte[] readStatus(InputStream in) throws Exception {
        // The report has a fixed size of 128 bytes. readNBytes blocks until all have come, or the
        // socket timeout ends the wait.
        return in.readNBytes(128);
    }

    @Test
    void startUpPutsStationIntoGoAndSetsEnginesAndSwitches() {
        // allFrames is never cleared, so the start-up frames are still there even though other
        // tests cleared the queue first.
        int go = allFrames.indexOf(GO);
        assertTrue(go >= 0, "GO frame: " + allFrames);
        List<String> expected = new ArrayList<>();
        for (int id : ENGINES) {
            expected.add(directionFrame(id, 1));
            expected.add(speedFrame(id, 0));
        }
        for (int i = 0; i < SWITCHES.length - 1; i++) {
            expected.add(switchFrame(SWITCHES[i], 1));
        }
        // After GO come direction 1 and speed 0 for each engine, then direction 1 for each switch
        // except the turntable.
        assertEquals(expected, allFrames.subList(go + 1, go + 1 + expected.size()));
        assertTrue(retried);
        assertTrue(client.isConnected());
    }

    @Test
    void speedCommandsSetRaiseAndLowerTheSpeed() throws Exception {
        // 0x012C is 300. Command 4 raises it by 50 to 350, and command 5 lowers it back to 300.
        send(16389, 3, 0x01, 0x2C);
        expectFrame(speedFrame(16389, 300));
        send(16389, 4, 0, 0);
        expectFrame(speedFrame(16389, 350));
        send(16389, 5, 0, 0);
        expectFrame(speedFrame(16389, 300));
        await(() -> engine(16389).getEngineSpeed() == 300, "speed 300");
        // a data byte of 0xFF is no session end
        send(16389, 3, 0x00, 0xFF);
        expectFrame(speedFrame(16389, 255));
    }

    @Test
    void speedStaysWithinZeroToThousandAndOtherValuesAreRefused() throws Exception {
        // 0x03E8 is 1000, and raising from there stays at 1000. 0x03E9 (1001) is refused, and
        // lowering from 0 stays at 0.
        send(16391, 3, 0x03, 0xE8);
        expectFrame(speedFrame(16391, 1000));
        send(16391, 4, 0, 0);
        expectFrame(speedFrame(16391, 1000));
        expectRefused(16391, 3, 0x03, 0xE9, "No viable speed value!");
        assertEquals(1000, engine(16391).getEngineSpeed());
        send(16391, 3, 0, 0);
        expectFrame(speedFrame(16391, 0));
        send(16391, 5, 0, 0);
        expectFrame(speedFrame(16391, 0));
    }

    @Test
    void directionCommandsSetAndToggleTheDirection() throws Exception {
        // Command 6 sets the direction from the high byte, command 7 toggles 2 to 1, and direction
        // 0 is refused.
        send(2, 6, 2, 0);
        expectFrame(directionFrame(2, 2));
        send(2, 7, 0, 0);
        expectFrame(directionFrame(2, 1));
        await(() -> engine(2).getEngineDirection() == 1, "direction 1");
        expectRefused(2, 6, 0, 0, "No viable direction!");
    }

    @Test
    void switchCommandsSetAndToggleSwitchesAndTheTurntable() throws Exception {
        // Command 8 sets the switch direction from the high byte, and 9 toggles 0 to 1. The
        // turntable takes command 8 too. Direction 2 is refused and leaves the switch at 1.
        send(12291, 8, 0, 0);
        expectFrame(switchFrame(12291, 0));
        send(12291, 9, 0, 0);
        expectFrame(switchFrame(12291, 1));
        send(12514, 8, 1, 0);
        expectFrame(switchFrame(12514, 1));
        expectRefused(12291, 8, 2, 0, "No viable switch direction!");
        assertEquals(1, gear(12291).getSwitchDirection());
    }

    @Test
    void emergencyStopHaltsEveryEngineAndGoRestarts() throws Exception {
        send(16389, 3, 0x01, 0x2C);
        expectFrame(speedFrame(16389, 300));
        // ID 0 with command 0 is the stop: the STOP frame, then a zero speed frame for each engine
        // in ENGINES order. Command 1 restarts with GO.
        send(0, 0, 0, 0);
        expectFrame(STOP);
        for (int id : ENGINES) {
            expectFrame(speedFrame(id, 0));
        }
        await(() -> Arrays.stream(ENGINES).allMatch(id -> engine(id).getEngineSpeed() == 0), "every speed 0");
        send(0, 1, 0, 0);
        expectFrame(GO);
    }

    @Test
    void statusReportListsEnginesAndSwitchesOnRequestAndEvery500ms() throws Exception {
        send(16389, 3, 0x01, 0x2C);
        expectFrame(speedFrame(16389, 300));
        Thread.sleep(100);
        try (Socket watcher = new Socket("127.0.0.1", 23456)) {
            // A new connection gets a report unasked. Command 2 on ID 0 asks for one, and it must
            // come within 250 ms, well inside the 500 ms period.
            watcher.setSoTimeout(2000);
            InputStream in = watcher.getInputStream();
            // the first report comes by itself
            readStatus(in);
            long sent = System.currentTimeMillis();
            send(watcher, 0, 2, 0, 0);
            byte[] report = readStatus(in);
            assertTrue(System.currentTimeMillis() - sent < 250, "report on request");

            // Layout: two 0xFE bytes, a six-byte entry per engine (ID, speed high and low,
            // direction, 0xFE), three 0xFE bytes, switch entries with zeros in place of speed, and
            // four 0xFE bytes. That is 93 bytes, with the rest zero.
            byte[] expected = new byte[128];
            int i = 0;
            expected[i++] = (byte) 0xFE;
            expected[i++] = (byte) 0xFE;
            for (int id : ENGINES) {
                Engine engine = engine(id);
                byte[] entry = { (byte) (id / 256), (byte) id, (byte) (engine.getEngineSpeed() / 256),
                        (byte) engine.getEngineSpeed(), (byte) engine.getEngineDirection(), (byte) 0xFE };
                System.arraycopy(entry, 0, expected, i, 6);
                i += 6;
            }
            expected[i++] = (byte) 0xFE;
            expected[i++] = (byte) 0xFE;
            expected[i++] = (byte) 0xFE;
            for (int id : SWITCHES) {
                byte[] entry = { (byte) (id / 256), (byte) id, 0, 0, (byte) gear(id).getSwitchDirection(), (byte) 0xFE };
                System.arraycopy(entry, 0, expected, i, 6);
                i += 6;
            }
            for (int k = 0; k < 4; k++) {
                expected[i++] = (byte) 0xFE;
            }
            assertArrayEquals(expected, report, HexFormat.of().formatHex(report));
            // The second engine's entry starts at byte 8: ID 0x4005 and speed 0x012c, the 300 set
            // above.
            assertEquals("4005012c", HexFormat.of().formatHex(report, 8, 12));
        }
    }

    @Test
    void stationAnswersUpdateEnginesAndSwitches() throws Exception {
        // Answers carry the response bit, 09 instead of 08. Speed 0x01f4 (500) is applied to ID
        // 0x4007.
        answer(HexFormat.of().parseHex("00090778060000400701f40000"));
        awaitOutput("Speed of Engine 16391 changed to 500");
        assertEquals(500, engine(16391).getEngineSpeed());

        answer(HexFormat.of().parseHex("000b0778050000400702000000"));
        awaitOutput("Direction of Engine 16391 changed to 2");
        // A direction answer also sets the engine's speed to 0.
        assertEquals(0, engine(16391).getEngineSpeed());

        // The switch answer sets ID 0x3004 (12292) to direction 0.
        answer(HexFormat.of().parseHex("00170778060000300400010000"));
        awaitOutput("Direction of Switch 12292 changed to 0");
        assertEquals(0, gear(12292).getSwitchDirection());

        // a frame without the response bit is a request, not an answer
        answer(HexFormat.of().parseHex("00080778060000400700640000"));
        Thread.sleep(300);
        assertEquals(0, engine(16391).getEngineSpeed());
    }

    @Test
    void clientsLeavingByAbortByteSessionAbortOrClosingAreDropped() throws Exception {
        // Three ways to leave: a lone 0xFF, a six-byte message with command 0xFF, and closing
        // without sending anything.
        for (byte[] goodbye : new byte[][] { { (byte) 0xFF }, { (byte) 0xFE, 0, 0, (byte) 0xFF, 0, 0 }, {} }) {
            Socket leaving = new Socket("127.0.0.1", 23456);
            // Waiting for this port's "established!" line ensures the server has accepted the
            // connection before the goodbye.
            awaitOutput(":" + leaving.getLocalPort() + " established!");
            OutputStream out = leaving.getOutputStream();
            out.write(goodbye);
            if (goodbye.length == 0) {
                leaving.close();
            }
            awaitOutput("client /127.0.0.1:" + leaving.getLocalPort() + " aborted!");
            leaving.close();
        }
        // Only errors printed after the last client has left count, within the 1.2 s that follows.
        clear();
        Thread.sleep(1200);
        assertFalse(output().contains("Communication-error"), output());
    }

    @Test
    void unknownCommandIsReportedAndNothingSent() throws Exception {
        // Command 10 is not a known command.
        expectRefused(2, 10, 0, 0, "No viable command!");
    }
}
