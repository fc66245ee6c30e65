package gui.model;

import common.Properties;

import java.net.InetSocketAddress;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * This class implements a settings object with
 * <ul>
 * <li>{@link #server}
 * </ul>
 */
public class Settings
{
    /** The server address */
    private final ObjectProperty<InetSocketAddress> server = new SimpleObjectProperty<InetSocketAddress>(new InetSocketAddress("localhost",Properties.PORT));

    /**
     * Defaults to localhost port 23456. SettingsController keeps this port and only replaces the
     * host.
     */
    public ObjectProperty<InetSocketAddress> getSocketAddress()
    {
        return this.server;
    }

    public void setSocketAddress(InetSocketAddress address)
    {
        server.set(address);
    }
}
