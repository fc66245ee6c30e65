package server;

import static common.Properties.PORT;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

//Klasse, die für den Dauerbetrieb eines ServerSockets gedacht ist
class ServerThread implements Runnable {

    //Referenz auf Serverinstanz
    private final MaerklinServer SERVER_INSTANCE;

    //ServerThread konstruktor, welcher eine Instanz des ServerThreads erzeugt
    ServerThread(MaerklinServer serverInstance) {
        //Referenz auf Serverinstanz
        this.SERVER_INSTANCE = serverInstance;
    }

    public void run() {
        try {
            //Ein Fehler führt nach einer Sekunde zum erneuten Versuch in dieser Schleife, ohne dass der Stack wächst
            while (true) {
                //Der Server-Socket wird initialisiert und erst gebunden, nachdem die Wiederverwendung erlaubt ist
                try (ServerSocket serverSocket = new ServerSocket()) {

                    //Die Adresse des ServerSockets wird zur Wiederverwendung freigegeben
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(PORT));

                    System.out.println("Server-socket established!");

                    //Dauerschleife nimmt ankommende Verbindungen an
                    while (true) {
                        //Der ankommende Client wird ausgelesen
                        Socket client = serverSocket.accept();

                        System.out.println("Connection to client " + client.getRemoteSocketAddress() + " established!");

                        //Ein neuer einzelner Clientthread wird erzeugt, um parallele Verbindungen mit mehreren Clienten
                        //ohne Socketblocking zu erlauben
                        SERVER_INSTANCE.CLIENT_THREAD_EXECUTOR.submit(new ClientThread(SERVER_INSTANCE, client, client.getInputStream()));
                    }
                } catch (Exception e) {
                    System.out.println("Accessing user-interaction-port failed! Trying again!");
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            //Eine Unterbrechung beendet den ServerThread
        } finally {
            //Shutdown der drei Thread-Pools
            SERVER_INSTANCE.SERVER_THREAD_EXECUTOR.shutdownNow();
            SERVER_INSTANCE.CLIENT_THREAD_EXECUTOR.shutdownNow();
            SERVER_INSTANCE.UTILITY_THREAD_EXECUTOR.shutdownNow();
        }
    }
}
