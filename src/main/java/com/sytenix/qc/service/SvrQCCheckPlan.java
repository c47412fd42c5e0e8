/*
 * Deletes one inspection plan, found by the category code and check code read from the given row,
 * and returns true once delete has been called.
 */
package com.sytenix.qc.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import com.sytenix.qc.entity.QCCheckPlanEntity;

import org.springframework.stereotype.Component;

@Component
public class SvrQCCheckPlan implements IService {

    public boolean deleteBody(IHandle handle, DataRow headIn) {
        String categoryCode = headIn.getString("category_code_");
        String checkCode = headIn.getString("check_code_");
        EntityOne<QCCheckPlanEntity> entityOne = EntityOne.open(handle, QCCheckPlanEntity.class,
                categoryCode, checkCode);
        entityOne.delete();
        return true;
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; it is a standalone entry point and plays
     * no part in deleteBody.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrQCCheckPlan.class);
    }
}
