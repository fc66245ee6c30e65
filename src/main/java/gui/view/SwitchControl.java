package gui.view;

import gui.MainApp;
import gui.model.Switch;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.controlsfx.control.ToggleSwitch;

/**
 * This class implements a switch control object and is used only for GUI functions.
 */
public class SwitchControl extends HBox
{
    @FXML private Label nameLabel;
    @FXML private ToggleSwitch stateToggleSwitch;
    @FXML private ImageView straightIcon;
    @FXML private ImageView bentIcon;
    
    // Reference to the main application.
    private MainApp mainApp;
    
    // The selected switch
    private Switch sw;
    // The switch icons
    private Image straightActive = new Image("file:res/MagIcon_00_01_a.png");
    /**
     * Each state uses an active and an inactive icon, and only one of each pair is lit.
     */
    private Image straightInactive = new Image("file:res/MagIcon_00_01_i.png");
    private Image bentActive = new Image("file:res/MagIcon_00_00_a.png");
    private Image bentInactive = new Image("file:res/MagIcon_00_00_i.png");
    
    public SwitchControl(Switch sw)
    {
        // Assigned before load() because initialize() runs during loading and reads sw.
        this.sw = sw;
        // Load fxml
        FXMLLoader loader = new FXMLLoader(getClass().getResource("Switch.fxml"));
        // This HBox itself becomes the FXML root, so Switch.fxml is expected to use fx:root.
        loader.setRoot(this);
        loader.setController(this);
        // The back-link lets SwitchListController reach this control through the switch.
        sw.setController(this);

        try
        {
            loader.load();
        } catch(IOException e)
        {
            // Wrapped as unchecked so the constructor needs no throws clause. A missing FXML file
            // aborts construction.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Initializes the control class. This method is automatically called
     * after the @fxml file has been loaded.
     */
    @FXML
    private void initialize()
    {
        // Set up switch panel
        nameLabel.setText(sw.toString());
        // Shows straight to match a new switch's false state.
        straightIcon.setImage(straightActive);
        bentIcon.setImage(bentInactive);
        // The listener calls mainApp, so setMainApp must run before the toggle is used.
        stateToggleSwitch.selectedProperty().addListener(
                new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                sw.setState(newValue);
                mainApp.setSwitchState(sw);
                updateSwitchStatus();
            }
        });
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
     * Update the switch panel and the main status bar.
     */
    public void updateSwitchStatus()
    {
        // Setting the same value does not fire the toggle listener, so this does not loop back
        // into a new command.
        stateToggleSwitch.setSelected(sw.getState().get());
        StringBuilder builder = new StringBuilder();
        builder.append("Letztes Kommando: ");
        builder.append(sw.toString()+" ");
        // False is shown as straight ("gerade") and true as bent ("krumm").
        if(!sw.getState().get())
        {
            builder.append("gerade");
            straightIcon.setImage(straightActive);
            bentIcon.setImage(bentInactive);
        } else
        {
            builder.append("krumm");
            straightIcon.setImage(straightInactive);
            bentIcon.setImage(bentActive);
        }
        mainApp.setStatus(builder.toString());
    }
}
