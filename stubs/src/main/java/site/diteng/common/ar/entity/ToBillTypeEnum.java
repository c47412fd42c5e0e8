// Stand-in for the platform's bill transfer state of a document (stored as ordinal in ToBill_).
package site.diteng.common.ar.entity;

public enum ToBillTypeEnum {
    不抛转, 待抛转, 已抛转
}
