/*
 * Holds one drawn trail as plain bean properties: its key, its color, and whether the pen is down.
 */
package cn.renrador.model.entity;

/**
 * 轨迹
 */
public class TrailEntity {
    private String key;
    private int color;
    private boolean isDown;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean getIsDown() {
        return isDown;
    }

    public void setIsDown(boolean isDown) {
        this.isDown = isDown;
    }
}
