package common;

/**
 * Collection of all the properties of the interface which are needed for both sides
 * of the connection.
 */
public class Properties {
    /**
     * TCP port the connection uses; the client itself reads host and port from its Settings.
     */
    public static final int PORT = 23456;         // standard port for listening
    /**
     * Length of an incoming status datagram after its separators: two ID bytes, two speed bytes,
     * one direction or state byte.
     */
    public static final int IN_BUFFER_SIZE = 5;   // size of the in-buffer
    /**
     * Size of the receive ring buffer and of the BufferedInputStream wrapped around the socket
     * input.
     */
    public static final int OUT_BUFFER_SIZE = 128;    // size of the out-buffer

    /**
     * As a signed byte this is 0xFE. Outgoing frames are six bytes: separator, ID high, ID low,
     * command, two data bytes.
     */
    public static final byte SEPERATOR = -2;      // separator byte (0xFE) at the start of each datagram
    /**
     * Sent in the command byte to end a session; -1 fits a byte, so it goes out as 0xFF.
     */
    public static final int SESSION_ABORT = -1;

    /*
     *  Engine-Modes
     */
    public static final byte SYSTEM_STOP =                  0;  // Stop the interface/server
    public static final byte SYSTEM_GO =                    1;  // Start the interface/server
    public static final byte GET_STATUS =                   2;  // Request the status
    public static final byte ENGINE_SET_SPEED =             3;  // DataField consists of the integer speed value
    public static final byte ENGINE_INCREASE_SPEED =        4;  // DataField is empty, Command only increases the stored speed(value)
    public static final byte ENGINE_DECREASE_SPEED =        5;  // DataField is empty, Command only decreases the stored speed(value)
    public static final byte ENGINE_SET_DIRECTION =         6;  // DataField consists of the direction
    public static final byte ENGINE_SWITCH_DIRECTION =      7;  // DataField is empty, Command only toggles the direction

    /*
     *  Switch-Modes
     */
    public static final byte SWITCH_SET_DIRECTION =         8;  // DataField consists of a byte with the direction
    public static final byte SWITCH_SWITCH_DIRECTION =      9;  // DataField is empty, Command only toggles the state of the Switch

    /*
     * MaerklinIDs
     */
    public static final int ICE_ID = 2;
    public static final int LOK_ID = 16389;
    public static final int REICHSBAHN_ID = 16391;

    /**
     * Switch IDs are consecutive, so MainApp derives them as SWITCH4_ID + n - 4; switch 15 gives
     * 12291 + 11 = 12302.
     */
    public static final int SWITCH4_ID = 12291;
    public static final int SWITCH5_ID = 12292;
    public static final int SWITCH6_ID = 12293;
    public static final int SWITCH8_ID = 12295;
    public static final int SWITCH9_ID = 12296;
    public static final int SWITCH10_ID = 12297;
    public static final int SWITCH12_ID = 12299;
    public static final int SWITCH13_ID = 12300;
    public static final int SWITCH14_ID = 12301;
    public static final int SWITCH15_ID = 12302;

    public static final int TURNTABLE_ID = 12514;
}
