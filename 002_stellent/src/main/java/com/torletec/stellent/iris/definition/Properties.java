package com.torletec.stellent.iris.definition;

/**
 * The display properties of a workflow or a step: whether to hide the reject action, the texts
 * of the approve and reject actions, and the class that validates an item before approval.
 */
public class Properties 
{
    /**
     * Within this package Properties means this class, not java.util.Properties; hideReject stays
     * false until set.
     */
    private boolean hideReject;
    private String approveText;
    private String rejectText;
    /**
     * Held as a name only; nothing here loads or checks the class.
     */
    private String validationClass;
    
    public boolean getHideReject() 
    {
        return hideReject;
    }
    
    public void setHideReject( boolean hideReject ) 
    {
        this.hideReject = hideReject;
    }

    public String getApproveText() 
    {
        return approveText;
    }

    public void setApproveText( String approveText ) 
    {
        this.approveText = approveText;
    }

    public String getRejectText() 
    {
        return rejectText;
    }

    public void setRejectText( String rejectText ) 
    {
        this.rejectText = rejectText;
    }

    public String getValidationClass() 
    {
        return validationClass;
    }

    public void setValidationClass( String validationClass ) 
    {
        this.validationClass = validationClass;
    }
}
