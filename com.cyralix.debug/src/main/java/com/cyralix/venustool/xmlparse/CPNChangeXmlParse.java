package com.cyralix.venustool.xmlparse;

import com.cyralix.venustool.mcuxmlinfo.McuFactory;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Maps part numbers that were renamed to their current names, from the &lt;cpnChange old="..."
 * new="..."/&gt; elements of the MCU catalogue. The mapping is read once, on the first call.
 */
public class CPNChangeXmlParse {

	private static Map<String, String> newPartNos;

	/**
	 * Returns the current part number of a stored one: its new name if it was renamed, else the
	 * part number itself.
	 *
	 * @param partNo the stored part number
	 * @param unused not used; the callers pass false
	 */
	public static String getNewCPN(String partNo, boolean unused) {
		String newPartNo = getNewPartNos().get(partNo);
		return newPartNo != null ? newPartNo : partNo;
	}

	private static synchronized Map<String, String> getNewPartNos() {
		if (newPartNos == null) {
			newPartNos = new HashMap<String, String>();
			Document catalogue = McuFactory.readCatalogue();
			if (catalogue != null) {
				for (Element change : catalogue.getRootElement().elements("cpnChange")) {
					newPartNos.put(change.attributeValue("old"), change.attributeValue("new"));
				}
			}
		}
		return newPartNos;
	}
}
