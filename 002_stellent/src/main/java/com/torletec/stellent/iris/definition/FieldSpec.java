package com.torletec.stellent.iris.definition;

import java.util.ArrayList;
import java.util.List;

public class FieldSpec 
{
    /**
     * visible and required are kept as strings, not booleans. Nothing in this class interprets
     * them.
     */
    private String visible;
    private String required;
    private String label;
    /**
     * Raw list meant for CustomDisplayField entries. It starts empty, so addCustomDisplayField
     * works without calling the setter first.
     */
    private List customDisplayField;
    
    public FieldSpec() 
    {
        customDisplayField = new ArrayList();
    }
    
    /**
     * @param vis whether the field should be visible or not
     */
    public void setVisible( String vis ) 
    {
        visible = vis;
    }
    
    /**
     * @return whether the field is set to be visible or not
     */
    public String getVisible() 
    {
        return visible;
    }
    
    /**
     * @param req set whether field is required
     */
    public void setRequired( String req ) 
    {
        required = req;
    }
    
    /**
     * @return whether or not the field is required
     */
    public String getRequired() 
    {
        return required;
    }
    
    /**
     * @param lab new label of field
     */
    public void setLabel( String lab ) 
    {
        label = lab;
    }
    
    /**
     * @return current label of field
     */
    public String getLabel() 
    {
        return label;
    }

    /**
     * Returns the held list itself, not a copy, so changes made by the caller show up here.
     */
    public List getCustomDisplayField() 
    {
        return customDisplayField;
    }

    /**
     * A null argument makes later addCustomDisplayField calls throw NullPointerException.
     */
    public void setCustomDisplayField(List customDisplayField) 
    {
        this.customDisplayField = customDisplayField;
    }
    
    public void addCustomDisplayField( CustomDisplayField cdf ) 
    {
        customDisplayField.add( cdf );
    }
}
