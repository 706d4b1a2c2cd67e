/*
 * Loads import rule definitions from an XML file into XMLImportRule objects and picks the rule
 * that applies to a given document. fromXmlFile parses the file into a DOM and hands each
 * importrule element to parseImportRule. That method dispatches on each child tag name, either to
 * a setter on the rule or to a nested parser that fills one of the rule's collections. Most nested
 * parsers share one pattern: each child element becomes one new object whose fields come from its
 * own children or attributes by name, and unknown tags are ignored. Rules keep their document
 * order, and matchrule tries them in that order against a document's metadata or an expression
 * dictionary.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOStructureElement;
import eu.fenvatia.elo.easyapi.ELOStructureElementAclItem;
import eu.fenvatia.elo.easyapi.ELOStructureElementCollection;
import eu.fenvatia.elo.easyapi.ELOStructureTree;
import eu.fenvatia.elo.easyapi.EmptyFolderBehavior;
import eu.fenvatia.elo.easyapi.StructureElementSort;
import eu.fenvatia.elo.easyapi.StructureElementType;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettings;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Übernimmt das Parsing von Regeldefinitionen in der XML Notation
 * 
 */
public class XMLImportRuleDefinition {

	// in this collection the various import XMLImportRules will be stored
	private ArrayList<XMLImportRule> m_importrules = new ArrayList<XMLImportRule>();
	/**
	 * Set by fromXmlFile to the file that was parsed; it stays null for an instance created
	 * through the default constructor.
	 */
	private File m_file = null;
	/**
	 * Modification time of m_file in milliseconds as returned by File.lastModified, read after
	 * parsing succeeded; 0 until fromXmlFile sets it, and replaceable through setLastModified.
	 */
	private long lastModified = 0;
	

	/** Factory creation method
	 * @param xmlFile
	 * @return
	 * @throws FileNotFoundException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws Exception
	 */
	public static XMLImportRuleDefinition fromXmlFile(File xmlFile) throws FileNotFoundException, SAXException,
			ParserConfigurationException, IOException, Exception {
		// The factory fills the new instance's private fields directly. Any parser, I/O or rule
		// error propagates out of this method, so no partly loaded definition is ever returned.
		XMLImportRuleDefinition ret = new XMLImportRuleDefinition();
		Document xml = null;

@SuppressWarnings("unused")
		boolean hasChanged = false;

			// External general and parameter entities, XInclude and entity reference expansion are
			// switched off before the builder is created, so entity declarations in the rule file
			// are not loaded or expanded into the text the rule parsers read.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();

			// parse throws SAXException for malformed XML and IOException when the file cannot be
			// read; both end the load.
			xml = db.parse(xmlFile);

			// Root Element (importrules)
			Element rootElement = xml.getDocumentElement();

			// Elements of the the configuration file
			// within the folder tag. Expected values:
			// importrule / Settings for one import process
			NodeList nlBaseElements = rootElement.getChildNodes();
			// Only direct element children of the root are considered; text, comment and
			// whitespace nodes fail the instanceof test. Rules are appended in document order,
			// which is the order matchrule later tries them.
			for (int i = 0; i < nlBaseElements.getLength(); i++) {
				if (nlBaseElements.item(i) instanceof Element) {
					Element be = (Element) nlBaseElements.item(i);
					// The factory is not namespace-aware by default, so the node name is the tag
					// exactly as written, including any prefix.
					String name = be.getNodeName();

					// The comparison is case-sensitive, so a tag such as ImportRule, like any
					// other name, is ignored.
					if (name.compareTo("importrule") == 0) {
						ret.m_importrules.add(parseImportRule(be));
					}
				}
			}

			// The file and its timestamp are recorded only after every rule parsed successfully.
			ret.m_file = xmlFile;
			ret.lastModified = xmlFile.lastModified();

			return ret;
	}

	/** returns the file where this import configuration has been read from
	 * @return
	 */
	public File getFile() {
		return m_file;
	}

	/**
	 * Accepts 1 or true in any letter case; anything else, including yes, an empty string or text
	 * padded with whitespace, yields false.
	 */
	private static boolean parseBool(String value) {
		boolean ret = false;
		if (value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0) {
			ret = true;
		}
		return ret;
	}

	// Parsing the elements in a single importrule
	private static XMLImportRule parseImportRule(Element importRuleElement) {
		// A new XMLImportRule supplies the defaults, so a setting absent from the XML keeps its
		// default and a repeated scalar tag keeps its last occurrence. List-valued tags such as
		// metamappings, workflowactions or variables append instead, so repeating them merges
		// their entries.
		XMLImportRule ret = new XMLImportRule();

		NodeList nlBaseElements = importRuleElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);
				String name = be.getNodeName();
				// getTextContent concatenates the text of all descendants without trimming. For
				// container tags this value goes unused, and for scalar tags any indentation
				// inside the element becomes part of the value.
				String value = be.getTextContent();

				// Tag names are compared case-sensitively, except childdoctype and
				// childdoctypeguid, which accept any capitalisation.
				if (name.compareTo("primarykey") == 0) {
					ret.setPrimaryKey(value);
				} else if (name.compareTo("primarykeybehaviour") == 0) {
					ret.setPrimaryKeyBehaviour(value);
				} else if (name.compareTo("doctype") == 0) {
					ret.setDocType(value);
				} else if (name.compareTo("doctypeguid") == 0) {
					ret.setDocTypeGUID(value);
				} else if (name.compareToIgnoreCase("childdoctype") == 0) {
					ret.setChildDocType(value);
				} else if (name.compareToIgnoreCase("childdoctypeguid") == 0) {
					ret.setChildDocTypeGUID(value);
				} else if (name.compareTo("spaceguid") == 0) {
					ret.setSpaceGUID(value);
				} else if (name.compareTo("eloautoindex") == 0) {
					ret.setEloAutoIndex(value);
				} else if (name.compareTo("xdate") == 0) {
					ret.setXDate(value);
				} else if (name.compareTo("idate") == 0) {
					ret.setIDate(value);
				} else if (name.compareTo("matchfield") == 0) {
					ret.setMatchField(value);
				} else if (name.compareTo("metamappings") == 0) {
					// metamappings and mapdatamappings share one parser and differ only in which
					// list on the rule receives the entries.
					parseMetaMappings(be, ret.metamappings());
				} else if (name.compareTo("mapdatamappings") == 0) {
					parseMetaMappings(be, ret.getMapDataMappings());
				} else if (name.compareTo("businessobjects") == 0) {
					parseBusinessObjects(ret, be);
				} else if (name.compareTo("businessobjectmappings") == 0) {
					parseBusinessObjectMappings(ret, be);
				} else if (name.compareTo("structures") == 0) {
					parseStructures(ret, be);
				} else if (name.compareTo("structuresmode") == 0) {
					ret.setStructuresMode(value);
				} else if (name.compareTo("structuretree") == 0) {
					parseStructureTree(ret, be);
				} else if (name.compareTo("calcmetamd5") == 0) {
					// Only the exact lowercase text false switches this off; False, 0 or an empty
					// element all leave it on. transportacl and movelinkedobjects use the same
					// test, whereas the 1/true checks used by createlinks and similar flags are
					// off for anything unrecognised.
					ret.setCalcMetaMD5(value.compareTo("false") != 0);
				} else if (name.compareTo("memo") == 0) {
					ret.setMemo(value);
				} else if (name.compareTo("metamd5fieldname") == 0) {
					ret.setMetaMD5FieldName(value);
				} else if (name.compareTo("docfilename") == 0) {
					ret.setDocFileName(value);
				} else if (name.compareTo("sigfilename") == 0) {
					ret.setSigFileName(value);
				} else if (name.compareTo("previewfilename") == 0) {
					ret.setPreviewFileName(value);
				} else if (name.compareTo("shortname") == 0) {
					ret.setShortName(value);
				} else if (name.compareTo("csvdataimport") == 0) {
					// A single csvdataimport element and each child of csvdataimportlist append to
					// the same settings list, so both forms can be combined in one rule.
					ret.csvimportsettings().add(CSVImportSettings.parse(be));
				} else if (name.compareTo("csvdataimportlist") == 0) {
					parseCsvDataImportList(ret, be);
				} else if (name.compareTo("workflowactions") == 0) {
					parseWorkflowActions(ret, be);
				} else if (name.compareTo("userscripts") == 0) {
					parseUserScripts(ret, be);
				} else if (name.compareTo("variables") == 0) {
					parseVariables(ret, be);
				} else if (name.compareTo("createlinks") == 0) {
					// Same test as parseBool written inline: on only for 1 or true in any letter
					// case.
					ret.setCreateLinks(value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0);
				} else if (name.compareTo("attfilename") == 0) {
					ret.setAttFileName(value);
				} else if (name.compareTo("previewasdocversion") == 0) {
					ret.setPreviewAsDocVersion(parseBool(value));
				} else if (name.compareTo("transportacl") == 0) {
					ret.setTransportACL(value.compareTo("false") != 0);
				} else if (name.compareTo("movelinkedobjects") == 0) {
					ret.setMoveLinkedObjects(value.compareTo("false") != 0);
				} else if (name.compareTo("dataservicesettings") == 0) {
					parseDataServiceSettings(ret, be);
				}else if (name.compareTo("isfolder") == 0) {
					ret.setFolder(value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0);
				}else if (name.compareTo("automationrules") == 0) {
					parseAutomationRules(ret, be);
				}else if (name.compareTo("versioncomment") == 0) {
					ret.setVersionComment(value);
				}else if (name.compareTo("versionnumber") == 0) {
					ret.setVersionNumber(value);
				}else if (name.compareTo("stricttypecheck") == 0) {
					ret.setStrictTypeCheck(value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0);
				}else if (name.compareTo("expirydate") == 0) {
					ret.setExpiryDate(value);
				}else if (name.compareTo("businessobjectmappingid") == 0) {
					// An empty element yields a null ID. Malformed text makes UUID.fromString
					// throw IllegalArgumentException, which aborts loading the whole file.
					ret.setBusinessObjectMappingID(uuidFromString(value));
				}else if (name.compareTo("errfilename") == 0) {
					ret.setErrFileName(value);
				}else if (name.compareTo("objecttype") == 0) {
					ret.setObjectType(value);
				}else if (name.compareTo("automapmetafields") == 0) {
					ret.setAutoMapMetaFields(value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0);
				}else if (name.compareTo("automapmapfields") == 0) {
					ret.setAutoMapMapFields(value.compareToIgnoreCase("1") == 0 || value.compareToIgnoreCase("true") == 0);
				}
			}
		}

		return ret;
	}

	/** Generate a UUID object out of the given string.
	 * @param text
	 * @return
	 */
	private static UUID uuidFromString(String text) {
		// Null or empty input returns null rather than throwing, so optional ID elements can be
		// left blank. Any other text goes to UUID.fromString unchanged and must have the five
		// hyphen-separated hex groups.
		UUID ret = null;
		if (text != null && text.length() > 0) {
			ret = UUID.fromString(text);
		}
		return ret;
	}

	/** Parses the automation rules
	 * @param rule
	 * @param workflowActionsElement
	 */
	private static void parseAutomationRules(XMLImportRule rule, Element workflowActionsElement) {
		// Each child element becomes one automation rule regardless of its own tag name. Its
		// docmask, parentfolderid and errorfolderid children set the fields and other tags are
		// ignored. The rule is appended even when none of the three is present.
		NodeList nlBaseElements = workflowActionsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLImportAutomationRule automationRule = new XMLImportAutomationRule();

				// Parse the properties of the automation rule
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.compareTo("docmask") == 0) {
							automationRule.setDocMask(value);
						} else if (name.compareTo("parentfolderid") == 0) {
							automationRule.setParentFolderId(value);
						} else if (name.compareTo("errorfolderid") == 0) {
							automationRule.setErrorFolderId(value);
						}
					}
				}

				rule.automationRules().add(automationRule);
			}
		}
	}
	/** Parse an additional list of settings for csv imports
	 * @param rule
	 * @param listElement
	 */
	private static void parseCsvDataImportList(XMLImportRule rule, Element listElement) {
		// Every child element, whatever its name, is handed to CSVImportSettings.parse, and the
		// result is appended in document order.
		NodeList nlBaseElements = listElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);
				rule.csvimportsettings().add(CSVImportSettings.parse(be));
			}
		}		
	}
	/** Parses the userscripts
	 * @param rule
	 * @param workflowActionsElement
	 */
	private static void parseUserScripts(XMLImportRule rule, Element workflowActionsElement) {
		// Same shape as parseAutomationRules: one XMLUserScript per child element, filled from its
		// name, language, description, scriptcode and scripttype children.
		NodeList nlBaseElements = workflowActionsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLUserScript userScript = new XMLUserScript();

				// Parse the properties of the user script
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.compareTo("name") == 0) {
							userScript.setName(value);
						} else if (name.compareTo("language") == 0) {
							userScript.setLanguage(value);
						} else if (name.compareTo("description") == 0) {
							userScript.setDescription(value);
						} else if (name.compareTo("scriptcode") == 0) {
							userScript.setScriptCode(value);
						}else if (name.compareTo("scripttype") == 0) {
							userScript.setScriptType(value);
						}
					}
				}

				rule.userscripts().add(userScript);
			}
		}
	}

	/** Parsing of the variables on import rule level
	 * @param rule
	 * @param variablesElement
	 */
	private static void parseVariables(XMLImportRule rule, Element variablesElement) {
		// Delegates to the public overload, so the same variable syntax can fill other
		// XMLVariableCollection instances as well.
		parseVariables(variablesElement, rule.variables());
	}

	/**
	 * Parser for variable elements
	 * @param variablesElement
	 * @param variables
	 */
	public static void parseVariables(Element variablesElement, XMLVariableCollection variables) {
		// Each child element becomes one XMLVariable appended to the collection. Afterwards the
		// whole collection is sorted, including any variables it held before the call.
		NodeList nlBaseElements = variablesElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLVariable variable = new XMLVariable();

				// Parse the properties of the variable
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.compareTo("name") == 0) {
							variable.setName(value);
						} else if (name.compareTo("value") == 0) {
							variable.setValue(value);
						} else if (name.compareTo("description") == 0) {
							variable.setDescription(value);
						} else if (name.compareTo("rank") == 0) {
							// An empty rank element keeps the default rank. Non-numeric text makes
							// Integer.valueOf throw NumberFormatException; for example 2 sets rank
							// 2, but 2.0 fails.
							if (value != null && value.length() > 0) {
								variable.setRank(Integer.valueOf(value));
							}
						} else if (name.compareTo("eventname") == 0) {
							variable.setEventName(value);
						}
					}
				}

				variables.add(variable);
			}
		}
		// The sort runs once, after all variables are added, and uses XMLVariable's natural
		// ordering. Collections.sort is stable, so XML order survives only among variables that
		// ordering treats as equal.
		Collections.sort(variables);

	}

	/** Parse Business object mappings
	 * @param rule
	 * @param dataServiceElement
	 */
	private static void parseBusinessObjectMappings(XMLImportRule rule, Element dataServiceElement) {
		// One BusinessObjectMapping per child element. id and objectid go through uuidFromString,
		// so blanks give null, and propertymappings fills the mapping's own list before the
		// mapping is added to the rule.
		NodeList nlBaseElements = dataServiceElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				NodeList nlSettingElements = be.getChildNodes();
				BusinessObjectMapping obj = new BusinessObjectMapping();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {

					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);
						String name = le.getNodeName();
						String value = le.getTextContent();
						if (name.compareTo("id") == 0) {
							obj.setId(uuidFromString(value));
						} else if (name.compareTo("objectid") == 0) {
							obj.setObjectID(uuidFromString(value));
						} else if (name.compareTo("maskname") == 0) {
							obj.setMaskName(value);
						} else if (name.compareTo("propertymappings") == 0) {
							parseBusinessObjectPropertyMappings(obj, le);
						}

					}

				}

				rule.businessObjectMappings().add(obj);

			}
		}
	}
	/** Parse property mappings for a business object
	 * @param pmap
	 * @param dataServiceElement
	 */
	private static void parseBusinessObjectPropertyMappings(BusinessObjectMapping pmap, Element dataServiceElement) {
		// Each child element becomes a BusinessObjectPropertyMapping. propertyid and
		// validitycheckid are read as UUIDs, while importmapping and exportmapping are kept as raw
		// text.
		NodeList nlBaseElements = dataServiceElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				NodeList nlSettingElements = be.getChildNodes();
				BusinessObjectPropertyMapping obj = new BusinessObjectPropertyMapping();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {

					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);
						String name = le.getNodeName();
						String value = le.getTextContent();
						if (name.compareTo("propertyid") == 0) {
							obj.setPropertyID(uuidFromString(value));
						} else if (name.compareTo("importmapping") == 0) {
							obj.setImportMapping(value);
						} else if (name.compareTo("exportmapping") == 0) {
							obj.setExportMapping(value);
						} else if (name.compareTo("validitycheckid") == 0) {
							obj.setValidityCheckID(uuidFromString(value));
						}
					}

				}

				pmap.getPropertyMappings().add(obj);
			}
		}
	}

	/** parsing of business objects
	 * @param rule
	 * @param dataServiceElement
	 */
	private static void parseBusinessObjects(XMLImportRule rule, Element dataServiceElement) {
		// One BusinessObject per child element; its properties are parsed into the object before
		// it is appended to the rule.
		NodeList nlBaseElements = dataServiceElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				NodeList nlSettingElements = be.getChildNodes();
				BusinessObject obj = new BusinessObject();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {

					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);
						String name = le.getNodeName();
						String value = le.getTextContent();
						if (name.compareTo("id") == 0) {
							obj.setId(uuidFromString(value));
						} else if (name.compareTo("name") == 0) {
							obj.setName(value);
						} else if (name.compareTo("description") == 0) {
							obj.setDescription(value);
						} else if (name.compareTo("properties") == 0) {
							parseBusinessObjectProperties(obj, le);
						}
					}

				}

				rule.businessObjects().add(obj);
			}
		}
	}

	/** Parse business object properties
	 * @param obj
	 * @param dataServiceElement
	 */
	private static void parseBusinessObjectProperties(BusinessObject obj, Element dataServiceElement) {
		NodeList nlBaseElements = dataServiceElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				NodeList nlSettingElements = be.getChildNodes();
				BusinessObjectProperty prop = new BusinessObjectProperty();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {

					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);
						String name = le.getNodeName();
						String value = le.getTextContent();
						if (name.compareTo("id") == 0) {
							prop.setId(uuidFromString(value));
						} else if (name.compareTo("name") == 0) {
							prop.setName(value);
						}else if (name.compareTo("caption") == 0) {
							prop.setCaption(value);
						} else if (name.compareTo("rank") == 0) {
							// A blank rank keeps the default; non-numeric text throws
							// NumberFormatException from Integer.parseInt and ends the load.
							if (value != null && value.length() > 0) {
								prop.setRank(Integer.parseInt(value));
							}
						} else if (name.compareTo("type") == 0) {
							// The text is passed to BusinessPropertyType.valueOf untrimmed, and
							// any exception it raises ends loading of the whole file.
							prop.setType(BusinessPropertyType.valueOf(value));
						}
					}

				}

				obj.getProperties().add(prop);
			}
		}
	}

	/** Parsing of DataService settings
	 * @param rule
	 * @param dataServiceElement
	 */
	private static void parseDataServiceSettings(XMLImportRule rule, Element dataServiceElement) {
		NodeList nlBaseElements = dataServiceElement.getChildNodes();
		// The settings object is attached before its children are read. A later
		// dataservicesettings element therefore replaces earlier settings, even when it has no
		// recognised children.
		XMLDataServiceSettings settings = new XMLDataServiceSettings();
		rule.setDataServiceSettings(settings);
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);
				String name = be.getNodeName();
				String value = be.getTextContent();
				if (name.compareTo("usedataservice") == 0) {
					// As with calcmetamd5, only the exact lowercase text false disables the data
					// service.
					settings.setUseDataService(value.compareTo("false") != 0);
				} else if (name.compareTo("parameters") == 0) {
					parseDataServiceParameters(settings, be);
				} else if (name.compareTo("servicetype") == 0) {
					// The text is handed to DataServiceType.valueOf untrimmed, and any exception
					// it raises ends the load.
					settings.setServiceType(DataServiceType.valueOf(value));
				} else if (name.compareTo("dictionaryspecifiers") == 0) {
					parseDictionarySpecifiers(settings, be);
				} else if (name.compareTo("datasourceid") == 0) {
					settings.setDataSourceId(value);
				}
			}
		}
	}

	/** parsing additional parameters for dataservice
	 * @param settings
	 * @param parametersElement
	 */
	private static void parseDataServiceParameters(XMLDataServiceSettings settings, Element parametersElement) {
		// Only children named parameter are read, and their data comes from the name, value and
		// required attributes rather than from child elements. Under the DOM contract a missing
		// attribute reads as an empty string.
		NodeList nlBaseElements = parametersElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);
				String name = be.getNodeName();
				if (name.compareTo("parameter") == 0) {
					String paramName = be.getAttribute("name");
					String paramValue = be.getAttribute("value");
					String req = be.getAttribute("required");
					XMLDataServiceParameter para = new XMLDataServiceParameter();
					para.setName(paramName);
					para.setValue(paramValue);
					// required becomes true only for true in any letter case; any other text
					// leaves the parameter's default.
					if (req != null && req.equalsIgnoreCase("true")) {
						para.setRequired(true);
					}
					settings.getParameters().add(para);
				}
			}
		}

	}

	/** parsing the dictionary specifiers
	 * @param settings
	 * @param workflowActionsElement
	 */
	private static void parseDictionarySpecifiers(XMLDataServiceSettings settings, Element workflowActionsElement) {
		// Unlike most parsers here, the tablename, namefield and valuefield tags match
		// case-insensitively. One specifier is appended per child element.
		NodeList nlBaseElements = workflowActionsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLDictionarySpecifier spec = new XMLDictionarySpecifier();

				// Parse the properties of the dictionary specifier
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.equalsIgnoreCase("tablename")) {
							spec.setTableName(value);
						} else if (name.equalsIgnoreCase("namefield")) {
							spec.setNameField(value);
						} else if (name.equalsIgnoreCase("valuefield")) {
							spec.setValueField(value);
						}
					}
				}

				settings.getDictionarySpecifiers().add(spec);
			}
		}
	}

	/** parsing the workflow actions
	 * @param rule
	 * @param workflowActionsElement
	 */
	private static void parseWorkflowActions(XMLImportRule rule, Element workflowActionsElement) {
		// One XMLWorkflowAction per child element. Its changes child fills the action's own change
		// list before the action is appended to the rule.
		NodeList nlBaseElements = workflowActionsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLWorkflowAction wfAction = new XMLWorkflowAction();

				// Parse the properties of the workflow action
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.compareTo("instancename") == 0) {
							wfAction.setInstanceName(value);
						} else if (name.compareTo("templatename") == 0) {
							wfAction.setTemplateName(value);
						} else if (name.compareTo("method") == 0) {
							wfAction.setMethod(value);
						} else if (name.compareTo("condition") == 0) {
							wfAction.setCondition(value);
						} else if (name.compareTo("rightmask") == 0) {
							wfAction.setRightMask(value);
						} else if (name.compareTo("errworkflowname") == 0) {
							wfAction.setErrWorkflowName(value);
						} else if (name.compareTo("errworkflowtemplatename") == 0) {
							wfAction.setErrWorkflowTemplateName(value);
						} else if (name.compareTo("changes") == 0) {
							parseWorkflowChanges(wfAction, le);
						}
					}
				}

				rule.workflowActions().add(wfAction);
			}
		}

	}

	/** Parsing of additional workflow changes
	 * @param wfAction
	 * @param workflowActionsElement
	 */
	private static void parseWorkflowChanges(XMLWorkflowAction wfAction, Element workflowActionsElement) {
		// Each child element becomes one XMLWorkflowChange, appended to the action in document
		// order.
		NodeList nlBaseElements = workflowActionsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLWorkflowChange wfChange = new XMLWorkflowChange();

				// Parse the properties of the workflow change
				NodeList nlSettingElements = be.getChildNodes();
				for (int j = 0; j < nlSettingElements.getLength(); j++) {
					if (nlSettingElements.item(j) instanceof Element) {
						Element le = (Element) nlSettingElements.item(j);

						String name = le.getNodeName();
						String value = le.getTextContent();

						if (name.compareTo("nodeid") == 0) {
							// nodeid must be an integer. An empty or non-numeric element throws
							// NumberFormatException from Integer.parseInt and aborts the load.
							wfChange.setNodeId(Integer.parseInt(value));
						} else if (name.compareTo("user") == 0) {
							wfChange.setUser(value);
						} else if (name.compareTo("failuser") == 0) {
							wfChange.setFailUser(value);
						}
					}
				}

				wfAction.getChanges().add(wfChange);
			}
		}

	}

	// Parsing the meta mappings in the current configuration rule (definition
	// file)
	private static void parseMetaMappings(Element metamappingsElement, ArrayList<XMLMetaMapping> mappings) {
		// Every child element, whatever its tag, becomes one mapping read from its src, dst and
		// condition attributes; the element's text is not used.
		NodeList nlBaseElements = metamappingsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLMetaMapping mapping = new XMLMetaMapping();

				String source = be.getAttribute("src");
				String dest = be.getAttribute("dst");
				String condition = be.getAttribute("condition");
				// getAttribute returns an empty string for an absent attribute, so a mapping
				// written without a condition stores an empty string here.
				if (source != null)
					mapping.setSource(source);
				if (dest != null)
					mapping.setDestination(dest);
				if (condition != null)
					mapping.setCondition(condition);

				mappings.add(mapping);
			}
		}
	}

	// Parsing the structures in the current configuration rule (definition
	// file)
	private static void parseStructures(XMLImportRule rule, Element structuresElement) {
		// The format has two levels. Each child of structures is one XMLStructure, and each
		// element inside it is one level whose display name is its full text content.
		NodeList nlBaseElements = structuresElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element be = (Element) nlBaseElements.item(i);

				XMLStructure structure = new XMLStructure();

				NodeList nlLevelElements = be.getChildNodes();
				for (int j = 0; j < nlLevelElements.getLength(); j++) {
					if (nlLevelElements.item(j) instanceof Element) {
						Element le = (Element) nlLevelElements.item(j);

						XMLStructureElement element = new XMLStructureElement();

						// Inhaltswert kopieren
						String displayName = le.getTextContent();
						String sortMode = le.getAttribute("sortmode");
						element.setDisplayName(displayName);
						if (sortMode != null && sortMode.length() > 0) {
							// Here sortmode is numeric, so sortmode="2" gives 2, and non-numeric
							// text throws NumberFormatException. The structuretree format below
							// uses named sort modes instead.
							element.setSortMode(Integer.parseInt(sortMode));
						}

						structure.add(element);
					}
				}

				rule.structures().add(structure);
			}
		}

	}
	// Parsing the structure tree in the current configuration rule (definition
	// file)
	private static void parseStructureTree(XMLImportRule rule, Element structuresElement) {
		// The tree is built completely and then attached, so a second structuretree element
		// replaces the first rather than merging with it.
		ELOStructureTree stree = new ELOStructureTree();
		parseStructureElements(stree, structuresElement);
		rule.setStructureTree(stree);
	}

	/**
	 * Recursive. Each child named element is configured from its attributes and added to
	 * parentColl. Its nested children element is then parsed into that element's own child
	 * collection, so the XML nesting maps directly onto the tree. Children with other tag names at
	 * this level are skipped.
	 */
	private static void parseStructureElements(ELOStructureElementCollection parentColl, Element structuresElement) {
		NodeList nlBaseElements = structuresElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element elElement = (Element) nlBaseElements.item(i);
				ELOStructureElement strucElement = new ELOStructureElement();

				if (elElement.getNodeName().compareTo("element") == 0) {
					// The value starts as an empty string and is overwritten if a value child
					// element follows.
					strucElement.setValue("");
					strucElement.setMaskId(elElement.getAttribute("maskid"));
					strucElement.setCondition(elElement.getAttribute("condition"));
					
					String partialName = elElement.getAttribute("partialname");
					// Only true in any letter case sets the flag; other text leaves the element's
					// default.
					if (partialName != null && !partialName.isEmpty() && partialName.equalsIgnoreCase("true")){
						strucElement.setPartialName(true);
					}
					

					String mustExist = elElement.getAttribute("mustexist");
					if (mustExist != null && !mustExist.isEmpty() && mustExist.equalsIgnoreCase("true")){
						strucElement.setMustExist(true);
					}

					String stype = elElement.getAttribute("type");

					if (stype != null && stype.length() > 0) {
						// A non-empty but unrecognised type falls back to Folder; for example
						// type="File" yields Folder. An empty or absent attribute leaves the
						// element's own default untouched.
						StructureElementType type = StructureElementType.Folder;
						if (stype.compareToIgnoreCase("Folder") == 0)
							type = StructureElementType.Folder;
						else if (stype.compareToIgnoreCase("Document") == 0)
							type = StructureElementType.Document;
						else if (stype.compareToIgnoreCase("Reference") == 0)
							type = StructureElementType.Reference;
						else if (stype.compareToIgnoreCase("Root") == 0)
							type = StructureElementType.Root;
						strucElement.setType(type);
					}

					String smode = elElement.getAttribute("sortmode");
					if (smode != null && smode.length() > 0){
						// Names match case-insensitively, so alphainverse selects AlphaInverse,
						// while an unrecognised name such as Date falls back to Manual. Without
						// the attribute, setSort is not called.
						StructureElementSort sortMode = StructureElementSort.Manual;
						if (smode.compareToIgnoreCase("Alpha")==0) sortMode = StructureElementSort.Alpha;
						else if (smode.compareToIgnoreCase("AlphaInverse")==0) sortMode = StructureElementSort.AlphaInverse;
						else if (smode.compareToIgnoreCase("InsertDate")==0) sortMode = StructureElementSort.InsertDate;
						else if (smode.compareToIgnoreCase("InsertDateInverse")==0) sortMode = StructureElementSort.InsertDateInverse;
						else if (smode.compareToIgnoreCase("ExternalDate")==0) sortMode = StructureElementSort.ExternalDate;
						else if (smode.compareToIgnoreCase("ExternalDateInverse")==0) sortMode = StructureElementSort.ExternalDateInverse;
						strucElement.setSort(sortMode);
					}

					String emptyfolderbehavior = elElement.getAttribute("emptyfolderbehavior");
					if (emptyfolderbehavior != null && emptyfolderbehavior.length() > 0){
						// Unrecognised values fall back to Keep, and an absent attribute leaves
						// the element's default.
						EmptyFolderBehavior efb = EmptyFolderBehavior.Keep; 
						if (emptyfolderbehavior.compareToIgnoreCase("Keep")==0) efb = EmptyFolderBehavior.Keep;
						else if (emptyfolderbehavior.compareToIgnoreCase("SkipLevel")==0) efb = EmptyFolderBehavior.SkipLevel;
						else if (emptyfolderbehavior.compareToIgnoreCase("ThrowError")==0) efb = EmptyFolderBehavior.ThrowError;
						else if (emptyfolderbehavior.compareToIgnoreCase("Ignore")==0) efb = EmptyFolderBehavior.Ignore;
						else if (emptyfolderbehavior.compareToIgnoreCase("IgnoreIfNull")==0) efb = EmptyFolderBehavior.IgnoreIfNull;
						strucElement.setEmptyFolderBehavior(efb);
					}
					
					// The element joins its parent before its children are processed; nested
					// elements are collected under it through getChildren.
					parentColl.add(strucElement);
					// Iterate over children (if any)
					NodeList nlChildNodes = elElement.getChildNodes();
					// A value child overwrites the empty default value. A mustexist child can only
					// switch the flag on, so it combines with the mustexist attribute as a logical
					// OR.
					for (int j = 0; j < nlChildNodes.getLength(); j++) {
						if (nlChildNodes.item(j) instanceof Element) {
							String nodeName = nlChildNodes.item(j).getNodeName();
							if (nodeName.compareTo("children") == 0) {
								parseStructureElements(strucElement.getChildren(), 
										(Element)nlChildNodes.item(j));							
							}else if (nodeName.compareTo("value") == 0){
								strucElement.setValue(nlChildNodes.item(j).getTextContent());
							}else if (nodeName.compareTo("businessobjectmappingid") == 0){
								// The ID is stored in the extended properties map under the key
								// businessobjectmappingid; a blank element stores null there.
								strucElement.getExtendedProperties().put("businessobjectmappingid", uuidFromString(nlChildNodes.item(j).getTextContent()));							
							}else if (nodeName.compareTo("mustexist") == 0){
								mustExist = nlChildNodes.item(j).getTextContent();
								if (mustExist != null && !mustExist.isEmpty() && mustExist.equalsIgnoreCase("true")){
									strucElement.setMustExist(true);
								}
							}else if (nodeName.compareTo("aclitems") == 0){
								parseAclItems(strucElement, 
										(Element)nlChildNodes.item(j));							
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One ELOStructureElementAclItem per child element, filled as raw text from its condition,
	 * userorgroupid, rights and itemtype children, and appended to the element's ACL list in
	 * document order.
	 */
	private static void parseAclItems(ELOStructureElement ele, Element aclItemsElement) {
		NodeList nlBaseElements = aclItemsElement.getChildNodes();
		for (int i = 0; i < nlBaseElements.getLength(); i++) {
			if (nlBaseElements.item(i) instanceof Element) {
				Element aclElement = (Element) nlBaseElements.item(i);

				NodeList nlChildNodes = aclElement.getChildNodes();
				ELOStructureElementAclItem ai = new ELOStructureElementAclItem(); 
				
				for (int j = 0; j < nlChildNodes.getLength(); j++) {
					if (nlChildNodes.item(j) instanceof Element) {
						String nodeName = nlChildNodes.item(j).getNodeName();
						String tc = nlChildNodes.item(j).getTextContent();
						if (nodeName.compareTo("condition") == 0) {
							ai.setCondition(tc);
						}else if (nodeName.compareTo("userorgroupid") == 0){
							ai.setUserOrGroupId(tc);
						}else if (nodeName.compareTo("rights") == 0){
							ai.setRights(tc);							
						}else if (nodeName.compareTo("itemtype") == 0){
							ai.setItemType(tc);							
						}
					}
				}
				ele.getAclItems().add(ai);
			}
		}
	}

	/**
	 * Find the import rule section that matches the current
	 * document	
	 * @param doc
	 * @param dic
	 * @return
	 */
	public XMLImportRule matchrule(XMLMetaDocument doc, ExpressionDictionary dic) throws Exception {
		// Rules are tried in stored order, and the first match wins. A match field that starts
		// with ! or that ExpressionParser recognises as an expression is evaluated against dic.
		// Any other match field is read as a key/value comparison on the document's metadata.
		XMLImportRule ret = null;
		for (XMLImportRule rule : m_importrules) {
			String matchField = rule.getMatchField(); // e.G. order_head.order_class_cd=WABS
			String[] parts = null;
			int compareResult = 0;
			boolean equal = true;
			
			//check if the matchresult contains an expression
			boolean startsWithExclamation = matchField.startsWith("!");
			// The leading ! only forces expression evaluation. It is stripped before Eval and does
			// not invert the result; the rule matches when the result converts to true.
			if (startsWithExclamation || ExpressionParser.isExpression(matchField)){
				if (startsWithExclamation ){
					matchField = matchField.substring(1);
				}
				equal = ExpressionUtils.convertToBool( ExpressionParser.Eval(matchField, dic));				
				if (equal){
					ret = rule;
					break;
				}
			}else{
				// <> is tested before = because text containing <> holds no =, and with <> the
				// rule matches on inequality. Splitting with limit 2 keeps later separators in the
				// value; for example a=b=c compares key a with b=c.
				if (matchField.contains("<>")){
					parts = matchField.split("<>", 2);
					equal = false;
				}else{
					parts = matchField.split("=", 2);
				}
				// Text with neither = nor <> splits into a single part, so the rule is skipped.
				if (parts.length == 2) {
					// The key is lowercased before the metadata lookup, so it finds only entries
					// stored under a lowercase name. For example, order_head.order_class_cd=WABS
					// matches when that field's text equals wabs in any case.
					String compareKey = parts[0].toLowerCase();
					String compareVal = parts[1].toLowerCase();
					// A key missing from the metadata skips the rule for both = and <>, so an
					// inequality test never matches on an absent field.
					if (doc.metadata().containsKey(compareKey)) {
						compareResult = doc.getKeyObjectAsString(doc.metadata().get(compareKey))
								.compareToIgnoreCase(compareVal);
					} else {
						// This rule will never match
						continue;
					}
	
					if (equal){
						if (compareResult == 0) {
							// We have a match...
							ret = rule;
							break;
						}
					}else if (compareResult != 0) {
						// We have a match...
						ret = rule;
						break;
					}
				}
			}

		}

		// If none of the import rules matches and there is only a single rule
		// without a match field, that rule is used
		if (ret == null && m_importrules.size() == 1) {
			String matchField = m_importrules.get(0).getMatchField();
			if (matchField == null || matchField.length() == 0) {
				ret = m_importrules.get(0);
			}
		}

		return ret;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by the caller affect later
	 * matchrule calls.
	 */
	public ArrayList<XMLImportRule> importrules(){
		return m_importrules;
	}
	
	/**
	 * True when any rule's match field contains checkoutsord. in any letter case, for example
	 * CheckoutSord.name=x; rules without a match field are skipped.
	 */
	public boolean hasCheckoutSordFields(){
		boolean ret = false;
		
		for (XMLImportRule rule : m_importrules) {
			if (rule.getMatchField() != null && rule.getMatchField().toLowerCase().contains("checkoutsord.")){
				ret = true;
				break;
			}
		}
		return ret;
	}

	
	
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Overwrites the timestamp taken at load time; the stored file reference is not changed.
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
