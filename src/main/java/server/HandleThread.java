package server;

import static common.Properties.*;

//Klasse für einen einfachen Thread, der einen empfangenen Befehl eines Clienten auswertet
class HandleThread implements Runnable {

    //Die MaerklinServer-Instanz, welche auch von den Clienten-Threads benutzt wird
    private final MaerklinServer SERVER_INSTANCE;
    //Der Array der Übergebenen Daten
    byte data[];

    //Konstruktor, welcher eine Instanz des HandleThread erzeugt
    HandleThread(MaerklinServer maerklinServer, byte data[]) {
        //Die Serverinstanz wird übergeben
        this.SERVER_INSTANCE = maerklinServer;
        //Das übergebene Daten-Array
        this.data = data;
    }

    //Run()-Methode, welche während der Thread-Laufzeit ausgeführt wird
    public void run() {
        try {
            //Über einen switch-Block wird das dritte Byte ausgewertet und entsprechend den ausgelösten Events weitere Aktionen ausgeführt
            switch (data[2]) {
                //Data[2] == 0 => Nothalt (Emergency-Stop)
                case SYSTEM_STOP: {
                    //Die Instanz stoppt das komplette Interface
                    SERVER_INSTANCE.emergencyStop();
                    break;
                }

                //Data[2] == 1 => Start
                case SYSTEM_GO: {
                    //Die Instanz startet das komplette Interface
                    SERVER_INSTANCE.start();
                    break;
                }

                //Data[2] == 2 => Statusupdate anfordern
                case GET_STATUS: {
                    //Die Instanz fordert ein Statusübertragung an
                    SERVER_INSTANCE.statusUpdate();
                    break;
                }

                //Data[2] == 3 => Fahrgeschwindigkeit
                case ENGINE_SET_SPEED: {
                    //Es wird überprüft, ob der Befehl auch auf eine Lok gerichtet ist
                    for (Engine engine : Engine.engines) {
                        //Wenn bereits die korrekte Lok gefunden wird, erfolgt die Verarbeitung der Geschwindigkeit
                        if (engine.getEngineID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            //Die Geschwindigkeitswerte der letzten beiden Bytes werden extrahiert und der Geschwindigkeit zugewiesen
                            engine.setEngineSpeed((data[3] & 0xFF) * 256 + (data[4] & 0xFF));
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 4 => Fahrgeschwindigkeit erhöhen
                case ENGINE_INCREASE_SPEED: {
                    for (Engine engine : Engine.engines) {
                        if (engine.getEngineID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            engine.increaseEngineSpeed();
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 5 => Fahrgeschwindigkeit verringern
                case ENGINE_DECREASE_SPEED: {
                    for (Engine engine : Engine.engines) {
                        if (engine.getEngineID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            engine.decreaseEngineSpeed();
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 6 => Fahrtrichtung setzen
                case ENGINE_SET_DIRECTION: {
                    for (Engine engine : Engine.engines) {
                        if (engine.getEngineID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            //Die Richtungswerte des 4. Bytes werden der Fahrtrichtung zugewiesen
                            engine.setEngineDirection(data[3]);
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 7 => Richtungswechsel
                case ENGINE_SWITCH_DIRECTION: {
                    for (Engine engine : Engine.engines) {
                        if (engine.getEngineID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            engine.setEngineDirection(3);
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 8 => Schaltrichtung setzen
                case SWITCH_SET_DIRECTION: {
                    for (Switch gear : Switch.switches) {
                        if (gear.getSwitchID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            //Die Schaltrichtung wird entsprechen aus dem vierten Byte gesetzt
                            gear.setSwitchDirection(data[3]);
                            break;
                        }
                    }
                    break;
                }

                //Data[2] == 9 => Schaltrichtung wechseln
                case SWITCH_SWITCH_DIRECTION: {
                    for (Switch gear : Switch.switches) {
                        if (gear.getSwitchID() == (data[0] & 0xFF) * 256 + (data[1] & 0xFF)) {
                            gear.changeSwitchDirection();
                            break;
                        }
                    }
                    break;
                }

                //Default ist ratlos und gibt dies über einen System-ouput aus
                default: {
                    System.out.println("No viable command!\n");
                    break;
                }
            }
            //Auch dieser Fehler wird abgefangen; Er führt jedoch nicht zu einem Abbruch
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
