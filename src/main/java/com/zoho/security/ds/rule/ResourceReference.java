/*
 * Reads one resource element into a name and the values that map to it. When the pattern attribute
 * is "true" in any letter case, the value is compiled once as a single regex and also kept as a
 * one-item list. Otherwise the value is split on commas into literal values, so "a,b" gives "a"
 * and "b".
 */
package com.zoho.security.ds.rule;

import com.zoho.security.ds.DSAccessControlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class ResourceReference {

    private String name                                                                 = null;
    private List<String> value                                                          = null;
    private boolean isPattern                                                           = false;
    //currently using for resources which are mentioned as pattern in security config files
    private Pattern valueAsPattern                                                      = null; 

    public ResourceReference(Element resourceElement) {
        name                                                                            = DSAccessControlUtil.getValidAttribute(resourceElement, "name");
        // Reads the attribute directly; DOM returns an empty string for a missing attribute, so an
        // absent pattern attribute means a plain reference.
        isPattern                                                                       = "true".equalsIgnoreCase(resourceElement.getAttribute("pattern"));
        String valueStr                                                                 = DSAccessControlUtil.getValidAttribute(resourceElement, "value");
        if(isPattern) {
            value                                                                       = new ArrayList<>();
            value.add(valueStr);
            // An invalid regex throws PatternSyntaxException here, while the element is being
            // read.
            valueAsPattern                                                              = Pattern.compile(valueStr);
        } else {
            // The split keeps spaces and drops trailing empty items, so "a, b," gives "a" and "
            // b". Arrays.asList returns a fixed-size list, so callers of getValue cannot add to
            // it.
            value                                                                       = Arrays.asList(valueStr.split(","));
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getValue() {
        return value;
    }
    
    public boolean isPattern() {
        return isPattern;
    }
    
    public Pattern getValueAsPattern() {
        return valueAsPattern;
    }
}
