package com.sytenix.qc.form;

import cn.cerc.mis.excel.input.ImportExcelTemplate;
import cn.cerc.mis.excel.input.ImportStringColumn;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Import templates of the QC forms, each a bean named by its template id. The columns are read by position, so
 * their order is the order of the sheet.
 */
@Configuration
public class QCImportExcelTemplates {

    /**
     * 商品送检标准导入：rows of one part, object and document type form one standard; the nth row gives the values
     * of the nth check item of the category's plan.
     */
    @Bean("FrmQCCheckStandard.importExcel")
    public ImportExcelTemplate checkStandard() {
        ImportExcelTemplate template = new ImportExcelTemplate().setId("FrmQCCheckStandard.importExcel")
                .setFileName("商品送检标准导入模板");
        template.getColumns().add(new ImportStringColumn("part_code_", "商品料号", 10));
        template.getColumns().add(new ImportStringColumn("obj_code_", "对象代码", 8));
        template.getColumns().add(new ImportStringColumn("tb_", "送检单别", 5));
        template.getColumns().add(new ImportStringColumn("check_user_", "检验人员", 8));
        template.getColumns().add(new ImportStringColumn("category_code_", "品管代码", 8));
        template.getColumns().add(new ImportStringColumn("step_code_", "工序代码", 8));
        template.getColumns().add(new ImportStringColumn("device_type_", "设备类型", 8));
        template.getColumns().add(new ImportStringColumn("standard_value_", "标准值", 6));
        template.getColumns().add(new ImportStringColumn("float_up_", "浮动上限", 6));
        template.getColumns().add(new ImportStringColumn("float_down_", "浮动下限", 6));
        template.getColumns().add(new ImportStringColumn("judge_type_", "判定方式", 6));
        return template;
    }
}
