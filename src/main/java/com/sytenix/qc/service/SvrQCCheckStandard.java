/*
 * Adds check items to a part's inspection standard in one transaction, one item per body row of
 * the incoming data set. The head supplies the part and QC category, and the links already stored
 * for that pair are loaded first. Each row's check code must exist in the check-code cache and
 * must not already be linked. The new link copies its standard value from the check-code record.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.entity.QCCheckCodeEntity;
import com.sytenix.qc.entity.QCCheckStandardLinkEntity;

import java.util.LinkedHashMap;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
@LastModified(name = "李明", date = "2023-11-02")
public class SvrQCCheckStandard implements IService {

    /**
     * 保存检验项目
     */
    public boolean appendBody(IHandle handle, DataSet dataIn) throws DataQueryException {
        // Part code and category code come from the head and are shared by every body row.
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("part_code_");
        String categoryCode = headIn.getString("category_code_");
        // Opens all existing link rows for this part and category pair. New rows are posted
        // through the same handle.
        EntityMany<QCCheckStandardLinkEntity> many = EntityMany.open(handle,
                QCCheckStandardLinkEntity.class, new String[] {partCode, categoryCode});
        // Maps check code to link. It is used only to detect duplicates, both against stored rows
        // and against rows added earlier in this loop.
        LinkedHashMap<String, QCCheckStandardLinkEntity> map =
                many.map(item -> item.getCheck_code_());
        BatchCache<QCCheckCodeEntity> checkList =
                EntityQuery.findBatch(handle, QCCheckCodeEntity.class);
        // Posting and commit happen inside one transaction. An exception from any row leaves the
        // loop before commit, so rows posted earlier in the same call are not committed.
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String checkCode = dataIn.getString("check_code_");
                Optional<QCCheckCodeEntity> checkEntity = checkList.get(checkCode);
                // An unknown check code aborts the whole batch and names the missing code.
                if (checkEntity.isEmpty()) {
                    throw new DataQueryException(Lang.as("不存在 %s 检验项目"), checkCode);
                }
                // Because of the put below, a second body row with the same code also fails. For
                // example, rows C1, C2, C1 fail at the third row and report C1's name.
                if (map.containsKey(checkCode)) {
                    throw new DataQueryException(Lang.as("检验项目 %s 已存在"),
                            checkEntity.get().getName_());
                }
                QCCheckStandardLinkEntity entity = new QCCheckStandardLinkEntity();
                entity.setPart_code_(partCode);
                entity.setCategory_code_(categoryCode);
                entity.setCheck_code_(checkCode);
                // The default standard value is taken from the check-code record, not from the
                // request.
                entity.setStandard_value_(checkEntity.get().getValue_());
                many.post(entity);
                // Registers the new row so that later rows in this batch see it as existing.
                map.put(checkCode, entity);
            }
            tx.commit();
        }
        // Reached only when every row was posted and committed. Any failure surfaces as an
        // exception instead of false.
        return true;
    }

    /**
     * Calls ServiceSign.buildSourceCode for this class when run by hand. Serving requests does not
     * use it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrQCCheckStandard.class);
    }
}
