package com.torletec.stellent.iris.definition;

/**
 * Pairs a content type name with its field specification. IrisDefinition replaces and removes
 * content types by matching this name.
 */
public class ContentType 
{
    private String name;
    private FieldSpec fieldSpec;
    
    /**
     * @return Returns the name.
     */
    public String getName() 
    {
        return name;
    }
    
    /**
     * @param name The name to set.
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * @return Returns the fieldSpec.
     */
    public FieldSpec getFieldSpec() 
    {
        return fieldSpec;
    }

    /**
     * @param fieldSpec The fieldSpec to set.
     */
    public void setFieldSpec(FieldSpec fieldSpec) 
    {
        this.fieldSpec = fieldSpec;
    }
}
