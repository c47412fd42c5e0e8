/*
 * Builds a pie-report data set of inspection items still waiting to be checked. One read-only SQL
 * query counts pending register lines (header status 0) from the last 60 days, grouped by part,
 * category and check code. Each grouped row is then enriched from cached part and check-code
 * lookups and appended to the output with a running sequence number. Column codes, captions and
 * widths come from the nested output entity, so the client can render the card.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;

import com.sytenix.qc.entity.QCCheckCodeEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Description("待检商品统计")
@Component
public class SvrCardQCUncheckedReport
        extends CustomEntityService<
        EmptyEntity,
        EmptyEntity,
        EmptyEntity,
        SvrCardQCUncheckedReport.BodyOutEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(
            IHandle handle,
            EmptyEntity headIn,
            List<EmptyEntity> bodyIn) throws DataException {
        // The window runs from the start of the day 60 days back to the end of today, and both
        // ends are passed to SQL as strings.
        Datetime now = new Datetime();
        String dateFrom = now.inc(Datetime.DateType.Day, -60).toDayStart().getDate();
        String dateTo = now.toDayEnd().toString();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.part_code_,h.desc_,h.spec_,h.category_code_,b.check_code_,b.standard_value_,count(*) as wait_num_ ");
        query.add("from %s h", "qc_check_registerh");
        query.add("inner join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "qc_check_registerb");
        // Only headers of the caller's corporation with status 0 are counted. Because of the inner
        // join, a header without body lines contributes nothing.
        query.add("where h.corp_no_='%s' and h.status_=0 and h.create_time_ between '%s' and '%s'",
                handle.getCorpNo(), dateFrom, dateTo);
        // Grouping on part, category and check code gives one wait_num_ per combination, so the
        // same part can appear on several rows, one per check item.
        query.add("group by h.part_code_,h.category_code_,b.check_code_");
        query.openReadonly();

        // Batch caches serve the part and check-code lookups for every row in the loop below.
        BatchCache<QCCheckCodeEntity> checkList = EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        AtomicInteger atomic = new AtomicInteger();

        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            String partCode = query.getString("part_code_");
            String desc = partList.getOrDefault(PartinfoEntity::getDesc_, partCode);
            String spec = partList.getOrDefault(PartinfoEntity::getSpec_, partCode);
            // Spec is appended only when non-empty: desc "Bolt" with spec "M6" becomes "Bolt，M6",
            // joined by a full-width comma.
            if (!Utils.isEmpty(spec)) {
                desc = String.join("，", desc, spec);
            }
            String checkCode = query.getString("check_code_");
            String checkName = checkList.getOrDefault(QCCheckCodeEntity::getName_, checkCode);

            dataOut.append();
            // The sequence starts at 1 and increases by one per appended row.
            dataOut.setValue("it_", atomic.incrementAndGet());
            dataOut.setValue("desc_spec_", desc);
            dataOut.setValue("check_name_", checkName);
            dataOut.setValue("wait_num_", query.getInt("wait_num_"));
            dataOut.setValue("standard_value_", query.getString("standard_value_"));
        }
        // 字段大小
        dataOut.head().setValue("width_", "2,6,4,3,3");

        // Field codes and display names come from the @Column annotations of BodyOutEntity, and
        // setMeta(true) makes the data set carry that field metadata with its rows.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) ->
                dataOut.fields().add(field).setName(name));
        dataOut.setMeta(true);
        return dataOut.setOk();
    }

    /**
     * Its annotations supply the column codes and captions for the report output.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "序")
        String it_;
        @Column(length = 20, name = "商品名称")
        String desc_spec_;
        @Column(length = 20, name = "检验项目")
        String check_name_;
        @Column(length = 20, name = "检验标准")
        String standard_value_;
        @Column(length = 11, name = "待检数量")
        Integer wait_num_;
    }
}
