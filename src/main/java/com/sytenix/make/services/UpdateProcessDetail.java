/*
 * One-off command-line routine that, for each corporation in CustomerYouChengList, loads every
 * t_process_details row. For each row, any operator_ or assignee_ value not starting with "P" is
 * replaced by the employee code found in p_hr by name, and the row is posted back. Names with no
 * match are written back unchanged, and every lookup result is printed.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

import site.diteng.common.admin.config.CustomerList;

public class UpdateProcessDetail {

    public static void main(String[] args) {
        Handle handle = new Handle(new CustomSession());

        for (String corpNo : CustomerList.CustomerYouChengList()) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "t_process_details");
            ds.addWhere().eq("corp_no_", corpNo).build();
            ds.open();
            while (ds.fetch()) {
                String operator = ds.getString("operator_");
                ds.edit();
                // A value starting with "P" is taken to be a code already and is left alone.
                if (!operator.startsWith("P")) {
                    ds.setValue("operator_", getCode(handle, corpNo, operator));
                }
                String assignee = ds.getString("assignee_");
                if (!assignee.startsWith("P")) {
                    ds.setValue("assignee_", getCode(handle, corpNo, assignee));
                }
                // Posting happens for every row, even when neither field changed.
                ds.post();
            }
        }

    }

    private static Object getCode(Handle handle, String corpNo, String operator) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_hr");
        query.addWhere().eq("CorpNo_", corpNo).eq("Name_", operator).build();
        // When several employees share a name, only the first row returned is used.
        query.setMaximum(1);
        query.open();

        if (!query.eof()) {
            System.out.println(
                    String.format(Lang.as("找到公司别：%s，员工姓名：%s，员工代码：%s"), corpNo, operator, query.getString("Code_")));
            return query.getString("Code_");
        } else {
            System.out.println(String.format("公司别：%s，找不到员工名称：%s", corpNo, operator));
            // The name is returned as the code, so the field keeps its old value.
            return operator;
        }
    }
}
