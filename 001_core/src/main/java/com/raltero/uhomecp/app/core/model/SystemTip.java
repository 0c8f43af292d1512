/*
 * Holds a single tip text, read and written only through its accessor pair.
 */
package com.raltero.uhomecp.app.core.model;

/**
 * 系统提示文案配置，表 t_system_tip
 */
public class SystemTip {

    private String tipText;

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }
}
