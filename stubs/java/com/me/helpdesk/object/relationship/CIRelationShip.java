// Stand-in for the help-desk framework's CIRelationShip: a typed link from a parent CI to a child CI (desk ids).
package com.me.helpdesk.object.relationship;

public class CIRelationShip
{
    private final String parentId;
    private final String childId;
    private final String type;

    public CIRelationShip(String parentId, String childId, String type)
    {
        this.parentId = parentId;
        this.childId = childId;
        this.type = type;
    }

    public String getParentId()
    {
        return parentId;
    }

    public String getChildId()
    {
        return childId;
    }

    public String getType()
    {
        return type;
    }
}
