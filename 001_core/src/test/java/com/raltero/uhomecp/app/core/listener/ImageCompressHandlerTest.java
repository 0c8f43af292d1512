/*
 * Checks the compression pipeline end to end. saveImage stores a 4000x3000 JPEG and its thumbnail
 * copy, and the consumer running in the Spring context later shrinks both files in place. A second
 * test calls the handler directly to see which batches it acknowledges.
 */
package com.raltero.uhomecp.app.core.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltero.uhomecp.app.core.dto.ImageAttr;
import com.raltero.uhomecp.app.core.dto.UploadedFile;
import com.raltero.uhomecp.app.core.utils.ImageUtilsV2;
import com.raltero.uhomecp.app.core.utils.ImageUtilsV2Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The context of applicationContext.xml runs the consumer; the broker is the one of services/start.sh.
 */
@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class ImageCompressHandlerTest {

    @Test
    void savedImageIsCompressedByTheConsumer() throws Exception {
        byte[] large = ImageUtilsV2Test.drawImage(4000, 3000, "jpg");
        UploadedFile uploaded = ImageUtilsV2.saveImage(new MockMultipartFile("file", "large.jpg", null, large), null);
        File source = new File(ImageUtilsV2.UPLOAD_ROOT + uploaded.getUrl());
        File thumbnail = new File(ImageUtilsV2.UPLOAD_ROOT + ImageUtilsV2.SMALL_CATEGORY + uploaded.getUrl());
        // Right after saveImage returns, the thumbnail file still holds the full-size image, so
        // the resizing happens later and off the caller's thread.
        assertEquals("4000x3000", size(thumbnail));
        // Polls every 500 ms for up to 60 seconds until the source is 3080x2310 and the thumbnail
        // is 300x225. The assertions below then report whichever state was reached.
        long deadline = System.currentTimeMillis() + 60000;
        while (!("3080x2310".equals(size(source)) && "300x225".equals(size(thumbnail))) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals("3080x2310", size(source));
        assertEquals("300x225", size(thumbnail));
    }

    /**
     * Returns "WxH" for the stored image, or the exception text when it cannot be read. A file
     * caught mid-write therefore fails the comparison and polling continues, instead of the test
     * throwing.
     */
    private static String size(File image) {
        try (InputStream in = new FileInputStream(image)) {
            ImageAttr imageAttr = ImageUtilsV2.getImageWidthHeight(in);
            return imageAttr.getSrcWidth() + "x" + imageAttr.getSrcHeight();
        } catch (Exception e) {
            // still being written
            return e.toString();
        }
    }

    @Test
    void bodyThatIsNotJsonIsAcknowledgedAndAnEmptyBatchIsNot() {
        MessageExt message = new MessageExt();
        message.setBody("not json".getBytes());
        // A body that is not JSON returns true, so the broker does not deliver it again, while an
        // empty batch returns false.
        assertTrue(new ImageCompressHandler().onMessage(Collections.singletonList(message), null));
        assertFalse(new ImageCompressHandler().onMessage(Collections.<MessageExt>emptyList(), null));
    }
}
