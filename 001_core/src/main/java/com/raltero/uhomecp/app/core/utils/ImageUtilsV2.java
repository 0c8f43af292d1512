/*
 * Validates uploaded files and images, stores them on local disk under dated directories split
 * into buckets, and shrinks stored images. uploadFileByFile checks size and the extension lists,
 * then writes a document under the configured document path. saveImage reads the image header
 * through getImageWidthHeight and checks the format. It sizes the image with resizeSourceImage,
 * saves the source plus a copy as the thumbnail, and queues a delayed RocketMQ message carrying
 * the resulting ImageAttr. compressImage takes such an ImageAttr and recompresses both files in
 * place: the source to its target size, the thumbnail to at most 300 by 300.
 */
package com.raltero.uhomecp.app.core.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.raltero.uhomecp.app.core.constant.BusinessConstant;
import com.raltero.uhomecp.app.core.constant.MQConstant;
import com.raltero.uhomecp.app.core.constant.MQDelayLevelE;
import com.raltero.uhomecp.app.core.dto.ImageAttr;
import com.raltero.uhomecp.app.core.dto.UploadedFile;
import com.raltero.uhomecp.app.core.exception.ServiceException;
import com.raltero.uhomecp.utils.JacksonUtil;
import com.raltero.uhomecp.utils.UhomePropUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * @功能说明： 图片/文件
 */
public class ImageUtilsV2 {

    /** 日志 */
    public static final Logger logger = LoggerFactory.getLogger(ImageUtilsV2.class);

    /** 文件访问前缀 */
    public static String ACCESS_PREFIX = UhomePropUtils.getProperty("SOURCE_PATH");

    /** 上传文件根目录 */
    public static String UPLOAD_ROOT = UhomePropUtils.getProperty("UPLOAD_PATH");

    /** 默认上传图片路径 */
    public static String UPLOAD_PICTURE = UhomePropUtils.getProperty("UPLOAD_PICTURE");

    /** 缩略图路径  */
    public static String SMALL_CATEGORY = UhomePropUtils.getProperty("ACRONYM_PATH");

    /** 允许上传的图片后缀名 */
    public static String UPLOAD_IMAGE_EXTENSION = UhomePropUtils.getProperty("upload.image.extension", "jpg,jpeg,png,gif,webp,bmp");

    /** 允许上传的文件类型  */
    public static String UPLOAD_FILE_EXTENSION = UhomePropUtils.getProperty("upload.file.extension", "");

    /**
     * Raw comma-separated list behind FILE_EXTENSIONS_FORBIDDEN_SETS; it defaults to empty.
     */
    public static String UPLOAD_FILE_FORBIDDEN_EXTENSION = UhomePropUtils.getProperty("upload.file.forbidden.extension", "");

    /**
     * Parsed once at class load: lowercased, split on commas, trimmed, with empty entries dropped,
     * so " JPG, png,," gives {jpg, png}. saveImage compares a lowercased extension against it.
     */
    public static Set<String> IMAGE_EXTENSIONS_SETS = Sets.newHashSet(Splitter.on(",").omitEmptyStrings().trimResults().split(StringUtils.lowerCase(UPLOAD_IMAGE_EXTENSION)).iterator());

    /**
     * A blank property gives an empty set, which uploadFileByFile treats as allowing every
     * extension rather than none.
     */
    public static Set<String> FILE_EXTENSIONS_SETS = StringUtils.isBlank(UPLOAD_FILE_EXTENSION) ? Sets.newHashSet() : Sets.newHashSet(Splitter.on(",").omitEmptyStrings().trimResults().split(StringUtils.lowerCase(UPLOAD_FILE_EXTENSION)).iterator());

    /**
     * Same parsing as above; an empty set refuses nothing. uploadFileByFile checks this set before
     * the allowed set, so an extension listed in both is refused.
     */
    public static Set<String> FILE_EXTENSIONS_FORBIDDEN_SETS = StringUtils.isBlank(UPLOAD_FILE_FORBIDDEN_EXTENSION) ? Sets.newHashSet() : Sets.newHashSet(Splitter.on(",").omitEmptyStrings().trimResults().split(StringUtils.lowerCase(UPLOAD_FILE_FORBIDDEN_EXTENSION)).iterator());

    /** 用户上传图片允许的最大宽度值 */
    public static final int IMAGE_MAX_WIDTH = 1080;
    /** 用户上传图片允许的最大高度值 */
    public static final int IMAGE_MAX_HEIGHT = 1920;

    /**
     * @描述 图片压缩
     * @参数 [imageAttr]
     * @返回值 Boolean
     **/
    public static Boolean compressImage(ImageAttr imageAttr){
        logger.debug("\u5f00\u59cb\u5904\u7406\u56fe\u7247\u538b\u7f29\uff1a{}", JacksonUtil.objectToJackson(imageAttr));
        try{
            //源图压缩
            compressSrcImage(imageAttr.getFilePath(), imageAttr.getTargetWidth(), imageAttr.getTargetHeight());

            //缩略图重置大小
            ImageAttr thumbnailImageAttr  = resizeThumbnailImage(imageAttr.getTargetWidth(), imageAttr.getTargetHeight(),300, 300);
            // The thumbnail box comes from the source's target size, not from the thumbnail file
            // itself, fitted into 300x300 with the ratio kept; a 3080x2310 target gives 300x225.
            compressThumbnailsImage(imageAttr.getThumbnailsPath(), thumbnailImageAttr.getTargetWidth(), thumbnailImageAttr.getTargetHeight());
        }catch (Exception e){
            logger.error("================\u56fe\u7247\u538b\u7f29\u5904\u7406\u5f02\u5e38================", e);
            // Any exception from either step, including the RuntimeException the compress methods
            // throw, ends here as false; if the source step fails the thumbnail is left untouched.
            return false;
        }
        logger.debug("================\u5904\u7406\u56fe\u7247\u538b\u7f29\u5b8c\u6210==================");
        // A missing or empty file is skipped with a warning inside the compress methods, so true
        // does not prove that a file was rewritten.
        return true;
    }


    /**
     * @描述  文件上传
     * @参数  [fileName, file]
     * @返回值  UploadedFile
     */
    public static UploadedFile uploadFileByFile(String fileName, MultipartFile file) {
        // 获取文件大小
        long size = file == null ? 0 : file.getSize();
        // The result carries the caller's fileName and the byte count even when the upload is
        // rejected; callers tell outcomes apart by the error and the URL.
        UploadedFile uploadedFile = new UploadedFile(fileName, size);

        // 文件为空时直接返回
        if (file == null || file.isEmpty() || size == 0) {
            // An empty upload comes back with neither an error nor a URL set here.
            return uploadedFile;
        }

        // 文件大小上限
        if (size > BusinessConstant.MAX_FILE_SIZE) {
            // Only a size strictly above BusinessConstant.MAX_FILE_SIZE is rejected; a size equal
            // to it passes.
            uploadedFile.setError("\u8d85\u8fc7\u6587\u4ef6\u6700\u5927\u9650\u5236");
            return uploadedFile;
        }

        // 获取上传路径
        String uploadRoot = UhomePropUtils.getProperty("UPLOAD_PATH");
        // Read from properties on every call instead of from the static fields. uploadPath is the
        // part relative to the root, and it becomes the returned URL.
        String uploadPath = UhomePropUtils.getProperty("UPLOAD_DOC");
        // Adds the date folders and the seconds bucket from getCurrentDatePath.
        uploadPath = uploadPath + getCurrentDatePath();

        // 获取文件名后缀
        String extension = StringUtils.trimToEmpty(FilenameUtils.getExtension(file.getOriginalFilename()));
        // The extension is "" when the original name has no dot, and a blank extension skips both
        // type checks below.
        logger.debug("\u6587\u4ef6\u540d\u540e\u7f00\uff1a{}, \u7981\u7528\u6587\u4ef6\u6269\u5c55\u540d:{}-{}", extension, UPLOAD_FILE_FORBIDDEN_EXTENSION, FILE_EXTENSIONS_FORBIDDEN_SETS.toArray());

        // 非法的文件类型
        if (!FILE_EXTENSIONS_FORBIDDEN_SETS.isEmpty() && StringUtils.isNotBlank(extension) && FILE_EXTENSIONS_FORBIDDEN_SETS.contains(StringUtils.lowerCase(extension))) {
            // The comparison is lowercase, so "EXE" and "exe" match the same entry.
            uploadedFile.setError("\u7981\u6b62\u4e0a\u4f20\u8be5\u7c7b\u578b\u6587\u4ef6");
            return uploadedFile;
        }

        // 不允许的文件类型
        if (!FILE_EXTENSIONS_SETS.isEmpty() && StringUtils.isNotBlank(extension) && (!FILE_EXTENSIONS_SETS.contains(StringUtils.lowerCase(extension)))) {
            // Reached only when an allowed list is configured and a non-blank extension is not in
            // it.
            uploadedFile.setError("\u4e0d\u652f\u6301\u4e0a\u4f20\u8be5\u6587\u4ef6\u7c7b\u578b");
            return uploadedFile;
        }

        // 上传文件
        try {
            // 保存地址
            String absPath = uploadRoot + uploadPath;
            File dir = new File(absPath);
            File target = new File(absPath + File.separator + fileName);
            // Both paths are resolved canonically, and a fileName whose resolved target falls
            // outside the dated directory, such as one containing "../", is rejected before
            // anything is created.
            if (!target.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
                uploadedFile.setError("\u6587\u4ef6\u540d\u4e0d\u5408\u6cd5");
                return uploadedFile;
            }
            // The directory is created only after the name passes the check; a failed mkdirs
            // surfaces as an exception from transferTo, which the catch below handles.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dir.setReadable(true);
            dir.setWritable(true);
            file.transferTo(target);
            // The URL is relative to the upload root and joins with the platform separator,
            // whereas saveImage always joins with "/".
            uploadedFile.setUrl(uploadPath + File.separator + fileName);
        } catch (Exception e) {
            // A failed write is only logged: no error is set, and the URL stays unset when the
            // failure comes before it is assigned.
            logger.error("\u6587\u4ef6\u4e0a\u4f20\u5f02\u5e38", e);
        }

        return uploadedFile;
    }


    /**
     * @描述 源图-调整大小
     * @参数 [imageWidth, imageHeight]
     * @返回值 ImageAttr
     **/
    public static ImageAttr resizeSourceImage(final int imageWidth, final int imageHeight) {
        ImageAttr imageAttr = new ImageAttr();
        imageAttr.setSrcWidth(imageWidth);
        imageAttr.setSrcHeight(imageHeight);

        int width = imageWidth;
        int height = imageHeight;
        int maxWidth = IMAGE_MAX_WIDTH;
        int maxHeight = IMAGE_MAX_HEIGHT;

        logger.info("================>>\u4e0a\u4f20\u6587\u4ef6\u5c3a\u5bf8\uff1awidth\uff1a{}, height:{}, maxWidth:{}, maxHeight:{}", imageWidth, imageHeight, maxWidth, maxHeight);

        // saveImage rejects zero width or height before calling this, so the ratio is finite
        // there.
        float aspectRatio = (float) width / height;

        // Below the limit, the bound is the image's own size, so that axis does not shrink.
        if (width < maxWidth) {
            maxWidth = width;
        } else {
            // In this branch width is at least 1080, so the integer quotient is at least 1 and the
            // bound becomes 1080 + width/2.
            if ((width / maxWidth) > 0) {
                maxWidth += width / 2;  // 按照除法商，重新设置最大值
            } else {
                maxWidth += width % maxWidth;
            }
        }

        // Same rule for height against 1920: at or above it, the bound becomes 1920 + height/2.
        if (height < maxHeight) {
            maxHeight = height;
        } else {
            if ((height / maxHeight) > 0) {
                maxHeight += height / 2; // 按照除法商，重新设置最大值
            } else {
                maxHeight += height % maxHeight;
            }
        }

        // 按照相同比例缩放大小
        Dimension largestDimension = new Dimension(maxWidth, maxHeight);
        // Shrinking happens only when a side exceeds its bound, which takes a side of more than
        // about twice its limit; 4000x3000 gives bounds 3080x3420, and the width 4000 exceeds
        // 3080.
        if (width > maxWidth || height > maxHeight) {
            // If the box is wider than the image's ratio, height limits and width is recomputed;
            // otherwise width limits. For 4000x3000: 3080/3420 ≈ 0.90 is not above 1.33, so height
            // = ceil(3080 / 1.3333334) = 2310, giving 3080x2310.
            if ((float) largestDimension.width / largestDimension.height > aspectRatio) {
                largestDimension.width = (int) Math.ceil((largestDimension.height) * aspectRatio);
            } else {
                largestDimension.height = (int) Math.ceil(largestDimension.width / aspectRatio);
            }
            width = largestDimension.width;
            height = largestDimension.height;
        }

        // With no shrink the target equals the source, so 800x600 stays 800x600.
        imageAttr.setTargetWidth(width);
        imageAttr.setTargetHeight(height);
        logger.info("================>>\u4e0a\u4f20\u6587\u4ef6\u538b\u7f29\u5c3a\u5bf8\uff1awidth\uff1a{}, height\uff1a{}", width, height);
        return imageAttr;
    }

    /**
     * Fits the image into maxWidth x maxHeight keeping the ratio, rounding up. Images already
     * inside the box are kept as they are, never enlarged. For 1000x2000 in 300x300 the ratio is
     * 0.5, and 1 > 0.5, so width = ceil(300 * 0.5) = 150, giving 150x300.
     */
    public static ImageAttr resizeThumbnailImage(int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        ImageAttr imageAttr = new ImageAttr();
        imageAttr.setSrcHeight(imageHeight);
        imageAttr.setSrcWidth(imageWidth);

        int width = imageWidth;
        int height = imageHeight;

        float aspectRatio = (float) width / height;

        // 按照相同比例缩放大小
        Dimension largestDimension = new Dimension(maxWidth, maxHeight);
        if (width > maxWidth || height > maxHeight) {
            if ((float) largestDimension.width / largestDimension.height > aspectRatio) {
                largestDimension.width = (int) Math.ceil((largestDimension.height) * aspectRatio);
            } else {
                largestDimension.height = (int) Math.ceil(largestDimension.width / aspectRatio);
            }
            width = largestDimension.width;
            height = largestDimension.height;
        }

        imageAttr.setTargetWidth(width);
        imageAttr.setTargetHeight(height);
        return imageAttr;
    }


    /**
     * @描述 压缩源图
     * @参数 [filePath, imageWidth, imageHeight]
     * @返回值 void
     **/
    public static void compressSrcImage(String filePath, int imageWidth, int imageHeight){
        try {
            // 重新保存文件
            File file = new File(filePath);
            // A missing, non-regular or zero-length path returns after a warning instead of
            // throwing, so compressImage goes on to the thumbnail.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                logger.warn("================>>\u539f\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a{}", filePath);
                return;
            }

            // Thumbnailator's size() fits the image within the box keeping its ratio, and the
            // result is written back over the same file at quality 0.7, replacing the original
            // bytes.
            Thumbnails.of(file).size(imageWidth, imageHeight).outputQuality(0.7F).toFile(file); //压质量(1保真不压缩)
            logger.info("\u539f\u56fe\u538b\u7f29\u6210\u529f\uff0cimageWidth\uff1a{}\uff0cimageHeight\uff1a{}, file\uff1a{}", imageWidth, imageHeight, filePath);
        } catch (Exception e) {
            logger.error("\u539f\u56fe\u538b\u7f29\u5f02\u5e38.", e);
            // The failure is logged with its cause, then rethrown as a RuntimeException carrying
            // only a fixed message.
            throw new RuntimeException("\u539f\u56fe\u538b\u7f29\u5f02\u5e38");
        }
    }

    /**
     * @描述 压缩缩略图
     * @参数 [thumbnailsPath, imageWidth, imageHeight]
     * @返回值 void
     **/
    public static void compressThumbnailsImage(String thumbnailsPath, int imageWidth, int imageHeight){
        logger.debug("=================>>\u751f\u6210\u7f29\u7565\u56fe\uff0c{}", thumbnailsPath);
        try {
            File file = new File(thumbnailsPath);
            // Same rule as for the source: a missing or empty thumbnail is skipped with a warning.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                logger.warn("================>>\u7f29\u7565\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a{}", thumbnailsPath);
                return;
            }

            // 保存文件
            Thumbnails.of(file).size(imageWidth, imageHeight)
                    .outputQuality(0.85F)
                    .allowOverwrite(true)
                    .toFile(file); // 压质量(1保真不压缩)
            logger.debug("\u7f29\u7565\u56fe\u538b\u7f29\u6210\u529f\uff0cimageWidth\uff1a{}\uff0cimageHeight\uff1a{}\uff0cfilePath:{}", imageWidth, imageHeight, thumbnailsPath);
        } catch (Exception e) {
            logger.error("\u7f29\u7565\u56fe\u538b\u7f29\u5f02\u5e38.", e);
            // Logged with its cause, then rethrown with a fixed message; compressImage turns this
            // into false.
            throw new RuntimeException("\u7f29\u7565\u56fe\u538b\u7f29\u5f02\u5e38");
        }
    }

    /**
     * @描述  获取当前日期路径
     * @参数  []
     * @返回值  java.lang.String
     */
    public static String getCurrentDatePath() {
        // 按当前秒数取模，把文件分散到不同子目录
        long currentMills = System.currentTimeMillis() / 1000;
        // Gives "/yyyy/MM/dd/N", where N is epoch seconds mod 1024, so 0 to 1023; second 5000
        // gives 5000 % 1024 = 904. It starts with "/" because callers append it straight to a
        // category path.
        return "/" + getCurrentDateByFormat("yyyy/MM/dd") + "/" + (currentMills % 1024);
    }

    /**
     * @描述  生成新文件名
     * @参数  []
     * @返回值  java.lang.String
     */
    public static String getNewFileName() {
        SecureRandom secureRandom = new SecureRandom();
        // 14 timestamp digits plus a random 0 to 9999 of one to four digits, right-padded with '0'
        // to 18 characters; a random 42 gives the timestamp + "42" + "00".
        return StringUtils.rightPad(getCurrentDateByFormat("yyyyMMddHHmmss") + secureRandom.nextInt(10000), 18, '0');
    }

    /**
     * @描述  按格式获取当前日期
     * @参数  fmt
     * @返回值  java.lang.String
     */
    public static String getCurrentDateByFormat(String fmt) {
        // A null or empty fmt falls back to yyyy-MM-dd.
        if (StringUtils.isEmpty(fmt)) {
            fmt = "yyyy-MM-dd";
        }
        // A new SimpleDateFormat per call, since that class keeps mutable state and one instance
        // must not be shared across threads; it formats in the JVM default time zone.
        DateFormat dateFormat = new SimpleDateFormat(fmt);
        return dateFormat.format(new Date());
    }


    /**
     * @描述 保存上传的源图，To：Thumbnails Path、Upload Path
     * @参数 [file, category]
     * @返回值 com.raltero.uhomecp.app.core.dto.UploadedFile
     **/
    public static UploadedFile saveImage(final MultipartFile file, String category) {
        final UploadedFile uploadedFile = new UploadedFile("", 0L);
        if (file == null) {
            uploadedFile.setError("\u56fe\u7247\u4e3a\u7a7a\u3002\u8bf7\u91cd\u65b0\u4e0a\u4f20");
            return uploadedFile;
        }

        logger.debug("\u5f00\u59cb\u5904\u7406\u4e0a\u4f20\u6e90\u56fe\u7247: fileName:{}, fileSize:{}, fileContentType:{}, category:{}, maxWidth:{}, maxHeight:{}, formatName:{}", file.getOriginalFilename(), file.getSize(), category);
        //1.文件大小是===0
        long fileSize = file.getSize();
        if (fileSize == 0) {
            uploadedFile.setError("\u56fe\u7247\u5927\u5c0f\u4e3a\u7a7a\u3002\u8bf7\u91cd\u65b0\u4e0a\u4f20");
            return uploadedFile;
        }

        // 图片大小上限
        if (fileSize > BusinessConstant.IMAGE_MAX_FILE_SIZE) {
            uploadedFile.setError("\u4e0a\u4f20\u56fe\u7247\u6700\u5927\u4e0d\u53ef\u8d85\u8fc710M");
            return uploadedFile;
        }

        //2.文件类型不正确
        String extension = StringUtils.trimToEmpty(FilenameUtils.getExtension(file.getOriginalFilename()));
        // category arrives as a property key, not a path; its value is looked up, and a blank key
        // or a key with no value falls back to UPLOAD_PICTURE.
        if (StringUtils.isNotBlank(category)) {
            category = UhomePropUtils.getProperty(category);
        }

        if (StringUtils.isBlank(category)) {
            category = UPLOAD_PICTURE;
        }

        // getCurrentDatePath is called once so the source, the thumbnail and the URL share the
        // same date and bucket; thumbnails sit under SMALL_CATEGORY in front of the same relative
        // path.
        final String uploadDir = category + getCurrentDatePath();
        final String toFilePath = UPLOAD_ROOT + uploadDir;
        final String thumbnailsPath = UPLOAD_ROOT + SMALL_CATEGORY + uploadDir; //压缩图片路径

        //处理图片源头
        try (InputStream is = file.getInputStream()){
            //3.读取图片信息异常
            ImageAttr imageAttr = getImageWidthHeight(is);
            // Unreadable data makes getImageWidthHeight throw and is handled at the end. This
            // check catches a header with no reader, or with a null or zero size.
            if (null == imageAttr.getSrcWidth() || imageAttr.getSrcWidth() == 0
                    || null == imageAttr.getSrcHeight() || imageAttr.getSrcHeight() == 0) {
                uploadedFile.setError("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25");
                return uploadedFile;
            }

            // An upload named without an extension takes the reader's format name, so the check
            // below still applies.
            if (StringUtils.isBlank(extension)) {
                extension = StringUtils.trimToEmpty(imageAttr.getFormatName());
            }

            //4.文件类型不匹配异常
            if (!IMAGE_EXTENSIONS_SETS.contains(StringUtils.lowerCase(extension))) {
                uploadedFile.setError("\u4e0a\u4f20\u56fe\u7247\u683c\u5f0f\u4e0d\u6b63\u786e");
                return uploadedFile;
            }

            //5.调整图片大小
            final ImageAttr srcImageAttr = resizeSourceImage(imageAttr.getSrcWidth(), imageAttr.getSrcHeight());

            //6.生成保存文件名
            String saveFileName = getNewFileName() + "_" + srcImageAttr.getTargetWidth() + "_" + srcImageAttr.getTargetHeight() + "." + extension;

            //创建图片存储目录
            createImageDir(toFilePath);
            // Both directories must exist before transferTo and copyFile write into them.
            createImageDir(thumbnailsPath);

            // The saved name is <18-character name>_<targetWidth>_<targetHeight>.<ext>, so a
            // 4000x3000 upload ends in _3080_2310; the sizes are the targets, not the source's. A
            // "/" is inserted only when the directory doesn't already end in a separator.
            String saveFilePath = toFilePath + ((!toFilePath.endsWith("/") && !toFilePath.endsWith("\\")) ? "/" : "") + saveFileName;
            logger.debug("\u6e90\u56fe\u4fdd\u5b58\u8def\u5f84\uff1a{}", saveFilePath);

            String saveThumbnailsPath = thumbnailsPath + ((!thumbnailsPath.endsWith("/") && !thumbnailsPath.endsWith("\\")) ? "/" : "") + saveFileName;
            logger.debug("\u7f29\u7565\u56fe\u4fdd\u5b58\u8def\u5f84\uff1a{}", saveThumbnailsPath);

            //先按原大小保存源图和缩略图
            file.transferTo(new File(saveFilePath));
            // An upload can be transferred only once, so the thumbnail is copied from the saved source.
            FileUtils.copyFile(new File(saveFilePath), new File(saveThumbnailsPath));
            // compressImage reads these two paths and the target size from this same ImageAttr, so
            // they must be set before it is serialized into the message.
            srcImageAttr.setFilePath(saveFilePath);
            srcImageAttr.setThumbnailsPath(saveThumbnailsPath);

            //设置返回参数
            uploadedFile.setName(saveFileName);
            // The URL always joins with "/" and is relative to UPLOAD_ROOT.
            uploadedFile.setUrl(uploadDir + "/" + saveFileName);

            //通过MQ异步压缩源图和缩略图
            AsyncProcessTaskUtil.executeTask(()->{
                // Runs as a separate task so the upload returns without waiting for the broker.
                // The message key is the saved file name. A send failure is thrown and logged here.
                try {
                    // 发延迟MQ消息压缩图片
                    RocketMQExtUtils.delaySend(MQConstant.IMAGE_COMPRESS_TOPIC, MQConstant.IMAGE_COMPRESS_TAG, JacksonUtil.objectToFormateJackson(srcImageAttr), saveFileName, MQDelayLevelE.LEVEL_5S);
                }catch (Exception de){
                    // A failed send leaves both saved files uncompressed while the upload still
                    // returns its name and URL.
                    logger.error("\u56fe\u7247\u5904\u7406\u53d1\u9001MQ\u6d88\u606f\u5f02\u5e38", de);
                }
            });
        } catch (ServiceException e) {
            // The message from getImageWidthHeight's ServiceException becomes the returned error.
            uploadedFile.setError(e.getMessage());
        } catch (Exception e){
            // Other failures, such as a write error, are only logged; the result has no error, and
            // name and URL are present only if the failure came after they were assigned.
            logger.error("\u6e90\u6587\u4ef6\u4fdd\u5b58\u5f02\u5e38", e);
        }
        return uploadedFile;
    }

    /**
     * @描述  创建图片目录
     * @参数  [savePath]
     * @返回值  void
     */
    private static void createImageDir(String savePath) {
        // setReadable and setWritable act for the owner only and only on the leaf directory, not
        // on parents that mkdirs created.
        File saveFile = new File(savePath);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        saveFile.setReadable(true);
        saveFile.setWritable(true);
    }

    /**
     * @描述  通过文件输入流，获取图片宽高
     * @参数  [fileInputStream]
     * @返回值  ImageAttr
     */
    public static ImageAttr getImageWidthHeight(InputStream fileInputStream) {
        // Reads only the header through the first ImageIO reader that claims the stream, taking
        // image 0's width and height and the format name.
        ImageAttr imageAttr = new ImageAttr();
        ImageReader imageReader = null;
        ImageInputStream iis = null;
        try {
            iis = ImageIO.createImageInputStream(fileInputStream);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if(!readers.hasNext()) {
                // This ServiceException is caught by the catch below and replaced with the generic
                // read-failure one, so callers see one message for both cases.
                throw new ServiceException("\u4e0d\u652f\u6301\u7684\u56fe\u7247\u683c\u5f0f");
            }
            imageReader = readers.next();
            if (null != imageReader) {
                // True selects seek-forward-only reading, which suffices for header values.
                imageReader.setInput(iis, true);
                imageAttr.setSrcWidth(imageReader.getWidth(0));
                imageAttr.setSrcHeight(imageReader.getHeight(0));
                imageAttr.setFormatName(imageReader.getFormatName());
            }
        } catch (Exception e) {
            logger.error("\u8bfb\u53d6\u56fe\u7247\u6d41\u5f02\u5e38", e);
            throw new ServiceException("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25");
        } finally {
            // The ImageInputStream is closed and the reader disposed here; the caller's
            // InputStream is closed by saveImage's try-with-resources.
            if(iis != null) {
                try {
                    iis.flush();
                    iis.close();
                } catch (IOException e) {
                    // A close failure is only logged, so it never replaces the result or the
                    // exception already thrown.
                    logger.error("\u5173\u95edImageInputStream\u5f02\u5e38", e);
                }
            }

            if (null != imageReader) {
                imageReader.dispose();
            }
        }
        return imageAttr;
    }
}
