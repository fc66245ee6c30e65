package server;

import java.util.ArrayList;

//Klasse zurr virtuellen Darstellung der vorhandenen Weichen
public class Switch {

    //Statische ArrayList zu Speicherung der Weichen-Instanzen
    static ArrayList<Switch> switches;

    //ID der Weiche, die deren Adresse angibt
    private int switchID;
    //Momentane Schaltrichtung
    int switchDirection;

    //Instanz der Utility-Klasse, die als globales Werkzeug zur Kommunikation mit der Zentrale dient
    private MaerklinProtocol udpProtocol;
    //Instanz des Utility-Threads, welcher die spezifischen Rückmeldungen der Maerklin-Zentrale empfängt
    private UDPListener listener;

    //Konstruktor zur einfachen Initialisierung auf Standardwerte
    public Switch() {
        this(0, 1);
    }

    //Allgemeiner Konstruktor
    public Switch(int switchID, int switchDirection) {
        //Überprüft das Vorhandensein der statischen Arraylist
        if (switches == null) {
            switches = new ArrayList<>();
        }

        //Initialisiert die zur Kommunikation benötigten Tools
        this.udpProtocol = new MaerklinProtocol();
        this.listener = new UDPListener();
        //Die Instanz wird der statischen Weichen-Liste hinzugefügt
        switches.add(this);
        try {
            //Über die Setter-Methoden werden die eingegebenen Werte gesetzt
            this.setSwitchID(switchID);
            this.setSwitchDirection(switchDirection);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    //Setter der ID
    public void setSwitchID(int switchID) {
        this.switchID = switchID;
    }

    //Setter der Schaltrichtung; Erlaubt sind die Werte 0 und 1
    public void setSwitchDirection(int switchDirection) throws Exception {
        if (switchDirection == 1 || switchDirection == 0) {
            this.switchDirection = switchDirection;
            udpProtocol.changeSwitchDirection(switchID, this.switchDirection);
        } else {
            throw new Exception("No viable switch direction!");
        }
    }

    //Setter für die Änderung der Schaltrichtung
    public void changeSwitchDirection() throws Exception {
        if (this.switchDirection == 0) {
            this.setSwitchDirection(1);
        } else {
            this.setSwitchDirection(0);
        }
    }

    //Getter der ID
    public int getSwitchID() {
        return switchID;
    }

    //Getter der Schaltrichtung
    public int getSwitchDirection() {
        return switchDirection;
    }


}
