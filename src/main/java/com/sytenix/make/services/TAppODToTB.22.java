package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;

import com.sytenix.make.entity.Prodayb;
import com.sytenix.make.entity.Prodayh;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

@Component  
@Scope("prototype")
public class TAppODToTB extends CustomService  {

    
    /**
     * Adds lot LotNo_ to draft order TBNo_. It copies an existing detail row of that lot into this
     * order, then either adds its Num_ to the body line with the same part, order and item, or
     * appends a new body line. Every check runs before any post, and commit is reached only when
     * all of them pass.
     */
    public boolean appendLotNoDetail(IHandle handle, DataSet dataSet) throws DataException {
        try(Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            String tbNo = headIn.getString("TBNo_");
            String lotNo = headIn.getString("LotNo_");

            DataValidateException.stopRun(Lang.as("\u62a5\u5de5\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("\u6279\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"), Utils.isEmpty(lotNo));

            // 先找到要操作的头档资料，判断单据编号是否存在
            Optional<Prodayh> cdsTranH = EntityQuery.findOne(handle, Prodayh.class, tbNo);
            DataValidateException.stopRun(Lang.as("\u62a5\u5de5\u5355\u53f7\u4e0d\u5b58\u5728\uff01"), cdsTranH.isEmpty());
            Prodayh prodayh = cdsTranH.get();

            // 再判断当前单据的状态是否为草稿，只有草稿的状态才可以进行编辑操作
            if (prodayh.getStatus_() != 0) {
                throw new DataValidateException(
                    String.format(Lang.as("\u5f53\u524d\u9886\u6599\u5355 %s \u4e0d\u662f\u8349\u7a3f\u72b6\u6001\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01"), tbNo));
            }
            // 批号已在其他报工单进行最终制程报工时不允许再次报工
            MysqlQuery proDay = new MysqlQuery(handle);
            // Looks for other orders of this corp that hold the same lot with WorkType_ 2. Status_
            // > -1 covers drafts and effective orders, and the neq leaves the current order out.
            proDay.add("select pd.TBNo_,ph.WorkType_ from %s pd", "t_proday_detail");
            proDay.add("inner join %s ph on pd.CorpNo_=ph.CorpNo_ and pd.TBNo_=ph.TBNo_",
                    "ProDayH");
            proDay.addWhere().eq("pd.CorpNo_", handle.getCorpNo()).eq("pd.LotNo_", lotNo)
                    .eq("ph.WorkType_", 2).gt("ph.Status_", -1).neq("pd.TBNo_", tbNo).build();
            proDay.openReadonly();

            if (proDay.size() > 0) {
                DataValidateException.stopRun(
                    String.format(
                            Lang.as("\u6279\u53f7:%s ,\u5df2\u5728\u62a5\u5de5\u5355\uff1a%s \u8fdb\u884c\u6700\u7ec8\u5236\u7a0b\u62a5\u5de5\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u884c\u62a5\u5de5\uff01"),
                            lotNo, proDay.getString("TBNo_")),
                    true);
            }

            EntityMany<Prodayb> cdsTranB = EntityMany.open(handle, Prodayb.class, tbNo);
            // Keys are part-order-item, e.g. "P01-SO9-3"; a null OrdIt_ becomes "null".
            // Collectors.toMap throws IllegalStateException if two body lines share a key.
            Map<String, Prodayb> prodaybData = cdsTranB.stream()
                .collect(Collectors.toMap(item -> String.join("-", item.getPartCode_(), item.getOrdNo_(),
                        "" + item.getOrdIt_()), item -> item));

            // 先查找一下此批号是否已经添加过
            EntityMany<ProdayDetailEntity> prodayDetailMany =
                    EntityMany.open(handle, ProdayDetailEntity.class, where -> {
                        where.eq("TBNo_", tbNo).eq("LotNo_", lotNo);
                    });
            // Every row here already has this lot, so the map is non-empty exactly when the lot is
            // on this order.
            Map<String, ProdayDetailEntity> prodayDetailData =
                    prodayDetailMany.map(ProdayDetailEntity::getLotNo_);

            Set<ProdayDetailEntity> oldProdayDetailSet = EntityQuery.findMany(handle,
                    ProdayDetailEntity.class, where -> {where.eq("LotNo_", lotNo);});
            if (oldProdayDetailSet.isEmpty()) {
                throw new DataQueryException(Lang.as("\u8be5\u6279\u53f7\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u624b\u52a8\u6dfb\u52a0"));
            }
            // The first row found for the lot is the template. Its TBNo_ names the order that
            // holds the source body line searched for below.
            ProdayDetailEntity oldProdayDetail = oldProdayDetailSet.stream().findFirst().get();
            String partCode = oldProdayDetail.getPartCode_();
            String ordNo = oldProdayDetail.getOrdNo_();
            Integer ordIt = oldProdayDetail.getOrdIt_();
            String oldTBNo = oldProdayDetail.getTBNo_();
            Prodayb prodayb = null;
            // 获得需要匹配的条件参数
            String key = String.join("-", partCode, ordNo, "" + ordIt);
            // The source body line must still exist on the template's order; its values seed a new
            // line when this order has no matching key.
            Set<Prodayb> oldProdaybSet = EntityQuery.findMany(handle, Prodayb.class, where -> {
                where.eq("TBNo_", oldTBNo).eq("PartCode_", partCode).eq("OrdNo_", ordNo)
                        .eq("OrdIt_", ordIt);
            });
            if (oldProdaybSet.isEmpty()) {
                throw new DataQueryException(Lang.as("\u8be5\u6279\u53f7\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u624b\u52a8\u6dfb\u52a0"));
            }
            Prodayb oldProdayb = oldProdaybSet.stream().findFirst().get();
            boolean isAppend = false;
            // Stays 0 unless a detail row is appended; only then is it added to the body
            // quantities.
            double num = 0;

            // 已扫描过该批号则不允许重复，否则复制原批号明细追加一条
            ProdayDetailEntity prodayDetail = null;
            if (prodayDetailData.containsKey(lotNo)) {
                throw new DataQueryException(Lang.as("\u5df2\u626b\u63cf\u8be5\u6279\u53f7\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u626b\u63cf"));
            } else {
                // 明细新增继续添加一行数据即可
                prodayDetail = oldProdayDetail;
                // UID_ is cleared and TBNo_ repointed so the copy goes onto this order as a new
                // detail row, as the comment above intends.
                prodayDetail.setUID_(null);
                prodayDetail.setTBNo_(tbNo);
                num = prodayDetail.getNum_();
                isAppend = true;
                prodayDetailMany.post(prodayDetail);
            }

            // 然后数据中是否有符合条件部品添加过，如果有则累加数量
            if (prodaybData.containsKey(key)) {
                prodayb = prodaybData.get(key);
                if (isAppend) {
                    // 累加报工数量
                    prodayb.setOutNum_(prodayb.getOutNum_() + num);
                    prodayb.setNum_(prodayb.getNum_() + num);
                    prodayb.setNum1_(prodayb.getNum1_() + num);
                    // Amount_ is recomputed from the accumulated OutNum_, e.g. OutNum_ 10 + 5 = 15
                    // at OriUP_ 2 gives 30.
                    prodayb.setAmount_(prodayb.getOutNum_() * prodayb.getOriUP_());
                }
            } else {
                // 没有则追加一条
                prodayb = oldProdayb;
                prodayb.setUID_(null);
                prodayb.setFinal_(false);
                prodayb.setTBNo_(tbNo);
                // 新增行的序号
                prodayb.setIt_(cdsTranB.size() + 1);
                // 新增行的数量
                prodayb.setOutNum_(num);
                prodayb.setNum_(num);
                prodayb.setNum1_(num);
                // The process code comes from the request head first, then from the user's
                // BAOPDefaultProcCode option. A failed call or a blank value stops the append.
                if (headIn.hasValue("ProcCode_")) {
                    prodayb.setProcCode_(headIn.getString("ProcCode_"));
                } else {
                    DataSet ds = CspServer.target(ApiUserOption.class).getOptionValue(handle,
                            DataRow.of("UserCode_", handle.getUserCode(), "Code_",
                                    BAOPDefaultProcCode.class.getSimpleName()));
                    if (ds.isFail()) {
                        throw new WorkingException(ds.message());
                    }

                    if (ds.eof() || Utils.isEmpty(ds.getString("Value_"))) {
                        throw new DataQueryException(Lang.as("\u4e2a\u4eba\u559c\u597d\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u5236\u7a0b\uff0c\u4e0d\u5141\u8bb8\u6dfb\u52a0"));
                    } else {
                        prodayb.setProcCode_(ds.getString("Value_"));
                    }
                }
            }
            cdsTranB.post(prodayb);
            tx.commit();
        }
        return true;
    }

    /**
     * 根据UID修改分箱明细数量，并更新单身
     * 
     * @param dataIn 抬头+明细
     * @return
     * @throws DataException
     * @throws WorkingException
     */
    public boolean saveLotNoNum(IHandle handle, DataSet dataIn)
            throws DataException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            // 校验单号
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
            DataRow dataRow = new DataRow();

            // An AB prefix selects the purchase receipt header. Any other number is treated as a
            // production report header.
            if (tbNo.startsWith(TBType.AB.name())) {
                // 进货单校验
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo));
                dataRow = entity.dataSet().current();
            } else {
                // 报工单校验
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo));
                dataRow = entity.dataSet().current();
            }
            // Only Status_ 1 and -1 are rejected, so any other status may be edited.
            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format(Lang.as("\u62a5\u5de5\u5355 %s \u5df2\u751f\u6548\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("\u62a5\u5de5\u5355 %s \u5df2\u4f5c\u5e9f\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u5df2\u751f\u6548\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u5df2\u4f5c\u5e9f\uff01,\u4e0d\u5141\u8bb8\u4fee\u6539\u6570\u636e"), tbNo),
                        dataRow.getInt("Status_") == -1);
            }
            // Each body row is located only by UID_ and must exist. CompensateNum_ is checked to
            // be numeric when present, but only Num_ is written.
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                // 校验单号对应uid是否存在
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle,
                        ProdayDetailEntity.class, where -> where.eq("UID_", uid)).isEmptyThrow(
                                () -> new DataQueryException(Lang.as("\u5206\u7bb1\u6570\u636e\u7ef4\u62a4\u660e\u7ec6\u4e0d\u5b58\u5728\uff01\u65e0\u6cd5\u4fee\u6539\uff01")));
                DataValidateException.stopRun(Lang.as("\u3010\u8865\u507f\u6570\u91cf\u3011\u53ea\u80fd\u662f\u6570\u503c\u7c7b\u578b"),
                        !Utils.isEmpty(dataIn.getString("CompensateNum_"))
                                && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));
                // 修改数量字段
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                });
            }
            // Runs once, after all detail quantities are saved, so the body reflects every row of
            // the request.
            updateProdayB(handle, tbNo);
            tx.commit();
            return true;
        }
    }


    /**
     * It_ is read as a string and passed with TBNo_ as the key of the body line.
     */
    @DataValidates(
                {@DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"), @DataValidate(value = "It_", name = "\u5355\u5e8f")})
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        Optional<Prodayb> optional = EntityQuery.findOne(handle, Prodayb.class, tbNo, it);
        if (optional.isEmpty()) {
            throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s-%s"), tbNo, it);
        }

        DataSet dataOut = new DataSet();
        Prodayb prodayb = optional.get();
        dataOut.head().loadFromEntity(prodayb);
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        // Fills StaffCodesName_ from the same batch cache that is used for MachineHeadName_.
        setStaffCodeName(dataOut.head(), phrList);

        String machineHead = prodayb.getMachineHead_();
        dataOut.head().setValue("MachineHeadName_",
                phrList.getOrDefault(PhrEntity::getName_, machineHead));
        return dataOut.setOk();
    }

    /**
     * Turns the comma list StaffCodes_ into names, e.g. "A1,A2" becomes "name(A1),name(A2)", with
     * no trailing comma. An empty list gives "". String.split drops trailing empty parts, so "A1,"
     * is treated as "A1".
     */
    private void setStaffCodeName(DataRow dataRow, BatchCache<PhrEntity> phrList) {
        String staffCode = dataRow.getString("StaffCodes_");

        if (!Utils.isEmpty(staffCode)) {
            String[] staffCodes = staffCode.split(",");

            StringBuffer staffCodeName = new StringBuffer();

            for (int i = 0; i < staffCodes.length - 1; i++) {
                staffCodeName
                        .append(phrList.getOrDefault(PhrEntity::getName_, staffCodes[i]))
                        .append(",");
            }

            staffCodeName.append(phrList.getOrDefault(PhrEntity::getName_,
                    staffCodes[staffCodes.length - 1]));

            dataRow.setValue("StaffCodesName_", staffCodeName.toString());
        } else {
            dataRow.setValue("StaffCodesName_", "");
        }

    }

    @DataValidates(
                {@DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"), @DataValidate(value = "It_", name = "\u5355\u5e8f")})
    public boolean modifyWorker(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        // Overwrites both fields with the request values, blanks included.
        EntityOne.open(handle, Prodayb.class, tbNo, it).isEmptyThrow(() -> new DataQueryException(
                Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo, it)).update(item -> {
                    item.setMachineHead_(headIn.getString("MachineHead_"));
                    item.setStaffCodes_(headIn.getString("StaffCodes_"));
                });

        return true;
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppODToTB.class);
    }

    public interface Plugin_TAppODToTB_searchProPassRate extends Plugin {
        void searchProPassRate_attachCondition(BuildQuery builder);
    }

    public interface Plugin_TAppODToTB_updateStatus0 extends Plugin {
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery query) throws Exception;
    }

    public interface Plugin_TAppODToTB_updateStatus1 extends Plugin {
        void updateStatus1_afterPost(IHandle handle, String tbNo);
    }

    public interface Plugin_TAppODToTB_searchProdayDetail extends Plugin {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    public interface Plugin_TAppODToTB_copyProdayDetail extends Plugin {
        void copyProdayDetail_attachProdayDetail(IHandle handle, MysqlQuery query);
    }

}
