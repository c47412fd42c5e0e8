/*
 * Builds print data for a dispatch order's production serial numbers. One query joins the dispatch
 * row to its order line, and the part's box count splits the planned quantity into serials. Each
 * serial gets a QR code link. With no serial given, it walks serials 1..num named "<dispatch
 * no>.<i>", logs each new one and inserts all new ones in one batch after the loop; with a serial
 * given it reprints only that stored record. Both paths share createQRCode, which returns an empty
 * string when the QR service gives back no code.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.utils.MakeLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@WebService(describe = "生产序列号")
public class SvrWorkSerial implements IService {
    /**
     * Used only by createQRCode, to record QR service failures with the request payload.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrWorkSerial.class);

    /**
     * Turns the caller's user code into a display name for PrintUser_ and the print log text.
     */
    @Autowired
    private UserList userList;
    /**
     * Turns the corp number into the company name shown as CorpName_.
     */
    @Autowired
    private OurInfoList ourList;

    /**
     * The output head carries dispatch, order and part fields; the body holds one row per serial
     * with It_, Serial_No_, StepNum_ and QRCode_. On success the state is 1; when a given serial
     * has no record, it returns early with a message and no state set.
     */
    @WebMethod("获取派工单生产序列号")
    @DataValidate(value = "TBNo_", name = "派工单号")
    public DataSet getWorkPlanSerial(IHandle handle, DataSet dataIn)
            throws DataValidateException, PartNotFindException {
        DataRow headIn = dataIn.head();
        // 传入的param
        String tbNo = headIn.getString("TBNo_");
        // Optional: empty selects the generate-all path, non-empty selects the reprint path.
        String serialNo = headIn.getString("make_sn_");
        // 获取派工单数据
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.OrdNo_,p.OrdIt_,p.It_,p.DeptCode_,o.MakeNum_,p.Num_ as PlanNum_,p.LotNo_,");
        query.add("p.TBNo_,p.TBDate_,p.Remark_,o.PartCode_,o.Desc_,o.Spec_,o.Unit_,o.TBNo_,");
        query.add("p.QRCode_");
        query.add("from %s p inner join %s o ", "WorkPlan", "OrdB");
        // Only order lines with Final_=1 join, so a dispatch whose order line is not final yields
        // no row.
        query.add("on p.CorpNo_=o.CorpNo_ and p.OrdNo_=o.TBNo_ and p.OrdIt_=o.It_ and o.Final_=1 ");
        query.addWhere().eq("p.CorpNo_", handle.getCorpNo()).eq("p.TBNo_", tbNo).build();
        // All reads below use the current record, so only one dispatch row is used even if several
        // match.
        query.openReadonly();

        // Batch cache of departments, used for the DeptName_ lookup further down.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        String partCode = query.getString("PartCode_");
        // A missing part throws here, before any serial is created or logged.
        PartinfoEntity partInfo = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        //获取派工单其他数据
        // 数量等于件数
        double boxNum = partInfo.getBoxNum_();
        // 默认不为0
        if (boxNum <= 0) {
            // Keeps the division below from dividing by zero or a negative count.
            boxNum = 1;
        }
        double planNum = query.getDouble("PlanNum_");
        // 计划生产数量除以箱数
        int num = Utils.ceil(planNum / boxNum);
        // 派工单号
        String wkNo = query.getString("TBNo_");

        DataSet dataSet = new DataSet();
        DataRow dataRow = dataSet.head();
        dataRow.setValue("TBNo_", wkNo);
        dataRow.setValue("WPDate_", query.getFastDate("TBDate_"));
        dataRow.setValue("OrdNo_", query.getString("OrdNo_"));
        dataRow.setValue("OrdIt_", query.getInt("OrdIt_"));
        dataRow.setValue("PartCode_", partCode);
        dataRow.setValue("Desc_", query.getString("Desc_"));
        dataRow.setValue("Spec_", query.getString("Spec_"));
        String desc = query.getString("Desc_");
        String spec = query.getString("Spec_");
        // For example "Bolt" and "M6" give "Bolt,M6"; an empty spec leaves just "Bolt".
        String descSpec = desc;
        if (Utils.isNotEmpty(spec)) {
            descSpec = String.join(",", desc, spec);
        }
        dataRow.setValue("DescSpec_", descSpec);
        dataRow.setValue("Unit_", query.getString("Unit_"));
        dataRow.setValue("WPNum_", planNum);
        dataRow.setValue("Remark_", query.getString("Remark_"));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_"));
        dataRow.setValue("DeptName_", deptName);
        dataRow.setValue("MakeNum_", query.getString("MakeNum_"));
        dataRow.setValue("PrintUser_", userList.getName(handle.getUserCode()));
        dataRow.setValue("CorpNo_", handle.getCorpNo());
        dataRow.setValue("CorpName_", ourList.getName(handle.getCorpNo()));
        dataRow.setValue("Unit_", query.getString("Unit_"));
        dataRow.setValue("LotNo_", query.getString("LotNo_"));
        // 生产序列号逻辑（生成 or 查询）
        if (Utils.isEmpty(serialNo)) {
            // 查询此批次下的所有生产序列号
            EntityMany<MakeSerialInfoEntity> entities = EntityMany.open(handle, MakeSerialInfoEntity.class,
                    where -> where.eq("wk_no_", wkNo));
            // Keyed by serial, so serials already stored are reused rather than inserted again.
            Map<String, MakeSerialInfoEntity> items = entities.map(MakeSerialInfoEntity::getMake_sn_);
            List<MakeSerialInfoEntity> list = new ArrayList<>();
            // Serial items run from 1, so It_ matches the suffix of the serial string.
            for (int i = 1; i <= num; i++) {
                dataSet.append();
                dataSet.setValue("It_", i);
                // For example WK001 and 3 give "WK001.3".
                String sn = String.join(".", wkNo, String.valueOf(i));
                // 如果此序列号不存在，就生成并插入到数据库
                MakeSerialInfoEntity item = items.get(sn);
                if (item == null) {
                    item = new MakeSerialInfoEntity();
                    item.setCorp_no_(handle.getCorpNo());
                    item.setWk_no_(wkNo);
                    item.setMake_sn_(sn);
                    item.setIt_(i);
                    item.setStep_code_("");
                    // Each new serial stores the full box quantity, including the last one, which
                    // may cover fewer units.
                    item.setNum_(boxNum);
                    list.add(item);
                    // 记录打印日志
                    String content = String.format("%s 通过派工单批量生成并打印生成序列号 %s",
                            userList.getName(handle.getUserCode()), sn);
                    // The log entry is written for each new serial inside the loop, before the
                    // batch insert after it.
                    MakeLogs.打印.append(handle, sn, "", content);
                }
                // 赋值：生产序列号
                dataSet.setValue("Serial_No_", sn);
                // 创建二维码
                String qrUrl = createQRCode(handle, sn, "FrmScanStepInfo");
                // For serials already stored this is the stored quantity, not the current box
                // count.
                dataSet.setValue("StepNum_", item.getNum_());
                dataSet.setValue("QRCode_", qrUrl);
            }
            if (!list.isEmpty()) {
                // All missing serials are inserted together, after every row has been built.
                entities.insert(list);
            }
        } else {
            // 根据生产序列号生成（重新生成）二维码
            EntityOne<MakeSerialInfoEntity> entity = EntityOne.open(handle, MakeSerialInfoEntity.class, serialNo);
            if (entity.isEmpty()) {
                // The head fields are already filled, but no body row is added and no state is
                // set.
                dataSet.setMessage("生产序列号记录不存在");
                return dataSet;
            }
            MakeSerialInfoEntity item = entity.get();
            dataSet.append();
            dataSet.setValue("It_", item.getIt_());
            dataSet.setValue("Serial_No_", serialNo);
            String qrUrl = createQRCode(handle, serialNo, "FrmScanStepInfo");
            dataSet.setValue("StepNum_", item.getNum_());
            dataSet.setValue("QRCode_", qrUrl);
            // 记录打印日志
            String content = String.format("%s 打印生产序列号 %s",
                    userList.getName(handle.getUserCode()), serialNo);
            // Every reprint adds another log entry.
            MakeLogs.打印.append(handle, serialNo, "", content);
        }
        return dataSet.setState(1);
    }

    /**
     * Posts a QR record whose JSON payload holds the corp, the serial (as tb_no_) and the target
     * page, expiring one year from now. It returns "<external>/i.<code>", for example external E
     * and code C give "E/i.C", or an empty string when no code_ comes back.
     */
    private String createQRCode(IHandle handle, String sn, String tranUrl) {
        QRCodeEntity entity = new QRCodeEntity();
        entity.setCorpNo_(handle.getCorpNo());
        entity.setData_(DataRow.of("corp_no_", handle.getCorpNo(), "tb_no_", sn, "tran_url_", tranUrl).json());
        entity.setName_(Lang.as("派工单序列号二维码"));
        entity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        entity.setIsLong_(true);
        entity.setOrder_(sn);
        entity.setClass_("FrmSpecialDecoder");
        DataRow headIn = new DataRow().loadFromEntity(entity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, headIn).elseThrow();
        // A failure is only logged, not raised, so the serial still prints with an empty QR link.
        if (svrQR.isFail()) {
            log.error("派工单序列号二维码生成失败 {}", svrQR.message(),
                    new KnowallException().add("headIn", headIn.json()));
        }
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }
}
