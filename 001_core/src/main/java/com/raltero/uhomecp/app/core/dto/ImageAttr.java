/*
 * Plain holder for one image: its measured size, the size it should be reduced to, where the
 * source and its thumbnail are stored, and the image format name.
 */
package com.raltero.uhomecp.app.core.dto;

/**
 * 图片属性：源图宽高、压缩目标宽高、源图与缩略图的保存路径，作为压缩消息体经 MQ 传递
 */
public class ImageAttr {

    /**
     * Boxed, so an unmeasured width or height stays null, while the target sizes are primitives
     * that default to 0 until set.
     */
    private Integer srcWidth;

    private Integer srcHeight;

    /**
     * Target width and height are the output of the resize calculations; for example, 1080x1920
     * bounded by 300x300 gives 169x300.
     */
    private int targetWidth;

    private int targetHeight;

    private String filePath;

    private String thumbnailsPath;

    private String formatName;

    public Integer getSrcWidth() {
        return srcWidth;
    }

    public void setSrcWidth(Integer srcWidth) {
        this.srcWidth = srcWidth;
    }

    public Integer getSrcHeight() {
        return srcHeight;
    }

    public void setSrcHeight(Integer srcHeight) {
        this.srcHeight = srcHeight;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailsPath() {
        return thumbnailsPath;
    }

    public void setThumbnailsPath(String thumbnailsPath) {
        this.thumbnailsPath = thumbnailsPath;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }
}
