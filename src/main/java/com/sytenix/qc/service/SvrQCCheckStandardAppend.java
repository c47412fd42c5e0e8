/*
 * Creates a part inspection standard, either for one part (whose class fields are read from the
 * part record) or directly for a class1/class2/class3 combination. The request is rejected if a
 * standard with the same classes, object code, part code and tb_ already exists. The QC category
 * stored on the new row is derived from tb_ through the register type. The inserted row is
 * returned.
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
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.qc.entity.QCCheckStandardEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Component
@Description("增加商品送检标准设置")
@LastModified(name = "李明", date = "2023-10-30")
public class SvrQCCheckStandardAppend
        extends CustomEntityService<SvrQCCheckStandardAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Request header. usePartClass selects the mode. When false, part_code_ is required and the
     * class fields are overwritten. When true, class1_ is required and part_code_ may stay empty.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(nullable = true)
        public String part_code_;
        @Column(nullable = true)
        public String obj_code_;
        @Column(nullable = false)
        public String tb_;
        @Column(name = "品管类别", nullable = false)
        public String category_code_;
        @Column(name = "送检人员", nullable = false)
        public String check_user_;
        @Column(name = "大类", length = 30)
        private String class1_;
        @Column(name = "中类", length = 30)
        private String class2_;
        @Column(name = "系列", length = 30)
        private String class3_;
        @Column(name = "模式", nullable = false)
        private boolean usePartClass;
        @Column(name = "检验设备")
        private String check_equipment_;
        @Column(name = "检验标准")
        private String check_standard_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        // The mode checks come first, so a request without its key field fails before any lookup.
        if (!headIn.usePartClass && Utils.isEmpty(headIn.part_code_)) {
            throw new DataValidateException(Lang.as("不允许商品编号为空"));
        }
        if (headIn.usePartClass && Utils.isEmpty(headIn.class1_)) {
            throw new DataValidateException(Lang.as("不允许商品类别为空"));
        }
        // Part mode: the caller's class values are replaced by the part's own classes. A missing
        // part aborts with its code in the message.
        if (!headIn.usePartClass) {
            // 类别
            PartinfoEntity partInfo = EntityOne
                    .open(handle, PartinfoEntity.class, new String[] {headIn.part_code_})
                    .getElseThrow(() -> new DataQueryException(
                            Lang.as("没有查找到商品编号:%s 的商品"), headIn.part_code_));
            headIn.class1_ = partInfo.getClass1_();
            headIn.class2_ = partInfo.getClass2_();
            headIn.class3_ = partInfo.getClass3_();
        }
        // 查询类别和商品编号是否已经存在
        EntityOne<QCCheckStandardEntity> standard = EntityOne
                .open(handle, QCCheckStandardEntity.class,
                        where -> where.eq("class1_", headIn.class1_).eq("class2_", headIn.class2_)
                                .eq("class3_", headIn.class3_).eq("obj_code_", headIn.obj_code_)
                                .eq("part_code_", headIn.part_code_).eq("tb_", headIn.tb_))
                .isPresentThrow(() -> new DataQueryException(Lang.as("送检标准已存在")));
        // 根据TBNO 查询品管类型
        QCCheckRegisterHEntity.QCCheckRegisterType registerType =
                QCCheckRegisterHEntity.QCCheckRegisterType.getTypeByTBNo(headIn.tb_);
        // Only three register types map to a QC category: inbound check to IQC, outbound check to
        // OQC, dispatch check to IPQC. Any other type is rejected with IllegalArgumentException.
        // This happens after the duplicate check, so a duplicate is reported first.
        QCCategoryCodeEntity.QCCategoryCodeType type;
        switch (registerType) {
            case 入库检验:
                type = QCCategoryCodeEntity.QCCategoryCodeType.IQC;
                break;
            case 出库检验:
                type = QCCategoryCodeEntity.QCCategoryCodeType.OQC;
                break;
            case 派工检验:
                type = QCCategoryCodeEntity.QCCategoryCodeType.IPQC;
                break;
            default:
                throw new IllegalArgumentException(Lang.as("错误检验类型"));
        }
        // type is assigned in several branches, so it is copied to a final local that the lambda
        // below can capture.
        final QCCategoryCodeEntity.QCCategoryCodeType tempType = type;
        // 不存在 增加
        standard.orElseInsert(item -> {
            item.setPart_code_(headIn.part_code_);
            item.setObj_code_(headIn.obj_code_);
            item.setTb_(headIn.tb_);
            item.setCategory_code_(headIn.category_code_);
            item.setQc_category_(tempType);
            item.setCheck_user_(headIn.check_user_);
            item.setCheck_equipment_(headIn.check_equipment_);
            item.setCheck_standard_(headIn.check_standard_);
            // New standards always start enabled. This service does not take enable_ as input.
            item.setEnable_(true);
            item.setClass1_(headIn.class1_);
            item.setClass2_(headIn.class2_);
            item.setClass3_(headIn.class3_);
        });
        // Returns the data set behind the EntityOne, which now holds the inserted row.
        return standard.dataSet().setOk();
    }
}
