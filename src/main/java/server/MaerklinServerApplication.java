package server;

//Hauptklasse für die Java-Kommandozeilenausführung
public class MaerklinServerApplication {

    //Die Konstante, die die Mindesttaktzeit für Statusupdates angibt
    private final static long updateThreshold = 500;

    public static void main(String args[]) {

        //Das lastUpdate-Attribut wird mit dem momentanen Systemzeitpunkt instanziiert
        long lastUpdate = System.currentTimeMillis();

        //Die MaerklinServer-Instanz wird erzeugt, die auch die Initialisierung der Geräte durchführt
        MaerklinServer server = new MaerklinServer();

        //Der UDP-Listener wird gestartet
        server.startListener();

        //Der Server-Listener wird gestartet
        server.listen();

        //Die Server-Instanz arbeitet bereits in eigenen Threads; die While-Schleife sendet nur periodisch Statusupdates
        while (true) {
            //Es wird überprüft, ob seit dem letzten Update bereits eine Wartezeit >= dem Updatethreshold vergangen ist
            //Ansonsten wird die Ausführung kurz pausiert
            if (System.currentTimeMillis() - lastUpdate >= updateThreshold) {
                //Nur wenn die Wartezeit val zwischen dem momentanen Systemzeitpunkt und dem letzten Update ausreichend Wartezeit
                //eingräumt hat, wird das Statusupdate durchgeführt
                server.statusUpdate();
                //Danach wird das letzte Updatezeit auf den momentanen Systemzeitpunkt verstellt
                lastUpdate = System.currentTimeMillis();
            } else {
                try {
                    //Die Ausführung wird pausiert
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
