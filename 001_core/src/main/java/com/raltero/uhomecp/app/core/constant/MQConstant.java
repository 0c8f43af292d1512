/*
 * Names the RocketMQ topic, tag and group used for image compression. Only the topic is
 * configurable: it is read once at class load and falls back to its default name when the property
 * is blank.
 */
package com.raltero.uhomecp.app.core.constant;

import com.raltero.uhomecp.utils.UhomePropUtils;

import org.apache.commons.lang3.StringUtils;

public class MQConstant {
    public static final String IMAGE_COMPRESS_TOPIC = StringUtils.defaultIfBlank(UhomePropUtils.getProperty("rocketmq.compress.image.topic"), "COMPRESS_IMAGE_TOPIC");
    public static final String IMAGE_COMPRESS_TAG = "COMPRESS_IMAGE_TAG";
    public static final String IMAGE_COMPRESS_GROUP = "COMPRESS_IMAGE_GROUP";
}
