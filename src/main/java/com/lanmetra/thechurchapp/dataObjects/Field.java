/*
 * Mutable label-and-value holder. copy makes a new instance and fills it through copyTo.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * A label and value pair shown as one row of details, for example "Email" and its address.
 */
public class Field
{
    private String label;
    private String value;

    public Field()
    {
    }

    /**
     * Both strings are shared by reference. Strings are immutable and the setters replace them, so
     * later changes to either object do not affect the other.
     */
    protected void copyTo(Field field)
    {
        field.label = this.label;
        field.value = this.value;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        // A null label or value prints as null.
        return String.format("Label: %s Value: %s", this.label, this.value);
    }

    public Field copy()
    {
        Field copy = new Field();
        this.copyTo(copy);
        return copy;
    }
}
