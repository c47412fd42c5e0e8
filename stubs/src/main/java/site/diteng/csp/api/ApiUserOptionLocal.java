// Stand-in for the central server's user option service, done locally on table user_options.
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class ApiUserOptionLocal implements ApiUserOption {

    @Override
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String userCode = headIn.getString("UserCode_");
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            return dataOut.setMessage("选项代码不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Value_ from %s", UserOption.TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("UserCode_", Utils.isEmpty(userCode) ? handle.getUserCode() : userCode)
                .eq("Code_", code)
                .build();
        ds.openReadonly();
        if (!ds.eof())
            dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }

    @Override
    public DataSet SaveUserOptions(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        String userCode = dataIn.head().getString("UserCode");
        if (Utils.isEmpty(userCode))
            userCode = handle.getUserCode();
        for (DataRow row : dataIn) {
            if (Utils.isEmpty(row.getString("Code_")))
                return dataOut.setMessage("选项代码不允许为空");
        }
        for (DataRow row : dataIn)
            UserOption.write(handle, userCode, row.getString("Code_"), row.getString("Value_"));
        return dataOut.setOk();
    }

    @Override
    public DataSet DownloadOptions(IHandle handle, DataSet dataIn) {
        DataRow headIn = CspServer.firstRow(dataIn);
        String userCode = headIn.getString("UserCode_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_,Value_ from %s", UserOption.TABLE);
        SqlWhere where = ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("UserCode_", Utils.isEmpty(userCode) ? handle.getUserCode() : userCode);
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        where.build();
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
