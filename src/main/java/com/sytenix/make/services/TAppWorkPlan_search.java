/*
 * Searches work plans (WorkPlan) for the current corporation, joined to their production order
 * line, order head and part record, and narrows them by whichever optional head fields are
 * present. It then fills DeptName_ and ProcName_ on each row from batch entity caches. When
 * materialCode is sent, a row is kept only if the BOM for its part contains that material. The
 * customer-specific BOM is tried first, then the BOM with a blank customer. BOM results are cached
 * in a map for the call, so each part/customer pair is queried once. The read-only result is
 * returned with state 1 and storage disabled.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IService;

import java.util.HashMap;
import java.util.Objects;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TAppWorkPlan_search implements IService {

  @Override
  public DataSet execute(IHandle handle, DataSet dataIn) {
    DataRow headIn = dataIn.head();

    // 获取条件
    BuildQuery f = new BuildQuery(handle);
    f.byField("pp.CorpNo_", handle.getCorpNo());
    // Only TBDate_From decides whether the date range is applied; TBDate_To is read as given.
    if (headIn.hasValue("TBDate_From"))
      f.byBetween("pp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

    if (headIn.hasValue("OrdNo_")) {
      // For corporation 214021 the entered order number is matched against both the plan order
      // number and the order head FreightWay_; every other corporation needs an exact plan order
      // number.
      if (Objects.equals("214021", handle.getCorpNo()))
        f.byLink(new String[]{"pp.OrdNo_", "h.FreightWay_"}, headIn.getString("OrdNo_"));
      else
        f.byField("pp.OrdNo_", headIn.getString("OrdNo_"));
    }

    // This condition is always added: the value is DeptCode_ followed by "*", even when no
    // department was sent.
    f.byField("pp.DeptCode_", headIn.getString("DeptCode_") + "*");
    // Only order lines whose Final_ is true are searched.
    f.byField("b.Final_", true);

    if (headIn.hasValue("PartCode_"))
      f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
    if (headIn.hasValue("ToBA_"))
      f.byField("pp.ToBA_", headIn.getInt("ToBA_"));
    if (headIn.hasValue("ManageNo_"))
      f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));

    if (headIn.hasValue("MKFinish_"))
      f.byField("b.MKFinish_", headIn.getInt("MKFinish_"));

    if (headIn.hasValue("PartType_"))
      f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));

    if (headIn.hasValue("ProcCode_"))
      f.byField("pp.ProcCode_", headIn.getString("ProcCode_"));

    f.add("select pp.TBNo_,pp.DeptCode_,pp.TBDate_,pp.OrdNo_,pp.OrdIt_,pp.It_,b.PartCode_,pp.BackNum_ as BackedNum,");
    f.add("b.MakeNum_,pp.Num_,b.Desc_,b.Spec_,b.Unit_,pp.Remark_,pp.ToBA_,h.ManageNo_,pi.PartType_,h.CusCode_,");
    f.add("pp.ProcCode_");
    f.add("from %s pp", "WorkPlan");
    // The inner joins drop any plan that has no matching order line, order head or part record.
    f.add("inner join %s b on pp.CorpNo_=b.CorpNo_ and pp.OrdNo_=b.TBNo_ and pp.OrdIt_=b.It_", "OrdB");
    f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
    f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

    f.setOrderText("order by b.TBNo_,b.It_");

    MysqlQuery ds = f.openReadonly();

    BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
    BatchCache<BomProcessEntity> bomProcessEntityBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);

    // Rewinds to the start so the fetch loop visits every row.
    ds.first();
    // Keys are either "part-customer" (for example "P100-C01"), holding the BOM chosen for that
    // pair, or a bare part code, holding the BOM with a blank customer.
    HashMap<String, DataSet> map = new HashMap<>();
    while (ds.fetch()) {
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
      ds.setValue("DeptName_", deptName);

      String procName = bomProcessEntityBatch.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_"));
      ds.setValue("ProcName_", procName);

      // Without materialCode no rows are removed.
      if (headIn.hasValue("materialCode")) {
        // 过滤的时候查询到bom之后再过滤
        String partCode = ds.getString("PartCode_");
        String cusCode = ds.getString("CusCode_");
        String key = String.join("-", partCode, cusCode);
        if (!map.containsKey(key)) {

          f = new BuildQuery(handle);
          f.byField("a.CorpNo_", handle.getCorpNo());
          f.byField("a.PartCode_", partCode);
          f.byField("b.Final_", true);
          f.byField("h.CusCode_", cusCode);
          // Only BOM lines with a blank type or type MBOM count.
          f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
          f.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
          f.add("from %s a", "BOMB");
          f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
          f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
          DataSet cdsBOM = f.openReadonly();

          // No BOM lines exist for this customer, so the blank-customer BOM for the part is used,
          // loaded once per part code.
          if (cdsBOM.eof()) {
            if (!map.containsKey(partCode)) {
              f = new BuildQuery(handle);
              f.byField("a.CorpNo_", handle.getCorpNo());
              f.byField("a.PartCode_", partCode);
              f.byField("b.Final_", true);
              // Trimming makes a customer code made only of spaces count as blank.
              f.byParam("ltrim(rtrim(h.CusCode_))=''");
              f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
              f.add("select b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
              f.add("from %s a", "BOMB");
              f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
              f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
              cdsBOM = f.openReadonly();
              map.put(partCode, cdsBOM);
            } else {
              cdsBOM = map.get(partCode);
            }
          }
          // The pair key is stored even when it holds the fallback result, so the lookup below
          // always finds it.
          map.put(key, cdsBOM);
        }

        DataSet cdsBOM = new DataSet();
        if (map.containsKey(key))
          cdsBOM = map.get(key);
        else if (map.containsKey(partCode))
          cdsBOM = map.get(partCode);

        // A row is removed when its BOM is empty, or when no BOM line has PartCode_ equal to
        // materialCode.
        if (cdsBOM.eof())
          ds.delete();
        else {
          if (!cdsBOM.records().stream()
              .anyMatch(item -> item.getString("PartCode_").equals(headIn.getString("materialCode"))))
            ds.delete();
        }
      }
    }

    return ds.setState(1).disableStorage();
  }
}
