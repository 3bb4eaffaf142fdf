/*
 * Stand-in for the security filter's plug-in interface (com.zoho.security.SFCorePlugin): the filter
 * calls initRules once its security config files are known, and clean when a request ends.
 */
package com.zoho.security;

import com.adventnet.iam.security.SecurityFilterProperties;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface SFCorePlugin {

    void initRules(SecurityFilterProperties secFilter) throws SAXException, IOException;

    void clean();
}
