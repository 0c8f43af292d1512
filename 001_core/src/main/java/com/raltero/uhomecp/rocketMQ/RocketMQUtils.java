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

    private final DefaultMQPushConsumer consumer;

    /**
     * The tag gets "_" plus rocketmq.platform when that is set, as RocketMQExtUtils does when it
     * sends.
     */
    public RocketMQUtils(String group, String topic, String tag, RocketMqMessageListener listener) throws MQClientException {
        String platform = UhomePropUtils.getProperty("rocketmq.platform");
        consumer = new DefaultMQPushConsumer(group);
        consumer.setNamesrvAddr(UhomePropUtils.getProperty("rocketmq.namesrvAddr"));
        consumer.subscribe(topic, StringUtils.isNotBlank(platform) ? tag + "_" + platform : tag);
        consumer.registerMessageListener((MessageListenerConcurrently) (list, context) -> listener.onMessage(list, context)
                ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER);
    }

    public void start() throws MQClientException {
        consumer.start();
    }

    public void shutdown() {
        consumer.shutdown();
    }
}
