/*
 * Groups one named profile's conditions with the definitions they select.
 * getDefinitionByDocumentData chooses a definition from a document's metadata row through a lazily
 * built two-level map: field name, then field value, then definition. When no value matches, it
 * returns the first definition with no condition. The list methods look up conditions by name and
 * definitions by condition name, so names must be non-null.
 */
package com.torletec.stellent.iris.definition;

import com.torletec.utils.Log;

import intradoc.data.DataResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IrisProfile 
{
    private String name;
    
    private List<Condition> condition;
    private List<IrisDefinition> irisDefinition;
    /**
     * Stays null until the first getDefinitionByDocumentData call, which builds it from the
     * condition and definition lists as they are at that moment.
     */
    private HashMap<String, HashMap<String, IrisDefinition>> fieldValueDefinitionMap;
    
    public IrisProfile() 
    {
        condition = new ArrayList<Condition>();
        irisDefinition = new ArrayList<IrisDefinition>();
    }
    
    public List<Condition> getCondition() 
    {
        return condition;
    }

    public void setCondition(List<Condition> condition) 
    {
        this.condition = condition;
    }

    public List<IrisDefinition> getIrisDefinition() 
    {
        return irisDefinition;
    }

    public void setIrisDefinition(List<IrisDefinition> irisDefinition) 
    {
        this.irisDefinition = irisDefinition;
    }
    
    public void addDefinition( IrisDefinition irisDef ) 
    {
        irisDefinition.add( irisDef );
    }

    /**
     * Linear search by name that returns null when nothing matches. initFieldValueDefinitionMap
     * relies on that null to skip definitions whose condition is unknown.
     */
    public Condition getCondition( String conditionName ) 
    {
        Iterator i = condition.iterator();

        while ( i.hasNext() ) 
        {
            Condition cond = (Condition) i.next();

            if ( cond.getName().equals( conditionName ) ) 
            {
                return cond;
            }
        }

        return null;
    }
    
    public void addCondition( Condition cond ) 
    {
        condition.add( cond );
    }
    
    /**
     * Replaces the condition at the index of the first same-named entry, keeping its position. A
     * condition whose name is not present is not added.
     */
    public void updateCondition( Condition cond  ) 
    {
        for( int i=0; i<condition.size(); i++ )
        {
            Condition thisCond = condition.get( i );
            
            if ( thisCond.getName().equals( cond.getName() ) ) 
            {
                condition.set( i, cond );
                break;
            }
        }
    }
    
    public void remCondition( String conditionName ) 
    {
        for( int i=0; i<condition.size(); i++ ) 
        {
            Condition thisCond = condition.get( i );

            if ( thisCond.getName().equals( conditionName ) ) 
            {
                condition.remove( i );
                break;
            }
        }
    }
    
    /**
     * Removes only the first definition whose condition name matches.
     */
    public void remDefinition( String conditionName ) 
    {
        for( int i=0; i<irisDefinition.size(); i++ ) 
        {
            IrisDefinition thisDef = irisDefinition.get( i );

            if ( thisDef.getCondition().equals( conditionName ) ) 
            {
                irisDefinition.remove( i );
                break;
            }
        }
    }
    
    /**
     * A null name gives null. An empty name selects the first definition whose condition is also
     * empty.
     */
    public IrisDefinition getDefinitionForCondition( String conditionName ) 
    {
        Iterator i = irisDefinition.iterator();

        if( conditionName == null )
        {
        	return null;
        }
        
        while ( i.hasNext() ) 
        {
            IrisDefinition def = (IrisDefinition) i.next();
            
            if(conditionName.equals("") & def.getCondition().equals(""))
            	return def;
            
            
            //check, if both set and, if so, equal
            if ( def.getCondition().equals( conditionName) ) 
            {
                return def;
            }
        }
        return null;
            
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
    public void setName( String name ) 
    {
        this.name = name;
    }

    /****************************************************************************/
    /** START NEW REVISION HANDLING FUNCTIONS									*/
    /****************************************************************************/
	private void initFieldValueDefinitionMap() 
	{
		fieldValueDefinitionMap = new HashMap<String, HashMap<String, IrisDefinition>>();
		Log.debug("Building field value definition map for profile: " + getName());
		Log.debug(getIrisDefinition().size() + " definitions in profile.");

		for (IrisDefinition definition : getIrisDefinition()) 
		{			
			String condName = definition.getCondition();

			// Definitions without a condition stay out of the map and are reached only through
			// getDefaultDefinition.
			if (condName == null || condName.length() == 0) 
			{
				// definitions without a condition are not mapped
			} 
			else 
			{
				if (getCondition(condName) == null) 
				{
					// unknown conditions are skipped
				} 
				else 
				{
					Condition thisCondition = getCondition(condName);

					String thisField = thisCondition.getField();

					HashMap<String, IrisDefinition> valuesDefinitionMap = fieldValueDefinitionMap.get(thisField);

					if (valuesDefinitionMap == null) 
					{
						valuesDefinitionMap = new HashMap<String, IrisDefinition>();
						fieldValueDefinitionMap.put(thisField, valuesDefinitionMap);
					}

					// A "matches" condition maps its single value. Any other operator maps each
					// entry of its value list. For example, field "xType" with values A and B
					// gives {xType: {A: def, B: def}}. A value claimed by a later definition
					// overwrites the earlier mapping for that field.
					if (thisCondition.getOperator().equals("matches")) 
					{
						valuesDefinitionMap.put(thisCondition.getValue(), definition);
					} 
					else 
					{
						for (String value : thisCondition.getValueList()) 
						{
							valuesDefinitionMap.put(value, definition);
						}
					}
				}
			}
		}
		Log.debug( "Built field value definition map!");
		for( String fieldName : fieldValueDefinitionMap.keySet()) 
		{
			Log.debug("  FieldName: " + fieldName + " -> ");
			HashMap<String, IrisDefinition> valueDefs = fieldValueDefinitionMap.get(fieldName);
			for (String fieldValue : valueDefs.keySet()) 
			{
				Log.debug("    Value: " + fieldValue + " -> " + valueDefs.get(fieldValue).getCondition());
			}
		}	
	}

	/**
	 * The method is synchronized, so the map is built only once even with concurrent callers.
	 * Conditions or definitions changed after that first call are not reflected here.
	 */
	public synchronized IrisDefinition getDefinitionByDocumentData(DataResultSet rsDocData) 
	{
		if (fieldValueDefinitionMap == null) 
		{
			initFieldValueDefinitionMap();
		}

		// Fields are visited in HashMap order. If a row matches values in two mapped fields, the
		// order does not fix which definition is returned.
		for (Map.Entry<String, HashMap<String, IrisDefinition>> entry : fieldValueDefinitionMap.entrySet()) 
		{
			String fieldName = entry.getKey();
			// The value is read from the result set's current row, so the caller must position it
			// on the document's row first.
			String fieldValue = rsDocData.getStringValueByName(fieldName);

			if (fieldValue != null) 
			{
				IrisDefinition def = entry.getValue().get(fieldValue);
				if (def != null) 
				{
					return def;
				}
			}
		}
		// The fallback can still be null when the profile has no definition with an empty or null
		// condition.
		return getDefaultDefinition();
	}

	private IrisDefinition getDefaultDefinition() 
	{
		for (IrisDefinition def : getIrisDefinition()) 
		{
			if (def.getCondition() == null || def.getCondition().equals("")) 
			{
				return def;
			}
		}
		return null;
	}
	/******************************************************************************/
	/** END NEW REVISION HANDLING FUNCTIONS										  */
	/******************************************************************************/

	
}
