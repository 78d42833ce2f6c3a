package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The branch element of a state element.
 * 
 * The branch element has a name attribute that provides an identifier for the branch.
 * 
 * Its uponLeaving sub-element may contain notifications and a navigation point.
 */
public class FormStateBranch {
	/// Logger.
	private static Log sLog = LogFactory.getLog(FormStateBranch.class);

	private String mName;
	private String mNavigation;

	/**
	 * Branch's list of notifications. An array list is used for the notifications
	 * in order to allow for a branch to contain zero or more notifications.
	 */
	ArrayList<FormNotification> mNotifications = new ArrayList<FormNotification>();

	/**
	 * Returns the name of the branch.
	 * @return The name of the branch.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns all notifications for this branch.
	 * 
	 * @return the list of all the notifications (0 if none exist)
	 */
	public ArrayList<FormNotification> getNotifications() {
		return mNotifications;
	}

	/**
	 * Returns the navigation point.
	 * 
	 * @return the navigation point (null if it isn't set).
	 */
	public String getNavigation() {
		return mNavigation;
	}

	boolean parse(XPath pXpath, Node pStateNode, String pFileName)
			throws XPathExpressionException {
		boolean result = true;
		NodeList notificationsNodes = null;

		mName = Utils.getAttributeValue("name", pStateNode);

		// A branch must have a non-empty name, otherwise parsing fails with a fatal log.
		if ((null != mName) && (0 != mName.length()) && result) {
			//	Parse notifications.
			notificationsNodes = Utils.getDescendentNodes(
					"uponLeaving/notification", pStateNode);
			if ((null != notificationsNodes) && (0 != notificationsNodes.getLength())) {
				// Parsing stops at the first notification that fails. Notifications parsed before
				// it stay in the list, and the navigation is not read at all.
				for (int i = 0; result && (i < notificationsNodes.getLength()); i++) {
					FormNotification notification = new FormNotification();

					result = notification.parse(pXpath, notificationsNodes.item(i),
							pFileName);
					if (result) {
						mNotifications.add(notification);
					}
				}
			}
			// Parse navigation
			notificationsNodes = Utils.getDescendentNodes(
					"uponLeaving/navigation", pStateNode);
			// Only the first navigation element counts, and its value is the value of its first
			// child node. mNavigation stays null when no navigation element is present.
			if ((null != notificationsNodes) && (0 != notificationsNodes.getLength())) {
				mNavigation = notificationsNodes.item(0).getFirstChild().getNodeValue();
			}
		} else {
			result = false;
			if (sLog.isFatalEnabled()) {
				String[] logParms = { pFileName, "action"};
				sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
			}
		}

		return result;
	}

	/**
	 * Converts a branch into a string. <br>
	 * Nota: this method should be used for testing purposes only.
	 */
	public String toString() {
		return toString(0);
	}

	/**
	 * Converts a branch into a string. <br>
	 * Nota: this method should be used for testing purposes only.
	 * 
	 * @param pPadding The branch's padding.
	 */
	public String toString(int pPadding) {
		StringBuffer buf = new StringBuffer(100);
		StringBuffer padding = new StringBuffer(pPadding);

		// Initialize the padding
		for (int i = 0; i < pPadding; i++) {
			padding.append(' ');
		}

		buf.append(padding).append("branch\n");
		buf.append(padding).append("{\n");
		buf.append(padding).append("    name=\"").append(mName).append("\"\n");
		// The navigation line is printed only when a navigation was parsed.
		if (mNavigation != null) {
			buf.append(padding).append("    navigation=\"").append(mNavigation).append("\"\n");
		}
		buf.append(padding).append("    uponLeaving\n");
		buf.append(padding).append("    {\n");
		for (int j = 0; j < mNotifications.size(); j++) {
			// Notifications are indented 4 past the branch padding, at the same level as the
			// uponLeaving braces.
			buf.append(mNotifications.get(j).toString(pPadding + 4));
		}
		buf.append(padding).append("    }\n");
		buf.append(padding).append("}\n");

		return buf.toString();
	}
}
