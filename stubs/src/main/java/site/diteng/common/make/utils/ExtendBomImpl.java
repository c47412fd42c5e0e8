// Stand-in for the platform's BOM expansion: picks the product's confirmed BOM (BOMB/BOMH; the customer's BOM first, else the standard one), reads its materials (BOML1 with PartInfo) and process route (BOML2 with BOMProcess), and turns the materials into the order's material list (MakeListB) with MRP bookings.
package site.diteng.common.make.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.service.ExtendBom;
import site.diteng.common.make.service.MaterialData;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;

@Component
@Scope("prototype")
public class ExtendBomImpl implements ExtendBom {
    private IHandle handle;
    private String partCode;
    private boolean fromDB;
    private boolean enableMakelistbByIt;
    private DataSet bom = new DataSet();
    private List<String> procCodes = new ArrayList<>();
    private List<String> procList = new ArrayList<>();
    private double stdHour;

    @Override
    public void init(IHandle handle, String partCode) {
        this.handle = handle;
        this.partCode = partCode;
    }

    public void setFromDB(boolean fromDB) {
        this.fromDB = fromDB;
    }

    public void setEnableMakelistbByIt(boolean enableMakelistbByIt) {
        this.enableMakelistbByIt = enableMakelistbByIt;
    }

    /** The number of the product's confirmed BOM: the customer's first, else the standard one; null when none. */
    private String getBomNo(String cusCode) {
        if (!Utils.isEmpty(cusCode)) {
            String tbNo = findBomNo(cusCode);
            if (tbNo != null)
                return tbNo;
        }
        return findBomNo(null);
    }

    private String findBomNo(String cusCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_ from %s b", "BOMB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        var where = ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", true);
        if (cusCode != null)
            where.eq("h.CusCode_", cusCode);
        else
            where.AND().eq("h.CusCode_", "").or().isNull("h.CusCode_", true);
        where.build();
        ds.add("order by b.TBNo_");
        ds.openReadonly();
        return ds.eof() ? null : ds.getString("TBNo_");
    }

    /** The materials of the BOM with their part data; empty when the product has no confirmed BOM. */
    @Override
    public DataSet open(String cusCode) throws DataValidateException, PartNotFindException {
        if (EntityQuery.findOne(handle, PartinfoEntity.class, partCode).isEmpty())
            throw new PartNotFindException(partCode);
        bom = new DataSet();
        String bomNo = getBomNo(cusCode);
        if (bomNo == null)
            return bom;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l1.*,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,p.Used_ from %s l1", "BOML1");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        ds.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("l1.TBNo_", bomNo).AND().eq("l1.BomType_", "").or()
                .eq("l1.BomType_", "MBOM").build();
        ds.add("order by l1.It_");
        ds.openReadonly();
        for (DataRow row : ds) {
            if (row.getDouble("BaseNum_") == 0)
                throw new DataValidateException(
                        String.format(Lang.as("BOM表 %s 中材料 %s 的底数不允许为零"), bomNo, row.getString("PartCode_")));
            bom.append().current().copyValues(row);
        }
        bom.first();
        return bom;
    }

    /** Quantity of each material per unit of the product, lose rate included. */
    @Override
    public List<MaterialData> getMaterials() {
        List<MaterialData> items = new ArrayList<>();
        for (DataRow row : bom)
            items.add(new MaterialData(row.getString("PartCode_"),
                    row.getDouble("AssNum_") / row.getDouble("BaseNum_") * (1 + row.getDouble("LoseRate_"))));
        return items;
    }

    /** Reads the process route of the BOM; fails when the product has no confirmed BOM. */
    public void loadBomL2(String cusCode) throws DataValidateException {
        String bomNo = getBomNo(cusCode);
        if (bomNo == null)
            throw new DataValidateException(String.format(Lang.as("商品料号 %s 不存在BOM，请确认！"), partCode));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l2.ProcCode_,l2.StandardTime_,bp.DeptCode_,bp.LeadDay_ from %s l2", "BOML2");
        ds.add("left join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        ds.addWhere().eq("l2.CorpNo_", handle.getCorpNo()).eq("l2.TBNo_", bomNo).AND().eq("l2.BomType_", "").or()
                .eq("l2.BomType_", "MBOM").build();
        ds.add("order by l2.It_");
        ds.openReadonly();
        procCodes = new ArrayList<>();
        procList = new ArrayList<>();
        stdHour = 0;
        for (DataRow row : ds) {
            // 制程代码`部门代码`标准工时`前置天数
            procCodes.add(String.join("`", row.getString("ProcCode_"), row.getString("DeptCode_"),
                    String.valueOf(row.getDouble("StandardTime_")), String.valueOf(row.getInt("LeadDay_"))));
            procList.add(row.getString("ProcCode_"));
            stdHour += row.getDouble("StandardTime_");
        }
    }

    public List<String> getProcCodes() {
        return procCodes;
    }

    public List<String> getBOML2ProcList() {
        return procList;
    }

    public double getStdHour() {
        return stdHour;
    }

    /**
     * Adds the materials of the opened BOM for makeNum products to the order's material list (merged by part,
     * or by part and order item), books their planned quantity, and notes the usage per part in dataSet.
     */
    public void appendToList(EntityMany<Makelistb> openB, UpdateManager um, double makeNum, String cwCode,
            String ordNo, DataSet dataSet, Integer ordIt, EntityMany<MakeListBSecondaryEntity> makeSD)
            throws DataValidateException {
        boolean book = !fromDB || CorpConfig.skipDeputeInventoryControl(handle);
        for (DataRow row : bom) {
            if (row.getInt("Used_") == 2)
                throw new DataValidateException(String.format(Lang.as("BOM表 %s 中存在已停用的材料【%s】，请修正BOM表后再执行此操作！"),
                        row.getString("TBNo_"), row.getString("Desc_") + "," + row.getString("Spec_")));
            String code = row.getString("PartCode_");
            double useNum = row.getDouble("AssNum_") / row.getDouble("BaseNum_");
            double num = Utils.roundTo(makeNum * useNum * (1 + row.getDouble("LoseRate_")) + row.getDouble("FixedLoss_"), -4);
            if (book) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(code);
                data.setCwCode(cwCode);
                data.setPlanNum(num);
            }
            int it = enableMakelistbByIt ? ordIt : 0;
            Makelistb item = openB.stream()
                    .filter(e -> code.equals(e.getPartCode_()) && (!enableMakelistbByIt || Integer.valueOf(it).equals(e.getOrdIt_())))
                    .findFirst().orElse(null);
            if (item != null) {
                item.setNeedNum_(item.getNeedNum_() + num);
                openB.post(item);
            } else {
                item = openB.newEntity();
                item.setOrdNo_(ordNo);
                item.setOrdIt_(it);
                item.setPartCode_(code);
                item.setNeedNum_(num);
                item.setTakeNum_(0d);
                item.setReqNum_(0d);
                item.setTransNum_(0d);
                item.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), code));
                item.setPurStatus_(Makelistb.PurStatusEnum.待转采购);
                item.setFinish_(0);
                item.setFinal_(false);
                item.setRemark_("");
                item.setAppUser_(handle.getUserCode());
                item.setAppDate_(new Datetime());
                item.setTBDate_(new FastDate());
                openB.post(item);
            }
            dataSet.append();
            dataSet.setValue("partCode", code);
            dataSet.setValue("useNum", useNum);
            dataSet.setValue("makeNum", makeNum);
        }
    }
}
