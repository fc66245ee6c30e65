package server;

import static common.Properties.*;

import java.io.OutputStream;

//Klasse für den Utility-Thread
    class UpdateThread implements Runnable {

        //Der Ausgabestream des Clienten Sockets
        private final OutputStream OUT_STREAM;
        //Alle ausgehenden Daten werden in diesem Array geschrieben
        private byte outgoingData[];

        //Konstruktor, welcher eine Instanz des UpdateThread-Threads erzeugt
        UpdateThread(OutputStream outStream) {
            //Der Ausgangsstream des Clienten
            this.OUT_STREAM = outStream;
            //Das Wert-Array, welches mit Daten durchgereicht wird
            this.outgoingData = new byte[OUT_BUFFER_SIZE];
        }

        //run-Methode, welche während der Laufzeit des Threads ausgeführt wird
        public void run() {
            //Index des Follow-Up-Bytes
            int nextByteIndex = 0;

            try {
                //Zuerst werden die Loks ausgelesen, die zuerst ins Array gespeichert werden
                //Startsequenz FE FE
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;

                //Die Liste der registrierten Loks wird durchlaufen und deren Daten in der bestimmten Reihenfolge abgespeichert
                for (Engine engine : Engine.engines) {
                    //Aufgrund einer hartkodierten Größe von 128Byte muss bei zu vielen Elementen mit Fehlern gerechnet werden
                    //Der Nutzer erhält einen Alarm über die Systemkonsole
                    if (nextByteIndex >= 116) {
                        throw new Exception("Overload of registered elements! Update-buffer too small!");
                    } else {
                        //Gewünschte Lok-ID wird auf zwei Bytes verteilt im Array gespeichert
                        outgoingData[nextByteIndex++] = (byte) ((engine.getEngineID() / 256) % 256);
                        outgoingData[nextByteIndex++] = (byte) (engine.getEngineID() % 256);
                        //Gewünschte Lok-Fahrgeschwindigkeit wird auf zwei Bytes verteilt im Array gespeichert
                        outgoingData[nextByteIndex++] = (byte) ((engine.getEngineSpeed() / 256) % 256);
                        outgoingData[nextByteIndex++] = (byte) (engine.getEngineSpeed() % 256);
                        //Die Fahrtrichtung des Elements wird über ein einzelnes Byte dargestellt und an der nächsten Stelle abgespeichert
                        outgoingData[nextByteIndex++] = (byte) (engine.getEngineDirection() % 16777216);
                        //Als Endmarkierung eines Elements wird FE verwendet
                        outgoingData[nextByteIndex++] = SEPERATOR;
                    }
                }

                //Nach Datenaufnahme der Lok-Elemente werden jetzt die Weichen ausgelesen
                //Startsequenz FE FE FE
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;

                //Die Liste der registrierten Weichen wird durchlaufen und deren Daten in der bestimmten Reihenfolge abgespeichert
                //Aufgrund einer hartkodierten Größe von 128Byte muss bei zu vielen Elementen mit Fehlern gerechnet werden
                //Der Nutzer erhält einen Alarm über die Systemkonsole
                for (Switch gear : Switch.switches) {
                    if (nextByteIndex >= 118) {
                        throw new Exception("Overload of registered elements! Update-buffer too small!");
                    } else {
                        //Weichen-ID wird auf zwei Bytes verteilt im Array gespeichert
                        outgoingData[nextByteIndex++] = (byte) ((gear.getSwitchID() / 256) % 256);
                        outgoingData[nextByteIndex++] = (byte) (gear.getSwitchID() % 256);
                        //Für die Weichen wird kein Parameter für die Fahrgeschwindigkeit benötigt
                        outgoingData[nextByteIndex++] = (byte) (0);
                        outgoingData[nextByteIndex++] = (byte) (0);
                        //Die Schaltrichtung des Elements wird über ein einzelnes Byte dargestellt und an der nächsten Stelle abgespeichert
                        outgoingData[nextByteIndex++] = (byte) (gear.getSwitchDirection() % 16777216);
                        //Als Endmarkierung eines Elements wird FE verwendet
                        outgoingData[nextByteIndex++] = SEPERATOR;
                    }
                }

                //Wenn die Daten von Loks und Weichen erfasst sind, wird als Listenabschluss die Sequenz FEFEFEFE verwendet
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;
                outgoingData[nextByteIndex++] = SEPERATOR;

            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                //Eine unvollständige Liste ohne Abschlusssequenz wird nicht gesendet
                return;
            }

            try {
                //Jetzt die Daten senden
                this.OUT_STREAM.write(outgoingData, 0, outgoingData.length);
            } catch (Exception e) {
                System.out.println("Communication-error whilst status-update!");
            }
        }
    }
