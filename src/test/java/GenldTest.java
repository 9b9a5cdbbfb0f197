/*
 * Tests genld end to end by launching it as a child JVM whose working directory is a per-test
 * temporary folder. Each test uses write to create descriptors, bundle to compile
 * ListResourceBundle classes on the fly, and run to start genld and capture its stderr, then
 * asserts on the exit status and on the files genld leaves in the folder. The err field is shared
 * state that each run call overwrites, so a stderr assertion must follow the run it checks. The
 * tests need a JDK, since bundle uses the system compiler, and genld classes already built under
 * target/classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs genld as users do, a child java process in a temporary folder, since
 * every run ends in System.exit.
 */
public class GenldTest
{
   /**
    * JUnit creates a fresh folder before each test and deletes it afterwards; every path the tests
    * pass to genld is relative to it because it is also the child's working directory.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Holds the stderr text of the most recent run call, and is replaced on every call.
    */
   private String err;

   private static final String HEAD = "<?xml version=\"1.0\"?>\n";

   /**
    * Creates missing parent directories so nested paths such as inc/common.xml work, and
    * overwrites any existing file, which lets the validation test rewrite V.xml between runs.
    */
   private File write(String path, String text) throws Exception
   {
      File file = new File(tmp.getRoot(), path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /**
    * Decodes genld output as UTF-8; the encoding test reads raw bytes itself instead.
    */
   private String read(String path) throws Exception
   {
      return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()),
                        StandardCharsets.UTF_8);
   }

   /** Compiles a ListResourceBundle beside its source, as genrb and javac would. */
   private void bundle(String dir, String pkg, String name, String... keyValues)
      throws Exception
   {
      StringBuilder sb = new StringBuilder(pkg == null ? "" : "package " + pkg + ";\n");
      sb.append("public class " + name + " extends java.util.ListResourceBundle {\n")
        .append("protected Object[][] getContents() { return new Object[][] {\n");
      for (int i = 0; i < keyValues.length; i += 2)
         sb.append("{\"" + keyValues[i] + "\", \"" + keyValues[i + 1] + "\"},\n");
      sb.append("}; } }\n");
      File source = write(dir + "/" + name + ".java", sb.toString());
      // Null streams mean the compiler uses the test's own System streams; a nonzero result means
      // a compile error and fails the test at once.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                                                               source.getPath()));
   }

   /** Runs genld with the arguments; returns its exit status and keeps its stderr. */
   private int run(String... args) throws Exception
   {
      // Uses the java executable of the JVM running the tests, and makes the classpath absolute
      // because the child runs in the temporary folder, not in the build directory.
      List<String> command = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp",
         new File("target/classes").getAbsolutePath(), "genld"));
      command.addAll(Arrays.asList(args));
      // Stderr goes to a file inside the temporary folder, beside genld's outputs, and is read
      // back only after the process has ended.
      File errFile = new File(tmp.getRoot(), "stderr.txt");
      Process p = new ProcessBuilder(command).directory(tmp.getRoot())
         .redirectError(errFile).start();
      int status = p.waitFor();
      err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
      return status;
   }

   @Test
   public void usageOnNoArgumentsOrRepeatedOption() throws Exception
   {
      // Both an empty argument list and a repeated -out end with status 1 and the usage text.
      assertEquals(1, run());
      assertTrue(err, err.contains("Usage: java genld [ <option> ... ] <indesc>"));
      assertEquals(1, run("-out", "a", "-out", "b", "x.xml"));
      assertTrue(err, err.contains("Usage: java genld"));
   }

   @Test
   public void extractKeysStringsAndWritesBothTables() throws Exception
   {
      write("CC_MYCONN.xml", HEAD + "<Connector><MetaData><DisplayName>My Connector</DisplayName>"
            + "<Version>1.0</Version></MetaData><Capabilities><Reject><RejectConditions>"
            + "<Error>Bad row</Error><Error>C:\\tmp</Error></RejectConditions></Reject></Capabilities>"
            + "<Usage><Property name=\"host\" label=\"Host name\" description=\"Server\""
            + " type=\"string\"/></Usage></Connector>");
      // With -extract, every translatable text and attribute is replaced by a key built from -name
      // and the uppercased element path, and attribute keys also include the name attribute value
      // and the attribute name; the second Error gets the suffix 1 because its key would repeat.
      assertEquals(err, 0, run("-noval", "-extract", "-name", "MYCONN", "CC_MYCONN.xml"));

      String keyed = read("CC_MYCONN_out.xml");
      String error = "MYCONN_CONNECTOR_CAPABILITIES_REJECT_REJECTCONDITIONS_ERROR";
      assertTrue(keyed, keyed.contains("<DisplayName>MYCONN_CONNECTOR_METADATA_DISPLAYNAME<"));
      assertTrue(keyed, keyed.contains("<Version>1.0</Version>"));
      assertTrue(keyed, keyed.contains("<Error>" + error + "</Error><Error>" + error + "1<"));
      assertTrue(keyed, keyed.contains("label=\"MYCONN_CONNECTOR_USAGE_PROPERTY_HOST_LABEL\""));
      assertTrue(keyed, keyed.contains("description=\"MYCONN_CONNECTOR_USAGE_PROPERTY_HOST_DESCRIPTION\""));
      assertTrue(keyed, keyed.contains("name=\"host\"") && keyed.contains("type=\"string\""));

      // Outputs take the input's base name: the keyed descriptor gets _out.xml, and the two genrb
      // tables get _msgs_en_US.txt and _ids.txt.
      String msgs = read("CC_MYCONN_msgs_en_US.txt");
      assertTrue(msgs, msgs.startsWith("CC_MYCONN_msgs_en_US:table\n{\n"));
      assertTrue(msgs, msgs.contains("   MYCONN_CONNECTOR_METADATA_DISPLAYNAME:string {\"My Connector\"}\n"));
      assertTrue(msgs, msgs.contains("   " + error + ":string {\"Bad row\"}\n"));
      // The single backslash in C:\tmp comes out as four backslashes in the table text.
      assertTrue(msgs, msgs.contains("   " + error + "1:string {\"C:\\\\\\\\tmp\"}\n"));
      assertTrue(msgs, msgs.contains("_HOST_LABEL:string {\"Host name\"}"));
      String ids = read("CC_MYCONN_ids.txt");
      assertTrue(ids, ids.startsWith("CC_MYCONN_ids:table\n{\n"));
      String[] msgLines = msgs.split("\n"), idLines = ids.split("\n");
      // Eight lines: the table header, the opening brace, five entries (display name, two errors,
      // label, description) and the closing brace.
      assertEquals(8, msgLines.length);
      assertEquals(msgLines.length, idLines.length);
      // For each entry line, the ids table must repeat the key and type, which replaceFirst keeps
      // by cutting at the first brace, with a zero-padded sequence number as the value; the first
      // entry, at i = 2, expects 000001.
      for (int i = 2; i < 7; i++)
         assertEquals(msgLines[i].replaceFirst("\\{.*", "") + "{\"00000" + (i - 1) + "\"}",
                      idLines[i]);

      // With -out X and -noencoding, the descriptor is written as X.xml with a plain declaration
      // and a resource-bundle instruction that points to ./X.
      assertEquals(err, 0, run("-noval", "-extract", "-noencoding", "-out", "X", "CC_MYCONN.xml"));
      assertTrue(read("X.xml").startsWith(HEAD + "<?resource-bundle ./X ?>\n<Connector>"));
   }

   @Test
   public void localizeWritesOneFilePerBundleLocale() throws Exception
   {
      // In localize mode genld writes one file per compiled OP_msgs_<locale> class, replacing keys
      // in text and the #KEY: marker inside attribute values, and drops the instruction, the
      // comment and, unless -notrim is given, the whitespace between elements.
      write("OP.xml", HEAD + "<?resource-bundle ./OP?>\n<!-- note -->\n<Operator>\n  <MetaData>"
            + "<DisplayName>K_NAME</DisplayName></MetaData>\n"
            + "  <MetaBag><MetaProperty Value=\"A|#KEY:K_ANY|B\"/></MetaBag>\n</Operator>\n");
      bundle(".", "com.example", "OP_msgs_en_US", "K_NAME", "Name", "K_ANY", "Any");
      bundle(".", null, "OP_msgs_fr", "K_NAME", "Nom", "K_ANY", "Tout");
      assertEquals(err, 0, run("-noval", "OP.xml"));

      String en = read("OP_en_US.xml");
      assertTrue(en, en.contains("<Operator><MetaData><DisplayName>Name</DisplayName></MetaData>"
                                 + "<MetaBag><MetaProperty Value=\"A|Any|B\"/></MetaBag></Operator>"));
      assertFalse(en, en.contains("<?resource-bundle") || en.contains("<!--"));
      String fr = read("OP_fr.xml");
      assertTrue(fr, fr.contains("<DisplayName>Nom</DisplayName>") && fr.contains("A|Tout|B"));

      assertEquals(err, 0, run("-noval", "-notrim", "-out", "T", "OP.xml"));
      assertTrue(read("T_fr.xml").contains("<Operator>\n  <MetaData><DisplayName>Nom<"));
   }

   @Test
   public void includeInlinesTheLocalizedSet() throws Exception
   {
      // The include instruction is replaced by the children of the named Set from inc/common.xml,
      // which are localized through that file's own COMMON bundle, found beside it.
      write("CON.xml", HEAD + "<?resource-bundle ./CON?><Connector><Connection>"
            + "<?include inc/common.xml conn?><Property name=\"x\" filterProperty=\"u1\"/>"
            + "</Connection></Connector>");
      write("inc/common.xml", HEAD + "<?resource-bundle COMMON?><Sets><Set name=\"other\"/>"
            + "<Set name=\"conn\"><Property name=\"user\" id=\"u1\" label=\"C_USER\"/></Set></Sets>");
      bundle(".", null, "CON_msgs_en_US");
      bundle("inc", null, "COMMON_msgs_en_US", "C_USER", "User name");
      assertEquals(err, 0, run("-noval", "CON.xml"));
      // Attributes come out in alphabetical order, the id attribute is removed, and the reference
      // u1 becomes the path of the element it names: its parent path plus its name value.
      assertTrue(read("CON_en_US.xml").contains(
         "<Connection><Property label=\"User name\" name=\"user\"/>"
         + "<Property filterProperty=\"/Connection/user\" name=\"x\"/></Connection>"));
   }

   @Test
   public void idReferencesBecomeIdPathsUnlessNoref() throws Exception
   {
      write("R.xml", HEAD + "<?resource-bundle ./R?><Connector><Usage>"
            + "<Property name=\"size\" id=\"p1\"/><Property name=\"rows\" filterProperty=\"p1\"/>"
            + "<Property name=\"cols\" copyValueFrom=\"p1\"/></Usage></Connector>");
      bundle(".", null, "R_msgs_en_US");
      // filterProperty and copyValueFrom both resolve the id p1 to /Usage/size; with -noref both
      // the id and the raw reference stay.
      assertEquals(err, 0, run("-noval", "R.xml"));
      String out = read("R_en_US.xml");
      assertTrue(out, out.contains("<Property name=\"size\"/>"));
      assertTrue(out, out.contains("filterProperty=\"/Usage/size\""));
      assertTrue(out, out.contains("copyValueFrom=\"/Usage/size\""));

      assertEquals(err, 0, run("-noval", "-noref", "-out", "N", "R.xml"));
      out = read("N_en_US.xml");
      assertTrue(out, out.contains("id=\"p1\"") && out.contains("filterProperty=\"p1\""));
   }

   @Test
   public void validationUsesTheSchemaTheDescriptorNames() throws Exception
   {
      // The schema allows only Connector, MetaData and DisplayName, so any extra element fails
      // validation.
      write("small.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"Connector\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"MetaData\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"DisplayName\" type=\"xs:string\"/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>");
      String root = "<?resource-bundle ./V?><Connector xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xsi:noNamespaceSchemaLocation=\"small.xsd\"><MetaData><DisplayName>K</DisplayName>";
      write("V.xml", HEAD + root + "</MetaData></Connector>");
      bundle(".", null, "V_msgs_en_US", "K", "Valid");
      // Without -noval, genld validates against the schema that xsi:noNamespaceSchemaLocation
      // names, found here in the working directory.
      assertEquals(err, 0, run("V.xml"));
      assertTrue(read("V_en_US.xml").contains("<DisplayName>Valid</DisplayName>"));

      write("V.xml", HEAD + root + "<Bogus/></MetaData></Connector>");
      // An element the schema does not allow is reported as an ERROR and gives status 1.
      assertEquals(1, run("V.xml"));
      assertTrue(err, err.contains("ERROR in genld: : ") && err.contains("Bogus"));

      // Omitting the MetaData end tag makes the document malformed, which is reported as a FATAL
      // ERROR at the very start of stderr.
      write("V.xml", HEAD + root + "</Connector>");
      assertEquals(1, run("V.xml"));
      assertTrue(err, err.startsWith("FATAL ERROR in genld: : "));
   }

   @Test
   public void outputEncodingDeclarationAndCopyright() throws Exception
   {
      write("E.xml", HEAD + "<?resource-bundle ./E?><Connector><MetaData><DisplayName>K</DisplayName>"
            + "</MetaData></Connector>");
      bundle(".", null, "E_msgs_en_US", "K", "Caf\\u00e9");
      // The é is written as the single ISO-8859-1 byte, and the declaration names that encoding.
      assertEquals(err, 0, run("-noval", "-encoding", "ISO-8859-1", "E.xml"));
      byte[] bytes = Files.readAllBytes(new File(tmp.getRoot(), "E_en_US.xml").toPath());
      String latin = new String(bytes, StandardCharsets.ISO_8859_1);
      assertTrue(latin, latin.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
      assertTrue(latin, latin.contains("<DisplayName>Caf\u00e9</DisplayName>"));

      assertEquals(err, 0, run("-noval", "-noencoding", "-copyright", "-out", "P", "E.xml"));
      String plain = read("P_en_US.xml");
      assertTrue(plain, plain.startsWith(HEAD.trim() + "<!--(c) Copyright 2005"));
      assertTrue(plain, plain.contains("publication of such source code.--><Connector>"));
   }

   @Test
   public void errorsThatEndTheRun() throws Exception
   {
      // Each case here stops genld with status 1: no compiled bundle matching NONE, with a genrb
      // and javac hint; no resource-bundle instruction; and an unknown instruction, where the A
      // bundle is compiled so that genld gets as far as the instruction.
      write("A.xml", HEAD + "<?resource-bundle ./NONE?><Connector/>");
      assertEquals(1, run("-noval", "A.xml"));
      assertTrue(err, err.contains("No resource bundle files match the regular expression"));
      assertTrue(err, err.contains("genrb -j -b Bundle NONE_msgs_en_US.txt\njavac Bundle_*.java"));

      write("A.xml", HEAD + "<Connector/>");
      assertEquals(1, run("-noval", "A.xml"));
      assertTrue(err, err.contains("<?resource-bundle?> processing instruction is missing in file A.xml"));

      write("A.xml", HEAD + "<?resource-bundle ./A?><Connector><?foo bar?></Connector>");
      bundle(".", null, "A_msgs_en_US");
      assertEquals(1, run("-noval", "A.xml"));
      assertTrue(err, err.contains("Unknown instruction <?foo bar?>"));
   }

   @Test
   public void errorsThatLetTheRunFinish() throws Exception
   {
      // A missing key, a duplicate id, an unresolved id reference, an include with no set name and
      // an unknown set are each reported, and the run still writes the localized file before
      // exiting with status 1.
      write("inc/common.xml", HEAD + "<Sets><Set name=\"conn\"/></Sets>");
      write("B.xml", HEAD + "<?resource-bundle ./B?><Connector><MetaData><DisplayName>K</DisplayName>"
            + "</MetaData><Connection><?include inc/common.xml?><?include inc/common.xml nope?>"
            + "</Connection><Usage><Property name=\"a\" id=\"p1\" label=\"K_MISSING\"/>"
            + "<Property name=\"b\" id=\"p1\"/><Property name=\"c\" copyValueTo=\"p9\"/>"
            + "</Usage></Connector>");
      bundle(".", null, "B_msgs_en_US", "K", "Shown");
      assertEquals(1, run("-noval", "B.xml"));
      assertTrue(err, err.contains("Can't find key K_MISSING in attribute \"label\" for element "
                                   + "/Connector/Usage/Property"));
      assertTrue(err, err.contains("The id attribute value p1 is defined more than once"));
      assertTrue(err, err.contains("Can't find ID p9 in attribute \"copyValueTo\""));
      assertTrue(err, err.contains("Syntax error <?include inc/common.xml?>"));
      assertTrue(err, err.contains("Set nope not found"));
      assertTrue(read("B_en_US.xml").contains("<DisplayName>Shown</DisplayName>"));
   }
}
