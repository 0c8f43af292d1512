/*
 * Tests saveImage, the resize calculations and uploadFileByFile on real files under UPLOAD_ROOT.
 * Uploads are built in memory: drawImage renders actual image bytes so format and size can be read
 * from content, oversized reports a size without holding the bytes, and movedOnTransfer allows a
 * single transferTo. Each test checks the returned UploadedFile and, where something is stored,
 * the files at UPLOAD_ROOT plus its url.
 */
package com.raltero.uhomecp.app.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltero.uhomecp.app.core.dto.ImageAttr;
import com.raltero.uhomecp.app.core.dto.UploadedFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

/**
 * Image and file upload into the folders of uhome.properties; saveImage's compress message goes to the running broker.
 */
public class ImageUtilsV2Test {

    /**
     * Today's date folder in the form /yyyy/MM/dd/, taken once when the class loads; every dated
     * url is expected to contain it.
     */
    private static final String DATE = "/" + ImageUtilsV2.getCurrentDateByFormat("yyyy/MM/dd") + "/";

    /**
     * Draws an orange filled oval on a width-by-height RGB canvas and encodes it with ImageIO in
     * the given format, such as "png" or "jpg".
     */
    public static byte[] drawImage(int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillOval(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static MockMultipartFile upload(String name, byte[] content) {
        return new MockMultipartFile("file", name, null, content);
    }

    /**
     * Holds one byte but reports the given size, so size limits can be tested without allocating
     * that much memory.
     */
    private static MockMultipartFile oversized(String name, long size) {
        return new MockMultipartFile("file", name, null, new byte[] {1}) {
            @Override
            public long getSize() {
                return size;
            }
        };
    }

    /** Can be transferred once, as a servlet container's upload that is moved out of its temporary file. */
    private static MockMultipartFile movedOnTransfer(String name, byte[] content) {
        return new MockMultipartFile("file", name, null, content) {
            // Set by the first transferTo, after which a second call throws. The test using it
            // thus proves saveImage writes both the source and the thumbnail with at most one
            // transfer.
            private boolean moved;

            @Override
            public void transferTo(File dest) throws IOException {
                if (moved) {
                    throw new IllegalStateException("already moved");
                }
                moved = true;
                super.transferTo(dest);
            }
        };
    }

    @Test
    void saveImageStoresTheSourceAndItsThumbnail() throws IOException {
        UploadedFile uploaded = ImageUtilsV2.saveImage(movedOnTransfer("photo.png", drawImage(200, 100, "png")), null);
        assertNull(uploaded.getError());
        // A 200x100 image is saved under a name ending with its width and height, "_200_100.png".
        assertTrue(uploaded.getName().endsWith("_200_100.png"), uploaded.getName());
        // The url is the picture folder, then the date folder, then a numeric folder of one to
        // four digits, then the saved name.
        assertTrue(uploaded.getUrl().matches(ImageUtilsV2.UPLOAD_PICTURE + DATE + "\\d{1,4}/" + uploaded.getName()), uploaded.getUrl());
        assertTrue(new File(ImageUtilsV2.UPLOAD_ROOT + uploaded.getUrl()).isFile());
        // The thumbnail keeps the same relative url, placed under the SMALL_CATEGORY prefix.
        assertTrue(new File(ImageUtilsV2.UPLOAD_ROOT + ImageUtilsV2.SMALL_CATEGORY + uploaded.getUrl()).isFile());
    }

    @Test
    void saveImageTakesTheCategorysFolderAndTheReadersFormat() throws IOException {
        // The key UPLOAD_DOC selects the /doc folder. A name without an extension still ends in
        // .png, so the stored format comes from reading the image.
        UploadedFile uploaded = ImageUtilsV2.saveImage(upload("photo", drawImage(20, 10, "png")), "UPLOAD_DOC");
        assertTrue(uploaded.getUrl().startsWith("/doc" + DATE), uploaded.getUrl());
        assertTrue(uploaded.getUrl().toLowerCase().endsWith(".png"), uploaded.getUrl());
        // An unknown category key falls back to the picture folder.
        assertTrue(ImageUtilsV2.saveImage(upload("photo.jpg", drawImage(20, 10, "jpg")), "NO_SUCH_KEY").getUrl().startsWith(ImageUtilsV2.UPLOAD_PICTURE + DATE));
    }

    @Test
    void saveImageRefusesBadUploads() throws IOException {
        // Five cases are refused: a null upload, no bytes, an over-limit reported size, text named
        // .png, and valid PNG data named .tiff. The last shows that a given extension is checked
        // on its own. Each result has an error and no url.
        for (MultipartFile bad : Arrays.asList(null, upload("empty.png", new byte[0]), oversized("big.png", 12328961L),
                upload("text.png", "not an image".getBytes()), upload("photo.tiff", drawImage(20, 10, "png")))) {
            UploadedFile uploaded = ImageUtilsV2.saveImage(bad, null);
            assertNotNull(uploaded.getError());
            assertNull(uploaded.getUrl());
        }
    }

    @Test
    void resizeKeepsTheRatioWithinItsBounds() {
        // 800x600 is kept as is. 1000x5000 becomes 884x4420: both sides are multiplied by 0.884,
        // so the 1:5 ratio holds. A 1080x1920 thumbnail in a 300x300 box is bounded by its height,
        // giving a width of 1080 * 300 / 1920 = 168.75, returned as 169.
        assertSize("800x600", ImageUtilsV2.resizeSourceImage(800, 600));
        assertSize("884x4420", ImageUtilsV2.resizeSourceImage(1000, 5000));
        assertSize("169x300", ImageUtilsV2.resizeThumbnailImage(1080, 1920, 300, 300));
    }

    private static void assertSize(String expected, ImageAttr imageAttr) {
        assertEquals(expected, imageAttr.getTargetWidth() + "x" + imageAttr.getTargetHeight());
    }

    @Test
    void uploadFileByFileWritesUnderTheDatedDocFolder() throws IOException {
        // Plain files are stored byte for byte under /doc and the date folder.
        UploadedFile uploaded = ImageUtilsV2.uploadFileByFile("note.txt", upload("note.txt", "hello".getBytes()));
        assertNull(uploaded.getError());
        assertTrue(uploaded.getUrl().startsWith("/doc" + DATE), uploaded.getUrl());
        assertEquals("hello", new String(Files.readAllBytes(new File(ImageUtilsV2.UPLOAD_ROOT + uploaded.getUrl()).toPath())));
    }

    @Test
    void uploadFileByFileRefusesBadUploads() {
        // An empty file is neither stored nor reported as an error, so both fields stay null.
        UploadedFile empty = ImageUtilsV2.uploadFileByFile("empty.txt", upload("empty.txt", new byte[0]));
        assertNull(empty.getError());
        assertNull(empty.getUrl());
        // Refused cases: an over-limit size, a .sh script, an .mp4 video, and a name that climbs
        // out with ../ segments.
        for (MultipartFile bad : Arrays.asList(oversized("big.txt", 61644801L), upload("run.sh", "x".getBytes()),
                upload("movie.mp4", "x".getBytes()), upload("../../escape.txt", "x".getBytes()))) {
            UploadedFile uploaded = ImageUtilsV2.uploadFileByFile(bad.getOriginalFilename(), bad);
            assertNotNull(uploaded.getError(), bad.getOriginalFilename());
            assertNull(uploaded.getUrl());
        }
    }
}
