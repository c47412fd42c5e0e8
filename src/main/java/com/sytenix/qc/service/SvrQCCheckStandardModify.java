/*
 * Updates the header of one existing QC standard. It loads the standard by `no_` and fails if it
 * is absent. When the object code or document type changes, it first refuses the change if another
 * standard already has the same class, object, type and part combination. It then applies the
 * input with per-field rules: some fields are always overwritten, some only when non-empty and
 * some only when non-null.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckStandardEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

@Component
@Description("修改商品送检标准设置")
@LastModified(name = "李明", date = "2023-10-30")
public class SvrQCCheckStandardModify extends CustomEntityService<SvrQCCheckStandardModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(nullable = false)
        public String no_;

        @Column(nullable = true)
        public String part_code_;

        @Column(nullable = true)
        public String obj_code_;

        @Column(nullable = true)
        public String tb_;

        @Column(nullable = true)
        public String category_code_;

        @Column(nullable = true)
        public Integer qc_category_;//品管类型

        //检验人员
        @Column(nullable = true)
        public String check_user_;

        @Column(nullable = true)
        public Boolean enable_;

        @Column(name = "大类", length = 30, nullable = false)
        private String class1_;

        @Column(name = "中类", length = 30)
        private String class2_;

        @Column(name = "系列", length = 30)
        private String class3_;

        @Column(name = "检验设备", length = 20)
        private String check_equipment_;

        @Column(name = "检验标准", length = 20)
        private String check_standard_;

        @Column(name = "制程代码", length = 10)
        private String proc_code_;
    }

    @Override
    protected DataSet process(IHandle handle, SvrQCCheckStandardModify.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // A missing standard throws, so nothing below runs on a nonexistent record.
        EntityOne<QCCheckStandardEntity> entityOne = EntityOne
                .open(handle, QCCheckStandardEntity.class, headIn.no_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该送检标准设置不存在")));

        QCCheckStandardEntity entity = entityOne.get();
        // The duplicate check fires only when `obj_code_` or `tb_` differs from the stored value;
        // changing only classes or the part code skips it.
        if (!Objects.equals(entity.getObj_code_(), headIn.obj_code_)
                || !Objects.equals(entity.getTb_(), headIn.tb_)) {
            // The duplicate query uses the input values as sent, including any that the update
            // below would not apply because they are empty.
            EntityOne.open(handle, QCCheckStandardEntity.class, where -> {
                        where.eq("class1_", headIn.class1_)
                                .eq("class2_", headIn.class2_)
                                .eq("class3_", headIn.class3_)
                                .eq("obj_code_", headIn.obj_code_)
                                .eq("tb_", headIn.tb_)
                                .eq("part_code_", headIn.part_code_);
                    })
                    .isPresentThrow(() -> new DataQueryException(Lang.as("送检标准已存在")));
        }

        // Update rules: `obj_code_`, `enable_`, `check_equipment_` and `check_standard_` are
        // always written, even as null; `tb_`, `part_code_`, `category_code_` and `check_user_`
        // are written only when non-empty; the classes, `proc_code_` and `qc_category_` are
        // written when non-null, so an empty string can clear them.
        entityOne.update(item -> {
            //更新其他字段
            item.setObj_code_(headIn.obj_code_);
            if (!Utils.isEmpty(headIn.tb_)) {
                item.setTb_(headIn.tb_);
            }
            if (!Utils.isEmpty(headIn.part_code_)) {
                item.setPart_code_(headIn.part_code_);
            }
            if (!Utils.isEmpty(headIn.category_code_)) {
                item.setCategory_code_(headIn.category_code_);
            }
            if (!Utils.isEmpty(headIn.check_user_)) {
                item.setCheck_user_(headIn.check_user_);
            }
            item.setEnable_(headIn.enable_);
            //更新3个Class
            if (headIn.class1_ != null) {
                item.setClass1_(headIn.class1_);
            }
            if (headIn.class2_ != null) {
                item.setClass2_(headIn.class2_);
            }
            if (headIn.class3_ != null) {
                item.setClass3_(headIn.class3_);
            }
            if (headIn.qc_category_ != null) {
                // `qc_category_` is an ordinal into the enum's `values()`, so 0 selects the first
                // constant, and a negative or too-large number throws
                // `ArrayIndexOutOfBoundsException`.
                item.setQc_category_(QCCategoryCodeEntity.QCCategoryCodeType.values()[headIn.qc_category_]);
            }
            if (headIn.proc_code_!=null) {
                item.setProc_code_(headIn.proc_code_);
            }
            //记录检验设备和检验标准
            item.setCheck_equipment_(headIn.check_equipment_);
            item.setCheck_standard_(headIn.check_standard_);
        });

        return new DataSet().setOk();
    }

}
