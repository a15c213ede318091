/*
 * Holds one group of trails as sent by a user, with its type, page and color. The trail list is
 * stored as given, not copied, so changes to it show through the getter.
 */
package cn.renrador.model.entity;

import java.util.List;

/**
 * 轨迹组: 以 JSON 收发
 */
public class TrailsEntity {
    private long userId;
    private int trailType;
    private int page;
    private int color;
    /**
     * Typed as TrailEntity, so it can also hold TrailPhotoEntity items; it stays null until set,
     * and the tests send commands with an empty list.
     */
    private List<TrailEntity> trails;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getTrailType() {
        return trailType;
    }

    public void setTrailType(int trailType) {
        this.trailType = trailType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<TrailEntity> getTrails() {
        return trails;
    }

    public void setTrails(List<TrailEntity> trails) {
        this.trails = trails;
    }
}
