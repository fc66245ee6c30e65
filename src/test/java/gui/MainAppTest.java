/*
 * Drives the client window that FxToolkit starts against the running server, with TestStation
 * receiving the server's UDP frames, and checks labels, status-bar text, the MainApp model and the
 * frames each control produces. The server starts once before the window, and all tests share that
 * window, the server and the station's frame queue. Each test clears earlier frames and output,
 * then connects through connected() only when no session is open. Actions whose immediate effect
 * must be read go through afterAction, and waits go through waitFor or TestStation's await
 * helpers. With OrderAnnotation the unreachable-host test runs first, unannotated tests next and
 * the shutdown test last.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.TestStation.*;

import gui.model.Engine;
import gui.model.Switch;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;
import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The client window as MainApp starts itself, against the real server with the test as the
 * station on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainAppTest extends FxRobot {

    /**
     * Registered before the application is set up, so MainApp draws into this stage and its title
     * and icons can be read from it.
     */
    private static Stage stage;
    private static MainApp app;

    @BeforeAll
    static void start() throws Exception {
        // The server and the station socket must be up before the window, because connected()
        // connects to localhost.
        startServer();
        stage = FxToolkit.registerPrimaryStage();
        app = (MainApp) FxToolkit.setupApplication(MainApp.class);
    }

    @BeforeEach
    void forgetEarlierFrames() throws InterruptedException {
        // Drops frames and output from earlier tests, so awaitFrame and awaitOutput only match
        // what this test causes.
        clear();
    }

    /** Read on the FX thread, so never in the middle of a refresh. */
    private String status() {
        StatusBar bar = lookup(".status-bar").queryAs(StatusBar.class);
        // Off the FX thread the getter goes through asyncFx and the caller blocks until it has
        // run. On the FX thread it is read directly, because a blocking wait there for a queued FX
        // task could not finish.
        return Platform.isFxApplicationThread() ? bar.getText() : WaitForAsyncUtils.waitFor(WaitForAsyncUtils.asyncFx(bar::getText));
    }

    private Button connectButton() {
        return lookup("#connectButton").queryButton();
    }

    private void connect(String host) {
        clickOn("Einstellungen");
        // The text is set inside interact, so the field changes on the FX thread before the click.
        interact(() -> lookup("#serverIP").queryAs(TextField.class).setText(host));
        clickOn(connectButton());
    }

    private void connected() throws Exception {
        if (!app.getConnectionEstablished()) {
            connect("localhost");
            // Waits for both the flag and the button label, so later clicks find the session
            // finished in the window as well.
            waitFor(() -> app.getConnectionEstablished() && connectButton().getText().equals("Verbindung trennen"));
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
        // Once the condition holds, queued FX events are run, so handlers started by the change
        // have finished before the test reads.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Reads on the FX thread right after the action, before the next status frame can come in. */
    private <T> T afterAction(Runnable action, Supplier<T> reading) {
        // Carries the value out of the lambda, which interact runs on the FX thread and waits for.
        AtomicReference<T> read = new AtomicReference<>();
        interact(() -> {
            action.run();
            read.set(reading.get());
        });
        return read.get();
    }

    @Test
    void windowOpensWithTitleIconButtonTabsAndStatusBar() {
        // The title holds an ä as a Unicode escape. The icon must load without error and be 64
        // pixels wide.
        assertEquals("M\u00e4rklin Control Client", stage.getTitle());
        assertTrue(stage.isShowing());
        assertFalse(stage.getIcons().get(0).isError());
        assertEquals(64, stage.getIcons().get(0).getWidth());
        assertEquals("NOTAUS", lookup("NOTAUS").queryButton().getText());
        List<String> tabs = lookup(".tab-pane").queryAs(TabPane.class).getTabs().stream().map(Tab::getText).toList();
        // Other tests find these tabs by these texts through clickOn.
        assertEquals(List.of("Loks", "Weichen", "Drehteller", "Einstellungen"), tabs);
        assertTrue(lookup(".status-bar").tryQuery().isPresent());
        for (Engine engine : app.getEngines()) {
            assertFalse(engine.getImg().get().isError());
        }
    }

    @Test
    @Order(1)
    void connectDisconnectAndUnreachableHost() throws Exception {
        // the window's first attempt goes to an unreachable host; only the FX thread sets the status
        AtomicBoolean offFxThread = new AtomicBoolean();
        // Records whether any status change happened off the FX thread. compareAndSet keeps the
        // first true, so a later change on the FX thread cannot hide it.
        lookup(".status-bar").queryAs(StatusBar.class).textProperty()
                .addListener((text, old, now) -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
        connect("nohost.invalid");
        // The unreachable host fails in establishConnection, and both the button label and the
        // flag stay unchanged.
        waitFor(() -> status().startsWith("Error at: establishConnection"));
        assertEquals("Verbindung herstellen", connectButton().getText());
        assertFalse(app.getConnectionEstablished());
        assertFalse(offFxThread.get());

        // If a session is open anyway, it is ended and the output cleared, so the "established!"
        // line awaited below comes from the new connection.
        if (app.getConnectionEstablished()) {
            clickOn("Einstellungen");
            clickOn(connectButton());
            waitFor(() -> !app.getConnectionEstablished());
            clear();
        }
        connected();
        awaitOutput("established!");

        // A second click on the same button ends the session. The server logs the client's
        // loopback address and port and then " aborted!", and the status offers a new connection
        // to localhost.
        clickOn(connectButton());
        awaitOutput("Connection to client /127.0.0.1:");
        awaitOutput(" aborted!");
        assertEquals("Verbindung herstellen", connectButton().getText());
        assertTrue(status().startsWith("Verbindung herstellen mit localhost"), status());
    }

    @Test
    void engineChoiceSliderAndDirectionDriveTheChosenEngine() throws Exception {
        connected();
        clickOn("Loks");
        ChoiceBox<?> choice = lookup("#engineChoiceBox").queryAs(ChoiceBox.class);
        // Index 1 is the engine with ID 16389, as the direction check at the end of this test
        // shows.
        Engine dampflok = app.getEngines().get(1);
        String chosen = afterAction(() -> choice.getSelectionModel().select(1), this::status);
        assertTrue(chosen.startsWith("Letztes Kommando: Dampflok"), chosen);
        assertEquals(dampflok.getImg().get(), lookup("#engineImage").queryAs(ImageView.class).getImage());

        Slider slider = lookup("#engineSpeedSlider").queryAs(Slider.class);
        // The slider's 30 percent becomes speed 300. The awaited frame equals ServerTest's
        // speedFrame(16389, 300): ID 0x4005, speed 0x012c.
        String driven = afterAction(() -> slider.setValue(30), this::status);
        assertEquals("Letztes Kommando: Dampflok 30% vorw\u00e4rts", driven);
        awaitFrame("000807780600004005012c0000");
        // the server's speed is not read back: a status frame sent just before the command can still
        // reach the window after it and set the slider back to 0, which the window then sends on

        ToggleButton reverse = lookup("#engineRevButton").queryAs(ToggleButton.class);
        // Firing reverse sets the slider to 0 at once. The awaited frame is directionFrame(16389,
        // 2), after which the server's engine has direction 2.
        assertEquals(0, afterAction(reverse::fire, slider::getValue));
        awaitFrame("000a0778050000400502000000");
        await(() -> engine(16389).getEngineDirection() == 2, "server direction 2");
    }

    @Test
    void switchToggleSendsDirectionAndShowsTheState() throws Exception {
        connected();
        clickOn("Weichen");
        // The first switch is ID 12291, the 0x3003 in the frame below. The toggle is flipped from
        // its current state, so the test works in whichever state earlier tests left it.
        Switch weiche4 = app.getSwitches().get(0);
        Node control = weiche4.getController().get();
        ToggleSwitch toggle = (ToggleSwitch) control.lookup("#stateToggleSwitch");
        boolean bent = !toggle.isSelected();
        String shown = afterAction(() -> toggle.setSelected(bent), () -> status() + " "
                + ((ImageView) control.lookup("#bentIcon")).getImage().getUrl());
        // Selected means bent and sends direction 0, and straight sends 1. The icon file ends in
        // _a for bent and _i for straight.
        awaitFrame(String.format("001607780600003003%02x010000", bent ? 0 : 1));
        assertTrue(shown.startsWith("Letztes Kommando: Weiche 4 " + (bent ? "krumm" : "gerade")), shown);
        assertTrue(shown.endsWith(bent ? "MagIcon_00_00_a.png" : "MagIcon_00_00_i.png"), shown);
    }

    @Test
    void turntableButtonsTurnLeftAndRight() throws Exception {
        connected();
        clickOn("Drehteller");
        clickOn("#turntableLeftButton");
        // The turntable is ID 12514 (0x30e2). Left sends direction 1 and right sends direction 0,
        // each with its own status text.
        awaitFrame("0016077806000030e201010000");
        assertEquals("Letztes Kommando: Drehteller links drehen", status());
        clickOn("#turntableRightButton");
        awaitFrame("0016077806000030e200010000");
        assertEquals("Letztes Kommando: Drehteller rechts drehen", status());
    }

    @Test
    void emergencyStopSendsStopThenGoAndZeroesEverySpeed() throws Exception {
        connected();
        clickOn("Loks");
        Slider slider = lookup("#engineSpeedSlider").queryAs(Slider.class);
        // Which engine the window has chosen depends on earlier tests, so its ID is taken from the
        // engine whose model speed reads 400 right after the slider moves to 40.
        int id = afterAction(() -> slider.setValue(40), () -> app.getEngines().stream().filter(engine -> engine.getSpeed().get() == 400)
                .findFirst().get().getMaerklinID().get());
        await(() -> engine(id).getEngineSpeed() == 400, "server speed 400");

        Button notaus = lookup("NOTAUS").queryButton();
        // Read on the FX thread right after fire: all model speeds sum to 0 and the status reads
        // NOTAUS.
        String shown = afterAction(notaus::fire, () -> app.getEngines().stream().mapToInt(engine -> engine.getSpeed().get()).sum() + " " + status());
        assertEquals("0 NOTAUS", shown);
        // The STOP frame comes first, then a zero speed frame for the engine. The second press
        // sends GO.
        awaitFrame("00000778050000000000000000");
        awaitFrame(String.format("0008077806000%05x00000000", id));
        clickOn("NOTAUS");
        awaitFrame("00000778050000000001000000");
    }

    @Test
    void windowFollowsTheServersStatusReports() throws Exception {
        connected();
        // A second client on the server's TCP port sends commands of six bytes: 0xFE, the ID's
        // high and low byte, the command, and two data bytes, as ServerTest's send builds them.
        try (Socket other = new Socket("127.0.0.1", 23456)) {
            OutputStream out = other.getOutputStream();
            Switch weiche15 = app.getSwitches().get(9);
            // The window's state is true for direction 0, so writing 1 for true and 0 for false
            // asks for the opposite state. The wait below therefore proves that the change reached
            // the window through a status report.
            int direction = weiche15.getState().get() ? 1 : 0;
            out.write(new byte[] { (byte) 0xFE, 0x30, 0x0E, 8, (byte) direction, 0 });
            // Command 3 on ID 0x4007 sets speed 0x01f4, which is 500, for the engine at index 2.
            out.write(new byte[] { (byte) 0xFE, 0x40, 0x07, 3, 0x01, (byte) 0xF4 });
            Engine reichsbahn = app.getEngines().get(2);
            waitFor(() -> reichsbahn.getSpeed().get() == 500 && weiche15.getState().get() == (direction == 0));
            ToggleSwitch toggle = (ToggleSwitch) weiche15.getController().get().lookup("#stateToggleSwitch");
            waitFor(() -> toggle.isSelected() == (direction == 0));
            // a data byte of 0xFE (speed 510) is no separator
            out.write(new byte[] { (byte) 0xFE, 0x40, 0x07, 3, 0x01, (byte) 0xFE });
            waitFor(() -> reichsbahn.getSpeed().get() == 510);
        }
    }

    /**
     * Runs after every other test, because it shuts the application down.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheWindowAfterASessionEndsThePoolThreads() throws Exception {
        // A session is opened first, so the pool has had work before the shutdown.
        connected();
        // what JavaFX does when the last window closes
        FxToolkit.cleanupApplication(app);
        // After the application's stop, the utility executor must end within five seconds.
        assertTrue(app.UTILITY_THREAD_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS));
    }
}
