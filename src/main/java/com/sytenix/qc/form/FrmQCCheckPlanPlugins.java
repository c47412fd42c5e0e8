/*
 * Supplies lookup data to each Vui page matched by FrmQCCheckPlan.*. On install it loads all
 * category codes and all check codes into code-to-name maps. It attaches them, together with fixed
 * enum value sets, under localized labels that page fields refer to. Each label is paired with a
 * supplier type, map or list, so the same label can be attached under both.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiListSupplier;
import cn.cerc.ui.ssr.source.VuiMapSupplier;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckPlanEntity;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCategoryCodeEntity;

@LastModified(name = "张三", date = "2023-10-18")
@Component
@VuiMatches("FrmQCCheckPlan.*")
public class FrmQCCheckPlanPlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        // Collectors.toMap throws IllegalStateException on a duplicate code and
        // NullPointerException on a null name, so either fails the page build. Codes A01 and A02
        // give a map with two entries in no guaranteed order.
        Map<String, String> categoryList = EntityQuery.findMany(form, QCCategoryCodeEntity.class).stream()
                .collect(Collectors.toMap(QCCategoryCodeEntity::getCode_, QCCategoryCodeEntity::getName_));

        // Both entity tables are queried each time install runs.
        Map<String, String> checkList = EntityQuery.findMany(form, QCCheckCodeEntity.class).stream()
                .collect(Collectors.toMap(QCCheckCodeEntity::getCode_, QCCheckCodeEntity::getName_));

        environment.attachData(VuiMapSupplier.class, Lang.as("品管类别"), categoryList);

        environment.attachData(VuiMapSupplier.class, Lang.as("检验代码"), checkList);

        // The standard and type value sets are attached both as a map and as a list, so pages
        // using either supplier kind find them.
        environment.attachData(VuiMapSupplier.class, Lang.as("检验标准"),
                QCCategoryCodeEntity.QCCategoryCodeStandard.values());

        environment.attachData(VuiMapSupplier.class, Lang.as("检验类型"),
                QCCategoryCodeEntity.QCCategoryCodeType.values());

        environment.attachData(VuiListSupplier.class, Lang.as("检验方式"),
                QCCheckPlanEntity.QCCheckPlanMethodEnum.values());
        environment.attachData(VuiListSupplier.class, Lang.as("检验水准"),
                QCCheckPlanEntity.QCCheckPlanStandardEnum.values());
        environment.attachData(VuiListSupplier.class, Lang.as("结果类型"),
                QCCheckPlanEntity.QCCheckPlanResultTypeEnum.values());
        environment.attachData(VuiListSupplier.class, Lang.as("检验标准"),
                QCCategoryCodeEntity.QCCategoryCodeStandard.values());
        environment.attachData(VuiListSupplier.class, Lang.as("检验类型"),
                QCCategoryCodeEntity.QCCategoryCodeType.values());
        environment.attachData(VuiListSupplier.class, Lang.as("检验模式"),
                QCCheckPlanEntity.QCCheckPlanModeEnum.values());
        environment.attachData(VuiMapSupplier.class, Lang.as("检验类型"),
                QCCategoryCodeEntity.QCCategoryCodeType.values());
    }
}
