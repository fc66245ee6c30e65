package gui.view;

import gui.MainApp;
import gui.model.Switch;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

/**
 * Contains all switch controls.
 */
public class SwitchListController
{
    @FXML private VBox switchesVBox;
    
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
	    // Must be set before setSwitchControls, which reads the switch list from it.
	    this.mainApp = mainApp;
	}
	
	/**
	 * Creates a new switch control panel dynamically.
	 */
	public void setSwitchControls()
	{
        // Add permanent switch list
        ObservableList<Switch> switches = mainApp.getSwitches();
        ObservableList<SwitchControl> switchControls = FXCollections.observableArrayList();
        
        for(int i = 0; i < switches.size(); i++)
		{
            // Building the control registers it on the switch, which is why the next line can read
            // it through getController().
            switchControls.add(new SwitchControl(switches.get(i)));
            // Each call adds a new set of controls, so calling this twice duplicates the panel.
            switches.get(i).getController().get().setMainApp(mainApp);
		}
        // The controls are added only after all of them are built and wired to mainApp.
        switchesVBox.getChildren().addAll(switchControls);
	}
	
}
