package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Takes the central station's part on loopback (frames in on UDP 15731, each answered with the
 * response bit set on UDP 15730) and starts the server as its main method does. One per test JVM.
 */
public class TestStation {

    /** Every frame that reached the station, in order. */
    public static final List<String> allFrames = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static void startServer() throws Exception {
        captureOutput();
        DatagramSocket socket = new DatagramSocket(15731, InetAddress.getLoopbackAddress());
        ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        daemon(() -> {
            try {
                while (true) {
                    DatagramPacket frame = new DatagramPacket(new byte[13], 13);
                    socket.receive(frame);
                    byte[] data = frame.getData();
                    allFrames.add(HexFormat.of().formatHex(data));
                    frames.add(HexFormat.of().formatHex(data));
                    data[1] |= 1;
                    // The server binds UDP 15730 only after it has sent, so the answer waits a little;
                    // one thread keeps the answers in order
                    answers.schedule(() -> {
                        answer(data);
                        return null;
                    }, 20, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daemon(() -> MaerklinServerApplication.main(new String[0]));
        awaitOutput("Server-socket established!");
    }

    /** Keeps what the program prints, still passing it to the console. */
    public static void captureOutput() {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends a frame to the server's UDP 15730 as the station does. */
    public static void answer(byte[] frame) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 15730));
        }
    }

    /** Forgets the frames and the output seen so far. */
    public static void clear() throws InterruptedException {
        Thread.sleep(100);
        frames.clear();
        synchronized (printed) {
            printed.reset();
        }
    }

    public static void expectFrame(String hex) throws InterruptedException {
        assertEquals(hex, frames.poll(5, TimeUnit.SECONDS));
    }

    /** Waits for the given frame, passing over others. */
    public static void awaitFrame(String hex) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        String frame;
        do {
            frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertTrue(frame != null, "no frame " + hex);
        } while (!frame.equals(hex));
    }

    public static void expectNoFrame() throws InterruptedException {
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    }

    public static String output() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    public static void awaitOutput(String text) throws InterruptedException {
        await(() -> output().contains(text), "output \"" + text + "\"");
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "waited for " + what + ", output:\n" + output());
            Thread.sleep(20);
        }
    }

    public static Engine engine(int id) {
        return Engine.engines.stream().filter(engine -> engine.getEngineID() == id).findFirst().get();
    }

    public static Switch gear(int id) {
        return Switch.switches.stream().filter(gear -> gear.getSwitchID() == id).findFirst().get();
    }
}
