/*
 * Shared integer codes for record status, deletion flag, scope type and page status, plus byte
 * limits for image and video uploads, all fixed at compile time with nothing derived.
 */
package com.raltero.uhomecp.app.core.constant;

/**
 * Several codes share the value 1 or 2, so the constant you pick carries the meaning. They are
 * boxed Integer objects, so compare them with equals rather than ==.
 */
public class BusinessConstant {

    /**
     * 记录状态 1 正常
     */
    public static final Integer status_normal = 1;

    /**
     * 记录状态 2 失效
     */
    public static final Integer status_invalid = 2;

    /**
     * 是否删除表示 1 正常
     */
    public static final Integer deleted_normal = 1;

    /**
     * 是否删除表示 2 删除
     */
    public static final Integer deleted_invalid = 2;

    /**
     * 范围类型 1 全部
     */
    public static final Integer organ_type_all = 1;

    /**
     * 范围类型 2 部分
     */
    public static final Integer organ_type_part = 2;

    /**
     * 页面状态(草稿)
     */
    public static final Integer page_status_draft = 1;

    /**
     * 页面状态(未生效)
     */
    public static final Integer page_status_not = 2;


    /**
     * 页面状态(生效)
     */
    public static final Integer page_status_normal = 3;

    /**
     * 上传图片配置大小（小于12兆）
     */
    public static final long IMAGE_MAX_FILE_SIZE = 12328960L;

    /**
     * 上传视频配置大小（小于60兆）
     */
    public static final long MAX_FILE_SIZE = 61644800L;
}
