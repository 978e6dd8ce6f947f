package com.torletec.stellent.iris.definition;

/**
 * Defines the custCaption attribute in the xml companion definition
 *
 */
public class CustomDisplayField 
{
    /**
     * All three values are stored exactly as set. Neither include nor custCaption is parsed or
     * checked here.
     */
    private String name;
    private String include;
    private String custCaption;
    
    public String getName() 
    {
        return name;
    }
    
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * @return custom caption of field
     */
    public String getCustCaption() 
    {
        return custCaption;
    }

    /**
     * @param custCaption - label to set for field
     */
    public void setCustCaption(String custCaption) 
    {
        this.custCaption = custCaption;
    }

    public String getInclude() 
    {
        return include;
    }

    public void setInclude(String include) 
    {
        this.include = include;
    }
}
