package gui.view;

import gui.MainApp;
import gui.model.Settings;

import java.net.InetSocketAddress;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * This controller handles the connection settings.
 */
public class SettingsController
{
    @FXML TextField serverIP;
    @FXML Button connectButton;
    private Settings settings;

    // Reference to the main application.
    private MainApp mainApp;
    
    // Constructor
    public SettingsController()
    {
    }
    
    @FXML
    private void initialize()
    {
        
    }
    
    /**
     * Is called by the main application to give a reference back to itself.
     * 
     * @param mainApp
     */
    public void setMainApp(MainApp mainApp)
    {
        this.mainApp = mainApp;
    }
    
    /**
     * Connects to the selected server
     */
    @FXML
    private void connectHandler()
    {
        // Only the host comes from the text field; the port stays from the current settings. For
        // example, host "rail" with the default gives rail:23456.
        InetSocketAddress address = new InetSocketAddress(
                serverIP.getText(),
                settings.getSocketAddress().get().getPort());
        // Stored before the status update so that the message shows the new address.
        settings.setSocketAddress(address);
        updateSettingsStatus();

        // Runs after the address is stored, so the connection uses the new host.
        mainApp.establishConnetion();
    }
    
    /**
     * Updates the title and text of the server contact button.
     */
    public void updateSettingsStatus()
    {
        InetSocketAddress address = settings.getSocketAddress().get();
        StringBuilder builder = new StringBuilder();
        builder.append("Verbindung herstellen mit ");
        builder.append(address.getHostName());
        // The address is resolved when it is built. If resolution fails, getAddress yields null
        // and the message shows that.
        builder.append(" ("+address.getAddress()+":"+address.getPort()+")");
        mainApp.setStatus(builder.toString());
        
        // The button text follows the current connection state.
        if(mainApp.getConnectionEstablished())
        {
            connectButton.setText("Verbindung trennen");
        } else
        {
            connectButton.setText("Verbindung herstellen");
        }
    }

    public void setSettings(Settings settings)
    {
        // Must be called before connectHandler or updateSettingsStatus, both of which read it.
        this.settings = settings;
    }
}
