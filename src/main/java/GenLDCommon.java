import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Localization: shared rules for which nodes are localizable or carry ID
 * references, plus DOM parsing and error reporting.
 */
public class GenLDCommon implements ErrorHandler
{
	// special &lt;Instructions&gt; lines
	public static final String INSTRUCTION_RESOURCE_BUNDLE = "resource-bundle";
	public static final String INSTRUCTION_INCLUDE = "include";

	// messages
	public static final String MESSAGE_TYPE_WARNING = "WARNING in genld: ";
	public static final String MESSAGE_TYPE_ERROR = "ERROR in genld: ";
	public static final String MESSAGE_TYPE_FATAL = "FATAL ERROR in genld: ";

	public static final int ERROR_EXIT_STATUS = 1;

	// allow trimming of empty strings at beginning/end of element text etc
	private boolean	m_trimming = true;

	// fast access for elements that need to be localized
	private HashSet m_locElms = null;
	// fast access for properties' attributes that need to be localized
	private HashSet m_locPropAttrs = null;

	// element names that are ID roots
	private HashSet m_idRootElms = null;
	// attributes that carry references
	private HashSet m_refPropAttrs = null;

	// ID paths and DOM parsing
	private HashMap m_idPaths = null;
	private DocumentBuilder m_xmlParser = null;
	private int m_exitStatus = 0;


	/**
	 * Used for DOM parsing
	 */
	public GenLDCommon( boolean validating, boolean trimming )
	{
		this.m_trimming = trimming;

		// elements
		this.m_locElms = new HashSet();
		this.m_locElms.add( "/Connector/MetaData/DisplayName" );
		this.m_locElms.add( "/Connector/MetaData/Description/ShortVersion" );
		this.m_locElms.add( "/Connector/MetaData/Description/LongVersion" );
		this.m_locElms.add( "/Connector/MetaData/Icons/SmallVersion" );
		this.m_locElms.add( "/Connector/MetaData/Icons/LargeVersion" );
		this.m_locElms.add( "/Connector/Capabilities/Reject/RejectConditions/Error" );
		this.m_locElms.add( "/Connector/Capabilities/SupportsPartitioning" );
		this.m_locElms.add( "/Connector/Capabilities/PxCapabilities/RepositoryLocation" );
		this.m_locElms.add( "/Connector/Capabilities/SeCapabilities/RepositoryLocation" );
		this.m_locElms.add( "/Operator/MetaData/DisplayName" );
		this.m_locElms.add( "/Operator/MetaData/Description/ShortVersion" );
		this.m_locElms.add( "/Operator/MetaData/Description/LongVersion" );
		this.m_locElms.add( "/Operator/MetaData/Icons/SmallVersion" );
		this.m_locElms.add( "/Operator/MetaData/Icons/LargeVersion" );
		this.m_locElms.add( "/Operator/Capabilities/Reject/RejectConditions/Error" );
		this.m_locElms.add( "/Operator/Capabilities/SupportsPartitioning" );
		this.m_locElms.add( "/Operator/Capabilities/PxCapabilities/RepositoryLocation" );
		this.m_locElms.add( "/Plugin/MetaData/DisplayName" );
		this.m_locElms.add( "/Plugin/MetaData/Description/ShortVersion" );
		this.m_locElms.add( "/Plugin/MetaData/Description/LongVersion" );
		this.m_locElms.add( "/Plugin/MetaData/Icons/SmallVersion" );
		this.m_locElms.add( "/Plugin/MetaData/Icons/LargeVersion" );
		this.m_locElms.add( "/Plugin/Capabilities/Reject/RejectConditions/Error" );
		this.m_locElms.add( "/Plugin/Capabilities/PxCapabilities/RepositoryLocation" );
		this.m_locElms.add( "/Plugin/Capabilities/SeCapabilities/RepositoryLocation" );

		// attributes on "Property" elements
		this.m_locPropAttrs = new HashSet();
		this.m_locPropAttrs.add( "description" );
		this.m_locPropAttrs.add( "label" );
		this.m_locPropAttrs.add( "requestDescription" );
		this.m_locPropAttrs.add( "sourceDescription" );
		this.m_locPropAttrs.add( "targetDescription" );
		this.m_locPropAttrs.add( "calloutDescription" );
		this.m_locPropAttrs.add( "calloutLabel" );
		this.m_locPropAttrs.add( "sqlBuilderDescription" );
		this.m_locPropAttrs.add( "sqlBuilderLabel" );

		this.m_idRootElms = new HashSet();
		this.m_idRootElms.add( "MetaDataImport" );
		this.m_idRootElms.add( "Connection" );
		this.m_idRootElms.add( "Usage" );

		this.m_refPropAttrs = new HashSet();
		this.m_refPropAttrs.add( "filterProperty" );
		this.m_refPropAttrs.add( "copyValueFrom" );
		this.m_refPropAttrs.add( "copyValueTo" );

		// ID to path mapping
		this.m_idPaths = new HashMap();

		try
		{
			// create a DOM parser, optionally validating
			DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
			xmlFactory.setValidating( validating );
			// Namespace awareness is required because the checks below compare getLocalName(),
			// which a non-namespace-aware parser leaves null, so every lookup would fail with a
			// NullPointerException.
			xmlFactory.setNamespaceAware(true);
			// Turning off external entities is best effort: a parser that rejects these features
			// keeps its own defaults, and construction still succeeds.
			try
			{
				// do not resolve external entities
				xmlFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				xmlFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch( ParserConfigurationException unsupported )
			{
				// parser does not support these features; keep its defaults
			}  // end try/catch
			// The schema language is set only when validating; a parser that does not recognise
			// this attribute throws, and the outer catch then ends the process.
			if( validating )
			{
				// validate against W3C XML Schema
				xmlFactory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema" );
			}
			this.m_xmlParser = xmlFactory.newDocumentBuilder();
			// This object is the error handler, so every parse reports through warning, error and
			// fatalError below.
			this.m_xmlParser.setErrorHandler( this );
		}
		catch( Exception pce )
		{
			// Without a parser nothing can run, so construction failure ends the process instead
			// of leaving m_xmlParser null.
			System.err.println( MESSAGE_TYPE_ERROR + pce.getMessage() );
			System.exit( ERROR_EXIT_STATUS );
		}  // end try/catch
	}  // end constructor


	/**
	 * Get whether we trim leading/trailing whitespace strings
	 */
	public boolean isTrimming()
	{
		return this.m_trimming;
	}  // end isTrimming


	/**
	 * Handler method for DOM parsing that gets called for every
	 * warning
	 */
	public void warning( SAXParseException spe )
	{
		displayMessage( MESSAGE_TYPE_WARNING, spe );

	}  // end warning


	/**
	 * Handler method for DOM parsing that gets called for every
	 * error
	 */
	public void error( SAXParseException spe )
	{
		displayMessage( MESSAGE_TYPE_ERROR, spe );
		// A recoverable error only records the failing status, so parsing continues and later
		// errors in the same file are still reported.
		setExitStatus( ERROR_EXIT_STATUS );

	}  // end error


	/**
	 * Handler method for DOM parsing that gets called for every
	 * fatal error
	 */
	public void fatalError( SAXParseException spe )
	{
		displayMessage( MESSAGE_TYPE_FATAL, spe );
		// A fatal error ends the process at once; parse() does not return to the caller in this
		// case.
		System.exit( ERROR_EXIT_STATUS );

	}  // end fatalError


	/**
	 * Common code to display a warning/error/fatal error message
	 * to &lt;stderr&gt;
	 */
	public void displayMessage( String messageType, SAXParseException spe )
	{
		System.err.print( messageType + ": " );
		// A system ID that is a valid URI is printed as a file path; one that fails URI syntax is
		// printed as it is.
		if( spe.getSystemId() != null )
		{
			try
			{
				URI inUri = new URI( spe.getSystemId() );
				File inFile = new File( inUri );
				System.err.print( inFile.getPath() );
			}
			catch( URISyntaxException use )
			{
				System.err.print( spe.getSystemId() );
			}  // end try/catch
		}  // end if
		System.err.print( ", line " + spe.getLineNumber() + ": " );
		System.err.println( spe.getMessage() );

	}  // end displayMessage


	/**
	 * Does the node need to be localized?
	 */
	public boolean isLocalizable( Node currentNode, String currentPath, boolean nonNumericFieldsAreLocalizable )
	{
		switch( currentNode.getNodeType() )
		{
			case Node.ELEMENT_NODE:
				// Element paths must match exactly, from the root down, for example
				// "/Operator/MetaData/DisplayName". Outside that list, any "Value" element with a
				// "code" attribute counts, whatever its path.
				if( this.m_locElms.contains( currentPath ) )
					return true;
				// "partially" localizable
				if( currentNode.getLocalName().equals( "Value" )
					&& currentNode.hasAttributes()
					&& currentNode.getAttributes().getNamedItem( "code" ) != null )
					return true;
				break;
			// For attributes, currentPath is the path of the owning element, so "/Property"
			// matches a Property element at any depth. The MetaBag rule returns the caller's flag
			// directly, so a false flag makes those values non-localizable.
			case Node.ATTRIBUTE_NODE:
				// property may define a presentation value
				if( currentPath.endsWith( "/Property" )
					&& this.m_locPropAttrs.contains( currentNode.getLocalName() ) )
					return true;
				// class/group label/description
				if( ( currentPath.endsWith( "/Class" ) || currentPath.endsWith( "/Group" ) )
					&& ( currentNode.getLocalName().equals( "description" )
						|| currentNode.getLocalName().equals( "label" ) ) )
					return true;
				// sql builder grammar label
				if( currentPath.equals( "/Connector/Capabilities/SupportedSQLBuilderGrammars/Grammar" )
					&& currentNode.getLocalName().equals( "label" ) )
					return true;
				// metadata import resource
				if( currentPath.endsWith( "/XMI/Type" )
					&& ( currentNode.getLocalName().equals( "ShortDesc" )
						|| currentNode.getLocalName().equals( "Description" )
						|| currentNode.getLocalName().equals( "Category" ) ) )
					return true;
				// metadata import resource columns
				if( ( currentPath.endsWith( "/XMI/MetaTable" )
					|| currentPath.endsWith( "/XMI/MetaTable/Columns" ) )
					&& ( currentNode.getLocalName().equals( "ShortDesc" )
						|| currentNode.getLocalName().equals( "Description" ) ) )
					return true;
				// metadata import resource tables
				if( currentPath.endsWith( "/XMI/MetaTable" )
					&& currentNode.getLocalName().equals( "Category" ) )
					return true;
				// wizard import dialog
				if( currentPath.equals( "/Connector/MetaDataImport/DMDI/InitialWindow" )
					&& ( currentNode.getLocalName().equals( "title" )
						|| currentNode.getLocalName().equals( "message" ) ) )
					return true;
				// MetaBag property values are localizable only when the caller asks for it
				if( ( currentPath.equals( "/Operator/MetaBag/MetaProperty" )
					|| currentPath.equals( "/Plugin/MetaBag/MetaProperty" ) )
					&& currentNode.getLocalName().equals( "Value" ) )
					return nonNumericFieldsAreLocalizable;
				break;
		}  // end switch
		return false;

	}  // end isLocalizable


	/**
	 * Check whether an element name is an ID root element
	 */
	public boolean isIDRootElement( String rootElementName )
	{
		return this.m_idRootElms.contains( rootElementName );

	}  // end isIDRootElement


	/**
	 * Check whether a given attribute references another ID in the file
	 */
	public boolean isIDReference( Node currentNode, String currentPath )
	{
		// Only attribute nodes can be references; elements and other node types always give false.
		if( currentNode.getNodeType() == Node.ATTRIBUTE_NODE )
		{
			String currentAttribute = currentNode.getLocalName();
			if( currentPath.endsWith( "/Property" )
				&& this.m_refPropAttrs.contains( currentAttribute ) )
				return true;
			if( currentPath.endsWith( "/Property/CalloutArgument" )
				&& currentAttribute.equals( "copyValueFrom" ) )
				return true;
			if( currentPath.endsWith( "/Group" )
				&& currentAttribute.equals( "filterProperty" ) )
				return true;
			if( currentPath.endsWith( "/FilterProperty" )
				&& currentAttribute.equals( "property" ) )
				return true;
		}  // end if

		return false;

	}  // end isIDReference


	/**
	 * Add an ID info
	 */
	public void addIDPath( String id, String idPath )
	{
		// A repeated id replaces the earlier path, so only the last one added is kept.
		this.m_idPaths.put( id, idPath );

	}  // end addIDPath


	/**
	 * Return ID info
	 */
	public String getIDPath( String id )
	{
		// Returns null for an id that was never added or was removed by clearIDPaths.
		return (String) this.m_idPaths.get( id );


	}  // end getIDPath


	/**
	 * Parse a file via DOM
	 */
	public Document parse( File connectorFile ) throws org.xml.sax.SAXException, IOException
	{
		return this.m_xmlParser.parse( connectorFile );

	}  // end parse


	/**
	 * Get our exit status in this application
	 */
	public int getExitStatus()
	{
		return this.m_exitStatus;

	}  // end getExitStatus


	/**
	 * Set our exit status in this application
	 */
	public void setExitStatus( int exitStatus )
	{
		this.m_exitStatus = exitStatus;

	}  // end setExitStatus


	// utility methods

	/**
	 * For a File, establish the portion right before the last dot
	 */
	public static String getNameNoExtension( File ioFile )
	{
		String name = ioFile.getName();
		// Only the final name segment is examined, so "a.b.xml" gives "a.b", and ".profile" gives
		// an empty string because its dot is at index 0.
		int dot = name.lastIndexOf( '.' );
		if( dot < 0 )
			return name;
		return name.substring( 0, dot );

	}  // end getNameNoExtension


	/**
	 * For a file name or path, establish the portion of the file name right before the last dot
	 */
	public static String getNameNoExtension( String name )
	{
		// A dot in a directory name is ignored: "conf.d/plugin" gives "plugin".
		File ioFile = new File( name );
		return getNameNoExtension( ioFile );

	}  // end getNameNoExtension


	/**
	 * The ID map is shared across every parse by this object, so ids from an earlier file stay
	 * resolvable until this is called.
	 */
	public void clearIDPaths()
	{
		this.m_idPaths.clear();
	}


}  // end GenLDCommon
