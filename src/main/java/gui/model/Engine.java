package gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

/**
 * This class implements a locomotive object with
 * <ul>
 * <li>{@link #name}
 * <li>{@link #id}
 * <li>{@link #fwd}
 * <li>{@link #speed}
 * <li>{@link #img}
 * </ul>
 */
public class Engine
{
    /** The engine name */
    private final StringProperty name;
    /** The engine's Marklin id */
    private final IntegerProperty id;
    /** The engine speed */
    private final IntegerProperty speed;
    /** The engine direction */
    private final BooleanProperty fwd;
    /** The engine image */
    private final ObjectProperty<Image> img;

    /**
     * The Integer id is unboxed into the property, so the engine without name and id gets id 0.
     */
    public Engine()
    {
        this(null, 0);
    }

    public Engine(String name, Integer id)
    {
        this(name, id, null);
    }

    public Engine(String name, Integer id, String imagePath)
    {
        this.name = new SimpleStringProperty(name);
        this.id = new SimpleIntegerProperty(id);
        // The image path is taken as a local file path and prefixed with the "file:" scheme to
        // form the image URL; without a path the engine has no image.
        this.img = new SimpleObjectProperty<Image>(imagePath == null ? null : new Image("file:"+imagePath));
        // A new engine starts moving forward with speed 0.
        this.fwd = new SimpleBooleanProperty(true);
        this.speed = new SimpleIntegerProperty(0);
    }

    @Override
    public String toString()
    {
        // ChoiceBox and the status messages show an engine by this name.
        return name.getValue();
    }

    public StringProperty getName()
    {
        return this.name;
    }

    public IntegerProperty getMaerklinID()
    {
        return this.id;
    }

    public BooleanProperty getDirection()
    {
        return this.fwd;
    }

    public void setDirection(Boolean direction)
    {
        this.fwd.set(direction);
    }

    /**
     * Speed holds ten times the slider percentage written by EngineController, so 45% is stored as
     * 450.
     */
    public IntegerProperty getSpeed()
    {
        return this.speed;
    }

    public void setSpeed(Integer speed)
    {
        this.speed.set(speed);
    }

    public ObjectProperty<Image> getImg()
    {
        return this.img;
    }

    public void setImg(Image image)
    {
        this.img.set(image);
    }
}
