package com.cyralix.venustool.mcuxmlinfo;

import com.cyralix.logging.ide.LogManager;
import com.cyralix.venustool.GeneralPathUtil;
import com.cyralix.venustool.baseinfo.MCUSeletorInfo;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Looks up part numbers in the MCU catalogue, the file mcu/mcu.xml in the plug-in's resource
 * folder. Its root holds &lt;mcu&gt; elements, either directly or inside &lt;subGroup&gt;
 * elements whose &lt;core&gt; children all their parts share:
 *
 * <pre>
 * &lt;mcu partNo="..." svd="x.svd" jlinkDevice="..."&gt;
 *     &lt;core index="0" name="CM3" ap="0" type="ARMFamily.cortex-m3"/&gt;
 * &lt;/mcu&gt;
 * </pre>
 *
 * The catalogue is read once, on the first lookup.
 */
public class McuFactory {

	private static Map<String, MCUSeletorInfo> seletorInfos;

	/**
	 * Returns the catalogue entry of the part number. A part that is not in the catalogue (or a
	 * null one) gets an entry without cores, SVD file or J-Link device name.
	 *
	 * @param type the kind of lookup; the callers always pass 1, a lookup by part number, the only
	 *            kind there is
	 * @param partNo the MCU part number
	 */
	public static MCUSeletorInfo getSeletorInfoByPartNo(int type, String partNo) {
		MCUSeletorInfo info = getSeletorInfos().get(partNo);
		if (info == null) {
			info = new MCUSeletorInfo(null, null, new LinkedHashMap<String, CoreInfo>(),
					new LinkedHashMap<String, CoreInfo>());
		}
		return info;
	}

	/**
	 * Reads the catalogue file; null (after logging) if it cannot be read.
	 */
	public static Document readCatalogue() {
		File file = new File(GeneralPathUtil.ResourcePath + "mcu" + File.separator + "mcu.xml");
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
			return null;
		}
	}

	private static synchronized Map<String, MCUSeletorInfo> getSeletorInfos() {
		if (seletorInfos == null) {
			seletorInfos = new HashMap<String, MCUSeletorInfo>();
			Document catalogue = readCatalogue();
			if (catalogue != null) {
				addParts(catalogue.getRootElement(), new LinkedHashMap<String, CoreInfo>());
				for (Element subGroup : catalogue.getRootElement().elements("subGroup")) {
					addParts(subGroup, readCores(subGroup));
				}
			}
		}
		return seletorInfos;
	}

	private static void addParts(Element parent, LinkedHashMap<String, CoreInfo> subGroupCores) {
		for (Element mcu : parent.elements("mcu")) {
			seletorInfos.put(mcu.attributeValue("partNo"), new MCUSeletorInfo(mcu.attributeValue("svd"),
					mcu.attributeValue("jlinkDevice"), readCores(mcu), subGroupCores));
		}
	}

	/**
	 * Returns the &lt;core&gt; children of the element, keyed "&lt;index&gt;-&lt;name&gt;".
	 */
	private static LinkedHashMap<String, CoreInfo> readCores(Element parent) {
		LinkedHashMap<String, CoreInfo> cores = new LinkedHashMap<String, CoreInfo>();
		for (Element core : parent.elements("core")) {
			String index = core.attributeValue("index");
			cores.put(index + "-" + core.attributeValue("name"),
					new CoreInfo(index, core.attributeValue("ap"), core.attributeValue("type")));
		}
		return cores;
	}
}
