/*
 * Reads the consumer-core pom.xml packaged on the classpath and returns its version or artifactId,
 * falling back to fixed defaults when that fails. Each call opens and parses the resource anew.
 * The two methods share only the logger.
 */
package com.taobao.drc.clusterclient.util;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestUtils {
    private final static Logger logger = LoggerFactory.getLogger(ManifestUtils.class);

    public static String getVersion(Class clazz) throws IOException {
        MavenXpp3Reader reader = new MavenXpp3Reader();
        // On any failure the built-in default is returned instead of throwing. This includes an
        // absent resource, where the null stream makes InputStreamReader throw
        // NullPointerException.
        String pom_file = "/META-INF/maven/com.aliyun.dts/consumer-core/pom.xml";
        // The leading slash makes the path absolute, so it is looked up from the classpath root.
        // try-with-resources closes the reader on every exit.
        try (InputStreamReader in = new InputStreamReader(ManifestUtils.class.getResourceAsStream(pom_file))) {
            Model model = reader.read(in);
            // Returns the version as written in this pom, without parent inheritance or property
            // interpolation.
            return model.getVersion();
        } catch (XmlPullParserException e) {
            // Both placeholders consume the arguments, so the exception appears in the message as
            // text, not as a stack trace.
            logger.debug("pom_file:[{}],erro:[{}]", pom_file, e);
            return "4.8.2.12.2";
        } catch (Exception e) {
            logger.debug("pom_file:[{}],erro:[{}]", pom_file, e);
        }
        // Reached after the generic catch.
        return "4.8.2.12.2";
    }

    public static String getArtifactId(Class clazz) throws IOException {
        MavenXpp3Reader reader = new MavenXpp3Reader();
        // Same lookup as getVersion; any failure falls back to "consumer-core".
        String pom_file = "/META-INF/maven/com.aliyun.dts/consumer-core/pom.xml";
        try (InputStreamReader in = new InputStreamReader(ManifestUtils.class.getResourceAsStream(pom_file))) {
            Model model = reader.read(in);
            // Same raw-model rule as getVersion.
            return model.getArtifactId();
        } catch (XmlPullParserException e) {
            logger.debug("pom_file:[{}],erro:[{}]", pom_file, e);
            return "consumer-core";
        } catch (Exception e) {
            logger.debug("pom_file:[{}],erro:[{}]", pom_file, e);
        }
        return "consumer-core";
    }
}
