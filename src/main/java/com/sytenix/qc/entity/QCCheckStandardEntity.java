/*
 * Maps a part's inspection standard to the MySQL table qc_check_standard. Within a company a row
 * is identified by a generated standard number, and it must also be unique per part, counterpart
 * code and inspection document type. Before insert, onInsertPost builds that number through
 * getStandardNo, which reads the company's highest existing number, and then stamps the company,
 * user and time. onUpdatePost refreshes only the update stamps. Because the number is derived
 * during the insert, it depends on the rows already stored for the same company.
 */
package com.sytenix.qc.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

/**
 * EntityKey uses corp_no_ and no_, while the unique index covers corp_no_, part_code_, obj_code_
 * and tb_; a row must therefore be distinct both in its own number and in its part, counterpart
 * and document-type combination.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "no_" }, corpNo = true)
@Table(name = QCCheckStandardEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_part_obj_tb", columnList = "corp_no_,part_code_,obj_code_,tb_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("商品送检标准表")
@LastModified(name = "张三", date = "2023-10-30")
public class QCCheckStandardEntity extends CustomEntity {
    public static final String TABLE = "qc_check_standard";

    public enum QCCheckStandardObjType {
        客户, 厂商, 部门
    }

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    // 由 getStandardNo 生成
    @Column(name = "标准编号", length = 20, nullable = false)
    private String no_;

    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "大类", length = 30, nullable = false)
    private String class1_;

    @Column(name = "中类", length = 30, nullable = true)
    private String class2_;

    @Column(name = "系列", length = 30, nullable = true)
    private String class3_;

    // Nullable, yet part of the unique index; under MySQL unique indexes, rows whose obj_code_ is
    // null do not collide with each other.
    @Column(name = "客户代码", length = 28, nullable = true)
    private String obj_code_;

    // Four-character document type; it is the last column of the unique index.
    @Column(name = "送检单别", length = 4, nullable = false)
    private String tb_;

    @Column(name = "品管类别", length = 10, nullable = false)
    private String category_code_;

    @Column(name = "检验类型", length = 11, nullable = false)
    private QCCategoryCodeEntity.QCCategoryCodeType qc_category_;

    @Column(name = "检验人员", length = 10, nullable = false)
    private String check_user_;

    @Column(name = "检验设备", length = 20, nullable = true)
    private String check_equipment_;

    @Column(name = "检验标准", length = 100, nullable = true)
    private String check_standard_;

    // Not null, and neither hook defaults it, so a caller must set it before insert.
    @Column(name = "启用否", length = 1, nullable = false)
    private Boolean enable_;

    @Column(name = "制程代码", length = 10, nullable = true)
    private String proc_code_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked with @Version as the optimistic-lock counter and has no accessors, so only the
    // persistence layer touches it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getNo_() {
        return no_;
    }

    public void setNo_(String no_) {
        this.no_ = no_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getClass1_() {
        return class1_;
    }

    public void setClass1_(String class1_) {
        this.class1_ = class1_;
    }

    public String getClass2_() {
        return class2_;
    }

    public void setClass2_(String class2_) {
        this.class2_ = class2_;
    }

    public String getClass3_() {
        return class3_;
    }

    public void setClass3_(String class3_) {
        this.class3_ = class3_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getCategory_code_() {
        return category_code_;
    }

    public void setCategory_code_(String category_code_) {
        this.category_code_ = category_code_;
    }

    public QCCategoryCodeEntity.QCCategoryCodeType getQc_category_() {
        return qc_category_;
    }

    public void setQc_category_(QCCategoryCodeEntity.QCCategoryCodeType qc_category_) {
        this.qc_category_ = qc_category_;
    }

    public String getCheck_user_() {
        return check_user_;
    }

    public void setCheck_user_(String check_user_) {
        this.check_user_ = check_user_;
    }

    public String getCheck_equipment_() {
        return check_equipment_;
    }

    public void setCheck_equipment_(String check_equipment_) {
        this.check_equipment_ = check_equipment_;
    }

    public String getCheck_standard_() {
        return check_standard_;
    }

    public void setCheck_standard_(String check_standard_) {
        this.check_standard_ = check_standard_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Boolean getEnable_() {
        return enable_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // Runs the base hook, then assigns no_ before anything else; getStandardNo filters by
        // handle.getCorpNo() directly, so it does not need corp_no_ to be filled first.
        super.onInsertPost(handle);
        this.setNo_(this.getStandardNo(handle));
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Leaves no_, corp_no_ and the creation stamps as loaded; only the update user and time
        // change.
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    // 取当前最大编号前 9 位加 1，无记录时以 yyMMdd001 起始，末尾再加 3 位随机码
    private String getStandardNo(IHandle handle) {
        // Takes the greatest nine-character prefix among the company's rows; the prefixes are
        // compared as strings, which orders numeric prefixes of equal length the same way as
        // numbers.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(left(no_,9)) as issue_ from %s", QCCheckStandardEntity.TABLE);
        query.add("where corp_no_='%s'", handle.getCorpNo());
        query.open();
        // The random suffix is produced first, and both branches append it after the numeric part.
        String issue = Utils.getStrRandom(3);
        // Only a numeric prefix is incremented; any other result restarts the sequence from the
        // current date.
        if (Utils.isNumeric(query.getString("issue_"))) {
            // Java evaluates this left to right, so getInt plus 1 is integer addition before the
            // suffix is concatenated: prefix 123456005 becomes "123456006" followed by the three
            // random characters. A nine-digit value stays below Integer.MAX_VALUE, and once rows
            // exist the date part is carried over from the highest prefix rather than taken from
            // today.
            issue = query.getInt("issue_") + 1 + issue;
        } else {
            // Starts at 001 under today's yyMMdd, which gives 6 + 3 + 3 = 12 characters, within
            // the 20-character no_ column.
            issue = new Datetime().format("yyMMdd") + "001" + issue;
        }
        return issue;
    }
}
