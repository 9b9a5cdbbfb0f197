import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class represents a file containing a ResourceBundle.  The name of the
 * resource bundle file consists of a base class name plus a Java Locale
 * (language, country, variant).  
 *
 **/
public class ResourceBundleFile extends File
{

   //----------------------------------------------------------------------
   //
   //  Constants
   //
   //----------------------------------------------------------------------

   // The current directory.
   static final String CURRENT_DIRECTORY = 
      System.getProperty("user.dir");


   //----------------------------------------------------------------------
   //
   //  Attributes
   //
   //----------------------------------------------------------------------

   // Common data objects and methods used by generation modules.
   private GenLDCommon m_common = null;

   // The full name of the resource bundle class.
   private String m_className = null;

   // The name of the base class for the resource bundle.
   private String m_baseClassName = null;

   // The Locale for the resource bundle.
   private Locale m_locale = null;

   // The ResourceBundle.
   private ResourceBundle m_resourceBundle = null;


   //----------------------------------------------------------------------
   //
   //  Constructor
   //
   //----------------------------------------------------------------------

   /**
    * Creates a <code>ResourceBundleFile</code>.
    *
    * @param  pathname    The path of the file.
    * @param  segmentName The segment name identifying the resource bundle.
    * @param  common      Common functionality for generation modules.
    *
    **/
   public ResourceBundleFile(String  pathname, 
                             String  segmentName, 
                             GenLDCommon common) 
   {
      super(pathname);
      m_common = common;
      // The file name without its extension is taken as the full class name of the bundle.
      m_className = GenLDCommon.getNameNoExtension(this);
      // The last occurrence of segmentName splits the name, so a segment text that also appears
      // earlier in the name still cuts at its final place. Example: "MyMsgs_fr_CA" with segment
      // "Msgs" gives base "MyMsgs" and suffix "_fr_CA".
      int segIndex = m_className.lastIndexOf(segmentName);
      if (segIndex < 0)
      {
         System.err.println("ERROR in genld: " +
                            "Expected to find the substring " + segmentName + 
                            " in " + m_className);
         System.exit(GenLDCommon.ERROR_EXIT_STATUS);
      }

      // The segment name is part of the resource bundle base class name.
      segIndex += segmentName.length();
      m_baseClassName = m_className.substring(0, segIndex);

      // Separate the Locale suffix from the base class name.
      String languagePart = m_className.substring(segIndex);
      // Underscores are delimiters and empty tokens are dropped, so "_fr_CA" gives the two tokens
      // "fr" and "CA". No suffix at all, or more than three parts, falls to the default case and
      // ends the program.
      StringTokenizer st = new StringTokenizer(languagePart, "_");

      // Get the language information from the file name.
      switch (st.countTokens())
      {

         case 1:

            // Lang
            m_locale = new Locale(st.nextToken());
            break;

         case 2:

            // Lang_ctry
            m_locale = new Locale(st.nextToken(), st.nextToken());
            break;

         case 3:

            // Lang_ctry_variant
            m_locale = new Locale(st.nextToken(), 
                                  st.nextToken(), 
                                  st.nextToken());
            break;

         default:

            System.err.println("ERROR in genld: " +
                               pathname + 
                               " does not have a valid language suffix");
            System.exit(GenLDCommon.ERROR_EXIT_STATUS);
      }
   }


   //----------------------------------------------------------------------
   //
   //  Methods
   //
   //----------------------------------------------------------------------

   /**
    * Gets the <code>Locale</code>.
    *
    * @return The <code>Locale</code>.
    *
    **/
   public Locale getLocale()
   {
      return m_locale;
   }

   /**
    * Gets the language suffix.
    *
    * @return The language suffix.
    *
    **/
   public String getLangSuffix()
   {
      // Example: Locale("fr", "CA") gives "_fr_CA" and a language-only Locale("fr") gives "_fr".
      return "_" + m_locale.toString();
   }

   /**
    * Instantiates the resource bundle class.
    *
    **/
   public void loadResourceBundle()
   {
      try
      {
         // getParent is null for a bare file name, so the class is then looked up in the working
         // directory.
         String classPath = getParent();
         if (classPath == null)
            classPath = CURRENT_DIRECTORY;
         // Calling findClass directly defines the class from this file's bytes without first
         // asking the parent loader. This yields the package name of the bundle.
         ResourceBundleClassLoader loader = new ResourceBundleClassLoader(classPath);

         // Get the package name from the class of the specified file.
         // Then load the resource bundle from that package.
         Class clazz = loader.findClass(m_className);
         // The package keeps its trailing dot so it can be joined straight to the base name.
         // Example: "com.x.MyMsgs_fr_CA" gives "com.x.", and the default package gives "".
         String packageName = clazz.getName();
         int lastDot = packageName.lastIndexOf('.');
         if (lastDot < 0)
            packageName = "";
         else
            packageName = packageName.substring(0, lastDot+1);
         // getBundle resolves the locale-specific class and its parent locales through the same
         // loader, which finds them by short name in the same directory.
         m_resourceBundle = 
           ResourceBundle.getBundle(packageName+m_baseClassName, 
                                      m_locale, 
                                      loader);
      }
      catch (Exception e)
      {
         System.err.println("ERROR in genld: " + e.getMessage());
         System.exit(GenLDCommon.ERROR_EXIT_STATUS);
      }
   }

   /**
    * Gets the resource bundle.
    *
    * @return The resource bundle.
    *
    **/
   public ResourceBundle getResourceBundle()
   {
      return m_resourceBundle;
   }

}
