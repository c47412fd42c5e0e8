// Stand-in for the platform's price permission of a user: hidden, read only, or read and write.
package site.diteng.common.admin.entity;

public enum UserPriceControlEnum {
    upHide,
    upReadonly,
    upReadWrite;
}
