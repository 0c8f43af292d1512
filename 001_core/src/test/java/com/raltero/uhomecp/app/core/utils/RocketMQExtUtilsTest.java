/*
 * Sends one immediate and one delayed message with RocketMQExtUtils. It then fetches each stored
 * message by its offset message id to check the tag, the keys and the delay level the broker
 * recorded.
 */
package com.raltero.uhomecp.app.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltero.uhomecp.app.core.constant.MQConstant;
import com.raltero.uhomecp.app.core.constant.MQDelayLevelE;
import com.raltero.uhomecp.utils.UhomePropUtils;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;

/**
 * Sends to the broker of services/start.sh and reads the stored messages back.
 */
class RocketMQExtUtilsTest {

    @Test
    void sendAndDelaySendReachTheBrokerWithTagSuffixKeysAndDelay() throws Exception {
        SendResult sent = RocketMQExtUtils.send(MQConstant.IMAGE_COMPRESS_TOPIC, "TEST", "now", "key-now");
        SendResult delayed = RocketMQExtUtils.delaySend(MQConstant.IMAGE_COMPRESS_TOPIC, "TEST", "later", "key-later", MQDelayLevelE.LEVEL_5S);
        assertEquals(SendStatus.SEND_OK, sent.getSendStatus());
        assertEquals(SendStatus.SEND_OK, delayed.getSendStatus());

        // A separate producer is started only to call viewMessage. It is shut down in finally even
        // when an assertion fails.
        DefaultMQProducer viewer = new DefaultMQProducer("UHOMECP_TEST_VIEWER");
        viewer.setNamesrvAddr(UhomePropUtils.getProperty("rocketmq.namesrvAddr"));
        viewer.start();
        try {
            MessageExt now = viewer.viewMessage(sent.getOffsetMsgId());
            // The stored tag carries the same "_" plus rocketmq.platform suffix that
            // RocketMQUtils.platformTag builds, and this assertion expects that property to be
            // set.
            assertEquals("TEST_" + UhomePropUtils.getProperty("rocketmq.platform"), now.getTags());
            assertEquals("key-now", now.getKeys());
            // Level 0 means the plain send was not delayed, while the delayed send carries the
            // level of LEVEL_5S.
            assertEquals(0, now.getDelayTimeLevel());
            assertEquals(MQDelayLevelE.LEVEL_5S.getLevel().intValue(), viewer.viewMessage(delayed.getOffsetMsgId()).getDelayTimeLevel());
        } finally {
            viewer.shutdown();
        }
    }

    @Test
    void aFailedSendReachesTheCaller() {
        // An empty topic makes send throw MQClientException instead of returning a failed
        // SendResult.
        assertThrows(MQClientException.class, () -> RocketMQExtUtils.send("", "TEST", "now", "key-now"));
    }
}
