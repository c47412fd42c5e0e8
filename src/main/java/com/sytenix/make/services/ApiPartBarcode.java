/*
 * Verifies a product anti-counterfeit barcode and keeps a record of each check. verify first looks
 * for a cached result in Redis. On a miss it reads the barcode row from partbarcode, then the
 * product from PartInfo, merges the product fields into the barcode row and caches the result for
 * five minutes. Successful checks go through appendVerifyHistory, which uses a 3-second Redis key
 * to skip repeat scans, while failed checks are always written by appendErrorHistory.
 * getVerifyPartBarcode reads back the newest verify records, and getOnlineSalePart lists
 * online-sale products updated since the start of yesterday.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;

import com.sytenix.make.entity.PartBarcodeVerifyEntity;
import com.sytenix.make.entity.PartBarcodeVerifyErrEntity;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Permission(value = "guest")
@Scope("prototype")
public class ApiPartBarcode implements IService {

    /**
     * Lifetime in seconds of a cached verify result: 5 * 60 = 300.
     */
    private static final int CODE_EXPIRE_TIME = 5 * 60;// 5分钟

    @Description("校验商品防伪码是否存在，对外提供数据验证服务")
    @DataValidate(value = "Barcode_", name = "商品防伪码")
    public DataSet verify(IHandle handle, DataRow headIn) throws DataValidateException {
        String barcode = headIn.getString("Barcode_");
        // The same key is read just below and written at the end of the method, so a successful
        // result for a barcode is reused until it expires.
        String key = MemoryBuffer.buildObjectKey(ApiPartBarcode.class, "verify." + barcode, 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            // On a cache hit the cached row supplies CorpNo_ for the history record, because the
            // request's own CorpNo_ is not used on this path.
            DataSet dataSet = new DataSet().setJson(json);
            if (!Utils.isEmpty(json)) {
                // 增加记录
                appendVerifyHistory(handle, dataSet.getString("CorpNo_"), barcode);
                // A cache hit returns without querying MySQL, so PartInfo changes show up only
                // after the key expires.
                return dataSet.setState(1);
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", "CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_", "partbarcode");
        query.addWhere().eq("Barcode_", barcode).build();
        // Only one row is read; if several rows share the barcode, the one the database returns
        // first is used.
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof()) {
            // 增加记录
            query.setMessage(String.format(Lang.as("%s 商品防伪码不存在"), barcode));
            // No owning corp is known when the barcode is missing, so the failure is logged under
            // the CorpNo_ sent in the request.
            appendErrorHistory(handle, headIn.getString("CorpNo_"), barcode, String.format(Lang.as("%s 商品防伪码不存在"), barcode));
            return query.setState(0);
        }

        String corpNo = query.getString("CorpNo_");
        String partCode = query.getString("PartCode_");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select %s from %s", "Brand_,Class1_,Desc_,Spec_,ListUP_,OnlineSale_", "PartInfo");
        // Corp and part code come from the barcode row, and only products with Used_ below 2 count
        // as present.
        cdsTmp.add("where CorpNo_='%s' and Code_='%s'", corpNo, partCode);
        cdsTmp.add("and Used_<2");
        cdsTmp.open();
        if (cdsTmp.eof()) {
            query.setMessage(Lang.as("防伪码对应商品不存在"));
            // This failure is logged under the corp that owns the barcode, not the one in the
            // request.
            appendErrorHistory(handle, corpNo, barcode, Lang.as("防伪码对应商品不存在"));
            return query.setState(0);
        }

        // 增加记录
        appendVerifyHistory(handle, corpNo, barcode);

        // Product fields are copied onto the barcode row so the response and the cached JSON carry
        // them together.
        query.setValue("OnlineSale_", cdsTmp.getBoolean("OnlineSale_"));
        query.setValue("Brand_", cdsTmp.getString("Brand_"));
        query.setValue("Class1_", cdsTmp.getString("Class1_"));
        query.setValue("ListUP_", cdsTmp.getString("ListUP_"));
        try(Jedis redis=JedisFactory.getJedis()){
            // The value is stored and then given its 300-second expiry in two separate calls.
            redis.set(key, query.json());
            redis.expire(key, CODE_EXPIRE_TIME);
        }
        return query.setState(1);
    }

    @Description("获取校验防伪码记录，对外提供数据服务")
    @DataValidates({
            @DataValidate(value = "CorpNo_", name = "帐套"),
            @DataValidate(value = "Barcode_", name = "商品防伪码")
    })
    public DataSet getVerifyPartBarcode(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("CorpNo_");
        String barcode = headIn.getString("Barcode_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_part_barcode_verify");
        query.addWhere().eq("CorpNo_", corpNo).eq("Barcode_", barcode).build();
        query.add("order by AppDate_ desc");
        // Returns at most the five newest verify records for the corp and barcode, newest AppDate_
        // first.
        query.setMaximum(5);
        query.openReadonly();
        return query.setState(1);
    }

    // 增加防伪码扫描历史记录，3秒内重复扫描同一防伪码不重复记录
    private void appendVerifyHistory(IHandle handle, String corpNo, String barCode) {
        // Corp and barcode joined by a dot form the key, e.g. "C1" and "B9" give "C1.B9". setnx
        // returns 0 when the key already exists, so no row is added. Otherwise the key is given a
        // 3-second life.
        String key = String.join(".", corpNo, barCode);
        try (Jedis redis = JedisFactory.getJedis()) {
            if (redis.setnx(key, "true") == 0)
                return;
            redis.expire(key, 3);
        }

        EntityMany<PartBarcodeVerifyEntity> many = EntityMany.open(handle, PartBarcodeVerifyEntity.class, (SqlWhere where)
                -> where.eq("CorpNo_", corpNo).eq("Barcode_", barCode));
        // The next No_ is the highest existing No_ for this corp and barcode plus one. For
        // example, existing 1, 2 and 3 give 4, and no rows give 0 + 1 = 1.
        int max = many.stream().mapToInt(PartBarcodeVerifyEntity::getNo_).max().orElse(0) + 1;
        many.insert(entity -> {
            entity.setCorpNo_(corpNo);
            entity.setBarcode_(barCode);
            entity.setNo_(max);
            entity.setAppDate_(new Datetime());
        });
    }

    // 记录防伪码校验失败，错误次数不限制
    private boolean appendErrorHistory(IHandle handle, String corpNo, String barCode, String remark) {
        // Each failure inserts a new row with only corp, barcode and remark set here, and the
        // method always returns true.
        EntityMany<PartBarcodeVerifyErrEntity> many = EntityMany.open(handle, PartBarcodeVerifyErrEntity.class, (SqlWhere where)
                -> where.eq("CorpNo_", corpNo).eq("Barcode_", barCode));
        many.insert((PartBarcodeVerifyErrEntity entity)->{
            entity.setCorpNo_(corpNo);
            entity.setBarcode_(barCode);
            entity.setRemark_(remark);
        });
        return true;
    }

    public DataSet getOnlineSalePart(IHandle handle, DataRow headIn) {
        // 获取昨天及之后更新的商品
        EntityMany<PartinfoEntity> entityMany = EntityMany.open(handle, PartinfoEntity.class, (SqlWhere where) -> where
                .eq("OnlineSale_", true).gte("UpdateDate_", new Datetime().inc(Datetime.DateType.Day, -1).toDayStart()));
        return entityMany.dataSet().setOk().disableStorage();
    }

    public static void main(String[] args) {
        // Running the class on its own passes it to ServiceSign.buildSourceCode.
        ServiceSign.buildSourceCode(ApiPartBarcode.class);
    }
}
