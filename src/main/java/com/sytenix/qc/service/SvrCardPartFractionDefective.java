/*
 * Builds a dashboard card listing the ten parts with the highest share of failing inspection
 * results over the last six months, as label and percentage-text pairs. If sample data is
 * configured for the card key, that data is returned unchanged and no query runs. Otherwise, one
 * grouped SQL counts, per part, the registrations with status_ 1 whose result_ is among six
 * failing QCResult values, and divides that count by the part's total. It orders the parts by that
 * ratio, caps the output at ten rows and then formats each row. Results are cached per user for
 * ten minutes.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@CardGroup("FrmQCManage")
@Component
@Description("近半年料品不合格率TOP10(%)")
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardPartFractionDefective extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPartFractionDefective.DataOutEntity> implements IVuiReportBar {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data exists for this card, it replaces the real query entirely.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPartFractionDefective");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet dataSet = new DataSet();
        // Builds a comma-separated list of enum ordinals for the SQL IN clause. Stored result_
        // values are matched by declaration position, so reordering QCResult changes which records
        // count as failing.
        String results = List.of(QCCheckRegisterHEntity.QCResult.挑选, QCCheckRegisterHEntity.QCResult.降级,
                        QCCheckRegisterHEntity.QCResult.返工, QCCheckRegisterHEntity.QCResult.不合格, QCCheckRegisterHEntity.QCResult.报废,
                        QCCheckRegisterHEntity.QCResult.退货)
                .stream()
                .map(item -> "" + item.ordinal())
                .collect(Collectors.joining(","));

        Datetime datetime = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // The ratio per part is failing count over all registrations; for example, 3 failing out
        // of 12 gives 0.25.
        ds.add("select part_code_,sum(if(result_ in (%s),1,0)) as questionNum,count(1) as totalNum,", results);
        ds.add("sum(if(result_ in (%s),1,0))/count(1) as percentage,desc_,spec_", results);
        ds.add("from %s", "qc_check_registerh");
        ds.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("status_", 1)
                .between("tb_date_", datetime.inc(Datetime.DateType.Month, -6), datetime)
                .build();
        // part_code_ breaks ties between equal ratios, so the top-ten cut is deterministic.
        ds.add("group by part_code_ order by percentage desc,part_code_");
        ds.setMaximum(10);
        ds.openReadonly();
        if (!ds.eof()) {
            ds.forEach(item -> {
                String descSpec = item.getString("desc_");
                // The spec is appended after a full-width comma only when it has a value.
                if (item.hasValue("spec_")) {
                    descSpec += "，" + item.getString("spec_");
                }
                // The percent pattern multiplies by 100, so 0.25 becomes "25%" and 0.3333 becomes
                // "33.33%". value_ is therefore text, although DataOutEntity declares it as
                // Double.
                String percentage = new DecimalFormat("#.##%").format(item.getDouble("percentage"));
                dataSet.append();
                dataSet.setValue("key_", descSpec);
                dataSet.setValue("value_", percentage);
            });
        }
        return dataSet.setOk();
    }

    public static class DataOutEntity extends CustomEntity {
        @Column(name = "键")
        String key_;
        @Column(name = "值")
        Double value_;
    }
}
