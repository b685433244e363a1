/*
 * Stand-in for the platform's base-data entity type: a main entity type that names its number
 * field.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** Key of the number field. */
    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
