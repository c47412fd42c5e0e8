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
}
