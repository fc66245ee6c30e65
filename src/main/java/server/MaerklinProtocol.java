package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

//Klasse, die als Utilitys bei der Kommunikation mit dem Interface verwendet wird
public class MaerklinProtocol {
    //Der Port der Zentrale ist fest; ihre IP-Adresse kommt aus der System-Property maerklin.ip
    private static final int port = 15731;
    private static final String ip = System.getProperty("maerklin.ip", "192.168.74.118");

    //Die writeDatagram-Methode sendet eine Anfrage an die übergebene Zieladresse
    //Sie nimmt dabei zusätzlich die angeforderte Anfragebyte sowie die Zieladresse als Parameter entgegen
    //Auf Grundlage dessen wird anschließend eine Anfrage an das entsprechende System erstellt; ein Sendefehler wird an den Aufrufer weitergegeben
    private void writeDatagram(String address, int port, byte request[]) throws Exception {
        try {
            //Trycatch-Block für das Erstellen der Verbindungen und Erzeugen fehlerhafter Verbindungen
            try (DatagramSocket udpSocket = new DatagramSocket()) {

                //Die Adresse des Sockets wird zur Wiederverwendung freigegeben
                udpSocket.setReuseAddress(true);
                //Die übergebene IP-Adresse wird dem InetAddress übergeben
                InetAddress IPAddress = InetAddress.getByName(address);
                //Ein entsprechendes DatagramPacket wird erzeugt, welches die Anfrage an das System verkörpert
                DatagramPacket sendPacket = new DatagramPacket(request, request.length, IPAddress, port);
                //Das Paket wird abgesendet und bewirkt die Steuerung der digitalen Modelleisenbahn entsprechend der Anfrage
                udpSocket.send(sendPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    //Start-Methode, welche anfragt, dass die GO-Phase gestartet wird
    public void systemGo() throws Exception {
        this.writeDatagram(this.ip, this.port, new byte[]{
                (byte) 0, (byte) 0, (byte) 7, (byte) 120, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 1, (byte) 0, (byte) 0, (byte) 0
        });
    }

    //Nothalt-Methode, welche anfragt, dass die STOP-Phase gestartet wird
    public void systemStop() throws Exception {
        this.writeDatagram(this.ip, this.port, new byte[]{
                (byte) 0, (byte) 0, (byte) 7, (byte) 120, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0
        });
    }

    //Fahrgeschwindigkeitsänderung für einen Mobilverkehr, welcher über seine Adresse und der neuen Geschwindigkeit spezifiziert wird
    public void changeEngineSpeed(int address, int speed) throws Exception {
        //Die entsprechenden Geschwindigkeitsbytes werden extrahiert
        byte speedBits[] = new byte[]{
                (byte) Math.floor(speed / 256),
                (byte) Math.floor(speed % 256)
        };

        //Die entsprechenden Adressebytes werden extrahiert
        byte addressBits[] = new byte[]{
                (byte) Math.floor(address / 256),
                (byte) Math.floor(address % 256)
        };

        //Aus den beiden Werten wird die Anfrage erstellt und an die Datagrammfunktion übergeben
        this.writeDatagram(this.ip, this.port, new byte[]{
                (byte) 0, (byte) 8, (byte) 7, (byte) 120, (byte) 6, (byte) 0, (byte) 0, addressBits[0], addressBits[1],
                speedBits[0], speedBits[1], (byte) 0, (byte) 0
        });
    }

    //Richtungsänderung einer Lok, definiert über deren Adresse und eine neue Richtung
    public void changeEngineDirection(int address, int direction) throws Exception {
        //Das 10. Byte wird mit der gewünschten Richtung ausgestattet
        byte directionBits = (byte) Math.floor(direction % 256);

        //Die Adressebytes des 8. und 9. Bytes werden extrahiert
        byte addressBits[] = new byte[]{
                (byte) Math.floor(address / 256),
                (byte) Math.floor(address % 256)
        };

        //Aus den Werten wird eine Anfrage zusammengebaut und ebenso abgesendet
        this.writeDatagram(this.ip, this.port, new byte[]{
                (byte) 0, (byte) 10, (byte) 7, (byte) 120, (byte) 5, (byte) 0, (byte) 0, addressBits[0], addressBits[1],
                directionBits, (byte) 0, (byte) 0, (byte) 0
        });
    }

    //Richtungsänderung einer Weiche, definiert über deren Adresse und eine neue Richtung
    public void changeSwitchDirection(int address, int direction) throws Exception {
        //Das 10. Byte wird mit der gewünschten Richtung ausgestattet
        byte directionBits = (byte) Math.floor(direction % 256);

        //Die Adressebytes des 8. und 9. Bytes werden extrahiert
        byte addressBits[] = new byte[]{
                (byte) Math.floor(address / 256),
                (byte) Math.floor(address % 256)
        };

        //Aus den Werten wird eine Anfrage zusammengebaut und ebenso abgesendet
        this.writeDatagram(this.ip, this.port, new byte[]{
                (byte) 0, (byte) 22, (byte) 7, (byte) 120, (byte) 6, (byte) 0, (byte) 0, addressBits[0], addressBits[1],
                directionBits, (byte) 1, (byte) 0, (byte) 0
        });
    }
}
