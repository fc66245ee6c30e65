package gui.view;

import gui.MainApp;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

/**
 * This controller handles all turntable functionality.
 */
public class TurntableController
{
    @FXML private Button turntableLeftButton;
    @FXML private Button turntableRightButton;
    @FXML private ChoiceBox<Number> slotChoiceBox;
    
	// Reference to the main application.
	private MainApp mainApp;
    
    /**
     * Initializes the control class. This method is automatically called
     * after the @fxml file has been loaded.
     */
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
	    // Both turn handlers call mainApp, so this must be set first.
	    this.mainApp = mainApp;
	}
	
	/**
	 * Tells the main system to turn the turntable left.
	 */
	public void handleTurnCCW()
	{
		// The command is issued before the status line is updated.
		mainApp.turntableTurnCCW();
		// The status text is fixed and does not reflect the outcome of the call.
		mainApp.setStatus("Letztes Kommando: Drehteller links drehen");
	}
	
	/**
	 * Tells the main system to turn the turntable right.
	 */
	public void handleTurnCW()
	{
		mainApp.turntableTurnCW();
		mainApp.setStatus("Letztes Kommando: Drehteller rechts drehen");
	}
}
