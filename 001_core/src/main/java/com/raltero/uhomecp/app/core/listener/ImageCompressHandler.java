/*
 * Consumes one image-compression message by decoding its body as UTF-8 JSON into an ImageAttr and
 * passing that to ImageUtilsV2.compressImage. Returning true acknowledges the message, and any
 * exception makes it return false.
 */
package com.raltero.uhomecp.app.core.listener;

import com.raltero.uhomecp.app.core.dto.ImageAttr;
import com.raltero.uhomecp.app.core.utils.ImageUtilsV2;
import com.raltero.uhomecp.rocketMQ.RocketMqMessageListener;
import com.raltero.uhomecp.utils.JacksonUtil;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCompressHandler implements RocketMqMessageListener {

    private static final Logger logger = LoggerFactory.getLogger(ImageCompressHandler.class);

    @Override
    public boolean onMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        try {
            // Only the first message in the batch is read, and any others in the list are ignored.
            // An empty list throws here, and the catch turns that into false.
            logger.debug("【上传图片压缩监听器】消息id：{}", list.get(0).getMsgId());
            String body = new String(list.get(0).getBody(), "UTF-8");

            logger.debug("【上传图片压缩监听器】开始处理业务，本次请求的文件路径：{}", body);
            ImageAttr imageAttr = JacksonUtil.jacksonToObject(body, ImageAttr.class);
            // A body that parses to null is still acknowledged with true, so it is never retried.
            if (imageAttr == null) {
                logger.warn("【上传图片压缩监听器】MQ消息体解析失败");
                // 恶意的处理失败数据，最终还是采取丢弃，防止队列重复消费
                return true;
            }
            ImageUtilsV2.compressImage(imageAttr);
            logger.debug("【上传图片压缩监听器】消息处理成功");
            // 消息已被消费并且业务处理成功
            return true;
        } catch (Exception e) {
            // Any failure, whether in decoding, parsing or compression, ends up here.
            logger.error("【上传图片压缩监听器】消息处理异常 ：丢弃消息", e);
            // 消息消费异常
            return false;
        }
    }
}
