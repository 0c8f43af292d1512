/*
 * Converts between JSON text and objects through one shared ObjectMapper. Read and write failures
 * are logged as warnings and turned into a null result, so callers must check for null instead of
 * catching an exception.
 */
package com.raltero.uhomecp.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 与对象互转；无法转换时返回 null
 */
public class JacksonUtil {

    private static final Logger logger = LoggerFactory.getLogger(JacksonUtil.class);

    /**
     * Built once and reused by every call. ObjectMapper is thread-safe once configured, and
     * nothing here changes its configuration after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T jacksonToObject(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            logger.warn("JSON parse failed: {}", e.getMessage());
            return null;
        }
    }

    public static String objectToJackson(Object obj) {
        return write(MAPPER.writer(), obj);
    }

    /**
     * 带缩进的 JSON
     */
    public static String objectToFormateJackson(Object obj) {
        return write(MAPPER.writerWithDefaultPrettyPrinter(), obj);
    }

    /**
     * Shared by the compact writer and the pretty writer so both handle failures the same way.
     * Only IOException is caught, which covers Jackson's processing errors.
     */
    private static String write(ObjectWriter writer, Object obj) {
        try {
            return writer.writeValueAsString(obj);
        } catch (IOException e) {
            logger.warn("JSON write failed: {}", e.getMessage());
            return null;
        }
    }
}
