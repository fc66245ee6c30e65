package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.xml.bind.DatatypeConverter;

//Klasse, um die Ausgangsdaten zu empfangen
public class UDPListener implements Runnable {

    //Finale Konstante, welche die Standardgröße der Maerklin-Datenpakete angibt
    public final static int MAERKLIN_DATAGRAM_SIZE = 13;
    //Der hartkodierte Port-Wert, welche auch im Standard-Marklin-Protokoll hartkodiert ist
    private final static int port = 15730;

    //Das eigentloche Array, in welches die Inhalte des Datagrams eingelesen werden
    private byte in[] = new byte[MAERKLIN_DATAGRAM_SIZE];

    //Die Listen-Funktion; Wird gebraucht, nachdem Daten zum Marklin-Interface gesendet wurden
    public void listen() {
        try {
            //Ein Socketobjekt wird erzeugt und als finale Variable in einem try-with-resources-Block eingesperrt
            try (DatagramSocket socket = new DatagramSocket(port)) {

                //Der Socket wird für erneutes Verbinden ohne Warten initialisiert
                socket.setReuseAddress(true);

                //Ein DatagramPacket, welches die empfangenen Daten enthält
                DatagramPacket receivedData = new DatagramPacket(this.in, this.in.length);

                //Über die receive-Funktion wird der ankommende UDP-Stream ausgelesen und in in abgespeichert
                socket.receive(receivedData);

                //Auslesen der jetzigen, in data verstauten Daten
                this.in = receivedData.getData();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public byte[] getData() {
        return in;
    }

    //Methode, die die Geschwindigkeit einer Lok als Rückmeldung auswertet; Diese werden ohne Angaben der Bytezahl ermittelt
    public int getEngineSpeed() {
        return ((this.in[9] & 0xFF) * 256 + (this.in[10] & 0xFF));
    }

    //Methode, die die Fahrrichtung einer Lok als Rückmeldung auswertet
    public int getEngineDirection() {
        return (this.in[9] & 0xFF);
    }

    //Methode, die die Schaltrichtung als Rückmeldung auswertet; Bedeutung der Werte sind identisch zu den Loks
    public int getSwitchDirection() {
        return (this.in[9] & 0xFF);
    }

    //Methode, die auf HEX-Ebene erkennt, welche Adresse eine empfangene Nachricht besitzt
    public int getAddress() {
        return ((this.in[7] & 0xFF) * 256 + (this.in[8] & 0xFF));
    }

    //Methode, die die Befehlsart bestimmt, indem das niedrigste Bit ausgeblendet wird
    public int getCommand() {
        return (((this.in[1] & 0xFF) >> 1) << 1);
    }

    //Methode, die erkennt, ob der empfangene Befehl eine Rückmeldung ist oder auch eine neue Anfrage
    public boolean isAnswer() {
        if ((this.in[1] & 1) == 1) {
            return true;
        }
        return false;
    }

    //Zerlegt ein DatagramPacket in die enthaltenen 13*8Bits und gibt werden diese, für die Interfacekommunikation relevanten Daten, übersichtlich auf dem Bildschirm aus
    public void printData(byte data[]) {

        try {
            //Die Arrays für die einzelnen Bereiche des DatagramPackets
            byte word[] = new byte[4];
            byte dec[] = new byte[1];
            byte payload[] = new byte[8];

            //Trennen der Daten der UDP-Nachricht in Kennwort, DecimalZahl der Daten und Nutzdaten
            System.arraycopy(data, 0, word, 0, 4);
            System.arraycopy(data, 4, dec, 0, 1);
            System.arraycopy(data, 5, payload, 0, 8);

            //Ausgabe dieser Werte in übersichtlicher Weise
            System.out.print("\n\nKennung   DLC Nutzdaten\n" + DatatypeConverter.printHexBinary(word) + "  " + DatatypeConverter.printHexBinary(dec) + "  " + DatatypeConverter.printHexBinary(payload));
            //Fehlerbehandlung
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //main-Methode der UDP-Empfangsklasse (ist eine Hauptklasse)
    public static void main(String[] args) {
        //Erzeugen einer UDPListener-Instanz
        UDPListener test = new UDPListener();
        //Permanente Schleife um stets auf neue Daten zu hören
        while (true) {
            //Lesen des Eingangsstreams
            test.listen();
            //Ausgabe der erhaltenen Daten
            test.printData(test.getData());
        }
    }

    //run-Methode, die dauerhaft Rückmeldungen der Zentrale empfängt und die Lok- und Weichenzustände aktualisiert
    @Override
    public void run() {
        try {
            //Ein Socketobjekt wird erzeugt und als finale Variable in einem try-with-resources-Block eingesperrt
            try (DatagramSocket socket = new DatagramSocket(port)) {

                //Der Socket wird für erneutes Verbinden ohne Warten initialisiert
                socket.setReuseAddress(true);

                //Dauerschleife fragt endlos Daten ab
                while (true) {
                    //Ein DatagramPacket, welches die empfangenen Daten enthält
                    DatagramPacket receivedData = new DatagramPacket(this.in, this.in.length);

                    //Über die receive-Funktion wird der ankommende UDP-Stream ausgelesen und in in abgespeichert
                    socket.receive(receivedData);

                    //Auslesen der jetzigen, in data verstauten Daten
                    this.in = receivedData.getData();

                    //Ein Fehler bei der Auswertung einer Rückmeldung beendet die Dauerschleife nicht
                    try {
                        //Wenn die einkommende Information eine Antwort ist, werden diese ausgewertet und Werte neu in patternmaessiger Reihenfolge abgespeichert
                        if (this.isAnswer()) {

                            //Die folgenden Anweisungen ermitteln, ob es sich um eine Fahrgeschwindigkeit, eine Fahrtrichtung oder eine Schaltrichtung handelt
                            if (this.getCommand() == 8) {
                                //Wenn es sich um eine Fahrgeschwindigkeit handelt, werden die enthaltenen Bytes ausgewertet
                                //Bezogen auf die erkannte Lok, wird das neue Geschwindigkeitsbyte an der richtigen Stelle abgelegt
                                for (Engine engine : Engine.engines) {
                                    if (engine.getEngineID() == this.getAddress()) {
                                        engine.engineSpeed = this.getEngineSpeed();
                                        System.out.println("Speed of Engine " + engine.getEngineID() + " changed to " + engine.getEngineSpeed());
                                        break;
                                    }
                                }

                            } else if (this.getCommand() == 10) {
                                for (Engine engine : Engine.engines) {
                                    if (engine.getEngineID() == this.getAddress()) {
                                        engine.engineDirection = this.getEngineDirection();
                                        //Die Fahrgeschwindigkeit wird auf 0 gesetzt
                                        engine.engineSpeed = 0;
                                        System.out.println("Direction of Engine " + engine.getEngineID() + " changed to " + engine.getEngineDirection());
                                        break;
                                    }
                                }
                            } else if (this.getCommand() == 22) {
                                for (Switch gear : Switch.switches) {
                                    if (gear.getSwitchID() == this.getAddress()) {
                                        gear.switchDirection = this.getEngineDirection();
                                        System.out.println("Direction of Switch " + gear.getSwitchID() + " changed to " + gear.getSwitchDirection());
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
