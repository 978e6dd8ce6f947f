/*
 * Holds one named workflow with its Properties, FieldSpec and ordered list of Step objects. Steps
 * are kept unique by name: addStep removes any earlier step with that name before appending the
 * new one. IrisDefinition keys workflows by the name held here in the same way.
 */
package com.torletec.stellent.iris.definition;

import java.util.ArrayList;
import java.util.List;

public class Workflow 
{
    private String name;
    private Properties properties;
    private FieldSpec fieldSpec;
    /**
     * The raw list holds Step objects, which remStep casts back when comparing names.
     */
    private List step;
    
    public Workflow() 
    {
        step = new ArrayList();
    }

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

    public FieldSpec getFieldSpec() 
    {
        return fieldSpec;
    }

    public void setFieldSpec( FieldSpec fieldSpec ) 
    {
        this.fieldSpec = fieldSpec;
    }

    public Properties getProperties() 
    {
        return properties;
    }

    public void setProperties( Properties properties ) 
    {
        this.properties = properties;
    }

    public List getStep() 
    {
        return step;
    }
    
    public void setStep( List steps ) 
    {
        this.step = steps;
    }
    
    /**
     * Replacing a step moves it to the end. For example, steps [s1, s2] plus a new s1 give [s2,
     * s1'].
     */
    public void addStep( Step st ) 
    {
        remStep( st.getName() );
        step.add( st );
    }

    /**
     * Removes only the first step with that name. An absent name leaves the list as it is.
     */
    public void remStep( String stepName ) 
    {
        for( int i=0; i<step.size(); i++ ) 
        {
            Step thisStep = (Step) step.get( i );

            if( thisStep.getName().equals( stepName ) ) 
            {
                step.remove( i );
                break;
            }
        }
    }
}
