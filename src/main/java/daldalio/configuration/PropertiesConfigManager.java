package daldalio.configuration;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import daldalio.Debug;
import daldalio.StatusChecker;

/**
 * Configuration backed by a properties file, with directory locations overridden by Java
 * properties, the Windows registry and environment variables. The file is loaded lazily on first
 * property access.
 */
public class PropertiesConfigManager extends ConfigManagerImpl {
   /**
    * The properties that contains the data from the configuration file
    */
   private Properties ordnettProperties = null;

   /**
    * Ordnett Pluss data directory.
    */
   private String programDataDir = null;

   /**
    * Ordnett Pluss user directory in users home directory
    */
   private String ordnettUserDirectory = null;
   
   /**
    * The current environment that we are running in
    */
   Environment currentEnvironment = Environment.PROD;
   
	protected PropertiesConfigManager() {
	}
	
	/**
	 * Read from HKEY_LOCAL_MACHINE. A missing key, a missing value or any read error all come back
	 * as null, so callers treat null as "not configured".
	 */
	private static final String REGISTRY_KEY = "SOFTWARE\\Gyldendal\\Ordnett Pluss";
	
	private String getRegistryString(String valueName) {
      try {
         if ( !Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY) ||
               !Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, valueName) ) {
            return null;
         }
         return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REGISTRY_KEY, valueName);
      } catch (Exception ex) {
         Debug.debug(this, "REGISTRY error reading " + valueName + ": " + ex.getMessage());
         return null;
      }
	}
	
	/**
	 * Returns IndexDirectory only when UseAllUsersDirForIndexDirectory exists and is not exactly
	 * "True" (case-sensitive). In every other case it returns null, and the caller falls back to
	 * the properties file.
	 */
	private String getOrdnettProgramDataDirectoryFromRegistry() {
	   String useAllUsersDir = getRegistryString("UseAllUsersDirForIndexDirectory");
	   Debug.debug(this,"REGISTRY UseAllUsersDirForIndexDirectory: "+ useAllUsersDir);
	   if (useAllUsersDir == null) {
	      Debug.debug(this,"REGISTRY no values found.");
	      return null;
	   }
      if (!"True".equals(useAllUsersDir)) {
         String dir = getRegistryString("IndexDirectory");
         Debug.debug(this,"REGISTRY IndexDirectory: "+ dir);
         return dir;
      }
	   return null;
	}

   /**
    * For example, HOMEDRIVE "C:" plus HOMEPATH "\Users\x" gives "C:\Users\x". Both variables must
    * be set, or HOME is used instead. Returns null if neither is found.
    */
   private String getOrdnettUserDirectoryFromHomeEnvironment() {
      String ordnettHomeDir = null;
      // Lets check the following environment variables for home directory in order:
      //  HOMEDRIVE / HOMEPATH (windows only)
      //  HOME (unix only, but can be present on windows also)

      if (System.getenv("HOMEDRIVE") != null && System.getenv("HOMEPATH") != null) {
         ordnettHomeDir = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH");
         Debug.debug(this,"Users home directory found by reading HOMEDRIVE+HOMEPATH windows environment variables: "+ordnettHomeDir);
      } else if (System.getenv("HOME") != null) {
         ordnettHomeDir = System.getenv("HOME"); 
         Debug.debug(this,"Users home directory found by reading HOME unix environment variables: "+ordnettHomeDir);
      }
      return ordnettHomeDir;
   }
   	
   /**
    * Same rule as for the index directory: UserDataDirectory is used only when
    * UseHomeDirForUserDataDirectory exists and is not exactly "True".
    */
   private String getOrdnettUserDirectoryFromRegistry() {
      String useHomeDir = getRegistryString("UseHomeDirForUserDataDirectory");
      Debug.debug(this,"REGISTRY UseHomeDirForUserDataDirectory: "+ useHomeDir);
      if (useHomeDir == null) {
         Debug.debug(this,"REGISTRY values not found.");
         return null;
      }

      if (!"True".equals(useHomeDir)) {
         String dir = getRegistryString("UserDataDirectory");
         Debug.debug(this,"REGISTRY UserDataDirectory: "+ dir);
         return dir;
      }
      return null;
   }
   
   /**
    * @see daldalio.configuration.ConfigManager#getOrdnettUserDirectoryString()
    */
   @Override
   public String getOrdnettUserDirectoryString() {
      // The first non-empty source wins. Only the home-directory fallback gets "daldaLio"
      // appended; the ant, registry and directory.user values are used as given. For example,
      // HOME=/home/u gives /home/u/daldaLio.
      String ordnettHomeDir = System.getProperty("ant.directory.user",null);
      if ( ordnettHomeDir != null && ordnettHomeDir.length() != 0 ) {
         Debug.debug(this, "Ant mode: User directory found in property. "+ordnettHomeDir);
         return ordnettHomeDir; // doesnt need fixing for file separator if they have used ant
      }

      if (getOperatingSystem() == OperatingSystem.WINDOWS) {
   		String userDirectoryFromRegistry = getOrdnettUserDirectoryFromRegistry(); 
         if (userDirectoryFromRegistry != null) {
            Debug.debug(this,"Users home directory found by reading registry.");
            return userDirectoryFromRegistry;
         }
      } 

      ordnettHomeDir = getProperty("directory.user", null);
   	if (ordnettHomeDir != null && ordnettHomeDir.length() != 0) {
         Debug.debug(this,"Users home directory found by reading directory.user property for Ordnett Pluss.");
         return ordnettHomeDir;
   	}

   	ordnettHomeDir = getOrdnettUserDirectoryFromHomeEnvironment();
   	if (ordnettHomeDir == null || ordnettHomeDir.length() == 0) {
   		ordnettHomeDir = System.getProperty( "user.home" );
   		Debug.warn(this, "HOME or HOMEPATH+HOMEDRIVE environment variables is not set, using Java proerty user.home instead: "+ordnettHomeDir);
   	}
   	return ordnettHomeDir + File.separator + "daldaLio";
   }

	/**
	 * @see daldalio.configuration.ConfigManager#getProgramDataDirString()
	 */
	@Override
	public String getProgramDataDirString() {
		// Checks the same sources in the same order as the user directory. On macOS the final
		// fallback is the user directory, so resolving it also creates that directory.
		String programDataDirectory = System.getProperty("ant.directory.programdata",null);
      if ( programDataDirectory != null && programDataDirectory.length() != 0 ) {
         Debug.debug(this, "Ant mode: Program data directory found in property. "+programDataDirectory);
         return programDataDirectory;
      }
		if (getOperatingSystem() == OperatingSystem.WINDOWS) {
   			programDataDirectory = getOrdnettProgramDataDirectoryFromRegistry();
   			if (programDataDirectory != null) {
   				Debug.debug(this,"ProgramDataDirectory found in registry: "+programDataDirectory);
   				return programDataDirectory;
   			}
		}

		programDataDirectory = getProperty("directory.data", null);
		if (programDataDirectory != null && programDataDirectory.length() != 0) {
		   return programDataDirectory;
		}
		
      // For mac, the program data is kept in the Ordnett Pluss user directory
      if (getOperatingSystem() == OperatingSystem.MACOSX) {
         programDataDirectory = getOrdnettUserDirectory();
      } else {
         programDataDirectory = super.getProgramDataDir();
      }
		return programDataDirectory;
	}

   /**
    * Will initialize the config manager.
    */
	private void initialize() {
	   // The file is loaded into a defaults layer under an empty Properties. setProperty writes
	   // only to the top layer, so values set at runtime are lost when the environment changes and
	   // the file is reloaded.
	   if (ordnettProperties == null) {
	      System.out.println("Initializing config manager.");
	      Properties defaultProps = new Properties();
	      // Assigned before the file is read, so any getProperty call made during loading sees a
	      // non-null field and does not re-enter initialize.
	      ordnettProperties = defaultProps;
	      String programDir = getProgramDirectory();
	      try {
	         // We have defined two logic environments running one program instance:
	         //  TEST environment has an own properties file
	         //  PROD environment is the default environment
	         String propertiesFile;
	         switch (currentEnvironment) {
	            case TEST:
	               propertiesFile = "daldalio.test.properties";
	               break;
	            default:
	               propertiesFile = "daldalio.properties";
	               break;
	         }
	         // If the file cannot be read, the error is only printed and the properties stay
	         // empty. Every lookup then returns null, and callers get their defaults.
	         FileInputStream propertiesStream = new FileInputStream(programDir+File.separator+"properties"+File.separator+propertiesFile);
            defaultProps.load(propertiesStream);
            propertiesStream.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
	      ordnettProperties = new Properties(defaultProps);
	   }
	}

	/**
	 * Will clean up all resources allocated to the config manager (if any)
	 */
	private void uninitialize() {
	   ordnettProperties = null;
	}
	
	  /**
    * Read the property values based on key
    *
    * @param   key tha property name to read
    * @return  Return the value of the property key found in the property file
    */
	@Override
  public String getProperty(String key) {
     if (ordnettProperties == null) {
        initialize();
     }
     return ordnettProperties.getProperty(key);
  }

	  /**
	   * Will set a property in the loaded properties.
	   * 
	   * @param key
	   * @param value
	   */
	@Override
	  public void setProperty(String key, String value) {
     if (ordnettProperties == null) {
        initialize();
     }
	       ordnettProperties.setProperty(key, value);
	  }
	
	  /**
    * Read the property values based on key and also specify useful
    * default value. If property value (from config file) can't be found, default value
    * will be used
    *
    * @param   key the property name to read
    * @param   defaultValue a default value if property can't be found in configuration file
    * @return  return the value of the property key found in the property file or
    *          default value if property key can't be found
    */
    @Override
    public String getProperty(String key, String defaultValue) {
  		String property = getProperty(key);
    	if (property == null) {
          return defaultValue;
      } else {
      	return property;
      }
    }

  	/**
  	 * Will switch between different environment that we can have configuraiton for (test/prod)
  	 * @param environment We are setting
  	 */
	@Override
	public void setEnvironment(Environment environment) {
	   // Must reload the properties file associated with the given environment
	   uninitialize();
	   // Properties were dropped above, so the next getProperty or setProperty loads the file for
	   // this environment.
	   currentEnvironment = environment;
	}
	
   /**
    * @see daldalio.configuration.ConfigManager#getMaxSearchHits()
    */
   @Override
   public int getMaxSearchHits() {
      // Max number of hits, what is configured?
      String maxHitsString = getProperty("index.hits.max", "100");
  
          // make sure that it is a number
      Integer maxHits = null;
      try {
          // A value that is not an integer falls back to 100, the same as a missing key.
          maxHits = Integer.parseInt(maxHitsString);
      } catch(NumberFormatException ex) {
         Debug.warn(this, "Bad max hits number: " + maxHitsString);
          maxHits = 100;
          Debug.warn(this, "Using default number of hits: " + maxHits);
      }
      return maxHits;
   }

   /**
    * @see daldalio.configuration.ConfigManagerImpl#getProgramDataDir()
    */
   @Override
   public String getProgramDataDir() {
   	  // Resolved once and cached. The directory is created on the first call only.
   	  if (programDataDir == null) {    	           
   	      programDataDir = getProgramDataDirString();
          StatusChecker.createDirectoryIfNotExists(programDataDir);
      }
       return programDataDir;
   }

   /**
    * Path to where we keep Ordnet Pluss data in users home directory
    * is fetched from the following locations, in order:
    * - The ant.directory.user Java property
    * - The registry (windows only)
    * - The directory.user configuration in the properties file
    * - The following environment variables, in order:
    *    HOMEDRIVE+HOMEPATH
    *    HOME
    *    user.home Java property
    * @return the ordnettUserDirectory directory
    */
   @Override
   public String getOrdnettUserDirectory() {
          // Resolved once and cached. The directory is created on the first call; see
          // getOrdnettUserDirectoryString for the lookup order.
          if (ordnettUserDirectory == null) {    
        	  ordnettUserDirectory = getOrdnettUserDirectoryString();
              StatusChecker.createDirectoryIfNotExists(ordnettUserDirectory);
          }
          return ordnettUserDirectory;
   }

    @Override
    public String getAbsoluteIconFilename( String iconName ) {
        return getProgramDirectory() + File.separator + "images" + File.separator + iconName;
    }

   
}
