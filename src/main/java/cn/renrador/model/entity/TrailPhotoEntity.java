package cn.renrador.model.entity;

/**
 * 照片或背景: 轨迹组类型 1 或 3 的第一个轨迹
 */
public class TrailPhotoEntity extends TrailEntity {
}
