// Stand-in for the platform's supplier link: the company number of the supplier's own account set (supinfo.VineCorp_).
package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.scm.other.SupNotFindException;

public class MySupCorpInfo {

    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode)
            throws SupNotFindException, DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select VineCorp_ from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", corpNo).eq("Code_", supCode).build();
        ds.openReadonly();
        if (ds.eof())
            throw new SupNotFindException(supCode);
        String vineCorp = ds.getString("VineCorp_");
        if (Utils.isEmpty(vineCorp))
            throw new DataValidateException(String.format(Lang.as("供应商 %s 没有与其它帐套建立互联关系"), supCode));
        return vineCorp;
    }
}
