package com.torletec.stellent.iris.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition of a profile: a metadata field, an operator and a value. A "matches" condition
 * holds one value; any other operator holds a comma-separated list of values.
 */
public class Condition 
{
    /**
     * A definition refers to its condition by this name.
     */
    private String name;
    private String field;
    private String operator;
    private String value;
    
    public String getName() 
    {
        return name;
    }
    
    public void setName( String name ) 
    {
        this.name = name;
    }

    public String getField() 
    {
        return field;
    }

    public void setField( String field ) 
    {
        this.field = field;
    }

    public String getOperator() 
    {
        return operator;
    }

    public void setOperator( String operator ) 
    {
        this.operator = operator;
    }

    public String getValue() 
    {
        return value;
    }

    public void setValue( String value ) 
    {
        this.value = value;
    }

    /**
     * @return the values of the comma-separated value, each trimmed
     */
    public List<String> getValueList() 
    {
        List<String> values = new ArrayList<String>();
        if ( value != null ) 
        {
            for ( String v : value.split( "," ) ) 
            {
                values.add( v.trim() );
            }
        }
        return values;
    }
}
