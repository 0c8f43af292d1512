package com.raltero.uhomecp.app.core.utils;

import com.raltero.uhomecp.app.core.constant.MQDelayLevelE;
import com.raltero.uhomecp.rocketMQ.RocketMQUtils;
import com.raltero.uhomecp.utils.UhomePropUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述 RocketMQ 消息发送
 */
public class RocketMQExtUtils {
    
    private static String namesrvAddr;

    private static String producerGroup;
    private static volatile DefaultMQProducer producer;

    public static Logger LOGGER = LoggerFactory.getLogger(RocketMQUtils.class);

    static {
        // Set in the static block so it is in place before init() builds the first producer.
        System.setProperty("rocketmq.client.logRoot", "/log/rocketmq");
        namesrvAddr = UhomePropUtils.getProperty("rocketmq.namesrvAddr");
        producerGroup = UhomePropUtils.getProperty("rocketmq.producer.group");
    }


    /**
     * @描述 初始化生产者
     * @参数 []
     * @返回值 DefaultMQProducer
     */
    private static DefaultMQProducer init() {
        // Double-checked locking. The field is volatile and set only after start(), so other
        // threads never see a half-built producer.
        if (null == producer) {
            synchronized (RocketMQExtUtils.class) {
                if (null == producer) {
                    DefaultMQProducer mqProducer = new DefaultMQProducer(producerGroup);
                    mqProducer.setNamesrvAddr(namesrvAddr);
                    mqProducer.setVipChannelEnabled(false);
                    // A failed synchronous send is retried up to 3 more times.
                    mqProducer.setRetryTimesWhenSendFailed(3);
                    try {
                        mqProducer.start();
                        // Set only once started, so no thread sends on an unstarted producer.
                        producer = mqProducer;
                    } catch (Exception e) {
                        // A failed start is only logged. The field stays null, so the next send
                        // tries again and this one fails inside call().
                        LOGGER.error("MQ producer error:", e);
                    }
                }
            }
        }
        return producer;
    }


    /**
     * @return org.apache.rocketmq.client.producer.SendResult
     * @描述 发送消息
     * @参数 [topic, tag, content, keys]
     */
    public static SendResult send(String topic, String tag, String content, String keys) throws Exception {
        producer = init();
        return call(topic, tag, content, keys, null);
    }

    /**
     * @return org.apache.rocketmq.client.producer.SendResult
     * @描述 发送消息带延迟级别
     * @参数 [topic, tag, content, keys, delayLevelE]
     */
    public static SendResult delaySend(String topic, String tag, String content, String keys, MQDelayLevelE delayLevelE) throws Exception {
        producer = init();
        // delayLevelE must be non-null. Its value is a broker delay level index, not a time span.
        return call(topic, tag, content, keys, delayLevelE.getLevel());
    }


    /**
     * @描述 调用接口
     * @参数 [topic, tag, messageBody, keys, delayLevel]
     * @返回值 org.apache.rocketmq.client.producer.SendResult
     */
    private static SendResult call(String topic, String tag, String messageBody, String keys, Integer delayLevel) throws Exception{
        SendResult sendResult = null;
        Message msg = new Message();
        try{
            msg.setTopic(topic);
            msg.setTags(RocketMQUtils.platformTag(tag));
            if(StringUtils.isNotBlank(keys)){
                msg.setKeys(keys);
            }

            // A null or non-positive level means immediate delivery.
            if(delayLevel != null && delayLevel>0){
                msg.setDelayTimeLevel(delayLevel);
            }

            // messageBody must be non-null. A null body fails here and is thrown like any other
            // send error.
            msg.setBody(messageBody.getBytes("UTF-8"));
            sendResult = producer.send(msg);

            LOGGER.info("=========>>MQ\u53d1\u9001({})\u6d88\u606f\u5b8c\u6210\uff0csendStatus:{}, msgId:{}", topic, sendResult.getSendStatus(), sendResult.getMsgId());
        }catch (Exception e){
            LOGGER.error("=========>>MQ\u53d1\u9001({})\u6d88\u606f\u5f02\u5e38", topic, e);
            throw e;
        }
        return sendResult;
    }
}
