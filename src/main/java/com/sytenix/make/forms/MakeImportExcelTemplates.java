package com.sytenix.make.forms;

import cn.cerc.mis.excel.input.ImportExcelTemplate;
import cn.cerc.mis.excel.input.ImportStringColumn;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Import templates of the make forms, each a bean named by its template id. The columns are read by position, so
 * their order is the order of the sheet; the form adds its own columns after them.
 */
@Configuration
public class MakeImportExcelTemplates {

    /**
     * 按派工单导入计件 (FrmWorkPiece.importWorkPiece): the dispatch and the quantities of one row; the form adds the
     * process code and one column per step of the default process, holding the worker of that step.
     */
    @Bean("FrmWorkPlanDetail.importPWorkPiece")
    public ImportExcelTemplate workPiece() {
        ImportExcelTemplate template = new ImportExcelTemplate().setId("FrmWorkPlanDetail.importPWorkPiece")
                .setFileName("派工单计件导入模板");
        template.getColumns().add(new ImportStringColumn("WKNo_", "派工单号", 10));
        template.getColumns().add(new ImportStringColumn("SWNum_", "计件数量", 6));
        template.getColumns().add(new ImportStringColumn("SrcapNum_", "报废数量", 6));
        template.getColumns().add(new ImportStringColumn("StepWage_", "工价", 6));
        template.getColumns().add(new ImportStringColumn("Num_", "数量", 6));
        return template;
    }

    /** 批次导入商品 of a requirement (FrmTranML.importExcel): the product, its quantity and remark. */
    @Bean("FrmTranML.importExcel")
    public ImportExcelTemplate tranML() {
        return template("FrmTranML.importExcel", "需求单商品导入模板", "PartCode_", "商品编号", "Num_", "需求数量", "Remark_", "备注");
    }

    /** 在制库存调整导入 (TSchDeptStock.importExcel): the department, the product, its quantity and remark. */
    @Bean("TSchDeptStock.importExcel")
    public ImportExcelTemplate deptStock() {
        return template("TSchDeptStock.importExcel", "在制库存导入模板", "DeptCode_", "部门代码", "PartCode_", "商品编号",
                "Num_", "数量", "Remark_", "备注");
    }

    /** 批次导入商品 of a make order (TFrmTranMK.importBatchExcel): the product (or "product,quantity"), quantity, remark. */
    @Bean("TFrmTranMK.importBatchExcel")
    public ImportExcelTemplate makeOrderLines() {
        return template("TFrmTranMK.importBatchExcel", "制令单商品导入模板", "PartCode_", "商品编号", "MakeNum_", "生产数量",
                "Remark_", "备注");
    }

    /** 导入制令单 (TFrmTranMK.importExcel, SvrTranMK.importMK): rows of one 生产单号 make one order; its head from the first. */
    @Bean("TFrmTranMK.importExcel")
    public ImportExcelTemplate makeOrders() {
        return template("TFrmTranMK.importExcel", "制令单导入模板", "TBNo_", "生产单号", "TBDate_", "订单日期", "ManageNo_",
                "管理编号", "CusName_", "客户简称", "DeptName_", "部门名称", "MakeDate_", "生产交期", "HRemark_", "单头备注",
                "PartCode_", "商品编号", "MakeNum_", "生产数量", "BRemark_", "单身备注");
    }

    /** 导入扪工 (FrmWorkPlanDetail.batchUpdate, TAppWorkPlan.batchImportPlanWorker): the PO's line number and the workers. */
    @Bean("FrmWorkPlanDetail.importPlanWorker")
    public ImportExcelTemplate planWorker() {
        return template("FrmWorkPlanDetail.importPlanWorker", "派工单扪工导入模板", "ManageNo_", "PO号", "It_", "订单序号",
                "WKNo_", "派工单号", "PlanWorker1", "扪工1", "PlanWorker2", "扪工2", "PlanCar1", "车工1", "PlanCar2", "车工2",
                "Carpenter1", "木工1", "Carpenter2", "木工2", "Tailor1", "裁工1", "Tailor2", "裁工2");
    }

    /** 批次导入商品 of a step quote (FrmStepDepute.importExcel); the form adds the batch limits when graded. */
    @Bean("FrmStepDepute.importExcel")
    public ImportExcelTemplate stepDepute() {
        return template("FrmStepDepute.importExcel", "工序报价导入模板", "PartCode_", "商品编号", "OriUP_", "单价", "Remark_", "备注");
    }

    /** 批次导入商品 of a process quote (TFrmProcDepute.importExcel); the form adds the tax price and batch limits. */
    @Bean("TFrmProcDepute.importExcel")
    public ImportExcelTemplate procDepute() {
        return template("TFrmProcDepute.importExcel", "加工报价导入模板", "PartCode_", "商品编号", "OriUP_", "单价", "Remark_",
                "备注", "QualityA_", "合格系数", "QualityB_", "让步系数", "QualityC_", "不合格系数", "FlowStart_",
                "产能系数（起始值）", "FlowEnd_", "产能系数（结束值）", "FlowCapacity_", "产能系数");
    }

    /** 工艺流程导入 (FrmTechnologicalProcess.importExcel, SvrTechnologicalProcess.importData): a step of a product. */
    @Bean("FrmTechnologicalProcess.importExcel")
    public ImportExcelTemplate technologicalProcess() {
        return template("FrmTechnologicalProcess.importExcel", "工艺流程导入模板", "part_code_", "商品编号", "desc_", "品名",
                "spec_", "规格", "step_name_", "工序名称", "it_", "序号", "description_", "工序描述", "key_", "关键工序",
                "std_hour_", "标准工时", "quantity_", "数量", "remark_", "备注");
    }

    /** A template of text columns, given as code and caption pairs. */
    private static ImportExcelTemplate template(String id, String fileName, String... codeNames) {
        ImportExcelTemplate template = new ImportExcelTemplate().setId(id).setFileName(fileName);
        for (int i = 0; i < codeNames.length; i += 2)
            template.getColumns().add(new ImportStringColumn(codeNames[i], codeNames[i + 1], 8));
        return template;
    }
}
