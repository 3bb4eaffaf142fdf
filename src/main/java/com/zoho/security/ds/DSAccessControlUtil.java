/*
 * Static helpers that read attributes and child elements from access-control XML, map numeric
 * operation codes to letters, look up the login name of the thread's user, and change case without
 * depending on the locale.
 */
package com.zoho.security.ds;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DSAccessControlUtil {

	private static final Logger LOGGER = Logger.getLogger(DSAccessControlUtil.class.getName());

	/**
	 * The value fails only if it is null, the string "null" or ""; any other object, including one
	 * that is not a String, passes.
	 */
	public static boolean isValid(Object value) {
		return value != null && !value.equals("null") && !value.equals("");
	}

	/**
	 * DOM getAttribute returns "" for a missing attribute, so a missing attribute and an empty one
	 * both abort through the unchecked exception.
	 */
	public static String getValidAttribute(Element node, String attrName) {
		String attrValue = node.getAttribute(attrName);
		if (isValid(attrValue)) {
			return attrValue;
		} else {
			LOGGER.log(Level.SEVERE, "Invalid Attribute Value : {0} for Name : {1} ", new Object[]{attrValue, attrName});
			DSAccessControlException.sendInitializationException(DSAccessControlException.INVALID_VALUE_NOT_ALLOWED);
		}
		// This line cannot be reached, because sendInitializationException always throws.
		return null;
	}

	/**
	 * The loop scans direct children only, compares tag names ignoring case, and returns an empty
	 * list when nothing matches.
	 */
	public static List<Element> getChildNodesByTagName(Element node, String name) {
		List<Element> nodeList = new ArrayList<Element>();
		for (Node aNode = node.getFirstChild(); aNode != null; aNode = aNode.getNextSibling()) {
			if (aNode.getNodeType() == Node.ELEMENT_NODE && aNode.getNodeName().equalsIgnoreCase(name)) {
				nodeList.add((Element) aNode);
			}
		}
		return nodeList;
	}

	/**
	 * Code 604 yields an empty string and any unlisted code yields null, so callers must tell
	 * these two results apart.
	 */
	public static String getOperation(int operationType) {
		String operation = null;
		if (operationType == 600) {
			operation = "C";
		} else if (operationType == 603) {
			operation = "R";
		} else if (operationType == 601) {
			operation = "U";
		} else if (operationType == 604) {
			operation = "";
		} else if (operationType == 602) {
			operation = "D";
		}
		return operation;
	}

	/**
	 * The user id is read before switching to the main database. The finally block restores the
	 * previous thread-local value, so the caller's database context survives both success and
	 * failure. A lookup exception yields null.
	 */
	public static String getResourceOwnerName() {
		String ownerName = null;
		Object previousVal = null;
		try {
			Long userId = SASThreadLocal.getUserId();
			previousVal = SASThreadLocal.setToMainDatabase();
			ownerName = (String) DBUtil.getResult(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.getLoginName", new Object[]{userId}), 1);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception on getting LoginName from SASThreadLocal ");
			return null;
		} finally {
			try {
				SASThreadLocal.setThreadLocal(previousVal);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception on getting LoginName from SASThreadLocal ");
			}
		}
		return ownerName;
	}

	/**
	 * Locale.ROOT keeps the result independent of the default locale, such as a Turkish one.
	 */
	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}
}
