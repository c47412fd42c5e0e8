/*
 * Lists the department notices from the last three days that reach the current user, newest sent
 * first. It finds the user's department through the cached user list. It then queries
 * t_dept_notice_h for the company's effective notices that are still valid or have no validity
 * date. A notice is kept when its receiving departments contain the user's department or its
 * receiving users contain the user code. Each output row keeps the notice date, the sending
 * department's name and the title, under columns taken from BodyOutEntity.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.IVuiReportTable;

@Component
@Description("车间近三天通知")
@Permission("make.plan.manage")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardShopNotification
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardShopNotification.BodyOutEntity>
        implements IVuiReportTable {
    @Autowired
    private UserList userList;
    public static final String title = "车间近三天通知";
    public static final String code = "CardShopNotification";

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 20, name = "通知日期")
        String date_;

        @Column(length = 20, name = "发出部门")
        String send_dept_;

        @Column(length = 50, name = "主题")
        String title_;

    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataSet = new DataSet();

        UserInfoEntity.Index_UserCode userInfo = (UserInfoEntity.Index_UserCode) userList.get(handle.getUserCode())
                .get();
        // This department code feeds the receive_depts_ match below.
        String deptCode = userInfo.getDeptCode_();
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select title_,tb_no_,content_,send_time_,tb_date_,send_dept_");
        mq.add("from %s", "t_dept_notice_h");
        SqlWhere where = mq.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.between("tb_date_", new FastDate().inc(Datetime.DateType.Day, -2).toFastDate(), new FastDate());
        where.eq("status_", TBStatusEnum.已生效);
        SqlWhere validityWhere = where.AND();
        // A notice passes this group when its validity date is today or later, or when it has no
        // validity date.
        validityWhere.gte("validity_date_", new FastDate()).or().isNull("validity_date_", true);
        SqlWhere receiverWhere = where.AND();
        // The receiver group passes when the department code occurs in receive_depts_ or the user
        // code occurs in receive_users_.
        receiverWhere.like("receive_depts_", deptCode, SqlWhere.LinkOptionEnum.All);
        receiverWhere.or().like("receive_users_", handle.getUserCode(), SqlWhere.LinkOptionEnum.All);
        where.build();
        // Grouping by tb_no_ collapses rows that share a document number into one notice.
        mq.add("group by tb_no_");
        mq.add("order by send_time_ DESC");

        mq.openReadonly();
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        while (mq.fetch()) {
            // send_dept_ holds a department code, which is turned into a name through the
            // department batch cache.
            String deptName = deptBatch.getOrDefault(DeptEntity::getName_, mq.getString("send_dept_"));
            dataSet.append()
                    .setValue("date_", mq.getFastDate("tb_date_"))
                    .setValue("send_dept_", deptName)
                    .setValue("title_", mq.getString("title_"));
        }

        // The fields are added after the rows are filled; the rows were already written under
        // these same codes, date_, send_dept_ and title_.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> {
            dataSet.fields().add(field).setName(name);
        });

        dataSet.head().setValue("width_", "20,20,50");
        return dataSet.setMeta(true).setOk();
    }
}
