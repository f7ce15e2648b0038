/*
 * Loads resource configurations from .properties files and serves them by API version and
 * configuration name. initConfiguration reads files from a classpath directory, inside a jar or on
 * disk, and then from the rest folder under the server home. storeConfiguration files each one
 * under its version and name, so a later file with the same pair replaces an earlier one. Lookups
 * take the version from WebContextHolder for the current request, fall back to a default version,
 * and return null when nothing matches.
 */
package com.obtaren.msms.rest.common.configuration;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.rest.base.WebContextHolder;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.common.resources.Resource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class ConfigurationManager {

    private static final String REST_CONF_PATH = "/rest/";
    private static final String CONFIG_FILE_SUFFIX = ".properties";
    private static final String CONFIG_NAME_KW = "name";
    private static final String VERSION_KW = "version";
    /**
     * Version key used when neither a file nor a request names one.
     */
    private static final String EBAY_VERSION = "ebay";
    /**
     * Maps version to (configuration name to configuration); filled by initConfiguration and read
     * by the lookups.
     */
    private static Map<String, Map<String, ResourceConfiguration>> configurations = new HashMap<String, Map<String, ResourceConfiguration>>();
    private static final Logger log = Logger.getLogger(ConfigurationManager.class);
    /**
     * Read once when the class loads; any value other than 'true', ignoring case, gives false.
     */
    private static final boolean SERIALIZE_RAW_OBJECTS = Boolean.parseBoolean(MSMSConf.getConf().getProperty("serializeRawObjects", "false"));
    private static final FilenameFilter filenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(CONFIG_FILE_SUFFIX);
        }
    };
    private static final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");

    /**
     * Unlike the Class overload, this one does not replace an empty version with the default.
     */
    public static ResourceConfiguration getConfiguration(String className) {
        String version = WebContextHolder.getVersion();
        if (version == null) {
            version = EBAY_VERSION;
        }

        return getConfiguration(version, className);
    }

    public static <T extends Resource> ResourceConfiguration getConfiguration(Class<T> resourceClass) {
        String version = WebContextHolder.getVersion();
        String confName = null;

        if (version == null) {
            version = EBAY_VERSION;
        }

        if (version.length() == 0) {
            version = EBAY_VERSION;
        }

        ConfigurationName name = resourceClass.getAnnotation(ConfigurationName.class);
        // A ConfigurationName annotation overrides the class's simple name as the lookup key.
        confName = (name == null) ? resourceClass.getSimpleName() : name.value();

        return getConfiguration(version, confName);
    }

    private static ResourceConfiguration getConfiguration(String version, String name) {
        Map<String, ResourceConfiguration> configuration = configurations.get(version);
        if (configuration == null) {
            return null;
        }

        return configuration.get(name);
    }

    public static boolean serializeRawObjects() {
        return SERIALIZE_RAW_OBJECTS;
    }

    public static void initConfiguration(String configResourcePath) throws Exception {
        URL rootResourceUrl;

        try {
            ClassLoader classLoader = ConfigurationManager.class.getClassLoader();
            rootResourceUrl = classLoader.getResource(configResourcePath);
            log.info("Loading configuration from " + rootResourceUrl);

            String[] resources = null;
            String[] jarAndPath = null;

            // Example: a jar URL path such as 'file:/opt/app.jar!/rest/' splits at ':' and then at
            // '!' to give '/opt/app.jar'. On Windows the drive letter adds another colon, so index
            // 2 is taken.
            if ("jar".equals(rootResourceUrl.getProtocol())) {
                if (isWindows) {
                    log.info("OS is Windows");
                    jarAndPath = rootResourceUrl.getPath().split(":")[2].split("!");
                }
                else {
                    log.info("OS is Linux");
                    jarAndPath = rootResourceUrl.getPath().split(":")[1].split("!");
                }
                log.info("Loading configuration from " + rootResourceUrl);
                resources = getConfigurationFilesFromJar(jarAndPath[0], configResourcePath);

            }
            else {
                resources = new File(rootResourceUrl.toURI()).list(filenameFilter);
            }

            for (String resource : resources) {
                log.info("Loading configuration for " + resource);
                // Classpath files are opened by resource path, for example
                // '/rest/users.properties' for configResourcePath 'rest/'.
                ResourceConfiguration resourceConfig = new ResourceConfiguration("/" + configResourcePath + resource);
                storeConfiguration(resourceConfig, resource);
            }

            String confPath = null;
            String msmsHome = MSMSConf.getMsmsServerHome();

            if (msmsHome != null) {
                confPath = msmsHome + REST_CONF_PATH;
            }
            else {
                confPath = ".\\";
            }

            log.info("Check for configuration files in " + confPath);
            // These files are stored after the classpath ones, so one with the same version and
            // name replaces the packaged configuration.
            resources = new File(confPath).list(filenameFilter);

            if (resources != null) { // the configuration directory may not exist
                for (String resource : resources) {
                    log.info("Loading configuration for " + resource + " from " + confPath);
                    ResourceConfiguration resourceConfig = new ResourceConfiguration(new File(confPath + resource));
                    storeConfiguration(resourceConfig, resource);
                }
            }

        } catch (Exception e) {
            log.error("Failed to init configuration", e);
            throw e;
        }
    }

    private static void storeConfiguration(ResourceConfiguration resourceConfig, String resource) {
        String version = resourceConfig.getGenericProperty(VERSION_KW);
        if (version == null) {
            version = EBAY_VERSION;
        }
        String name = resourceConfig.getGenericProperty(CONFIG_NAME_KW);
        if (name == null) {
            // Example: 'users.properties' with no name property is stored as 'users'.
            name = resource.split("\\.")[0];
        }

        Map<String, ResourceConfiguration> configuration = configurations.get(version);

        if (configuration == null) {
            configuration = new HashMap<String, ResourceConfiguration>();
            configurations.put(version, configuration);
        }

        configuration.put(name, resourceConfig);
    }

    /**
     * Lists jar entries under path that end in .properties, relative to path:
     * 'rest/users.properties' with path 'rest/' gives 'users.properties', and deeper entries keep
     * their subfolder. An IOException yields null.
     */
    private static String[] getConfigurationFilesFromJar(String jarFileName, String path) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile (jarFileName);
            List<JarEntry> jarEntries = Collections.list (jarFile.entries());
            List<String> resources = new ArrayList<String>(20);

            for (JarEntry entry : jarEntries) {
                if (entry.getName().startsWith(path) && entry.getName().endsWith(CONFIG_FILE_SUFFIX)) {
                    String resourceConfigFile = entry.getName().substring(path.length());
                    log.info("JAR: Adding " + resourceConfigFile + " to the resource list");
                    resources.add(resourceConfigFile);
                }
            }

            String[] result = new String[resources.size()];
            return resources.toArray(result);
        } catch (IOException e) {
            log.error("Failed to get configuration files from jar " + jarFileName, e);
            return null;
        } finally {
            try {
                // Any error from closing the jar is ignored.
                jarFile.close();
            } catch (Exception e) {
            }
        }
    }

}
