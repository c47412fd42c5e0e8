/*
 * Returns the summarized BOM total rows of one MRP plan, but first refuses the request while any
 * breakdown record opened for that plan number still has status_ 0. It then reads t_mrp_bom_total
 * for the caller's company, narrowed by whichever optional filters headIn carries and ordered by
 * plan and level. Last, it drops output rows whose plan number matches a breakdown record that is
 * still at status_ 0.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.IService;

import com.sytenix.make.entity.TMrpBombEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 查询某个mrp单汇总完毕的记录
 */
@Component
public class SvrMrpBomTotal implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws WorkingException {

        String mrpNo = headIn.getString("mrp_no_");
        // 判断拆解记录是否已全部生成
        EntityMany<TMrpBombEntity> entity = EntityMany.open(handle, TMrpBombEntity.class, mrpNo);
        DataSet dataIn = entity.dataSet();;
        while (dataIn.fetch()) {
            // One unfinished record is enough to fail the whole query with WorkingException, so
            // the caller gets an error rather than a partial list.
            if (dataIn.getInt("status_") == 0) {
                throw new WorkingException(
                        String.format(Lang.as("计划单号 %s 的汇总记录还未全部生成,请稍后查询！"), mrpNo));
            }
        }
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("mrp_no_"))
            f.byField("mrp_no_", mrpNo);
        if (headIn.hasValue("mrp_it_")) {
            f.byField("mrp_it_", headIn.getString("mrp_it_"));
        }
        if (headIn.hasValue("level_")) {
            f.byField("level_", headIn.getString("level_"));
        }
        if (headIn.hasValue("process_")) {
            f.byField("process_", headIn.getString("process_"));
        }
        // The row limit is applied only when the caller sends MaxRecord_.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select * from %s", "t_mrp_bom_total");
        f.setOrderText("order by mrp_no_,level_ ");
        DataSet dataOut = f.openReadonly();

        // 取出汇总记录还未生成的拆解单
        EntityMany<TMrpBombEntity> entity1 = EntityMany.open(handle, TMrpBombEntity.class, where -> {
            where.eq("status_", 0);
        });
        DataSet data = entity1.dataSet();

        // The second lookup has no plan-number filter, so it covers status_ 0 breakdown records of
        // every plan; each output row whose mrp_no_ equals one of their tbno_ values is deleted
        // from the result.
        while (dataOut.fetch()) {
            if (data.locate("tbno_", dataOut.getString("mrp_no_"))) {
                // 没有处理则删除dataOut
                dataOut.delete();
            }
        }
        return dataOut.setState(1);
    }
}
