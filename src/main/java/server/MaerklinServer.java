package server;

import static common.Properties.*;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Server-Klasse, welche die Geräte und die Thread-Pools verwaltet
public class MaerklinServer {

    //ArrayList, in welcher die verbundenen Clienten gespeichert werden
    ArrayList<Socket> clients;

    //MaerklinProtocol-Instanz erzeugen, über welche Anfragen an das Interface gestellt werden
    private MaerklinProtocol protocol;

    //UDP-Empfangs-Instanz
    private UDPListener overwatch;

    //Server-Empfangs-Instanz
    private ServerThread serverThread;

    //Die Executoren für die Thread-Pools der drei Threadarten
    final ExecutorService SERVER_THREAD_EXECUTOR;
    final ExecutorService CLIENT_THREAD_EXECUTOR;
    final ExecutorService UTILITY_THREAD_EXECUTOR;

    //Die gesteuerten Loks
    private Engine ice;
    private Engine lok;
    private Engine reichsbahn;

    //Die gesteuerten Weichen
    private Switch switch4;
    private Switch switch5;
    private Switch switch6;
    private Switch switch8;
    private Switch switch9;
    private Switch switch10;
    private Switch switch12;
    private Switch switch13;
    private Switch switch14;
    private Switch switch15;

    //Drehscheibe
    private Switch turntable;

    //Konstruktor, welcher die nötigen Systemstrukturen initialisiert
    public MaerklinServer() {
        System.out.println("Initializing...");

        //Die ArrayList für die Clienten
        clients = new ArrayList<>();

        //Eine neue MarklinProtocol- und UDPListener-Instanz wird generiert
        protocol = new MaerklinProtocol();
        overwatch = new UDPListener();

        //Dar ServerThread wird angelegt, um den Clienten anzunehmen
        serverThread = new ServerThread(this);

        //Executor für Server-Thread-Pool erzeugen
        SERVER_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

        //Executor für Client-Thread-Pool erzeugen
        CLIENT_THREAD_EXECUTOR = Executors.newCachedThreadPool();

        //Executor für Utility-Thread-Pool erzeugen
        UTILITY_THREAD_EXECUTOR = Executors.newCachedThreadPool();

        //Erzeugen der Lok- und Weichen-Instanzen
        ice = new Engine();
        lok = new Engine();
        reichsbahn = new Engine();

        switch4 = new Switch();
        switch5 = new Switch();
        switch6 = new Switch();
        switch8 = new Switch();
        switch9 = new Switch();
        switch10 = new Switch();
        switch12 = new Switch();
        switch13 = new Switch();
        switch14 = new Switch();
        switch15 = new Switch();
        turntable = new Switch();

        //Setzen der Lok-IDs, wie sie auch in der Realität wieder zu finden sind
        ice.setEngineID(ICE_ID);
        lok.setEngineID(LOK_ID);
        reichsbahn.setEngineID(REICHSBAHN_ID);

        //Setzen der Schalter-IDs, wie sie auch in der Realität wieder zu finden sind
        switch4.setSwitchID(SWITCH4_ID);
        switch5.setSwitchID(SWITCH5_ID);
        switch6.setSwitchID(SWITCH6_ID);
        switch8.setSwitchID(SWITCH8_ID);
        switch9.setSwitchID(SWITCH9_ID);
        switch10.setSwitchID(SWITCH10_ID);
        switch12.setSwitchID(SWITCH12_ID);
        switch13.setSwitchID(SWITCH13_ID);
        switch14.setSwitchID(SWITCH14_ID);
        switch15.setSwitchID(SWITCH15_ID);
        turntable.setSwitchID(TURNTABLE_ID);

        //Zum Starten des Rechners in der Go-Phase
        try {
            this.start();
            this.initialize();
            //Exception-Handling, welches aber jeglichen Fehler abfängt und zum Schließen des Programms führt
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

    }

    //NotHalt-Methode, welche die Zentrale stoppt und alle Loks anhält
    public void emergencyStop() throws Exception {
        this.protocol.systemStop();
        this.ice.setEngineSpeed(0);
        this.lok.setEngineSpeed(0);
        this.reichsbahn.setEngineSpeed(0);
    }

    //Start-Methode, welche die Zentrale in die Go-Phase versetzt
    public void start() throws Exception {
        this.protocol.systemGo();
    }

    //Initalisierungs-Methode, welche bereits alle nötigen Startbefehle beinhaltet
    public void initialize() throws Exception {
        ice.setEngineDirection(1);
        ice.setEngineSpeed(0);
        lok.setEngineDirection(1);
        lok.setEngineSpeed(0);
        reichsbahn.setEngineDirection(1);
        reichsbahn.setEngineSpeed(0);
        switch4.setSwitchDirection(1);
        switch5.setSwitchDirection(1);
        switch6.setSwitchDirection(1);
        switch8.setSwitchDirection(1);
        switch9.setSwitchDirection(1);
        switch10.setSwitchDirection(1);
        switch12.setSwitchDirection(1);
        switch13.setSwitchDirection(1);
        switch14.setSwitchDirection(1);
        switch15.setSwitchDirection(1);
    }

    //Wird in der mainMethode gerufen; Startet den UDP-Listener in einem Thread
    public void startListener() {
        SERVER_THREAD_EXECUTOR.submit(overwatch);
    }

    //Zum endlosen Clienten-Auffangen im Hintergrund durch den ServerThread
    public void listen() {
        SERVER_THREAD_EXECUTOR.submit(serverThread);
    }

    //Fordert ein Status-Update für alle Clienten an
    public void statusUpdate() {
        for (Socket client : clients) {
            try {
                UTILITY_THREAD_EXECUTOR.submit(new UpdateThread(client.getOutputStream()));
            } catch (IOException e) {
                System.out.println("Failed to receive output-stream of one of the clients!");
            }
        }
    }
}
