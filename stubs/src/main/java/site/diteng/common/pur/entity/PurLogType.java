// Stand-in for the platform's purchase log kinds (stored as ordinal in PurLog.Type_).
package site.diteng.common.pur.entity;

public enum PurLogType {
    采购计划, 采购订单, 委外采购订单
}
