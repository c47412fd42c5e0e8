/*
 * Returns the check-item link rows of one QC standard after first bringing them in line with the
 * inspection plan. It resolves the standard number, from a part-based standard lookup when a part
 * code is given, and loads the standard. It collects the check codes planned for the standard's
 * category, deletes link rows whose code has left the plan and posts default rows for planned
 * codes that have none. Finally it adds check, step and process names to each row for display.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckPlanEntity;
import com.sytenix.qc.entity.QCCheckStandardEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

@Component
@Description("查询商品送检标准关联表")
@LastModified(name = "李明", date = "2023-11-02")
public class SvrQCCheckStandardLinkSearch extends CustomEntityService<SvrQCCheckStandardLinkSearch.HeadInEntity, EmptyEntity, EmptyEntity, SvrQCCheckStandardLinkSearch.DataOutEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {

        @Column(name = "标准编号", nullable = true)
        private String no_;

        @Column(name = "商品编号", nullable = true)
        private String part_code_;

        @Column(name = "品管类别维护", nullable = true)
        private String category_code_;

        @Column(name = "单别", nullable = true)
        private String src_tb_;

        @Column(name = "对象编号", nullable = true)
        private String obj_code_;

    }

    public static class DataOutEntity extends CustomEntity {

        @Column(name = "检验代码", length = 10, nullable = false)
        private String check_name_;

        @Column(name = "标准值", precision = 18, scale = 4, nullable = false)
        private Double standard_value_;

        @Column(name = "浮动上限（+）", precision = 18, scale = 4, nullable = false)
        private Double float_up_;

        @Column(name = "浮动下限（-）", precision = 18, scale = 4, nullable = false)
        private Double float_down_;

    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        /*
         * 查询标准
         */
        if (!Utils.isEmpty(headIn.part_code_)) {
            //有商品编号的检索，使用标准条件检索标准
            DataSet standerdDs = SpringBean.get(SvrTranQC.class).getCheckStanderd(handle, headIn.part_code_, headIn.src_tb_, headIn.obj_code_);
            // A failed standard lookup is passed back to the caller as a message instead of an
            // exception.
            if (standerdDs.isFail()) {
                return new DataSet().setMessage(standerdDs.message());
            }
            // When a part code is given, the resolved standard number replaces any `no_` sent by
            // the caller.
            headIn.no_ = standerdDs.head().getString("No_");
        }

        //查询送检标准
        QCCheckStandardEntity standard = EntityQuery.findOne(handle, QCCheckStandardEntity.class, headIn.no_)
                .orElseThrow(() -> new DataValidateException(Lang.as("没有找到标准，编号：") + headIn.no_));

        //检验计划以及检验代码
        Set<String> checkCodes = EntityQuery.findMany(handle, QCCheckPlanEntity.class, standard.getCategory_code_())
                .stream().map(QCCheckPlanEntity::getCheck_code_).collect(Collectors.toSet());

        // With no planned check codes, an empty OK DataSet is returned and existing link rows are
        // left untouched, not deleted.
        if (Utils.isEmpty(checkCodes)) {
            return new DataSet().setOk();
        }

        //检验数据
        Set<QCCheckCodeEntity> checkData = EntityQuery.findMany(handle, QCCheckCodeEntity.class, (Consumer<SqlWhere>) where -> {
            where.in("code_", checkCodes);
        });
        // `headIn.no_` here equals the number of the standard loaded above, so the links belong to
        // that standard.
        EntityMany<QCCheckStandardLinkEntity> many = EntityMany.open(handle, QCCheckStandardLinkEntity.class, headIn.no_);
        //送检列表以检验编号为Key
        LinkedHashMap<String, QCCheckStandardLinkEntity> map = many.map(QCCheckStandardLinkEntity::getCheck_code_);

        //删除计划不存在的检验代码
        many.deleteIf(item -> !checkCodes.contains(item.getCheck_code_()));

        // New rows are created only for codes that are both in the plan and in the check-code
        // table; a planned code with no check-code record gets no row.
        for (QCCheckCodeEntity entity : checkData) {
            // `map` was built before the deletion above, but it is only probed with planned codes,
            // which the deletion never removed, so the stale entries do not matter.
            if (!map.containsKey(entity.getCode_())) {
                QCCheckStandardLinkEntity item = new QCCheckStandardLinkEntity();
                item.setNo_(standard.getNo_());
                item.setPart_code_(standard.getPart_code_());
                item.setCategory_code_(standard.getCategory_code_());
                item.setCheck_code_(entity.getCode_());
                // Defaults: the standard value comes from the check code's own value, the limits
                // start blank, and a missing judge type falls back to average-value judging.
                item.setStandard_value_(entity.getValue_());
                item.setFloat_up_("");
                item.setFloat_down_("");
                item.setJudge_type_(Optional.ofNullable(entity.getJudge_type_()).orElse(QCCheckCodeEntity.JudgeTypeEnum.平均值判定));
                many.post(item);
            }
        }

        //补充检验项目、工序、制程的名称
        DataSet ds = many.dataSet().disableStorage();
        // `check_name_`, `step_name_` and `proc_name_` are display columns; storage is disabled on
        // the DataSet before they are written.
        BatchCache<QCCheckCodeEntity> checkList = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<BomProcessEntity> procList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // For each row, each name is looked up by its code through the batch caches, so empty step
        // or process codes simply yield whatever the cache returns for them.
        while (ds.fetch()) {
            String checkCode = ds.getString("check_code_");
            ds.setValue("check_name_", checkList.getOrDefault(QCCheckCodeEntity::getName_, checkCode));
            String stepName = stepList.getOrDefault(WorkStepEntity::getStepName_, ds.getString("step_code_"));
            ds.setValue("step_name_", stepName);
            String procName = procList.getOrDefault(BomProcessEntity::getName_, ds.getString("proc_code_"));
            ds.setValue("proc_name_", procName);
        }

        // The returned rows are the link rows after the deletions and inserts above, in the order
        // held by the link collection.
        return ds.setOk();
    }
}
