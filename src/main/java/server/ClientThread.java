package server;

import static common.Properties.*;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;

//Klasse, die die eingehenden Daten eines einzelnen Clienten ausliest
class ClientThread implements Runnable {

    //Der eigentliche Client
    private final Socket CLIENT;
    //Der Eingangsstream des Clienten
    private final BufferedInputStream IN_STREAM;
    //Die Referenz auf die Serverinstanz
    private final MaerklinServer SERVER_INSTANCE;
    //Das Array, in welches der Thread die einzelnen Bytes der eingehenden Daten schreibt
    byte data[];

    //Konstruktor, welcher den Client registriert und eine Instanz des Client-Threads erzeugt
    ClientThread(MaerklinServer serverInstance, Socket client, InputStream inputStream) {
        //Der eigentliche Client
        this.CLIENT = client;
        //Der Eingangsstream des Clienten
        this.IN_STREAM = new BufferedInputStream(inputStream);
        //Eine Referenz auf die Serverressource
        this.SERVER_INSTANCE = serverInstance;
        //Der Client wird zur Clientliste hinzugefügt
        this.SERVER_INSTANCE.clients.add(client);
        //Das Array, zum Erfassen der eingehenden Daten
        data = new byte[5];
    }


    //run()-Methode
    public void run() {
        //Der try-catch-Block fängt eine IO-Exception ab
        try {
            while (true) {
                //Das nächste Byte wird gelesen; read() wartet, bis es anliegt oder der Client die Verbindung beendet (-1)
                int first = IN_STREAM.read();

                //Wenn das Byte den Wert -1 enthält, so wird der Thread beendet, da der Client nicht mehr eingangsbereit ist
                if ((byte) first == -1) {
                    //Der CLIENT wird aus der clients-ArrayList der MaerklinServerinstanz entfernt
                    this.SERVER_INSTANCE.clients.remove(CLIENT);
                    //Die Verbindung zum Clienten wird geschlossen
                    CLIENT.close();
                    //Einige Ausgaben zur eigenen Auswertung
                    System.out.println("Conenction to client " + CLIENT.getRemoteSocketAddress() + " aborted!");
                    //Der Client-Threat wird beendet
                    break;

                    //Wenn das Byte den Wert -2 enthält, werden die folgenden fünf Bytes gespeichert
                } else if ((byte) first == SEPERATOR) {
                    //Die nächsten fünf Bytes werden durchlaufen
                    for (int i = 0; i < 5; i++) {
                        //Das nächste erkannte Byte wird gelesen
                        int temp = IN_STREAM.read();
                        //Überprüfung auf Aktivität des Clienten; 0xFF beendet die Sitzung nur als Befehlsbyte (SESSION_ABORT), sonst ist es ein Datenbyte
                        if (temp == -1 || (i == 2 && (byte) temp == SESSION_ABORT)) {
                            //Der CLIENT wird aus der clients-ArrayList der MaerklinServerinstanz entfernt
                            this.SERVER_INSTANCE.clients.remove(CLIENT);
                            //Die Verbindung zum Clienten wird geschlossen
                            CLIENT.close();
                            //Einige Ausgaben zur eigenen Auswertung
                            System.out.println("Connection to client " + CLIENT.getRemoteSocketAddress() + " aborted!");
                            //Client-Thread wird beendet
                            return;
                        } else {
                            //An der korrekten Position im Array wird das Byte gespeichert, sodass es später verfügbar ist
                            data[i] = (byte) (temp % 256);
                        }
                    }
                    //Zur Auswertung der DatenPakete wird ein neuer HandleThread gestartet, welchem eine Kopie des data-Arrays als Parameter übergeben wird
                    //Die Methode schreibt dabei in die statischen Attribute der Engine- und Switch-Arraylisten
                    SERVER_INSTANCE.UTILITY_THREAD_EXECUTOR.submit(new HandleThread(SERVER_INSTANCE, data.clone()));
                }
            }
        } catch (Exception e) {
            System.out.println("An error occured while reading the clients input-stream!");

            //Der CLIENT wird aus der clients-ArrayList der MaerklinServerinstanz entfernt
            this.SERVER_INSTANCE.clients.remove(CLIENT);
            //Die Verbindung zum Clienten wird geschlossen
            try {
                CLIENT.close();
            } catch (Exception closeException) {
                //Der Socket ist ohnehin nicht mehr nutzbar
            }
            //Einige Ausgaben zur eigenen Auswertung
            System.out.println("Conenction to client " + CLIENT.getRemoteSocketAddress() + " aborted!");
        }
    }
}
