import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class loads files with the extension ".class" that correspond to
 * java.util.ResourceBundle objects.  It is used only when the file is a
 * local file and therefore does not have to be in a JAR file or be
 * available over the web with a URL.
 *
 **/
public class ResourceBundleClassLoader extends ClassLoader
{

   //----------------------------------------------------------------------
   //
   //  Attributes
   //
   //----------------------------------------------------------------------

   /**
    * The classpath.
    */
   private String m_classPath = null;


   //----------------------------------------------------------------------
   //
   //  Constructor
   //
   //----------------------------------------------------------------------

   /**
    * Creates a <code>ResourceBundleClassLoader</code>.
    *
    * @param  classPath   The classpath.
    *
    **/
   public ResourceBundleClassLoader(String classPath) 
   {
      m_classPath = classPath;
   }


   //----------------------------------------------------------------------
   //
   //  Methods
   //
   //----------------------------------------------------------------------

   /**
    * Loads the specified class name into the virtual machine from the
    * class file with the same short name in the classpath directory.
    *
    * @param  className   The name of the class that needs to be loaded
    *
    * @return <code>Class</code> object of the named class
    *
    * @exception ClassNotFoundException
    *
    */
   public Class findClass(String className) throws ClassNotFoundException
   {
      // Only the part after the last dot names the file, so "a.b.Msgs_fr" is read from
      // "Msgs_fr.class" directly in m_classPath and package subdirectories are never searched. A
      // name without a dot is used whole.
      String shortName = className;
      int lastDot = shortName.lastIndexOf('.');
      if (lastDot >= 0)
         shortName = shortName.substring(lastDot + 1);

      String classFilename = shortName + ".class";
      File classFile = new File(m_classPath, classFilename);
      if (!classFile.exists())
         throw new ClassNotFoundException(classFile.getPath() + " not found");

      long classFileSize = classFile.length();
      // A zero-length file, or one longer than Integer.MAX_VALUE bytes that could not fit one byte
      // array, is reported as not found instead of failing at the int cast below.
      if (classFileSize <= 0 || classFileSize > Integer.MAX_VALUE)
      {
         throw new ClassNotFoundException("Could not load " + 
                                          classFile.getPath() + 
                                          " because it has a file size " + 
                                          " of " + classFileSize);
      }

      // The size is read again here and can differ from the checked value if the file changes in
      // between.
      byte[] classData = new byte[(int) classFile.length()];
      try
      {
         FileInputStream in = new FileInputStream(classFile);
         in.read(classData);
         in.close();

      }
      catch (IOException e)
      {
         throw new ClassNotFoundException("Could not load " + 
                                          classFile.getPath(),
                                          e);
      }
      // Passing null as the name lets defineClass take the class name from the class file itself,
      // so the returned Class carries the package declared in the bytes, not the one in className.
      return defineClass(null, classData, 0, classData.length);
   }

}
