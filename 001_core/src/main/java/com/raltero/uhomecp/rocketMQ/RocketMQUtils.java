/*
 * Wraps a RocketMQ push consumer for one group, topic and tag. The constructor configures and
 * subscribes it, start begins delivery, and shutdown stops it, so start must follow construction
 * before any message arrives. The name server address and the platform suffix come from
 * uhome.properties; the suffix is read once, when the class loads.
 */
package com.raltero.uhomecp.rocketMQ;

import com.raltero.uhomecp.utils.UhomePropUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;

/**
 * @描述 RocketMQ 消息消费：按 group 订阅 topic 与 tag，把消息交给 RocketMqMessageListener
 */
public class RocketMQUtils {

    private static final String PLATFORM = UhomePropUtils.getProperty("rocketmq.platform");

    private final DefaultMQPushConsumer consumer;

    public RocketMQUtils(String group, String topic, String tag, RocketMqMessageListener listener) throws MQClientException {
        consumer = new DefaultMQPushConsumer(group);
        consumer.setNamesrvAddr(UhomePropUtils.getProperty("rocketmq.namesrvAddr"));
        // Subscribes with the suffixed tag, so this consumer only sees messages sent with the same
        // platform suffix.
        consumer.subscribe(topic, platformTag(tag));
        // Turns the listener's boolean into a consume status: true acknowledges the batch, and
        // false asks the broker to deliver it again later.
        consumer.registerMessageListener((MessageListenerConcurrently) (list, context) -> listener.onMessage(list, context)
                ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER);
    }

    /**
     * The tag with "_" plus rocketmq.platform when that is set; RocketMQExtUtils sends with it and
     * the consumer subscribes to it.
     */
    public static String platformTag(String tag) {
        // With platform "dev", tag "IMG" becomes "IMG_dev". A blank or missing platform leaves the
        // tag unchanged.
        return StringUtils.isNotBlank(PLATFORM) ? tag + "_" + PLATFORM : tag;
    }

    public void start() throws MQClientException {
        consumer.start();
    }

    public void shutdown() {
        consumer.shutdown();
    }
}
