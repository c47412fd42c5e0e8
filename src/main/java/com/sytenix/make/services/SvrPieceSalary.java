/*
 * Rebuilds piece-rate salary data for a time range. recalculate first deletes, inside one
 * transaction, the summary rows whose year-month falls in the range and the detail rows whose date
 * falls in it. After the commit it queues a salary calculation, with status 1, for each production
 * daily header dated in the range whose Status_ is 1. The queued entries are added through
 * appendToLocal on QueueSalaryCalculate. main calls ServiceSign.buildSourceCode on this class.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.PieceSalaryDetail;
import com.sytenix.make.entity.PieceSalaryTotal;
import com.sytenix.make.entity.Prodayh;
import com.sytenix.make.entity.SalaryCalculateEntity;
import com.sytenix.make.queue.QueueSalaryCalculate;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SvrPieceSalary implements IService {

    @DataValidates({@DataValidate(value = "start_time_", name = "起始时间"),
            @DataValidate(value = "end_time_", name = "截止时间")})
    public boolean recalculate(IHandle handle, DataRow headIn) {
        Datetime startTime = headIn.getDatetime("start_time_");
        Datetime endTime = headIn.getDatetime("end_time_");

        try (Transaction tx = new Transaction(handle)) {
            // 先删除旧的计件工资
            EntityMany<PieceSalaryTotal> total = EntityMany.open(handle, PieceSalaryTotal.class,
                    (SqlWhere where) -> where.between("ym_", startTime.getYearMonth(), endTime.getYearMonth()));
            total.deleteAll();

            EntityMany<PieceSalaryDetail> detail = EntityMany.open(handle, PieceSalaryDetail.class,
                    (SqlWhere where) -> where.between("date_", startTime, endTime));
            detail.deleteAll();

            // The deletes take effect only through this commit, which happens before any
            // recalculation is queued.
            tx.commit();
        }

        // 再重新计算
        Set<Prodayh> headSet = EntityQuery.findMany(handle, Prodayh.class,
                (SqlWhere where) -> where.between("TBDate_", startTime, endTime)
                        .eq("Status_", 1));
        QueueSalaryCalculate queue = SpringBean.get(QueueSalaryCalculate.class);
        // One queue entry per header, keyed by its TBNo_.
        for (Prodayh entity : headSet) {
            queue.appendToLocal(handle, new SalaryCalculateEntity().setTbNo(entity.getTBNo_()).setStatus(1));
        }

        return true;
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPieceSalary.class);
    }
}
