package com.raltero.uhomecp.rocketMQ;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 业务消息监听器，由 RocketMQUtils 的消费者调用
 */
public interface RocketMqMessageListener {

    /**
     * @return true 消费成功；false 稍后重新投递
     */
    boolean onMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext);
}
