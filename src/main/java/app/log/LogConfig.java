/*
 * Configures log4j once per process and hands out loggers whose level comes from system
 * properties. Each getLogger call runs loadConfig, which loads configFile if it exists on disk. If
 * it does not exist and useDefault is set, loadConfig copies the classpath resource of that name
 * to disk and loads it, and on any error it falls back to log4j's basic console setup. The
 * configured flag, guarded by the class lock, stops later calls from reloading until reset clears
 * it. setConfigFile therefore only takes effect if called before the first getLogger or followed
 * by reset.
 */
package app.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LogConfig
{
    private static String configFile = "logconfig.properties";
    /**
     * Set after the first load attempt, even a failed one, so the body of loadConfig runs only
     * once until reset.
     */
    private static boolean configured = false;
    private static boolean useDefault = true;
    private static boolean usingDefault = false;

    public LogConfig()
    {
    }

    private static void loadConfig()
    {
        synchronized (LogConfig.class)
        {
            if (!configured)
            {
                File f = new File(configFile);
                if (f.exists())
                {
                   PropertyConfigurator.configure(configFile);
                }
                else
                {
                    usingDefault = true;
                    System.out.println("Use default log config");
                    //no exist,use inner file
                    configFile = "logconfig.properties";
					//copy inner file to local file and load it
					if (useDefault) {
						InputStream is =null;
						BufferedWriter writer = null;
						BufferedReader reader = null;

						try {
							is = LogConfig.class.getResourceAsStream(configFile);
							// Reading and writing as ISO-8859-1 keeps every byte value; only line
							// endings become the platform's own.
							reader = new BufferedReader(new InputStreamReader(is, "8859_1"));

							String aLine;
							FileOutputStream os = new FileOutputStream(configFile);
							writer = new BufferedWriter(new OutputStreamWriter(os,"8859_1"));
							while ((aLine = reader.readLine()) != null) {
								writer.write(aLine);
								writer.newLine();
							}
							// Closed before configure so the copied file is flushed to disk before
							// log4j reads it.
							writer.close();
							PropertyConfigurator.configure(configFile);
						} catch (Exception e) {
							e.printStackTrace();
							BasicConfigurator.configure();
						} finally {
							try {
								if (writer != null)
									writer.close();
								if (is != null)
									is.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						
					} else {
						BasicConfigurator.configure();
					}
                }
                // Set whether or not loading succeeded.
                configured = true;
            }
        }
    }
    
    /**
     * Clears the flag and reloads at once, re-reading the current configFile.
     */
    public static void reset(){
    	configured = false;
    	loadConfig();
    }

    public static Logger getLogger(Class clazz)
    {
        Logger log=Logger.getLogger(clazz);
        loadConfig();
        // When the debug property is set, the logger keeps the level from the config file.
        // Otherwise a defaultLogLevel of WARN, in any case, gives WARN, and any other value,
        // including the default, gives INFO.
        if(System.getProperty("birdssoftaproxy.debug",null)==null){
	        String defaultLevel=System.getProperty("defaultLogLevel","INFO");
	
	        
	        if(defaultLevel.equalsIgnoreCase("WARN")){
	            log.setLevel(Level.WARN);        
	        }else{
	            log.setLevel(Level.INFO);
	        }
        }
        return log;
    }
    /**
     * Same lookup, configuration and level rules as the Class overload, keyed by name.
     */
    public static Logger getLogger(String name)
    {
        Logger log=Logger.getLogger(name);
        loadConfig();
		
		if(System.getProperty("birdssoftaproxy.debug",null)==null){
	        String defaultLevel=System.getProperty("defaultLogLevel","INFO");
			
	        if(defaultLevel.equalsIgnoreCase("WARN")){
				
	            log.setLevel(Level.WARN);        
	        }else{
	            log.setLevel(Level.INFO);
	        }
		}
        return log;
    }

    public static boolean isConfigured()
    {
        // Returns false regardless of the configured flag.
        return false;
    }

    public static String getConfigFile()
    {
        return configFile;
    }

    public static void setConfigFile(String configFile)
    {
        LogConfig.configFile = configFile;
    }

    public static boolean isUseDefault()
    {
        return useDefault;
    }

    public static void setUseDefault(boolean useDefault)
    {
        LogConfig.useDefault = useDefault;
    }
}
