package server;

import java.util.ArrayList;

//Klasse zurr virtuellen Darstellung der vorhandenen Loks
public class Engine {

    //Statische ArrayList zu Speicherung der Loks-Instanzen
    static ArrayList<Engine> engines;

    //ID der Lok, die deren Adresse angibt
    private int engineID;
    //Momentane Fahrtrichtung
    int engineDirection;
    //Momentane Geschwindigkeit
    int engineSpeed;

    //Instanz der Utility-Klasse, die als globales Werkzeug zur Kommunikation mit der Zentrale dient
    private MaerklinProtocol udpProtocol;
    //Instanz des Utility-Threads, welcher die spezifischen Rückmeldungen der Maerklin-Zentrale empfängt
    private UDPListener listener;

    //Konstruktor zur einfachen Initialisierung auf Standardwerte
    public Engine() {
        this(0, 1, 0);
    }

    //Allgemeiner Konstruktor
    public Engine(int engineID, int engineDirection, int engineSpeed) {
        //Überprüft das Vorhandensein der statischen Arraylist
        if (engines == null) {
            engines = new ArrayList<Engine>();
        }
        //Initialisiert die zur Kommunikation benötigten Tools
        this.udpProtocol = new MaerklinProtocol();
        this.listener = new UDPListener();
        //Die Instanz wird der statischen Lok-Liste hinzugefügt
        engines.add(this);
        try {
            //Über die Setter-Methoden werden die eingegebenen Werte gesetzt
            this.setEngineID(engineID);
            this.setEngineDirection(engineDirection);
            this.setEngineSpeed(engineSpeed);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    //Setter der ID
    public void setEngineID(int engineID) {
        this.engineID = engineID;
    }

    //Setter der fharrichtung; Bei direction = 3 wird die Richtung gewechselt
    public void setEngineDirection(int engineDirection) throws Exception {
        if (engineDirection == 1 || engineDirection == 2) {
            this.engineDirection = engineDirection;
        } else if (engineDirection == 3) {
            if (this.engineDirection == 1) {
                this.engineDirection = 2;
            } else {
                this.engineDirection = 1;
            }
        } else {
            throw new Exception("No viable direction!");
        }
        udpProtocol.changeEngineDirection(engineID, this.engineDirection);
        listener.listen();
    }

    //Setter der Geschwindigkeit, die über einen int-Wert übergeben wird
    public void setEngineSpeed(int engineSpeed) throws Exception {
        if (engineSpeed <= 1000 && engineSpeed >= 0) {
            this.engineSpeed = engineSpeed;
        } else {
            throw new Exception("No viable speed value!");
        }
        udpProtocol.changeEngineSpeed(engineID, this.engineSpeed);
    }

    //Setter der Geschwindigkeit ohne Parameter zur Erhöhung um 5%
    public void increaseEngineSpeed() throws Exception {
        this.engineSpeed = Math.min(this.engineSpeed + 50, 1000);
        udpProtocol.changeEngineSpeed(engineID, this.engineSpeed);
    }

    //Setter der Geschwindigkeit ohne Parameter zur Verringerung um 5%
    public void decreaseEngineSpeed() throws Exception{
        this.engineSpeed = Math.max(this.engineSpeed - 50, 0);
        udpProtocol.changeEngineSpeed(engineID, this.engineSpeed);
    }

    //Getter der ID
    public int getEngineID() {
        return engineID;
    }

    //Getter der Fahrtrichtung
    public int getEngineDirection() {
        return engineDirection;
    }

    //Getter der Geschwindigkeit
    public int getEngineSpeed() {
        return engineSpeed;
    }


}
