/*
 * Updates order lines for production progress. updateRemark sets Remark_ on each posted line that
 * exists and silently skips the missing ones. updateFinishDate applies one head finish date to
 * every listed line inside a transaction, and a single missing line stops the whole call before
 * the commit.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.ord.entity.OrdBodyEntity;

@Description("生产进度")
@Component
@Scope("prototype")
public class TAppProProcess extends CustomService {

    @SuppressWarnings("unused")
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());
        while (dataIn.fetch()) {
            // A fresh query is built per row, because each row opens a different order line.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");
            // 1、先检查订单明细是否存在
            cdsTmp.add("select * from %s", "OrdB");
            cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            cdsTmp.open();
            // A missing order line is skipped with no error and no message.
            if (!cdsTmp.eof()) {
                // 2、更新备注
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }
        return true;
    }

    /**
     * 变更结案日期
     *
     * @param handle 上下文
     * @param dataIn 提交的参数
     * @return 返回处理结果
     */
    @SuppressWarnings("SpellCheckingInspection")
    public DataSet updateFinishDate(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // The date comes from the head, while the rows below carry only the TBNo_ and It_ keys.
        DataValidateException.stopRun(Lang.as("结案日期不允许为空！"), !dataIn.head().hasValue("FinishDate_"));
        FastDate finishDate = dataIn.head().getFastDate("FinishDate_");
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                // A missing line throws inside the try, so tx.commit is never reached and the
                // earlier updates of this call are not committed.
                EntityOne<OrdBodyEntity> entity = EntityOne.open(handle, OrdBodyEntity.class, tbNo, it)
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format(Lang.as("找不到 %s-%s 的单据明细！"), tbNo, it)));
                entity.update(item -> item.setFinishDate_(finishDate));
            }
            // Commits only after every listed line has been updated.
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
