/*
 * Adds a single check item to an existing inspection standard, keyed by the standard number plus
 * the check code. It fails if that pair already exists; otherwise it inserts a link row with the
 * part, category and optional measurement fields. The judge type falls back to a fixed default
 * when not given.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("增加商品送检标准检验项目")
public class SvrQCCheckStandardAppendBody
        extends CustomEntityService<SvrQCCheckStandardAppendBody.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * no_ and check_code_ form the link's key. part_code_ and category_code_ are stored as given;
     * this service does not check them against the standard.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "送检标准", nullable = false)
        String no_;
        @Column(name = "料号", nullable = false)
        public String part_code_;
        @Column(name = "检验方案", nullable = false)
        public String category_code_;
        @Column(name = "检验项目", nullable = false)
        public String check_code_;
        @Column(name = "工序代码", nullable = true)
        public String step_code_;
        @Column(nullable = true)
        public String device_type_;
        @Column(nullable = true)
        public String standard_value_;
        @Column(nullable = true)
        public String float_up_;
        @Column(nullable = true)
        public String float_down_;
        @Column(nullable = true)
        public QCCheckCodeEntity.JudgeTypeEnum judge_type_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        // 判断是否存在检验项目
        EntityOne<QCCheckStandardLinkEntity> open = EntityOne
                .open(handle, QCCheckStandardLinkEntity.class,
                        new String[] {headIn.no_, headIn.check_code_})
                // 已存在则报错
                .isPresentThrow(() -> new DataQueryException(Lang.as("检验项目已存在")));
        // 不存在 新增
        open.orElseInsert(item -> {
            item.setNo_(headIn.no_);
            item.setPart_code_(headIn.part_code_);
            item.setCategory_code_(headIn.category_code_);
            item.setCheck_code_(headIn.check_code_);
            // Optional fields are set only when non-empty. Empty strings are skipped, and whatever
            // the entity holds by default stays in place.
            if (Utils.isNotEmpty(headIn.step_code_)) {
                item.setStep_code_(headIn.step_code_);
            }
            if (Utils.isNotEmpty(headIn.device_type_)) {
                item.setDevice_type_(headIn.device_type_);
            }
            if (Utils.isNotEmpty(headIn.standard_value_)) {
                item.setStandard_value_(headIn.standard_value_);
            }
            if (Utils.isNotEmpty(headIn.float_up_)) {
                item.setFloat_up_(headIn.float_up_);
            }
            if (Utils.isNotEmpty(headIn.float_down_)) {
                item.setFloat_down_(headIn.float_down_);
            }
            // 判定类型
            item.setJudge_type_(
                    headIn.judge_type_ != null ? headIn.judge_type_ : QCCheckCodeEntity.JudgeTypeEnum.平均值判定);
        });
        // Returns the data set holding the newly inserted link row.
        return open.dataSet().setOk();
    }

}
