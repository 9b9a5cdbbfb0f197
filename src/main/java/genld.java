import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Generates a localized connector descriptor from a generic connector
 * descriptor.
 *
 **/
public class genld extends GenLDCommon implements DOMErrorHandler
{

   //----------------------------------------------------------------------
   //
   //  Global Constants
   //
   //----------------------------------------------------------------------
   private static final String COPYRIGHT_NOTICE =
      "(c) Copyright 2005 Northwind Tools Ltd. All Rights " +
      "Reserved.\nThis is proprietary source code of Northwind Tools " +
      "Ltd.\n" +
      "The copyright notice above does not evidence any actual or " + 
      "intended\npublication of such source code.";

   /**
    * The default output encoding.
    */
   private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";


   //----------------------------------------------------------------------
   //
   //  Main
   //
   //----------------------------------------------------------------------

   /**
    * Generates a localized connector descriptor from a generic connector
    * descriptor.
    *
    * @param  args
    *          The command line arguments.
    *
    **/
   public static void main(String[] args) 
   {
      // Set the default values.
      String indesc = null;
      String lduri_inp = null;
      String encoding = null;
      String outName = null;
      String name = null;
      boolean copyright = false;
      boolean xmldeclaration = true;
      boolean validate = true;
      boolean trim = true;
      boolean substituteIDs = true;
      boolean extract = false;

      // Parse the command line.
      int i = 0;
      // Options may appear before or after the input name. A repeated value option or a second
      // input name stops parsing with i short of args.length, which leads to the usage text.
      while (i < args.length)
      {
         String arg = args[i];
         if (arg.equals("-copyright"))
         {

            i++;
            copyright = true;
            continue;
         }
         if (arg.equals("-encoding"))
         {
            if (encoding != null || ++i >= args.length)
               break;

            encoding = args[i++];
            continue;
         }
         if (arg.equals("-noencoding"))
         {
            i++;
            xmldeclaration = false;
            continue;
         }
         if (arg.equals("-noref"))
         {
            i++;
            substituteIDs = false;
            continue;
         }
         if (arg.equals("-notrim"))
         {
            i++;
            trim = false;
            continue;
         }
         if (arg.equals("-noval"))
         {
            i++;
            validate = false;
            continue;
         }
         if (arg.equals("-extract"))
         {
            i++;
            extract = true;
            continue;
         }
         if (arg.equals("-out"))
         {
            if (outName != null || ++i >= args.length)
               break;

            outName = args[i++];
            continue;
         }
         if (arg.equals("-name"))
         {
            if (name != null || ++i >= args.length)
               break;

            name = args[i++];
            continue;
         }
         // Only one positional argument is allowed; a second one ends parsing here.
         if (indesc != null)
            break;

         indesc = args[i++];
      }

      // Printed when parsing stopped early or no input descriptor was named; the run then ends
      // with status 1.
      if (i < args.length || indesc == null)
      {
         System.err.println();
         System.err.println("Usage: java genld [ <option> ... ] <indesc>");
         System.err.println();
         System.err.println("<option>: -copyright");
         System.err.println("          -encoding <output desc encoding>");
         System.err.println("          -noencoding");
         System.err.println("          -noref");
         System.err.println("          -notrim");
         System.err.println("          -noval");
         System.err.println("          -extract");
         System.err.println("          -name <component name>");
         System.err.println("          -out <output prefix>");
         System.err.println();
         System.err.print("-copyright:  Adds a copyright notice as a ");
         System.err.println("comment in the output descriptor");
         System.err.println();
         System.err.print("-encoding:   Output descriptor encoding ");
         System.err.println("(default is UTF-8)");
         System.err.println();
         System.err.print("-noencoding: Omits the encoding in the ");
         System.err.println("output descriptor prolog");
         System.err.println();
         System.err.print("-noref:      Suppresses ID reference ");
         System.err.println("substitution");
         System.err.println();
         System.err.print("-notrim:     Preserves line feeds and ");
         System.err.println("whitespace from the input descriptor");
         System.err.println();
         System.err.print("-noval:      Suppresses validation against ");
         System.err.println("the XML Schema");
         System.err.println();
         System.err.print("-extract:    Extracts strings from a localized ");
         System.err.println("descriptor and creates message bundles");
         System.err.println();
         System.err.print("-name:       Component name to use ");
         System.err.println("as stem of bundle key names");
         System.err.println();
         System.err.print("-out:        Output filename ");
         System.err.println("prefix without the language suffix");
         System.err.println();
         System.err.print("<indesc>:    The filename of a ");
         System.err.println("non-localized connector descriptor");
         System.err.println();
         System.err.println("Examples:");
         System.err.println("   To generate localized descriptors");
         System.err.println();
         System.err.println("        java genld CC_MYCONN.xml");
         System.err.println();
         System.err.print("   To extract strings from localized descriptors ");
         System.err.println("to create bundles and keyed descriptor");
         System.err.println();
         System.err.println("        java genld -extract -name MYCONN CC_MYCONN.xml");
         System.exit(ERROR_EXIT_STATUS);
      }

      // Generate localized XML files.
      genld tool = new genld(false, trim);
      // generate ends the process itself through System.exit.
      tool.generate(indesc,
                    lduri_inp,
                    outName,
                    name,
                    encoding,
                    xmldeclaration,
                    validate,
                    substituteIDs,
                    extract,
                    copyright);
   }


   //----------------------------------------------------------------------
   //
   //  Constructor
   //
   //----------------------------------------------------------------------

   /**
    * Create <code>genld</code> object.
    *
    * @param  validating Validate each file while parsing it?
    * @param  trim       Trim whitespace in element values?
    *
    **/
   public genld(boolean validating,
                boolean trim)
   {
      super(validating, trim);
   }


   //----------------------------------------------------------------------
   //
   //  Methods
   //
   //----------------------------------------------------------------------

   /**
    * Generates localized XML files.
    *
    * @param  indesc
    *           Input connector descriptor.
    * @param  lduri_inp
    *           Optional include directory path for the input descriptor.
    * @param  lduri_out
    *           Optional base name for the output connector descriptors.
    * @param  bundleStem
    *           The stem of the message resource bundle file's base name.
    * @param  encoding
    *           The encoding for generated descriptors.
    * @param  xmldeclaration
    *           Generate an <?xml ... ?> declaration?
    * @param  validate
    *           Validate against schema?
    * @param  substituteIDs
    *           Substitute attribute values with ?id.? file references?
    * @param  extract
    *           Extract strings from a localized descriptor and create
    *           message bundle files?
    * @param  copyright
    *           Add a copyright notice to the output?
    *
    **/
   public void generate(String  indesc,
                        String  lduri_inp,
                        String  lduri_out,
                        String  bundleStem,
                        String  encoding,
                        boolean xmldeclaration,
                        boolean validate,
                        boolean substituteIDs,
                        boolean extract,
                        boolean copyright)
   {

      // Get the extension of the input pathname, if any.
      int lastDot = indesc.lastIndexOf(".");
      // The extension keeps its dot. Example: "CC_MYCONN.xml" gives ".xml", and with no -out the
      // output stem is "CC_MYCONN".
      String extension = (lastDot >= 0) ? indesc.substring(lastDot) : "";

      // If no name was provided for the output descriptor, default to
      // the name of the input.
      if (lduri_out == null)
         lduri_out = getNameNoExtension(indesc);

      // If no name was provided for the message bundle file, then use
      // the output file name.
      if (bundleStem == null)
         bundleStem = lduri_out;

      // Instantiate the input file as a resource bundle that does not
      // have a resource bundle file set for it.
      InputXMLFile inpFile = new InputXMLFile(indesc, 
                                              bundleStem, 
                                              Locale.getDefault(), 
                                              this);
      if (lduri_inp != null)
         inpFile.setIncludeDirPath(lduri_inp);

      // Use UTF-8 encoding by default.
      if (encoding == null)
         encoding = DEFAULT_OUTPUT_ENCODING;

      // Parse the input descriptor.
      Document doc = null;
      try
      {
         doc = inpFile.parse();

         // Get the name of the resource bundle template if one is
         // specified in an <?resource-bundle?> processing instruction.
         if (!extract)
         {
            // Only top-level nodes are searched. If several resource-bundle instructions exist,
            // the last one sets the URI.
            Node child = doc.getFirstChild();
            while (child != null)
            {
               if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && 
                   child.getNodeName().equals(INSTRUCTION_RESOURCE_BUNDLE))
               {
                  inpFile.setResourceBundleURI(child.getNodeValue());
               }
               child = child.getNextSibling();
            }
         }
      }
      catch (Exception ex)
      {
         System.err.println("ERROR in genld: " + ex.getMessage());
         System.exit(ERROR_EXIT_STATUS);
      }

      // Create a transformer with the specified encoding.
      Transformer serializer = null;
      try
      {
         TransformerFactory tf = TransformerFactory.newInstance();
         serializer = tf.newTransformer();
         serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
         if (!xmldeclaration)
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      }
      catch (Exception ex)
      {
         System.err.println("ERROR in genld: " + ex.getMessage());
         System.exit(ERROR_EXIT_STATUS);
      }

      try
      {
         // If schema validation is enabled, set the handler and
         // specify that validation is to be performed. Call 
         // document.normalizeDocument() to validate the document.
         if (validate)
         {
            // The input tree is validated once here. In localize mode each localized tree is
            // validated again inside the loop. Errors are reported through handleError below.
            DOMConfiguration docConfig = doc.getDomConfig();
            docConfig.setParameter("error-handler", this);
            docConfig.setParameter("validate", Boolean.TRUE);
            docConfig.setParameter("schema-type", 
               "http://www.w3.org/2001/XMLSchema");
            doc.normalizeDocument();
         }

         // Process the extract command.
         if (extract)
         {
            // Extract strings from the connector descriptor.
            inpFile.extractStrings(doc, "", null);

            // Create the keyed connector descriptor. If it would have
            // the same name as the input descriptor, append "_out".
            String outputFile = lduri_out + extension;
            // Example: input "CC_MYCONN.xml" with no -out would be overwritten, so the keyed
            // output becomes "CC_MYCONN_out.xml". The check is a plain string comparison of the
            // two names.
            if (indesc.equals(outputFile))
               outputFile = lduri_out + "_out" + extension;
            DOMSource outs = new DOMSource(doc);
            File outFile = new File(outputFile);
            StreamResult sr = null;
            if (xmldeclaration)
            {
               // With a declaration enabled, the serializer writes its own declaration, including
               // the encoding.
               sr = new StreamResult(outFile.toURI().getPath());
            }
            else
            {
               // Without a declaration from the serializer, a version-only declaration and a
               // resource-bundle instruction naming "./" plus the output stem are written by hand
               // first. This lets the keyed descriptor be given back to genld in localize mode.
               FileOutputStream fs = new FileOutputStream(outFile);
               OutputStreamWriter w = new OutputStreamWriter(fs, encoding);
               w.write("<?xml version=\"1.0\"?>\n");
               w.write("<?resource-bundle ./" + lduri_out + " ?>\n");
               sr = new StreamResult(w);
            }
            serializer.transform(outs, sr);
            if (sr.getWriter() != null)
               sr.getWriter().close();

            // Create the message resource bundle.
            Collection keys = inpFile.getKeys();
            // Both tables come from the same key collection, so the nth key in the message file
            // gets ID "00000n" in the ID file. Example: stem "CC_MYCONN" gives
            // "CC_MYCONN_msgs_en_US.txt" and "CC_MYCONN_ids.txt".
            outputMsgFile(keys, lduri_out + "_msgs_en_US");

            // Output the ID table for the same keys as well.
            outputIdFile(keys, lduri_out + "_ids");
         }

         // Otherwise, generate a localized descriptor for each
         // resource bundle found for the input descriptor.
         else
         {
            // Get the file name of the resource bundle template.
            String bundleName = inpFile.getResourceBundleName();
            // Localize mode needs the bundle template name; without it there is nothing to
            // localize from.
            if (bundleName == null)
            {
               System.err.println("ERROR in genld: " +
                  "<?resource-bundle?> processing instruction is missing in file " +
                  indesc);
               System.exit(ERROR_EXIT_STATUS);
            }

            // Get the resource bundle files with a language suffix.
            File[] bundleFiles = inpFile.listResourceBundleFiles("_.*");

            // Generate a new localized connector descriptor for each
            // language for which there is a resource bundle.
            for (int ii = 0; ii < bundleFiles.length; ii++)
            {
               // The first pass reuses the tree parsed and validated above. Every later pass
               // starts from a fresh parse, because the tree of the previous locale is dropped at
               // the end of each pass.
               try
               {
                  // Parse the input XML file.
                  if (doc == null)
                     doc = inpFile.parse();

                  // Set the resource bundle to be the next in the list
                  // of message bundle files.
                  inpFile.setResourceBundleFile(bundleFiles[ii]);

                  // Localize the document tree.
                  inpFile.localizeTree(doc, "", null);

                  // If schema validation is enabled, set the handler and
                  // specify that validation is to be performed. Call 
                  // document.normalizeDocument() to validate the document.
                  if (validate)
                  {
                     DOMConfiguration docConfig = doc.getDomConfig();
                     docConfig.setParameter("error-handler", this);
                     docConfig.setParameter("validate", Boolean.TRUE);
                     docConfig.setParameter("schema-type", 
                        "http://www.w3.org/2001/XMLSchema");
                     doc.normalizeDocument();
                  }

                  // Substitute ID references for locale-specific string
                  // element values and attribute values.
                  if (substituteIDs)
                     inpFile.substituteIDs(doc, "", null);

                  // If the output is to include a copyright notice,
                  // then add a comment with the copyright text.
                  if (copyright)
                  {
                     // Inserting before the first child puts the comment ahead of any top-level
                     // instructions and the root element.
                     doc.insertBefore(doc.createComment(COPYRIGHT_NOTICE), 
                                      doc.getFirstChild());
                  }

                  // Create the locale connector descriptor.
                  String langSuffix = inpFile.getResourceBundleFile().getLangSuffix();
                  // Example: stem "CC_MYCONN", locale fr_CA and ".xml" give "CC_MYCONN_fr_CA.xml".
                  String outputFile = lduri_out + langSuffix + extension;
                  DOMSource outs = new DOMSource(doc);
                  File outFile = new File(outputFile);
                  StreamResult sr = null;
                  if (xmldeclaration)
                  {
                     sr = new StreamResult(outFile);
                  }
                  else
                  {

                     // Write an XML declaration without an encoding.
                     FileOutputStream fs = new FileOutputStream(outFile);
                     OutputStreamWriter w = new OutputStreamWriter(fs, encoding);
                     // The serializer omits its own declaration in this branch, so this
                     // hand-written one carries no encoding.
                     w.write("<?xml version=\"1.0\"?>");
                     sr = new StreamResult(w);
                  }
                  serializer.transform(outs, sr);
                  if (sr.getWriter() != null)
                     sr.getWriter().close();

                  // Clear the document.
                  doc = null;
                  // Together with dropping doc, this resets per-locale state before the next
                  // bundle file is processed.
                  clearIDPaths();
               }
               catch (Exception ex)
               {
                  System.err.println("ERROR in genld: " + ex.getMessage());
                  System.exit(ERROR_EXIT_STATUS);
               }
            }
         }
      }
      catch (Exception e)
      {
         System.err.println("ERROR in genld: " + e.getMessage());
         System.exit(ERROR_EXIT_STATUS);
      }
      // Non-fatal validation errors still let every file be written, but handleError has set a
      // failing status that is returned here.
      System.exit(getExitStatus());
   }

   /**
    * This method is invoked when an error in the document is encountered.
    * An error message is generated; for an error the exit status is set
    * to 1, and for a fatal error the program exits.
    *
    * @param  error The error that occurred.
    *
    **/
   public boolean handleError(DOMError error)
   {
      // Warnings are printed and ignored. Errors are printed and mark the exit status as 1. Fatal
      // errors, and any unknown severity, end the program at once.
      short severity = error.getSeverity();
      switch (severity)
      {
         case (DOMError.SEVERITY_WARNING):

            System.err.print("WARNING in genld: : ");
            break;

         case (DOMError.SEVERITY_ERROR):

            System.err.print("ERROR in genld: : ");
            break;

         case (DOMError.SEVERITY_FATAL_ERROR):

            System.err.print("FATAL ERROR in genld: : ");
            break;

         default:

            break;
      }

      // Print the location where the error occurred. If the URI
      // cannot be parsed then print it as is.
      DOMLocator dl = error.getLocation();
      // A file URI is shown as a plain path, and a URI that does not parse is printed as given.
      if (dl.getUri() != null)
      {
         try
         {
            URI uri = new URI(dl.getUri());
            File f = new File(uri);
            System.err.print(f.getPath());
         }
         catch (URISyntaxException e)
         {
            System.err.print(dl.getUri());
         }
         // DOMLocator reports -1 when the line is not known.
         System.err.print(", line " + dl.getLineNumber() + ": ");
      }
      System.err.println(error.getMessage());

      // Warnings are ignored, errors set the exit status to 1, and
      // anything else exits immediately.
      switch (severity)
      {
         case (DOMError.SEVERITY_WARNING):

            break;

         case (DOMError.SEVERITY_ERROR):

            setExitStatus(ERROR_EXIT_STATUS);
            break;

         // Also reached by unknown severities, not only fatal ones.
         default:

            System.exit(ERROR_EXIT_STATUS);
            break;
      }
      // Returning true asks the DOM implementation to continue after warnings and errors.
      return true;
   }

   /**
    * Outputs the message resource bundle used to localize the connector
    * descriptor.
    *
    * @param  rows     The collection of 
    *                  <code>NodeData</code> instances.
    * @param  lduri_out 
    *                  The output file name without the ".txt" extension.
    *
    **/
   private void outputMsgFile(Collection rows, String lduri_out)
   {
      try
      {
         // Create a file handle and a PrintWriter.
         FileOutputStream fos = 
           new FileOutputStream(lduri_out+".txt", false);
         // Any existing file is overwritten (append is false), and the output uses the platform
         // default charset.
         PrintWriter pw = new PrintWriter(fos);

         // Write the text header.
         pw.println(lduri_out + ":table");
         // The table name equals the file name without ".txt". Example: key "k1" with value
         // "Hello" becomes the line `   k1:string {"Hello"}`.
         pw.println("{");

         // Output the key and value from each string table row.
         Iterator iter = rows.iterator();
         while (iter.hasNext())
         {
            NodeData node = (NodeData) iter.next();

            // Get the key and the value.
            String key = node.getKey();
            // The value is written exactly as returned, with no escaping added.
            String value = node.getValue();

            // Output the key and value.
            pw.println("   " + key + ":string {\"" + value + "\"}");
         }
         pw.println("}");

         // Close the output channel.
         pw.close();
         fos.close();
      }
      catch (Exception e)
      {
         // Failures are printed but not passed on, so generate continues and the exit status is
         // unaffected.
         e.printStackTrace();
      }
   }

   /**
    * Outputs the ID references to the message resource bundle used to
    * localize the connector descriptor.
    *
    * @param  rows     The collection of 
    *                  <code>NodeData</code> instances.
    * @param  lduri_out 
    *                  The output file name without the ".txt" extension.
    *
    **/
   private void outputIdFile(Collection rows, String lduri_out)
   {
      try
      {
         // Create a file handle and a PrintWriter.
         FileOutputStream fos = new FileOutputStream(lduri_out+".txt", false);
         PrintWriter pw = new PrintWriter(fos);

         // Write the text header.
         pw.println(lduri_out + ":table");
         pw.println("{");

         // Output the key and a sequential ID for each string table row.
         int ii = 1;
         Iterator iter = rows.iterator();
         while (iter.hasNext())
         {
            NodeData node = (NodeData) iter.next();

            // Get the key and the ID.
            String key = node.getKey();
            // IDs start at 1 and follow the iteration order of rows. Example: the third key gets
            // "000003".
            String id = intToString(ii++);

            // Output the key and ID.
            pw.println("   " + key + ":string {\"" + id + "\"}");
         }
         pw.println("}");

         // Close the output channel.
         pw.close();
         fos.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Gets a string representation of an int with 6 digits.
    *
    * @param i    The integer value.
    *
    * @return     The string representation.
    *
    */
   private static String intToString(int i)
   {
      // The pattern pads to at least six digits, so 42 gives "000042" and 1234567 keeps all seven
      // digits.
      DecimalFormat df = new DecimalFormat("000000");
      return df.format(i);
   }

}
