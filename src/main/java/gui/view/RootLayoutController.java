package gui.view;

import gui.MainApp;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;

import org.controlsfx.control.StatusBar;

/**
 * This controller handles all top-level functionality.
 */
public class RootLayoutController
{
    @FXML private TabPane rootTabPane;
    @FXML private StatusBar statusBar;
	
	// Reference to the main application.
	private MainApp mainApp;
	
	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainApp mainApp)
	{
		// Must be set before loadTabs or emergencyStopHandler is used.
		this.mainApp = mainApp;
	}
	
	/**
	 * Loads all tabs.
	 */
	public void loadTabs()
	{
		// Add all tabs from the main application.
        rootTabPane.getTabs().addAll(mainApp.getTabs());
	}
	
	/**
	 * Updates the status bar.
	 */
	public void setStatus(String message)
    {
        statusBar.setText(message);
    }

	/**
	 * Returns the text of the status bar.
	 */
	public String getStatus()
    {
        return statusBar.getText();
    }
    
	/**
	 * Captures the emergency stop request and forwards it to the main app.
	 */
	public void emergencyStopHandler()
	{
		// No stop logic lives here; the request is only passed on.
		mainApp.emergencyStopHandler();
	}
}
