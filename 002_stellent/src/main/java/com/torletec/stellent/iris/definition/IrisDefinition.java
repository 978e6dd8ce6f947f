/*
 * Holds one profile definition: the name of the condition that selects it, plus the workflows and
 * content types that apply. Workflows and content types are each kept unique by name through the
 * add methods. An empty condition marks the profile's default definition, which IrisProfile falls
 * back to when no field value matches.
 */
package com.torletec.stellent.iris.definition;

import java.util.ArrayList;
import java.util.List;

public class IrisDefinition 
{
    private List<Workflow> workflow;
    private List<ContentType> contentType;
    /**
     * An empty string, the initial value, is what IrisProfile treats as the unconditioned default
     * definition.
     */
    private String condition = "";
    
    public IrisDefinition() 
    {
        workflow = new ArrayList<Workflow>();
        contentType = new ArrayList<ContentType>();
    }
    
    /**
     * @return Returns the condition.
     */
    public String getCondition() 
    {
        return condition;
    }
    
    /**
     * @param condition The condition to set.
     */
    public void setCondition( String condition ) 
    {
        this.condition = condition;
    }
    
    public List getWorkflow() 
    {
        return workflow;
    }

    public void setWorkflow(List workflows) 
    {
        this.workflow = workflows;
    }
    
    /**
     * Adding replaces any workflow with the same name and moves it to the end. For example, [A, B]
     * plus a new A gives [B, A']. Every listed workflow must have a non-null name for the lookup.
     */
    public void addWorkflow( Workflow wf ) 
    {
        remWorkflow( wf.getName() );
        workflow.add( wf );
    }
    
    /**
     * Removes only the first workflow whose name equals wfName. An unknown name leaves the list
     * unchanged.
     */
    public void remWorkflow( String wfName ) 
    {
        for( int i=0; i<workflow.size(); i++ ) 
        {
            Workflow thisWF = workflow.get( i );

            if ( thisWF.getName().equals( wfName ) ) 
            {
                workflow.remove( i );
                break;
            }
        }
    }

    /**
     * @return Returns the contentType.
     */
    public List<ContentType> getContentType() 
    {
        return contentType;
    }
    
    /**
     * @param contentType The contentType to set.
     */
    public void setContentType( List<ContentType> contentType ) 
    {
        this.contentType = contentType;
    }
    
    /**
     * The same replace-by-name rule as addWorkflow applies, with the new content type appended at
     * the end.
     */
    public void addContentType( ContentType ct ) 
    {
        remContentType( ct.getName() );
        contentType.add( ct );
    }
    
    public void remContentType( String ctName ) 
    {
        for ( int i=0; i<contentType.size(); i++ ) 
        {
            ContentType thisCT = contentType.get( i );
            
            if ( thisCT.getName().equals( ctName ) ) 
            {
                contentType.remove( i );
            }
        }
    }

    /**
     * The copy shares both lists with the source. A workflow or content type added through either
     * definition therefore appears in both, and only the condition differs.
     */
    public static IrisDefinition copy(IrisDefinition source, String newCondition)
    {
    	IrisDefinition copyDef = new IrisDefinition();
    	//Shallow copy of workflows and contenttypes
    	copyDef.condition = newCondition;
    	copyDef.workflow = source.workflow;
    	copyDef.contentType = source.contentType;
    	return copyDef;
    }
    
}
