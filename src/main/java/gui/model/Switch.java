/*
 * Holds a track switch's name, numeric id, on/off state and the SwitchControl panel that shows it,
 * each as a JavaFX property so views can observe or bind them. The two-argument constructor leaves
 * the controller empty until a SwitchControl built around this switch registers itself through
 * setController.
 */
package gui.model;

import gui.view.SwitchControl;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class implements a switch object with
 * <ul>
 * <li>{@link #name}
 * <li>{@link #id}
 * <li>{@link #state}
 * <li>{@link #controller}
 * </ul>
 */
public class Switch
{
    /** The switch name */
    private final StringProperty name;
    /** The switch's Marklin id */
	private final IntegerProperty id;
    /** The switch state */
	private final BooleanProperty state;
    /** The switch controller */
	private final ObjectProperty<SwitchControl> controller;

	public Switch()
	{
	    // The no-argument switch has no name and id 0, so toString returns null.
	    this(null, 0);
	}
	
	public Switch(String name, Integer id)
	{
	    this(name, id, null);
	}
	
	public Switch(String name, Integer id,
            SwitchControl controller)
	{
		this.name = new SimpleStringProperty(name);
		// The Integer id is unboxed here, so a null id throws a NullPointerException.
		this.id = new SimpleIntegerProperty(id);
		this.controller = new SimpleObjectProperty<SwitchControl>(controller);
		// Every switch starts in state false, which SwitchControl shows as straight.
		this.state = new SimpleBooleanProperty(false);
	}
	
    @Override
	public String toString()
	{
	    return name.getValue();
	}
	
	
	public StringProperty getName()
	{
	    return this.name;
	}
	
    public void setName(String name)
    {
        this.name.set(name);
    }
	
	public IntegerProperty getMaerklinID()
	{
	    return this.id;
	}
	
	public BooleanProperty getState()
	{
	    return this.state;
	}
	
    public void setState(Boolean state)
    {
        this.state.set(state);
    }
    
    public ObjectProperty<SwitchControl> getController()
    {
        return this.controller;
    }

    public void setController(SwitchControl control)
    {
        // SwitchControl's constructor calls this, and SwitchListController later reads the
        // controller back to hand it the main app.
        this.controller.setValue(control);
    }
}
