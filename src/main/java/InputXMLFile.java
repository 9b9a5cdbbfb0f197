import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A java.io.File naming one genld input XML document. extractStrings replaces localizable text
 * with generated keys and collects them. localizeTree replaces keys with values from the loaded
 * resource bundle, records IDs and inlines include sets. substituteIDs turns ID references into ID
 * paths. Fatal errors call System.exit(1). Recoverable ones set exit status 1 through m_common and
 * let the run continue.
 */
public class InputXMLFile extends File {


    /* Constant for current directory. */
    static final String CURRENT_DIRECTORY =
	System.getProperty("user.dir");

    /* Resource bundle suffix. */
    static final String RESOURCE_BUNDLE_SUFFIX = "_msgs";

    /* Attribute name of ID's. */
    static final String ID_ATTRIBUTE = "id";

    /* Reference to common data and utility methods. */
    private GenLDCommon m_common = null;

    /* Directory where resource bundle files reside. */
    private String m_resourceBundleDirPath = null;

    /* Name of the connector we are localizing. */
    private String m_connectorName = null;

    /* The URI of the included files. */
    private URI m_includeDirURI = null;

    /* Default locale. */
    private Locale m_defaultLocale = null;

    /* The resource bundle file. */
    private ResourceBundleFile m_resourceBundleFile = null;

    /* Reference to the document. */
    private Document m_document = null;

    /* Keys produced. */
    private Vector m_keys = null;

    /* Stem to prepend to key string. */
    private String m_stem = null;

    /**
     * Create a new <code>InputXMLFile</code> with the given pathname.
     */
    public InputXMLFile(String path, String stem, Locale defaultLocale,
			GenLDCommon common) {
	// Include names resolve against this file's directory. A bare file name has no parent, so the
	// working directory is used instead.
	super(path);
	m_common = common;
	String parent = getParent();
	if (parent == null) {
	    parent = CURRENT_DIRECTORY;
        }
	setIncludeDirPath(parent);
	m_defaultLocale = defaultLocale;
	m_keys = new Vector();
	m_stem = stem;
    }

    /**
     * Return a new include-file object.
     *
     * @param file the name of the include file.
     * @return the include-file object.
     */
    public InputXMLFile newIncludeFile(String file) {
	// The include file gets no key stem. Its default locale is this file's current bundle locale,
	// so its bundle files are matched with the same language suffix. A resolved URI that is not a
	// file URI makes the File constructor throw, and processIncludeInstruction reports that.
	URI uri = m_includeDirURI.resolve(file);
	File iFile = new File(uri);
	return new InputXMLFile(iFile.getPath(), null,
		getResourceBundleLocale(), m_common);
    }

    /**
     * Set the include-directory path.
     *
     * @param path directory path.
     */
     public void setIncludeDirPath(String path) {
	File file = new File(path);
	m_includeDirURI = file.toURI();
    }

    /**
     * Set the resource bundle URI.
     *
     * @param value the resource bundle data.
     */
    public void setResourceBundleURI(String value) {
	// The instruction data must be exactly one whitespace-free token, otherwise the process exits.
	StringTokenizer instruction = new StringTokenizer(value);
	if (instruction.countTokens() != 1) {
	    System.err.println("ERROR in genld: " +
		"Syntax error <?" +
		GenLDCommon.INSTRUCTION_RESOURCE_BUNDLE + " " +
		value + "?>");
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}
	String resourceBundle = instruction.nextToken();
	try {
	    // The bundle path is relative to this file. For example "bundles/Foo" gives directory
	    // "bundles", connector name "Foo" and bundle name "Foo_msgs".
	    URI uri = toURI().resolve(resourceBundle);
	    File file = new File(uri);
	    m_resourceBundleDirPath = file.getParent();
	    if (m_resourceBundleDirPath == null) {
		m_resourceBundleDirPath = CURRENT_DIRECTORY;
	    }
	    m_connectorName = file.getName();
	} catch (Exception e) {
	    System.err.println("ERROR in genld: " +
		"Syntax error <?" +
		GenLDCommon.INSTRUCTION_RESOURCE_BUNDLE + " " +
		value + "?>");
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}
    }

    /**
     * Return the connector name.
     */
    public String getConnectorName() {
	return m_connectorName;
    }

    /**
     * Return the resource bundle name.
     *
     * @return the name of the resource bundle or null if the
     * name has not been established.
     */
    public String getResourceBundleName() {
	// Stays null until setResourceBundleURI has run.
	return (m_connectorName != null) ?
	    m_connectorName + RESOURCE_BUNDLE_SUFFIX : null;
    }

    /**
     * Return the locale of the resource bundle, or the default
     * locale if the resource bundle locale is not defined.
     *
     * @return the resource bundle locale, or the default
     * locale if the resource bundle locale is not defined.
     */
    public Locale getResourceBundleLocale() {
	if (m_resourceBundleFile != null) {
	    return m_resourceBundleFile.getLocale();
	} else {
	    return m_defaultLocale;
	}
    }

    /**
     * Return the resource bundle language suffix.  If the resource
     * bundle has been loaded, then the language suffix for that
     * file is returned.  Otherwise, the default locale is used.
     *
     * @returns the resource bundle language suffix.
     */
    public String getResourceBundleLangSuffix() {
	if (m_resourceBundleFile != null) {
	    return m_resourceBundleFile.getLangSuffix();
	} else {
	    // For example, default locale en_US gives "_en_US".
	    return "_" + m_defaultLocale.toString();
	}
    }

    /**
     * Return the set of resource bundle files that match the filter.
     *
     * @param langSuffix the language suffix.
     */
    public File[] listResourceBundleFiles(String langSuffix) {
	// Must run after setResourceBundleURI, which sets the directory and the bundle name.
	File dir = new File(m_resourceBundleDirPath);
	String rbName = getResourceBundleName();
	ResourceBundleFilter filter =
	    new ResourceBundleFilter(rbName, langSuffix);
	// listFiles returns null when the path is not a readable directory. That case and an empty
	// match both exit with a genrb hint.
	File[] files = dir.listFiles(filter);
	if (files == null || files.length == 0) {
	    System.err.println("ERROR in genld: No resource " +
		"bundle files match the regular " +
		"expression " + filter.getRegularExpression() +
		" in the directory " +
		m_resourceBundleDirPath);
	    System.err.print("Use genrb and javac to generate " +
		"the class ");
	    System.err.println("files.  For example:");
	    System.err.println();
	    System.err.println("genrb -j -b Bundle " +
		rbName + "_en_US.txt");
	    System.err.println("javac Bundle_*.java");
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}
	return files;
    }

    /**
     * Set the resource bundle file value.
     */
    public void setResourceBundleFile(File file) {
	m_resourceBundleFile =
	    new ResourceBundleFile(
		file.getPath(), getResourceBundleName(), m_common);
    }

    /**
     * Return the resource bundle file.
     */
    public ResourceBundleFile getResourceBundleFile() {
	return m_resourceBundleFile;
    }

    /**
     * Parse the file.
     *
     * @returns the root of the document tree.
     */
    public Document parse() throws SAXException, IOException {
	// Any previously loaded bundle is dropped, so each parsed document needs its own
	// resource-bundle instruction. Until then getResourceBundleLocale falls back to the default
	// locale.
	m_document = m_common.parse(this);
	m_resourceBundleFile = null;
        return m_document;
    }

    /**
     * Translate all constant localizable strings in the
     * given node, its descendants and its following siblings.
     *
     * @param node the node to be processed.
     */
    public void localizeTree(Node node,
	String parentElementPath, String parentIDPath) {
	// Recursion visits the first child, then the next sibling, so stack depth grows with the
	// number of siblings as well as with nesting.
	String elementPath = getElementPath(node, parentElementPath);
	String idPath = getIDPath(node, parentIDPath);
	int nodeType = node.getNodeType();

	// If this is an element with an ID attribute, then record its ID path.
	if (nodeType == Node.ELEMENT_NODE) {
	    // IDs are recorded only below an ID root element, where idPath is non-null, and only on
	    // Property elements.
	    if (idPath != null) {
		Node idAttr = getIDAttribute(node);
		if (idAttr != null) {
		    String id = idAttr.getNodeValue();
		    String existingIDPath = m_common.getIDPath(id);
		    // A duplicate is reported and still passed to addIDPath. The run continues with exit
		    // status 1.
		    if (existingIDPath != null) {
			System.err.println("ERROR in genld: " +
			    "The id attribute value " + id +
			    " is defined more than once");
			m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
		    }
		    m_common.addIDPath(id, idPath);
		}
	    }

	// Otherwise, if this is a text node, then process it.
	} else if (nodeType == Node.TEXT_NODE) {
	    Node parent = node.getParentNode();
	    if (m_common.isLocalizable(parent, elementPath, true)) {
		localizeNode(node, elementPath);
	    }

	// Otherwise, if this is a processing instruction node, then
	// process it.
	} else if (nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
	    processInstruction(node, elementPath, idPath);
	}

	// If this node has attributes, then recurse on them.
	if (node.hasAttributes()) {
	    NamedNodeMap attributes = node.getAttributes();
	    int attributesCount = attributes.getLength();
	    for (int i = 0; i < attributesCount; i++) {
		Node attr = attributes.item(i);
		localizeTree(attr, elementPath, idPath);
	    }
	}

	// If this node has child nodes, then process them.
	if (node.hasChildNodes()) {
	    // An include instruction inserts nodes before itself. Traversal then continues at its next
	    // sibling, so inserted nodes are never visited here. processIncludeInstruction localizes
	    // them beforehand.
	    localizeTree(node.getFirstChild(), elementPath, idPath);
	}

	// If there are any more sibling nodes to process,
	// then process them.
	Node nextSibling = node.getNextSibling();
	if (nextSibling != null) {
	    localizeTree(nextSibling, parentElementPath, parentIDPath);
	}

	// Remove processing instructions, comments and, when trimming,
	// whitespace-only text from the document.
	if (nodeType == Node.PROCESSING_INSTRUCTION_NODE ||
	    nodeType == Node.COMMENT_NODE ||
	    (m_common.isTrimming() &&
	    nodeType == Node.TEXT_NODE &&
	    node.getNodeValue().trim().length() == 0)) {
	    // This runs only after children and siblings are done. The next sibling was read before
	    // removal, so removing earlier would not cut the traversal short.
	    Node parent = node.getParentNode();
	    parent.removeChild(node);
	}
    }

    /**
     * Replace all localizable strings in the given node, its
     * descendants and its following siblings with generated keys,
     * collecting the keys and original values.
     *
     * @param node the node to be processed.
     */
    public void extractStrings(Node node,
	String parentElementPath, String parentIDPath) {
	String elementPath = getElementPath(node, parentElementPath);
	String idPath = getIDPath(node, parentIDPath);
	int nodeType = node.getNodeType();

	// If this is a text node, then process it.
	if (nodeType == Node.TEXT_NODE) {
	    Node parent = node.getParentNode();
	    if (m_common.isLocalizable(parent, elementPath, false)) {
		processNode(node, elementPath);
	    }
	}

	// If this node has attributes, then recurse on them.
	if (node.hasAttributes()) {
	    NamedNodeMap attributes = node.getAttributes();
	    int attributesCount = attributes.getLength();
	    for (int i = 0; i < attributesCount; i++) {
		Node attr = attributes.item(i);
		extractStrings(attr, elementPath, idPath);
	    }
	}

	// If this node has child nodes, then process them.
	if (node.hasChildNodes()) {
	    extractStrings(node.getFirstChild(), elementPath, idPath);
	}

	// If there are any more sibling nodes to process,
	// then process them.
	Node nextSibling = node.getNextSibling();
	if (nextSibling != null) {
	    extractStrings(nextSibling, parentElementPath, parentIDPath);
	}
    }

    /**
     * Get the 'id' attribute node, if this node is a Property node
     * and if it has an 'id' attribute.
     *
     * @param node the node for which the 'id' attribute node
     * is being determined.
     */
    public Node getIDAttribute(Node node) {
	// Only Property elements can carry a recorded ID.
	if (node.getLocalName().equals(
		"Property") && node.hasAttributes()) {
	    NamedNodeMap attributes = node.getAttributes();
	    return attributes.getNamedItem(ID_ATTRIBUTE);
	}
	return null;
    }

    /**
     * Return the element path for the given node.
     *
     * @param node the node for which an element path is being returned.
     * @param parentPath the path leading up to the node.
     * @returns the element path for the given node.
     */
     public String getElementPath(Node node, String parentPath) {
	// Non-element nodes such as text and attributes inherit the parent path. For example,
	// "/Plugin" plus element MetaBag gives "/Plugin/MetaBag".
	String elementPath = parentPath;
	if (node.getNodeType() == Node.ELEMENT_NODE) {
	    String nodeName = node.getLocalName();
	    elementPath = parentPath + "/" + nodeName;
	}
	return elementPath;
    }

    /**
     * Return the ID path for the given node.
     *
     * @param node the node for which an ID path is being returned.
     * @param parentPath the path leading up to the node.
     * @returns the ID path for the given node.
     */
    public String getIDPath(Node node, String parentPath) {
	// Stays null until an ID root element is reached. Below it, each element adds its name
	// attribute, or its element name when that attribute is absent. For example, root Operator and
	// then Property name="size" give "/Operator/size".
	String idPath = parentPath;
	if (node.getNodeType() == Node.ELEMENT_NODE) {
	    String nodeName = node.getLocalName();
	    if (idPath == null &&
		m_common.isIDRootElement(nodeName)) {
		idPath = "/" + nodeName;
	    } else if (idPath != null) {
		Node attr = null;
		if (node.hasAttributes()) {
		    NamedNodeMap attributes = node.getAttributes();
		    attr = attributes.getNamedItem("name");
		}
		if (attr != null) {
		    idPath = parentPath + "/" + 
			attr.getNodeValue();
		} else {
		    idPath = parentPath + "/" + nodeName;
		}
	    }
	}
	return idPath;
    }

    /**
     * Process the node.  That is, construct the resource key for
     * the node, add the new resource bundle entry to the keys
     * collection, and replace the original value of the node
     * with the key.
     *
     * @param node the node to be processed.
     * @param elementPath the elment path of this node.
     */
    private void processNode(Node node, String elementPath) {
	// The key replaces the text in the document. The original text is kept in m_keys.
	String key = createKey(node, elementPath);
	String value = node.getNodeValue();
	// Each backslash becomes four, e.g. a\b becomes a\\\\b.
	value = replaceBackSlashes(value);
	node.setNodeValue(key);
	m_keys.add(new NodeData(key, value));
    }

    /**
     * Replace each back-slash in the string with four back-slashes.
     *
     * @param value the string to parse.
     * @returns the string with the modifications.
     */
    private String replaceBackSlashes(String value) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    boolean add = false;
	    if (value.charAt(i) == '\\') {
		add = true;
	        sb.append("\\\\\\\\");
	    }
	    if (!add) {
	        sb.append(value.charAt(i));
	    }
	}
	return sb.toString();
    }

    /**
     * Create the key for the given node/elementPath.  The name of the
     * key is the canonicalized version of the element path within the
     * document tree.
     *
     * @param Node the node to be processed.
     * @param elementPath the element path where the string appears.
     * @returns the key.
     */
    private String createKey(Node node, String elementPath) {

	// Initialize the key string.
	StringBuffer sb = new StringBuffer(m_stem  + elementPath);

	// If the parent node is an attribute node, then add information
	// about the attribute name to the key.
	Node parentNode = node.getParentNode();
	// For text inside an attribute, the owning element's name attribute (if any) and the attribute
	// name are appended. For example, stem "OP", path "/Operator/Property", name "size" and
	// attribute "label" give OP_OPERATOR_PROPERTY_SIZE_LABEL.
	if (parentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
	    Attr attr = (Attr) parentNode;
	    Element parent = attr.getOwnerElement();
	    String name = parent.getAttribute("name");
	    if (name != null && name.length() > 0) {
		sb.append("_" + name);
	    }
	    sb.append("_" + attr.getName());
	}

	// Replace all '/' and '\' with an '_'.
	for (int i = 0; i < sb.length(); i++) {
	    char c = sb.charAt(i);
	    if (c == '/' || c == '\\') {
		sb.setCharAt(i, '_');
	    }
	}

	String key = sb.toString().toUpperCase();

	// Make sure the key is unique.
	while (keyExists(key)) {
	    // Collisions are resolved by retrying, e.g. FOO, then FOO1, then FOO2.
	    key = modifyKeyName(key);
	}
	return key;
    }

    /**
     * Determines whether the specified key already exists.
     *
     * @param key key to check
     * @returns true if the key already exists and false otherwise.
     */
    private boolean keyExists(String key) {
	boolean found = false;
	// A linear scan of all keys made so far, so key creation is quadratic in the number of
	// strings.
	for (Iterator i = m_keys.iterator(); i.hasNext();) {
	    NodeData nodeData = (NodeData) i.next();
	    if (nodeData.getKey().equals(key)) {
		found = true;
		break;
	    }
	}
	return found;
    }

    /**
     * Modify the key.  A trailing number is incremented.  If there is
     * no trailing digit, then "1" is appended to the key.
     *
     * @param original original key to modify.
     * @returns the modified key.
     */
    private static String modifyKeyName(String original) {
	StringBuffer sb = new StringBuffer(original);
	int len = original.length();
	int i = len - 1;
	// Moves i back past the run of trailing digits. With no digits, i stays at len - 1.
	for (; i >= 0 && Character.isDigit(original.charAt(i)); i--) {
	    // Determining where trailing digits begin.
	}
	if (i < len - 1) {
	    i++;
	    // The trailing digits are parsed and incremented, e.g. KEY9 becomes KEY10. With no
	    // trailing digit, "1" is appended.
	    int value = Integer.parseInt(sb.substring(i));
	    value++;
	    sb.replace(i, len, Integer.toString(value));
	    
	} else {
	    sb.append("1");
	}
	return sb.toString();
    }
    
    /**
     * Return the keys and their values.
     *
     * @returns the keys and their value in a collection
     * of NodeData objects.
     */
    public Collection getKeys() {
	// Returns the live list, not a copy. Changes made through it affect later uniqueness checks.
	return m_keys;
    }

    /**
     * Process the given instruction node.
     *
     * @param node the instruction node to be processed.
     * @param elementPath the element path of the node.
     * @param idPath the ID path of the node.
     */
    public void processInstruction(Node node,
	String elementPath, String idPath) {
	// Only resource-bundle and include are accepted. Any other target ends the process.
	String target = node.getNodeName();

	// Process the resource bundle processing instruction.
	if (target.equals(GenLDCommon.INSTRUCTION_RESOURCE_BUNDLE)) {
	    processResourceBundleInstruction(node);

	// Process the include processing instruction.
	} else if (target.equals(GenLDCommon.INSTRUCTION_INCLUDE)) {
	    processIncludeInstruction(node, elementPath, idPath);

	// Unknown processing instruction.
	} else {
	    System.err.println("ERROR in genld: " +
		"Unknown instruction " +
		"<?" + target + " " + node.getNodeValue() + "?>");
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}
    }

    /**
     * Process the resource bundle processing instruction.
     *
     * @param node the processing instruction node.
     */
    public void processResourceBundleInstruction(Node node) {
	// Order matters. The URI sets the directory and name, then the suffix is taken from any loaded
	// bundle file or from the default locale.
	String data = node.getNodeValue();
	setResourceBundleURI(data);
	String langSuffix = getResourceBundleLangSuffix();
	File[] files = listResourceBundleFiles(langSuffix);
	// Exactly one file must match. Zero matches already exited in listResourceBundleFiles.
	if (files.length != 1) {
	    ResourceBundleFilter filter = new ResourceBundleFilter(
		getResourceBundleName(), langSuffix);
	    String regExp = filter.getRegularExpression();
	    System.err.println("ERROR in genld: " +
		"Multiple files match the regular expression " +
		regExp + " in the directory " +
		m_resourceBundleDirPath);
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}

	// If no resource bundle file has been read, then
	// read the one related to the default resource bundle name.
	if (m_resourceBundleFile == null) {
	    // A bundle file chosen earlier for this document is kept, not replaced by this match.
	    setResourceBundleFile(files[0]);
	}

	// If the resource bundle has already been loaded then display
	// an error message and set the exit status.
	if (m_resourceBundleFile.getResourceBundle() != null) {
	    // A second instruction in the same document is reported, but the bundle is still loaded
	    // again and the run continues.
	    System.err.println("ERROR in genld: The <?" +
		GenLDCommon.INSTRUCTION_RESOURCE_BUNDLE + "?> " +
		"processing instruction was specified more than once");
	    m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
	}

	// Load the resource bundle.
	m_resourceBundleFile.loadResourceBundle();
    }

    /**
     * Process the include processing instruction.
     *
     * @param node the processing instruction node.
     */
    public void processIncludeInstruction(Node node, String elementPath,
	String idPath) {

	// Parse the data.
	String data = node.getNodeValue();
	StringTokenizer st = new StringTokenizer(data);
	// The data must be exactly two tokens: the include file and the set name. On a syntax error
	// the node is left in place and the run continues.
	if (st.countTokens() != 2) {
	    System.err.println("ERROR in genld: " +
		"Syntax error <?" +
		GenLDCommon.INSTRUCTION_INCLUDE + " " +
		data + "?>");
	    m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
	    return;
	}
	String includeFile = st.nextToken();
	String setName = st.nextToken();

	// For each node in the include file:
	try {
	    // Any failure in this block, including parse errors, is reported with the message and sets
	    // exit status 1 instead of exiting.
	    InputXMLFile file = newIncludeFile(includeFile);
	    // Only top-level children of the included document are examined. Sets elements and
	    // processing instructions are handled, and all other nodes are ignored.
	    Node docNode = file.parse().getFirstChild();
	    for (; docNode != null; docNode = docNode.getNextSibling()) {
		int type = docNode.getNodeType();
		switch (type) {

		    // For an element node, if this is the "Sets" node,
		    // find the Set corresponding to the set name and
		    // insert its children before the instruction.
		    case Node.ELEMENT_NODE:
			// The included file's resource-bundle instruction must come before its Sets element.
			// Otherwise localizing the set's children finds no bundle and exits.
			if (docNode.getLocalName().equals(
				"Sets")) {
			    Node set = findSetNode(docNode, setName);
			    if (set == null) {
				System.err.println(
				    "ERROR in genld: " +
				    "Error processing " +
				    "instruction <?" +
				    GenLDCommon.INSTRUCTION_INCLUDE +
				    " " + data + "?>");
				System.err.println(
				    "Set " + setName + " not found");
				m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
			    } else {

				// Localize the children of the Set element.
				Node child = set.getFirstChild();
				// Children are localized in the included document with this document's paths, then
				// deep-copied before the instruction node. The instruction node itself is removed
				// later by localizeTree.
				if (child != null) {
				    file.localizeTree(child,
					elementPath, idPath);
				}

				// Copy all children of the Set element
				// such that they are in front of the
				// include processing instruction.
				importChildrenBefore(set, node);
			    }
			}
			break;

		    // For processing instruction nodes, process them
		    // before continuing.
		    case Node.PROCESSING_INSTRUCTION_NODE:
			file.processInstruction(docNode,
			    elementPath, idPath);
			break;
		}
	    }
	} catch (Exception e) {
	    // The include instruction stays in the document, so it is removed with the other
	    // instructions.
	    System.err.println("ERROR in genld: " +
		"Error processing instruction <?" +
		GenLDCommon.INSTRUCTION_INCLUDE + " " +
		data + "?>");
	    System.err.println(e.getMessage());
	    m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
	}
    }

    /**
     * Find and return the node corresponding to the set node.
     *
     * @param docNode the node whose children are searched.
     * @returns the "Set" node with the corresponding name, or
     * null if no set is found that corresponds to the set name.
     */
    public Node findSetNode(Node docNode, String setName) {
	// Any element child whose name attribute matches is returned, whatever its element name. The
	// loop ends with null when none matches.
	Node node = docNode.getFirstChild();
	for (; node != null; node = node.getNextSibling()) {
	    if (node.getNodeType() == Node.ELEMENT_NODE &&
		    node.hasAttributes()) {
		NamedNodeMap nnm = node.getAttributes();
		Node attr = nnm.getNamedItem("name");
		if (attr != null) {
		    if (attr.getNodeValue().equals(setName)) {
			break;
		    }
		}
	    }
	}
	return node;
    }

    /**
     * Import copies of the children of the source node before the
     * target node.
     *
     * @param source the source node.
     * @param target the target node.
     * @returns the first node imported, or null if no node is imported.
     */
    public Node importChildrenBefore(Node source, Node target) {
	Node returnValue = null;
	// m_document must already be set by parse(), since copies are imported into this file's
	// document.
	Node parent = target.getParentNode();
	for (Node node = source.getFirstChild();
	    node != null; node = node.getNextSibling()) {
	    // importNode copies, so the included document's nodes are not moved.
	    Node importedNode = m_document.importNode(node, true);
	    if (returnValue == null) {
		returnValue = importedNode;
	    }
	    parent.insertBefore(importedNode, target);
	}
	return returnValue;
    }

    /**
     * Display information about a node.
     *
     * @param node the node to be processed.
     * @param elementPath the element path.
     */
    public void displayNode(Node node, String elementPath) {
	// A diagnostic dump to stdout. Text and comment nodes print no type line.
	System.out.println("elementPath = " + elementPath);

	int nodeType = node.getNodeType();
	switch (nodeType) {
	    case Node.ELEMENT_NODE:
		System.out.println("getNodeType() = element");
		break;
	    case Node.ATTRIBUTE_NODE:
		System.out.println("getNodeType() = attribute");
	        break;
	    case Node.DOCUMENT_TYPE_NODE:
		System.out.println("getNodeType() = document type");
	        break;
	    case Node.ENTITY_REFERENCE_NODE:
		System.out.println("getNodeType() = entity reference");
	        break;
	    case Node.ENTITY_NODE:
		System.out.println("getNodeType() = entity");
	        break;
		
	    case Node.NOTATION_NODE:
		System.out.println("getNodeType() = notation");
	        break;
	    case Node.PROCESSING_INSTRUCTION_NODE:
		System.out.println("getNodeType() = processing instruction");
	}
	System.out.println("getNodeName() = " + node.getNodeName());
	if (node.getPrefix() != null) {
	    System.out.println("getPrefix() = " + node.getPrefix());
	}
	if (node.getLocalName() != null) {
	    System.out.println("getLocalName() = " + node.getLocalName());
	}
	if (node.getNamespaceURI() != null) {
	    System.out.println("getNamespaceURI() = " + node.getNamespaceURI());
	}
	if (node.getNodeValue() != null) {
	    System.out.println("getNodeValue() = \"" + node.getNodeValue() + "\"");
	}
	System.out.println("Number of children = " + node.getChildNodes().getLength());
	System.out.println("getNextSibling() = " + node.getNextSibling());
	System.out.println();
    }

    /**
     * Localize the element.
     *
     * @param node the localizable node.
     * @param elementPath the element path where the string appears.
     */
    public void localizeNode(Node node, String elementPath) {
	// Exits when no bundle has been loaded for this document.
	ResourceBundle resourceBundle =
	    (m_resourceBundleFile != null) ?
	    m_resourceBundleFile.getResourceBundle() : null;
	if (resourceBundle == null) {
	    System.err.println("ERROR in genld: " +
		"<?" +
		GenLDCommon.INSTRUCTION_RESOURCE_BUNDLE +
		"?> processing instruction is missing in " +
		"file " + getPath());
	    System.exit(GenLDCommon.ERROR_EXIT_STATUS);
	}
	String key = node.getNodeValue();
	try  {

	    // Do conditional localization for "/Operator/MetaBag/MetaProperty"
	    // or "/Plugin/MetaBag/MetaProperty".
	    if ((elementPath.equals(
			"/Operator/MetaBag/MetaProperty") ||
		   elementPath.equals(
			"/Plugin/MetaBag/MetaProperty")) &&
		node.getParentNode().getLocalName().equals(
			"Value")) {
		// Only Value children of MetaProperty under Operator or Plugin get fragment substitution.
		// Any other text is taken as a whole key.
		conditionallyLocalizeNode(node, elementPath, resourceBundle);
	    } else {

		// Replace string in node value with the localized value.
		node.setNodeValue(resourceBundle.getString(key));
	    }
	} catch (Exception e) {
	    // A missing key, reported by getString's exception, leaves the key text in place and sets
	    // exit status 1.
	    System.err.print("ERROR in genld: Can't find key " +
		key);
	    Node attr = node.getParentNode();
	    if (attr.getNodeType() == Node.ATTRIBUTE_NODE) {
		String attrName = attr.getLocalName();
		System.err.print(" in attribute \"" +
		    attrName + "\"");
	    }
	    System.err.println(" for element " + elementPath);
	    m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
	}
    }

    /**
     * Conditionally localize the node, by doing substitutions
     * in the node value of the form '#KEY:keyname'.
     *
     * Suppose this string is the following:
     *     SAMPLE_ANY_CLASS|#KEY:SAMPLE_ANY_CLASS|ANY_CLASS
     *
     * We want to produce the following:
     *     SAMPLE_ANY_CLASS|Any|ANY_CLASS
     *
     * Assuming of course the key "SAMPLE_ANY_CLASS" is associated with
     * the value "Any".
     *
     * @param node the localizable node.
     * @param elementPath the element path where the string appears.
     * @param resourceBundle the resource bundle.
     */
    public void conditionallyLocalizeNode(Node node,
	String elementPath, ResourceBundle resourceBundle) {
	// The value is rewritten only if some fragment was replaced, so values without #KEY: stay
	// exactly as they were.
	boolean replaced = false;
	StringBuffer sb = new StringBuffer();
	// Fragments are separated by '|' and rejoined with '|'. A missing key throws out to
	// localizeNode's handler.
	String[] fragments = node.getNodeValue().split("\\|");
	for (int i = 0; i < fragments.length; i++) {
	    if (fragments[i].startsWith(
		"#KEY:")) {
		sb.append(
		    resourceBundle.getString(
			fragments[i].substring(
			    "#KEY:".length())));
		replaced = true;
	    } else {
		sb.append(fragments[i]);
	    }
	    if (i < fragments.length -1) {
		sb.append('|');
	    }
	}
	if (replaced) {
	    node.setNodeValue(sb.toString());
	}
    }

    /**
     * Substitute ID references that point to references
     * within the document itself.
     *
     * @param node the node to be processed.
     * @param parentElementPath the element path leading up to the node.
     * @param parentIDPath the ID path leading up to the node.
     */
    public void substituteIDs(Node node, String parentElementPath, String parentIDPath) {
	String elementPath = getElementPath(node, parentElementPath);
	String idPath = getIDPath(node, parentIDPath);

	// If the node is an IDREF, then replace it.
	if (m_common.isIDReference(node, elementPath)) {
	    // The IDs looked up here are those recorded by localizeTree, so this pass expects that one
	    // to have finished.
	    substituteID(node, elementPath, idPath);
	}

	// If this node has attributes, then recurse on them.
	if (node.hasAttributes()) {
	    NamedNodeMap attributes = node.getAttributes();
	    int attributesCount = attributes.getLength();
	    for (int i = 0; i < attributesCount; i++) {
		Node attr = attributes.item(i);
		substituteIDs(attr, elementPath, idPath);
	    }
	}

	// If this node has child nodes, then process them.
	if (node.hasChildNodes()) {
	    substituteIDs(node.getFirstChild(), elementPath, idPath);
	}

	// If there are any more sibling nodes to process,
	// then process them.
	Node nextSibling = node.getNextSibling();
	if (nextSibling != null) {
	    substituteIDs(nextSibling, parentElementPath, parentIDPath);
	}

	// If this element has an ID attribute, then remove its "id"
	// attribute.
	if (node.getNodeType() == Node.ELEMENT_NODE && idPath != null) {
	    // The id attribute is removed only after the attribute loop and the recursion have
	    // finished. Removing it during the loop would shift the indices counted from the cached
	    // length.
	    if (getIDAttribute(node) != null) {
		NamedNodeMap attributes = node.getAttributes();
		attributes.removeNamedItem(ID_ATTRIBUTE);
	    }
	}
    }

    /**
     * Substitute the ID references.
     *
     * @param node the node to be processed.
     * @param elementPath the element path of the node.
     * @param idRefPath the ID path of the node.
     */
    public void substituteID(Node node, String elementPath, String idRefPath) {
	String id = node.getNodeValue();
	// An unresolved reference keeps its value and sets exit status 1.
	String idPath = m_common.getIDPath(id);
	if (idPath != null) {
	    node.setNodeValue(idPath);
	} else {
	    System.err.print("ERROR in genld: Can't find ID " +
		id);
	    String attrName = node.getLocalName();
	    System.err.print(" in attribute \"" +
		attrName + "\"");
	    System.err.print(" for element " + elementPath);
	    if (idRefPath != null) {
		System.err.print(" (IDREF path " + idRefPath + ")");
	    }
	    System.err.println();
	    m_common.setExitStatus(GenLDCommon.ERROR_EXIT_STATUS);
	}
    }
}
