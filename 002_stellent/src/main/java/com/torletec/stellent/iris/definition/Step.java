/*
 * Holds one workflow step with its own Properties and FieldSpec. Workflow.addStep and remStep
 * identify steps by the name held here, so it must be set to a non-null value before the step is
 * added.
 */
package com.torletec.stellent.iris.definition;

public class Step 
{
    private String name;
    private Properties properties;
    private FieldSpec fieldSpec;
    
    public String getName() 
    {
        return name;
    }
    
    public void setName(String name) 
    {
        this.name = name;
    }

    public FieldSpec getFieldSpec() 
    {
        return fieldSpec;
    }

    public void setFieldSpec(FieldSpec fieldSpec) 
    {
        this.fieldSpec = fieldSpec;
    }

    /**
     * @return Returns the properties of the step
     */
    public Properties getProperties()
    {
        return properties;
    }
    
    /**
     * @param properties The properties to set.
     */
    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }
    
}
