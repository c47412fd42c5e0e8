// Stand-in for the platform's inspection kind of a part (stored and returned as ordinal).
package site.diteng.common.make.entity;

public enum QCType {
    免检, 抽检, 全检
}
