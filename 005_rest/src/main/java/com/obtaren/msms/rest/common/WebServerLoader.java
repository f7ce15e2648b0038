/*
 * Builds and runs an embedded Tomcat server that serves over HTTPS. The constructor stores the
 * management services in MsmsConnector and loads the keystore to pick a key alias. It then
 * configures the TLS connector and mounts the web start application, plus the Jersey servlet and
 * its resource configurations when the REST API is enabled. start launches Tomcat on its own
 * thread, and waitUntilServerStarted blocks on a latch that this thread releases on success or
 * failure, with isStarted telling which.
 */
package com.obtaren.msms.rest.common;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Pair;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.IntrospectionUtils;

public class WebServerLoader
{
    private final Tomcat tomcat = new Tomcat();
    final CountDownLatch serverStarted = new CountDownLatch(1);

    /**
     * Volatile because it is written by the startup thread and read from other threads.
     */
    private volatile boolean isStarted = false;
    /**
     * Read from the webServerPort property, defaulting to 8443; being static, a setPort call
     * changes it for every instance.
     */
    private static int webServerPort = Integer.parseInt(MSMSConf.getConf().getProperty("webServerPort", "8443"));
    private static final Logger log = Logger.getLogger(WebServerLoader.class);
    private static final Logger tomcatLog = Logger.getLogger("org.apache.catalina");
    private static final java.util.logging.Logger jersey = java.util.logging.Logger.getLogger("com.sun.jersey");

    private static final boolean REST_API_ENABLED = Boolean.parseBoolean(MSMSConf.getConf().getProperty("enableRestAPI", "true"));
    private static final boolean WEB_START_ENABLED = true;
    private static final String WEB_START_ROOT = "/webstart";

    private void configureLoggerForJersey() {

        // Maps the Catalina logger's log4j level onto Jersey's JDK logger; any level not listed,
        // including null when that logger has no level of its own, leaves Jersey at OFF.
        Level log4jLevel = tomcatLog.getLevel();
        java.util.logging.Level jdkLevel = java.util.logging.Level.OFF;
        if (log4jLevel == org.apache.log4j.Level.ALL) {
            jdkLevel = java.util.logging.Level.ALL;
        } else if (log4jLevel == org.apache.log4j.Level.INFO) {
            jdkLevel = java.util.logging.Level.INFO;
        } else if (log4jLevel == org.apache.log4j.Level.WARN) {
            jdkLevel = java.util.logging.Level.WARNING;
        } else if (log4jLevel == org.apache.log4j.Level.ERROR) {
            jdkLevel = java.util.logging.Level.SEVERE;
        } else if (log4jLevel == org.apache.log4j.Level.DEBUG) {
            jdkLevel = java.util.logging.Level.FINEST;
        }

        jersey.setLevel(jdkLevel);
        // Keeps Jersey records away from the JDK root handlers, so they appear only through the
        // handler added below.
        jersey.setUseParentHandlers(false);
        jersey.addHandler(new Handler() {

                @Override
                public void publish(LogRecord record) {
                    // Forwards each record to the Catalina log4j logger at the matching level;
                    // CONFIG and other unlisted levels are dropped.
                    if (record.getLevel() == java.util.logging.Level.INFO) {
                        tomcatLog.info(record.getMessage());
                    } else if (record.getLevel() == java.util.logging.Level.WARNING) {
                        tomcatLog.warn(record.getMessage());
                    } else if (record.getLevel() == java.util.logging.Level.SEVERE){
                        tomcatLog.error(record.getMessage());
                    } else if (record.getLevel() == java.util.logging.Level.FINE
                            || record.getLevel() == java.util.logging.Level.FINER
                            || record.getLevel() == java.util.logging.Level.FINEST) {
                        tomcatLog.debug(record.getMessage());
                    }
                }

                @Override
                public void flush() {}

                @Override
                public void close() {}
        });
    }

    public WebServerLoader(ISystemsManagementAuth sysManager, IMsmsAdministrationAuth adminManager) throws Exception {
        log.info("Going to initialize Tomcat server...");

        // Done first so the services are in place before any resource can be served.
        MsmsConnector.init(sysManager, adminManager);
        String keyAlias = null;
        Pair<String, String> keystoreParams = null;

        try {
            log.info("Initialazing keystore...");
            keystoreParams = MsAdminAuthentication.getKeystoreAndPassword();
            KeyStore keystore = KeyStore.getInstance("JKS");
            keystore.load(new FileInputStream(keystoreParams.left), keystoreParams.right.toCharArray());
            log.info("Keystore loaded for params: " + keystoreParams.left);
            // Uses the first alias the keystore lists; an empty keystore makes nextElement throw,
            // which is logged and rethrown below.
            keyAlias = keystore.aliases().nextElement();
            log.info("Keystore initialized, using keyAlias: " + keyAlias);
        } catch (Exception e) {
            log.error("Failed to initialize keystore", e);
            throw e;
        }

        Connector sslConnector = new Connector("HTTP/1.1");
        sslConnector.setScheme("https");
        sslConnector.setSecure(true);
        sslConnector.setPort(webServerPort);

        IntrospectionUtils.setProperty(sslConnector, "SSLEnabled", "true");
        IntrospectionUtils.setProperty(sslConnector, "sslProtocol", "TLS");
        IntrospectionUtils.setProperty(sslConnector, "clientAuth", "false");
        // the file loaded above; Tomcat would take a relative path from catalina.base
        IntrospectionUtils.setProperty(sslConnector, "keystoreFile", new File(keystoreParams.left).getAbsolutePath());
        IntrospectionUtils.setProperty(sslConnector, "keystorePass", keystoreParams.right);
        IntrospectionUtils.setProperty(sslConnector, "keyAlias", keyAlias);

        final String enabledProtocols = "TLSv1,TLSv1.1,TLSv1.2";
        IntrospectionUtils.setProperty(sslConnector, "sslEnabledProtocols", enabledProtocols);

        Service tomcatService = tomcat.getService();
        tomcatService.addConnector(sslConnector);
        // Makes the HTTPS connector the one returned by getConnector, which setPort relies on.
        tomcat.setConnector(sslConnector);

        if (REST_API_ENABLED){
            configureLoggerForJersey();
        }

        String catalinaBase = System.getProperty("catalina.base");
        log.info("catalina base dir: " + catalinaBase);

        if (WEB_START_ENABLED) {
            try {
                // The trailing separator lets directory names be appended directly to the app
                // base.
                tomcat.getHost().setAppBase(catalinaBase + File.separator);
                // an installation without the web start application serves an empty one
                new File(tomcat.getHost().getAppBase() + "StorageMngWeb").mkdirs();

                // add web start app to /webstart root
                tomcat.addWebapp(WEB_START_ROOT, tomcat.getHost().getAppBase() + "StorageMngWeb");
            } catch (ServletException se) {
                log.error("Failed to initialize web start servlet: ", se);
                throw se;
            }
        }

        if (REST_API_ENABLED) {
            // add jersey servlet to root with rest urls
            Context ctx = tomcat.addContext("/", catalinaBase);

            Wrapper wrapper = Tomcat.addServlet(ctx, "jersey", "com.sun.jersey.spi.container.servlet.ServletContainer");
            // Jersey scans these packages for resources and providers and passes each request
            // through the listed filter.
            wrapper.addInitParameter("com.sun.jersey.config.property.packages", "com.obtaren.msms.rest; com.obtaren.msms.rest.providers");
            wrapper.addInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters", "com.obtaren.msms.rest.MediaTypeFilter");

            ctx.addServletMapping("/*", "jersey");

            // load the REST resource configurations
            ConfigurationManager.initConfiguration("com/obtaren/msms/rest/resources/ebay/");
            ConfigurationManager.initConfiguration("com/obtaren/msms/rest/resources/v1/");
            ConfigurationManager.initConfiguration("com/obtaren/msms/rest/resources/v2/");
        }

        log.info(String.format("Tomcat initialized with HTTPS connector - [keystoreFile=%s, keyAlias=%s]",
                keystoreParams.left, keyAlias));
    }

    public void start() {
        // Tomcat runs on a separate thread because the server's await blocks until shutdown, so
        // start returns at once.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    tomcat.start();
                    isStarted = true;
                    serverStarted.countDown();
                    tomcat.getServer().await();
                } catch (LifecycleException e) {
                    // Releasing the latch on failure as well keeps waitUntilServerStarted from
                    // hanging, and isStarted stays false to report the failure.
                    serverStarted.countDown();
                    log.error("Failed to start Tomcat server", e);
                }
            }
        }).start();
    }

    /**
     * Updates both the shared static port and the default connector chosen in the constructor.
     */
    public void setPort(int port) {
        webServerPort = port;
        tomcat.getConnector().setPort(port);
    }

    public void waitUntilServerStarted() throws InterruptedException{
        serverStarted.await();
    }

    public void stop() throws LifecycleException{
        // Cleared before stopping, so isStarted reports false as soon as shutdown begins.
        isStarted = false;
        tomcat.stop();
    }

    public boolean isStarted() {
        return isStarted;
    }
}
