/*
 * Parses a CMSIS-SVD device description into a tree of peripherals, registers and bit fields made
 * of TreePeripheralGroup, TreePeripheral, TreeRegister and TreeField. getPeripheralsTree reads the
 * file and creates the group in the peripheralGroup field, which XMLParse then fills and returns,
 * so that field must be set before XMLParse runs. A peripheral with derivedFrom is copied from one
 * parsed earlier and given its own name and base address.
 */
package com.cyralix.debug.utils;

import com.cyralix.logging.ide.LogManager;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SVDUtil {
	/**
	 * getPeripheralsTree replaces this on each call, and XMLParse adds into whatever it holds.
	 */
	TreePeripheralGroup peripheralGroup;
	/**
	 * The peripheral being built, reset to an empty one for each child of peripherals.
	 */
	TreePeripheral peri = null;

	public TreePeripheralGroup getPeripheralsTree(String filePath) {
		Element rootElement = null;
		SAXReader reader = new SAXReader();
		File file = new File(filePath);
		Document document = null;

		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}

		try {
			// A missing or malformed file is logged and gives null instead of an exception.
			document = reader.read(file);
		} catch (DocumentException e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		if (document == null) {
			return null;
		}
		rootElement = document.getRootElement();
		peripheralGroup = new TreePeripheralGroup("", "");
		peripheralGroup = XMLParse(rootElement);
		return peripheralGroup;
	}

	public TreePeripheralGroup XMLParse(Element root) {
		// get peripherals node
		for (Iterator<Element> periIt = root.element("peripherals").elementIterator(); periIt.hasNext();) {
			Element periEle = periIt.next();
			peri = new TreePeripheral("", "");

			// parse peripheral
			if (periEle.getName().equals("peripheral")) {
				Attribute derivedFrom = periEle.attribute("derivedFrom");
				String periParent = null;
				if (derivedFrom != null) {
					periParent = derivedFrom.getStringValue();
					TreeUnit[] perisList = peripheralGroup.getChildUnits();
					int length = perisList.length;
					// Only peripherals already added are searched, so a parent must appear earlier
					// in the file than the one derived from it.
					for (int i = 0; i < length; i ++) {
						TreePeripheral periDerived = (TreePeripheral)perisList[i];
						if (periDerived.getName().equals(periParent)) {
							try {
								// The parent's register list is emptied on the clone and refilled
								// with clones of each register and field, so the copy holds its
								// own objects, and each register address is recomputed from the
								// new base.
								peri = (TreePeripheral)periDerived.clone();

								peri.setName(periEle.element("name").getStringValue());
								// substring(2) drops a two-character prefix such as 0x before
								// parsing as hex, so 0x40011000 gives 0x40011000.
								peri.setBaseAddress(Long.parseLong(periEle.element("baseAddress").getStringValue().trim().substring(2), 16));

								TreeUnit[] registerUnits = peri.getChildUnits();
								peri.setChildUnits(null);
								for (int j = 0; j < registerUnits.length; j ++) {
									TreeRegister register = (TreeRegister)((TreeRegister)registerUnits[j]).clone();
									// New base plus the offset kept from the parent: base
									// 0x40011400 and offset 0x0C give 0x4001140C.
									register.setRegisterAddr(peri.getBaseAddress() + register.getAddressOffset());
									TreeUnit[] fieldUnits = register.getChildUnits();
									register.setChildUnits(null);
									for (int k = 0; k < fieldUnits.length; k ++) {
										TreeField field = (TreeField)((TreeField)fieldUnits[k]).clone();
										register.addChild(field);
									}
									peri.addChild(register);
								}
							} catch (Exception e) {
								LogManager.getInstance().logThrowable("GDLogTest", e);
							}
						}
					}
				} else {
					// parse peripheral property
					for (Iterator<Element> propIt = periEle.elementIterator(); propIt.hasNext();) {
						Element child = propIt.next();
						String nodeName = child.getName();
						// name
						if (nodeName.equals("name")) {
							String name = child.getStringValue();
							peri.setName(name);
						} else if (nodeName.equals("description")) {
							String description = child.getStringValue();
							peri.setDescription(description);
						} else if (nodeName.equals("groupName")) {
							String groupName = child.getStringValue();
							peri.setGroupName(groupName);
						} else if (nodeName.equals("baseAddress")) {
							long baseAddress = Long.parseLong(child.getStringValue().trim().substring(2), 16);
							peri.setBaseAddress(baseAddress);
						} else if (nodeName.equals("addressBlock")) {} // no parse
						// parse registers
						else if (nodeName.equals("registers")) {
							for (Iterator<Element> registerIt = child.elementIterator(); registerIt.hasNext();) {
								Element registerEle = registerIt.next();
								if (registerEle.getName().equals("register")) {
									Iterator<Element> registerPropIt = registerEle.elementIterator();
									TreeRegister register = new TreeRegister(
											"",
											"");

									while (registerPropIt.hasNext()) {
										Element registerObj = registerPropIt.next();
										String registerNodeName = registerObj.getName();
										if (registerNodeName.equals("name")) {
											String name = registerObj.getStringValue();
											register.setName(name);
										} else if (registerNodeName.equals("displayName")) {} // no parse
										else if (registerNodeName.equals("description")) {
											String description = registerObj.getStringValue();
											register.setDescription(description);
										}
										else if (registerNodeName.equals("addressOffset")) {
											long addressOffset = Long.parseLong(registerObj.getStringValue().trim().substring(2), 16);
											register.setAddressOffset(addressOffset);
											// Uses the base address set on peri so far, so the
											// result is right only if baseAddress comes before
											// registers in the peripheral.
											register.setRegisterAddr(peri.getBaseAddress() + addressOffset);
										} else if (registerNodeName.equals("size")) {
											int size = 0;
											// Size may be hex with a 0x prefix or decimal, so 0x20
											// and 32 both give 32.
											if (registerObj.getStringValue().trim().toLowerCase().contains("0x")) {
												size = Integer.parseInt(registerObj.getStringValue().trim().substring(2), 16);
											} else {
												size = Integer.parseInt(registerObj.getStringValue().trim());
											}
											register.setSize(size);
										} else if (registerNodeName.equals("access")) {
											String access = registerObj.getStringValue();
											register.setAccess(access);
										} else if (registerNodeName.equals("resetValue")) {
											long resetValue = Long.parseLong(registerObj.getStringValue().trim().substring(2), 16);
											register.setResetValue(resetValue);
										}
										// parse field
										else if (registerNodeName.equals("fields")) {
											for (Iterator<Element> fieldIt = registerObj.elementIterator(); fieldIt.hasNext();) {
												Element fieldEle = fieldIt.next();
												if (fieldEle.getName().equals("field")) {
													Iterator<Element> fieldPropIt = fieldEle.elementIterator();
													TreeField field = new TreeField(
															"",
															"");
													while (fieldPropIt.hasNext()) {
														Element fieldObj = fieldPropIt.next();
														String fieldNodeName = fieldObj.getName();
														if (fieldNodeName.equals("name")) {
															String name = fieldObj.getStringValue();
															field.setName(name);
														} else if (fieldNodeName.equals("description")) {
															String description = fieldObj.getStringValue();
															field.setDescription(description);
														} else if (fieldNodeName.equals("bitOffset")) {
															// Bit offset and width are read as decimal only.
															int bitOffset = Integer.valueOf(fieldObj.getStringValue().trim());
															field.setBitOffset(bitOffset);
														} else if (fieldNodeName.equals("bitWidth")) {
															int bitWidth = Integer.valueOf(fieldObj.getStringValue().trim());
															field.setBitWidth(bitWidth);
														}
													}
													// A field is attached to its register, and the
													// register to peri, only after all its child
													// elements are read.
													register.addChild(field);
												}
											}
										}
									}
									peri.addChild(register);
								}
							}

						}
					}
				}
			}
			peripheralGroup.addChild(peri);
		}
		return peripheralGroup;
	}
}
