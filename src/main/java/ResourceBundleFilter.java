import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.PatternSyntaxException;

/**
 * This class is used to filter only class files corresponding to
 * java.util.ResourceBundle objects.
 *
 **/
public class ResourceBundleFilter implements FilenameFilter
{
 
   //----------------------------------------------------------------------
   //
   //  Attributes
   //
   //----------------------------------------------------------------------

   /**
    * The regular expression for identifying class files corresponding to
    * ResourceBundles.
    */
   private String m_regularExpression = null;


   //----------------------------------------------------------------------
   //
   //  Constructor
   //
   //----------------------------------------------------------------------

   /**
    * Creates a <code>ResourceBundleFilter</code>.
    *
    * @param  prefix      The prefix of file name to accept.
    * @param  langSuffix  The language suffix pattern of the file names to accept.
    *
    **/
   public ResourceBundleFilter(String prefix, String langSuffix) 
   {
      // prefix and langSuffix are placed into the pattern unescaped, so any metacharacters in them
      // act as pattern syntax. Only the dot before "class" is literal. Example: prefix "Msgs" and
      // langSuffix "_.*" give ".*Msgs_.*\.class", which accepts "MyMsgs_fr_CA.class".
      m_regularExpression = ".*" +
                            prefix +
                            langSuffix + 
                            "\\" + ".class";
   }


   //----------------------------------------------------------------------
   //
   //  Methods
   //
   //----------------------------------------------------------------------

   /**
    * Gets the regular expression.
    *
    * @return The regular expression.
    *
    **/
   public String getRegularExpression()
   {
      return m_regularExpression;
   }

   /**
    * Tests if a file should be included in a file list.
    *
    * @param  dir The directory that a file is being considered for inclusion.
    * @param  name The name of the file being considered for inclusion.
    * @return <code>true</code> if the file name matches the regular 
    *           expression; otherwise <code>false</code>.
    *
    **/
   public boolean accept(File dir, String name) 
   {
      try
      {
         // matches() needs the whole file name to fit the pattern. The pattern is compiled on each
         // call, so a malformed one is first detected here and ends the program.
         if (!name.matches(m_regularExpression))
            return false;
         return true;

      }
      catch (PatternSyntaxException e)
      {
         System.err.println("ERROR in genld: " +
                            m_regularExpression + 
                            " is not a valid regular expression");
         System.exit(GenLDCommon.ERROR_EXIT_STATUS);
      }
      // Only satisfies the compiler; System.exit does not return.
      return false;
   }
}
