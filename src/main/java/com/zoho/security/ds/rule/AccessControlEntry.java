/*
 * Holds one access rule read from an XML ace element: a principal, an operation and an access
 * value, each taken from the element's attribute of the same name when the object is built; the
 * shown code has no setters, so they never change afterwards.
 */
package com.zoho.security.ds.rule;

import com.zoho.security.ds.DSAccessControlUtil;

import org.w3c.dom.Element;

public class AccessControlEntry {

    private String principal                                                            = null;
    private String operation                                                            = null;
    private String access                                                               = null;

    /**
     * Reads all three attributes through the shared validating helper, so an ace element is
     * checked the same way as acl and resource elements.
     */
    public AccessControlEntry(Element ACEElement) {
        principal                                                                       = DSAccessControlUtil.getValidAttribute(ACEElement, "principal");
        operation                                                                       = DSAccessControlUtil.getValidAttribute(ACEElement, "operation");
        access                                                                          = DSAccessControlUtil.getValidAttribute(ACEElement, "access");
    }

    public String getPrincipal() {
        return principal;
    }

    public String getOperation() {
        return operation;
    }
    
    public String getAccess() {
        return access;
    }
    
    /**
     * Renders the entry back as a self-closing ace tag with its attributes in a fixed order; the
     * values are appended exactly as stored.
     */
    public String toString() {
        StringBuilder sb                                                                = new StringBuilder();
        sb.append("<ace principal=\"");
        sb.append(getPrincipal());
        sb.append("\" operation=\"");
        sb.append(getOperation());
        sb.append("\" access=\"");
        sb.append(getAccess());
        sb.append("\" />");
        return sb.toString();
    }
}
