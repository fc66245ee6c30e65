/*
 * JavaFX client that models three engines, ten switches and a turntable, shows them in four tabs
 * loaded from FXML, and drives a model railway server over one TCP socket. Every outgoing command
 * is a six-byte datagram: separator, ID high byte, ID low byte, command code, then two data bytes.
 * A pool thread opens the socket in EstablishConnection, starts UpdateFunctionality on the second
 * pool thread to read five-byte status reports into the models, and then posts a GUI refresh every
 * 50 ms. The volatile flags connectionEstablished and running are shared by the FX thread and both
 * pool threads, and every command method does nothing while connectionEstablished is false.
 * initRootLayout has to run before initTabs, because initTabs hands the finished tabs to
 * rootController.
 */
package gui;

import static common.Properties.*;

import common.Properties;
import gui.model.Engine;
import gui.model.Settings;
import gui.model.Switch;
import gui.view.EngineController;
import gui.view.RootLayoutController;
import gui.view.SettingsController;
import gui.view.SwitchListController;
import gui.view.TurntableController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Main application class. Contains models of all the needed components.
 */
public class MainApp extends Application {

    // parts of the GUI
    private Stage primaryStage;
    private BorderPane rootLayout;
    private RootLayoutController rootController;
    private AnchorPane enginePane;
    private AnchorPane turntablePane;
    private AnchorPane settingsPane;
    private AnchorPane switchListPane;
    private EngineController engineController;
    private SwitchListController switchListController;
    private TurntableController turntableController;
    /**
     * The same Settings object is passed to the settings view and read by EstablishConnection for
     * the host and port of each new connection.
     */
    private Settings configuration;
    private SettingsController settingsController;

    // TabPane for the views
    private ObservableList<Tab> tabs = FXCollections.observableArrayList();

    // List of all models in the system
    private ObservableList<Switch> switches = FXCollections.observableArrayList();
    private ObservableList<Engine> engines = FXCollections.observableArrayList();
    // "Switch" is used for the Turntable because it has the same functional
    // properties.
    private Switch turntable;

    // connection specific variables
    private Socket client; // established connection
    /**
     * in and out stay null until the first successful connection, which is why every writer checks
     * connectionEstablished before touching out.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Two threads are enough for one session: one runs the EstablishConnection refresh loop and
     * the other the UpdateFunctionality reader, and any further task waits in the queue.
     */
    final ExecutorService UTILITY_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Written on connect and disconnect and polled by the loops of both pool threads, so it is
     * volatile and is the only signal that ends those loops.
     */
    private volatile Boolean connectionEstablished = false; // flag for established connection
    /**
     * Records whether the server was last sent SYSTEM_GO (true) or SYSTEM_STOP (false); a new
     * connection sets it true and every disconnect path clears it.
     */
    private volatile Boolean running = false;

    public ObservableList<Tab> getTabs() {
        return tabs;
    }

    // generate instances of the needed datanodes
    public MainApp() {
        configuration = new Settings();

        engines.add(new Engine("ICE", ICE_ID, "res/ICE 1.png"));
        engines.add(new Engine("Dampflok", LOK_ID, "res/BR 86.png"));
        engines.add(new Engine("Reichsbahn", REICHSBAHN_ID, "res/E 50.png"));

        // switches 4 to 15 without 7 and 11
        for (int i = 4; i <= 15; i++) {
            // The ID is SWITCH4_ID shifted by i - 4, e.g. i = 8 gives 12291 + 4 = 12295 =
            // SWITCH8_ID and i = 15 gives 12302 = SWITCH15_ID, so the ten switches get IDs that
            // match the constants.
            if (i != 11 && i != 7)
                switches.add(new Switch("Weiche " + i, SWITCH4_ID + i - 4));
        }
        turntable = new Switch("Drehteller", TURNTABLE_ID);
    }

    public ObservableList<Engine> getEngines() {
        return engines;
    }

    public ObservableList<Switch> getSwitches() {
        return switches;
    }

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("M\u00e4rklin Control Client");
        this.primaryStage.getIcons().add(new Image("file:res/BO.png"));

        // initTabs calls rootController.loadTabs, and rootController is only assigned inside
        // initRootLayout, so this order is required.
        this.initRootLayout();
        this.initTabs();
    }

    // Initialisation of the root panel
    public void initRootLayout() {
        try {
            final FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
            rootLayout = loader.load();

            rootController = loader.getController();
            rootController.setMainApp(this);

            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            primaryStage.show();

        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // Initialisation of each tab and their included sub-views
    public void initTabs() {
        try {
            // Load engine screen.
            final FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/Engine.fxml"));
            enginePane = loader.load();

            engineController = loader.getController();
            engineController.setMainApp(this);

            // Load switch screen
            final FXMLLoader switchListLoader = new FXMLLoader();
            switchListLoader.setLocation(MainApp.class.getResource("view/SwitchList.fxml"));
            switchListPane = switchListLoader.load();

            switchListController = switchListLoader.getController();
            switchListController.setMainApp(this);
            switchListController.setSwitchControls();

            // Load turntable screen
            final FXMLLoader turntableLoader = new FXMLLoader();
            turntableLoader.setLocation(MainApp.class.getResource("view/Turntable.fxml"));
            turntablePane = turntableLoader.load();

            turntableController = turntableLoader.getController();
            turntableController.setMainApp(this);

            // Load settings screen
            final FXMLLoader settingsLoader = new FXMLLoader();
            settingsLoader.setLocation(MainApp.class.getResource("view/Settings.fxml"));
            settingsPane = settingsLoader.load();
            settingsController = settingsLoader.getController();
            settingsController.setMainApp(this);
            // Receives the same Settings instance the connection thread later reads its socket
            // address from.
            settingsController.setSettings(configuration);

            // add tabs to the TabPane
            tabs.add(new Tab("Loks", enginePane));
            tabs.add(new Tab("Weichen", switchListPane));
            tabs.add(new Tab("Drehteller", turntablePane));
            tabs.add(new Tab("Einstellungen", settingsPane));

            // Called only after all four tabs are in the list that getTabs returns.
            rootController.loadTabs();

        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // set new status
    public void setStatus(String text) {
        rootController.setStatus(text);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void main(String[] args) {
        launch(args);
    }

    // The pool threads would keep the process running after the window is closed.
    @Override
    public void stop() {
        UTILITY_THREAD_EXECUTOR.shutdownNow();
    }

    /**
     * Toggles the system state remotely. A press that stops it zeroes the local speeds and shows
     * NOTAUS; a press that resumes it only refreshes the view.
     */
    public void emergencyStopHandler() {
        // emergencyStop flips running first, so the check below sees the new state: true means the
        // server was just resumed. When there is no connection, running stays false, so the local
        // speeds are still zeroed and NOTAUS is shown.
        this.emergencyStop();
        if (running) {
            this.engineController.updateEngineStatus();
            return;
        }

        for (Engine engine : this.engines) {
            engine.setSpeed(0);
        }
        this.engineController.updateEngineStatus();

        this.setStatus("NOTAUS");
    }

    /**
     * Sends STOP or GO with ID bytes 0, 0 and flips running to match; if the write throws, running
     * keeps its old value, so the next press repeats the same command.
     */
    public void emergencyStop() {

        if (connectionEstablished) {
            try {
                if (running) {
                    byte[] datagramm = { SEPERATOR, 0, 0, SYSTEM_STOP, 0, 0 };
                    out.write(datagramm);
                    running = false;
                } else {
                    byte[] datagramm = { SEPERATOR, 0, 0, SYSTEM_GO, 0, 0 };
                    out.write(datagramm);
                    running = true;
                }
            } catch (Exception e) {
                this.setStatus("Error at: emergencyStop");
                e.printStackTrace();
            }
        }

    }

    public Boolean getConnectionEstablished() {
        return connectionEstablished;
    }

    /*
     * Engine-specific methods
     */
    public void setEngineDirection(Engine engine) {
        if (this.connectionEstablished) {
            try {
                int direction;
                // true is sent as 1 and false as 2; parseDatagram reads a reported 1 back as true
                // and any other value as false.
                if (engine.getDirection().get())
                    direction = 1;
                else
                    direction = 2;

                // The ID is split into high and low bytes, e.g. LOK_ID 16389 gives 16389 / 256 =
                // 64 and 16389 % 256 = 5, and 64 * 256 + 5 = 16389 again on the receiving side.
                byte[] datagramm = { SEPERATOR, (byte) ((engine.getMaerklinID().get() / 256) % 256),
                        (byte) ((engine.getMaerklinID().get()) % 256), ENGINE_SET_DIRECTION, (byte) direction, 0 };

                out.write(datagramm);
            } catch (Exception e) {
                this.setStatus("Error at: engineSetDirectionRight");
                e.printStackTrace();
            }
        }
    }

    public void setEngineSpeed(Engine engine) {
        if (this.connectionEstablished) {
            try {
                int speed = engine.getSpeed().get();
                // The speed is split the same way: 500 becomes 1 and (byte) 244 = -12, and the
                // reader's & 0xFF turns -12 back into 244, giving 1 * 256 + 244 = 500.
                byte[] datagramm = { SEPERATOR, (byte) ((engine.getMaerklinID().get() / 256) % 256),
                        (byte) ((engine.getMaerklinID().get()) % 256), ENGINE_SET_SPEED, (byte) ((speed / 256) % 256),
                        (byte) (speed % 256)
                };

                out.write(datagramm);
            } catch (Exception e) {
                this.setStatus("engineSetSpeed");
                e.printStackTrace();
            }
        }
    }

    /*
     * Switch-specific methods
     */
    public void setSwitchState(Switch switchModel) {
        if (this.connectionEstablished) {
            try {
                int direction;
                // The encoding is inverted relative to the flag: state false is sent as 1 and true
                // as 0, matching parseDatagram, which turns a reported 1 into false and anything
                // else into true.
                if (!switchModel.getState().get()) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                byte[] datagramm = { SEPERATOR, (byte) ((switchModel.getMaerklinID().get() / 256) % 256),
                        (byte) ((switchModel.getMaerklinID().get()) % 256), SWITCH_SET_DIRECTION, (byte) direction, 0 };

                out.write(datagramm);
            } catch (Exception e) {
                this.setStatus("Error at: setSwitchState");
                e.printStackTrace();
            }
        }
    }

    /*
     * Turntable-specific methods
     */
    public void turntableTurnCW() {
        if (this.connectionEstablished) {
            try {
                // The turntable reuses SWITCH_SET_DIRECTION with data 0 for clockwise and 1 for
                // counter-clockwise; its ID 12514 splits into 48 and 226, which is (byte) -30.
                byte[] datagramm = { SEPERATOR, (byte) ((turntable.getMaerklinID().get() / 256) % 256),
                        (byte) ((turntable.getMaerklinID().get()) % 256), SWITCH_SET_DIRECTION, 0, 0 };
                out.write(datagramm);
            } catch (Exception e) {
                this.setStatus("Error at: turntableTurnCW");
                e.printStackTrace();
            }
        }
    }

    public void turntableTurnCCW() {
        if (this.connectionEstablished) {
            try {
                byte[] datagramm = { SEPERATOR, (byte) ((turntable.getMaerklinID().get() / 256) % 256),
                        (byte) ((turntable.getMaerklinID().get()) % 256), SWITCH_SET_DIRECTION, 1, 0 };
                out.write(datagramm);
            } catch (Exception e) {
                this.setStatus("Error at: turntableTurnCCW");
                e.printStackTrace();
            }
        }
    }

    // Connection-specific methods

    // closes an established connection, otherwise establishes a new one in the background
    public void establishConnetion() {
        // When connected, this sends SESSION_ABORT (the constant -1, so command byte 0xFF), closes
        // the socket and clears both flags, which ends the refresh loop and the reader. If the
        // write or the close throws, the flags stay set.
        if (connectionEstablished) {
            try {
                byte[] datagramm = { SEPERATOR, 0, 0, SESSION_ABORT, 0, 0 };
                out.write(datagramm);
                client.close();
                connectionEstablished = false;
                running = false;
                settingsController.updateSettingsStatus();
            } catch (Exception e) {
                setStatus("Error at: establishConnection (shutting down connection)");
                e.printStackTrace();
            }
        } else {
            // run checks connectionEstablished again itself before it opens a socket.
            UTILITY_THREAD_EXECUTOR.submit(new EstablishConnection(this));
        }
    }

    class EstablishConnection implements Runnable {

        private final MainApp CONTROLLER_INSTANCE;

        EstablishConnection(MainApp controller) {
            this.CONTROLLER_INSTANCE = controller;
        }

        public void updateGUI() {
            // The refresh keeps the status line of the last command.
            String status = rootController.getStatus();
            engineController.updateEngineStatus();

            for (Switch switchModel : switches) {
                switchModel.getController().get().updateSwitchStatus();
            }
            setStatus(status);
        }

        @Override
        public void run() {

            if (!connectionEstablished) {
                // try-with-resources closes the socket whenever this block is left, whether the
                // loop ends normally or an exception is thrown.
                try (
                        Socket clientSocket = new Socket(configuration.getSocketAddress().get().getHostName(),
                                configuration.getSocketAddress().get().getPort())) {
                    client = clientSocket;
                    client.setKeepAlive(true);
                    client.setReuseAddress(true);

                    in = client.getInputStream();
                    out = client.getOutputStream();

                    // Both flags have to be true before the reader is submitted, since its loop
                    // condition is connectionEstablished and it would otherwise return at once.
                    connectionEstablished = true;
                    running = true;

                    UTILITY_THREAD_EXECUTOR.submit(new UpdateFunctionality(this.CONTROLLER_INSTANCE, in));

                    // This code runs on a pool thread, so view changes are posted to the FX
                    // thread.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            CONTROLLER_INSTANCE.settingsController.updateSettingsStatus();
                            CONTROLLER_INSTANCE.setStatus("Verbindung zu " + client.getRemoteSocketAddress() + " aufgebaut!");
                        }

                    });

                    // Posts one refresh every 50 ms until establishConnetion or a failure clears
                    // connectionEstablished.
                    while (connectionEstablished) {
                        // update the GUI on the FX thread
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run() {
                                updateGUI();

                            }

                        });
                        Thread.sleep(50);
                    }

                } catch (Exception e) {

                    // Clearing the flags makes the command methods stop writing to the failed
                    // stream and lets the reader loop end.
                    connectionEstablished = false;
                    running = false;
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            CONTROLLER_INSTANCE.settingsController.updateSettingsStatus();
                            CONTROLLER_INSTANCE.setStatus("Error at: establishConnection (establishing connection)");
                        }

                    });

                    e.printStackTrace();
                } finally {
                    try {
                        // Nothing to shut down after a failed attempt or a session that
                        // establishConnetion already shut down; the view is updated on the FX thread.
                        if (client != null && !client.isClosed()) {
                            byte[] datagramm = { SEPERATOR, 0, 0, SESSION_ABORT, 0, 0 };
                            out.write(datagramm);
                            client.close();
                            connectionEstablished = false;
                            running = false;
                            Platform.runLater(() -> settingsController.updateSettingsStatus());
                        }
                    } catch (Exception e) {
                        Platform.runLater(() -> setStatus("Error at: establishConnection (shutting down connection)"));
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    class UpdateFunctionality implements Runnable {

        private final MainApp CONTROLLER_INSTANCE;
        private final BufferedInputStream INPUT_STREAM;

        UpdateFunctionality(MainApp controller, InputStream inputStream) {
            CONTROLLER_INSTANCE = controller;
            // Wraps the socket stream with a 128-byte buffer so that available() and single-byte
            // read() work from that buffer.
            INPUT_STREAM = new BufferedInputStream(inputStream, Properties.OUT_BUFFER_SIZE);
        }

        public void parseDatagram(byte[] datagram) {
            if (datagram.length < 5) {
                setStatus("Error while updating!");
            } else {
                for (Engine engine : engines) {
                    if (engine.getMaerklinID().get() == ((datagram[0] & 0xFF) * 256) + (datagram[1] & 0xFF)) {
                        int newSpeed = ((datagram[2] & 0xFF) * 256) + (datagram[3] & 0xFF);

                        boolean newDirection;
                        if (datagram[4] == 1)
                            newDirection = true;
                        else
                            newDirection = false;

                        // set GUI values
                        if (newSpeed != engine.getSpeed().get())
                            engine.setSpeed(newSpeed);
                        if (newDirection != engine.getDirection().get())
                            engine.setDirection(newDirection);

                        if (engine.equals(engineController.getSelectedEngine())) {
                            // nothing to do for the selected engine
                        }

                    }
                }

                for (Switch switchModel : switches) {
                    if (switchModel.getMaerklinID().get() == ((datagram[0] & 0xFF) * 256) + (datagram[1] & 0xFF)) {
                        boolean newState;

                        if (datagram[4] != 1)
                            newState = true;
                        else
                            newState = false;

                        if (newState != switchModel.getState().get())
                            switchModel.setState(newState);
                    }
                }

            }
        }

        @Override
        public void run() {

            // inputBuffer is a 128-byte ring indexed by counterBytes % 128; currentDatagramm
            // receives one five-byte report: ID high, ID low, speed high, speed low, direction or
            // state.
            byte[] inputBuffer = new byte[Properties.OUT_BUFFER_SIZE];
            byte[] currentDatagramm = new byte[Properties.IN_BUFFER_SIZE];

            try {
                while (connectionEstablished) {
                    // The counters are reset on every pass and the leftover bytes are discarded
                    // below, so a report is parsed only if all its bytes are already available in
                    // a single pass.
                    int counterSeperators = 0;
                    int counterDataBytes = 0;
                    int counterBytes = 0;
                    boolean foundMaerklinAdress = false;

                    // The inner loop also stops once five separators in a row have been read.
                    while (INPUT_STREAM.available() > 0 && counterSeperators < Properties.IN_BUFFER_SIZE) {
                        inputBuffer[counterBytes % Properties.OUT_BUFFER_SIZE] = (byte) INPUT_STREAM.read();

                        // Two consecutive separators mark the start of a report, and the flag
                        // stays set for the rest of this pass.
                        if (counterSeperators == 2) {
                            foundMaerklinAdress = true;
                        }

                        // check for the seperator (0xFE); within the five data bytes 0xFE is data
                        if (inputBuffer[counterBytes % Properties.OUT_BUFFER_SIZE] == SEPERATOR
                                && (counterDataBytes == 0 || !foundMaerklinAdress)) {
                            counterDataBytes = 0;
                            counterSeperators++;
                        } else { // reset the counter if there is no seperator
                            counterSeperators = 0;
                            counterDataBytes++;

                            // check the packages for their exact fill
                            if (counterDataBytes == Properties.IN_BUFFER_SIZE && foundMaerklinAdress) {
                                counterDataBytes = 0;

                                // save the full package into a datagramm
                                for (int i = 0; i < Properties.IN_BUFFER_SIZE; i++) {
                                    // This copies the last five bytes including the current one:
                                    // with separators at counts 0 and 1 and data at 2 to 6,
                                    // counterBytes is 6, so i = 0 reads index 6 - 5 + 0 + 1 = 2
                                    // and i = 4 reads index 6.
                                    currentDatagramm[i] = inputBuffer[((counterBytes - Properties.IN_BUFFER_SIZE) + i + 1)
                                            % Properties.OUT_BUFFER_SIZE];
                                }

                                parseDatagram(currentDatagramm);

                            } else if (counterDataBytes > Properties.IN_BUFFER_SIZE && foundMaerklinAdress) {
                                throw new Exception("Wrong data-update-format!");
                            }
                        }

                        counterBytes++;
                    }

                    // clear input stream to get the latest input
                    while (INPUT_STREAM.available() != 0)
                        INPUT_STREAM.read();

                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // Also catches the InterruptedException that shutdownNow causes in Thread.sleep
                // when the application stops.
                e.printStackTrace();
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        CONTROLLER_INSTANCE.setStatus("Error while updating!");
                    }

                });
            }

        }

    }

}
