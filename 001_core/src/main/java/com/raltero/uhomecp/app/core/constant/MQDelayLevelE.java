/*
 * Gives a name to each RocketMQ delay level, with a readable label for the delay.
 */
package com.raltero.uhomecp.app.core.constant;

/**
 * rocketmq延迟队列时间级别
 */
public enum MQDelayLevelE {

    /**
     * 1s后执行
     */
    LEVEL_1S(1, "1s"),

    /**
     * 5s后执行
     */
    LEVEL_5S(2, "5s"),

    /**
     * 10s后执行
     */
    LEVEL_10S(3, "10s"),

    /**
     * 30s后执行
     */
    LEVEL_30S(4, "30s"),

    /**
     * 1m后执行
     */
    LEVEL_1M(5, "1m"),

    /**
     * 2m后执行
     */
    LEVEL_2M(6, "2m"),

    /**
     * 3m后执行
     */
    LEVEL_3M(7, "3m"),

    /**
     * 4m后执行
     */
    LEVEL_4M(8, "4m"),

    /**
     * 5m后执行
     */
    LEVEL_5M(9, "5m");

    /**
     * The number is an index into the broker's delay-level table, not a count of seconds, so each
     * label holds only while that table keeps its default order.
     */
    private Integer level;
    /**
     * Only a label; nothing here parses it into a duration.
     */
    private String delayTime;

    MQDelayLevelE(Integer level, String delayTime) {
        this.delayTime = delayTime;
        this.level = level;
    }

    public Integer getLevel() {
        return level;
    }

    public String getDelayTime() {
        return delayTime;
    }
}
