/*
 * Loads uhome.properties from the classpath once, as UTF-8, and answers key lookups from that
 * snapshot, so later changes to the file are not seen.
 */
package com.raltero.uhomecp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取 classpath 下 uhome.properties 中的配置
 */
public class UhomePropUtils {

    private static final Properties PROPERTIES = new Properties();

    static {
        // An IOException here aborts class initialization, after which every use of the class
        // fails.
        try (InputStream in = UhomePropUtils.class.getResourceAsStream("/uhome.properties")) {
            PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * Returns defaultValue only when the key is absent, not when it is set to an empty value.
     */
    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
