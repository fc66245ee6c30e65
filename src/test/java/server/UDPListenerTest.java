package server;

import static server.TestStation.*;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * The monitor as its main method runs it.
 */
class UDPListenerTest {

    @Test
    void monitorPrintsEveryFrameInHex() throws Exception {
        captureOutput();
        Thread monitor = new Thread(() -> UDPListener.main(new String[0]));
        monitor.setDaemon(true);
        monitor.start();
        String printed = "Kennung   DLC Nutzdaten\n00080778  06  00004005012C0000";
        // the monitor binds its port anew for every frame, so the frame goes out until it is printed
        for (int i = 0; i < 50 && !output().contains(printed); i++) {
            answer(HexFormat.of().parseHex("000807780600004005012c0000"));
            Thread.sleep(100);
        }
        awaitOutput(printed);
    }
}
