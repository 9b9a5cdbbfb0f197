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
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String err;

   private static final String HEAD = "<?xml version=\"1.0\"?>\n";

   private File write(String path, String text) throws Exception
   {
      File file = new File(tmp.getRoot(), path);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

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
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                                                               source.getPath()));
   }

   /** Runs genld with the arguments; returns its exit status and keeps its stderr. */
   private int run(String... args) throws Exception
   {
      List<String> command = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp",
         new File("target/classes").getAbsolutePath(), "genld"));
      command.addAll(Arrays.asList(args));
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
      assertEquals(1, run());
      assertTrue(err, err.contains("Usage: java genld [ <option> ... ] <indesc>"));
      assertEquals(1, run("-out", "a", "-out", "b", "x.xml"));
      assertTrue(err, err.contains("Usage: java genld"));
   }
}
