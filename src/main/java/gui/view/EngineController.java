package gui.view;

import gui.MainApp;
import gui.model.Engine;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

/**
 * This controller handles all engine functionality.
 */
public class EngineController
{
    @FXML private ImageView engineImage;
    @FXML private Slider engineSpeedSlider;
    @FXML private ChoiceBox<Engine> engineChoiceBox;
    @FXML private ToggleButton engineRevButton;
    @FXML private ToggleButton engineFwdButton;
    
    // Reference to the main application.
    private MainApp mainApp;

    // The selected engine
    private Engine eng;
    
    // Constructor
    public EngineController()
    {
    }
    
    /**
     * Initializes the control class. This method is automatically called
     * after the @fxml file has been loaded.
     */
    @FXML
    private void initialize()
    {
        // Set up engine control panel
        engineSpeedSlider.setValue(0);
        engineFwdButton.setSelected(true);
        // Every selection change, including the first one from setMainApp, routes through
        // setSelectedEngine.
        engineChoiceBox.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> setSelectedEngine(newValue));
        engineSpeedSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The slider value is truncated and scaled by ten, so 45.7 becomes 45 and then
                // speed 450. A command is sent on every change.
                eng.setSpeed(newValue.intValue()*10);
                mainApp.setEngineSpeed(eng);
                updateEngineStatus();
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
        // Must be assigned before setValue below, because setting the value fires the selection
        // listener, which uses mainApp.
        this.mainApp = mainApp;

        // Add engine data from the main application.
        engineChoiceBox.setItems(mainApp.getEngines());
        // The engine list must not be empty. Selecting the first engine also sets eng and updates
        // the status.
        engineChoiceBox.setValue(mainApp.getEngines().get(0));
        engineImage.setImage(mainApp.getEngines().get(0).getImg().get());
    }
    
    /**
     * Changes the engine's direction.
     */
    public void handleEngineDirection()
    {
        // Set new direction
        eng.setDirection(engineFwdButton.isSelected());
        // Reset speed
        eng.setSpeed(0);
        // Speed is zeroed before the direction command is sent. updateEngineStatus then moves the
        // slider to 0, which fires the slider listener and also sends speed 0.
        mainApp.setEngineDirection(eng);
        updateEngineStatus();
    }
    
    /**
     * Updates the engine control panel.
     */
    public void updateEngineStatus()
    {
        engineImage.setImage(eng.getImg().get());
        // The slider listener fires again only if this value differs, so a fractional slider value
        // snaps to the whole percent with one more identical speed command.
        engineSpeedSlider.setValue(eng.getSpeed().get()/10);
        StringBuilder builder = new StringBuilder();
        builder.append("Letztes Kommando: ");
        builder.append(eng.toString()+" ");
        builder.append((eng.getSpeed().get()/10)+"% ");
        // Both toggles are set explicitly so that exactly one of them matches the engine's
        // direction.
        engineFwdButton.setSelected(eng.getDirection().get());
        engineRevButton.setSelected(!eng.getDirection().get());
        if(eng.getDirection().get())
            builder.append("vorw\u00e4rts");
        else
            builder.append("r\u00fcckw\u00e4rts");
        mainApp.setStatus(builder.toString());
    }
    
    /**
     * Selects an engine for control.
     * 
     * @param eng
     */
    public void setSelectedEngine(Engine eng)
    {
        this.eng = eng;
        mainApp.setStatus(eng.toString()+" ausgew\u00e4hlt");
        updateEngineStatus();
    }
    
    public Engine getSelectedEngine()
    {
        return this.eng;
    }
}
