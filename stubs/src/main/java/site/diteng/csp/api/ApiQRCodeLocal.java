// Stand-in for the central server's QR code service, done locally on table qrcode (QRCodeEntity).
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.entity.QRCodeEntity;

@Component
public class ApiQRCodeLocal implements ApiQRCode {

    @Override
    public DataSet create(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(headIn.getString("Data_")))
            return dataOut.setMessage("二维码数据不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        String code;
        do {
            code = Utils.getStrRandom(16).toLowerCase();
            ds.clear();
            ds.add("select * from %s", QRCodeEntity.TABLE);
            ds.addWhere().eq("Code_", code).build();
            ds.open();
        } while (!ds.eof());
        ds.append();
        ds.setValue("Code_", code);
        ds.setValue("CorpNo_", Utils.isEmpty(headIn.getString("CorpNo_")) ? handle.getCorpNo()
                : headIn.getString("CorpNo_"));
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Data_", headIn.getString("Data_"));
        ds.setValue("Class_", headIn.getString("Class_"));
        ds.setValue("Order_", headIn.getString("Order_"));
        ds.setValue("IsLong_", headIn.getBoolean("IsLong_"));
        if (headIn.hasValue("ExpirationTime_"))
            ds.setValue("ExpirationTime_", headIn.getDatetime("ExpirationTime_"));
        ds.setValue("CreateUser_", handle.getUserCode());
        ds.setValue("CreateTime_", new Datetime());
        ds.post();
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }

    @Override
    public DataSet download(IHandle handle, DataRow headIn) {
        return read(handle, headIn.getString("code_"), true);
    }

    @Override
    public DataSet scanCodeNoJudgment(IHandle handle, DataRow headIn) {
        return read(handle, headIn.getString("code_"), false);
    }

    private DataSet read(IHandle handle, String code, boolean checkExpired) {
        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(code))
            return dataOut.setMessage("二维码不允许为空");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Code_ as code_,CorpNo_ as corp_no_,Name_ as name_,Data_ as data_,Class_ as class_,");
        ds.add("Order_ as order_,IsLong_ as is_long_,ExpirationTime_ as expiration_time_ from %s", QRCodeEntity.TABLE);
        ds.addWhere().eq("Code_", code).build();
        ds.openReadonly();
        if (ds.eof())
            return dataOut.setMessage(String.format("二维码 %s 不存在", code));
        if (checkExpired && ds.current().hasValue("expiration_time_")
                && ds.getDatetime("expiration_time_").before(new Datetime()))
            return dataOut.setMessage(String.format("二维码 %s 已过期", code));
        dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
