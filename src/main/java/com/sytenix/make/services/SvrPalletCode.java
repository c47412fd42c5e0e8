/*
 * Builds the print data for a pallet label from a dispatch order number and a pallet code.
 * getReportData reads the work plan joined to its final order line and checks that the part and
 * the pallet record exist. It fills the output head with plan, part, department, printer and
 * company fields, plus a QR link from createQRCode. It then walks the pallet's box links, writing
 * one row per link and adding up the quantity held in each. Each link code is either a serial code
 * (it contains a dot), which adds its own quantity, or a box code, which adds the sum of its box
 * links. A missing serial or box record ends the walk early and returns the data set with a
 * message instead of setOk.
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
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.make.entity.MakeBoxInfoEntity;
import com.sytenix.make.entity.MakeBoxLinkEntity;
import com.sytenix.make.entity.MakePalletInfoEntity;
import com.sytenix.make.entity.MakePalletLinkEntity;
import com.sytenix.make.entity.MakeSerialInfoEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@WebService(describe = "外箱码")
public class SvrPalletCode implements IService {

    /**
     * Used only by createQRCode, to record a failed QR creation together with the request sent.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrPalletCode.class);

    /**
     * Turns the current user's code into the display name stored as PrintUser_.
     */
    @Autowired
    private UserList userList;
    /**
     * Turns the corp number into the company name stored as CorpName_.
     */
    @Autowired
    private OurInfoList ourList;

    /**
     * The body runs only when both wk_no_ and pallet_code_ are present in the head. Throws
     * PartNotFindException when the plan's part has no part record, and WorkingException when the
     * pallet has no info record.
     */
    @WebMethod("获取外箱条码打印数据")
    @DataValidates({@DataValidate(value = "wk_no_", name = "派工单"),
            @DataValidate(value = "pallet_code_", name = "栈板码")})
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException,
            PartNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String wkNo = headIn.getString("wk_no_");
        String palletCode = headIn.getString("pallet_code_");
        // 根据派工单号取得生产计划暨订单信息
        MysqlQuery dataWK = new MysqlQuery(handle);
        dataWK.add("select p.OrdNo_,p.OrdIt_,p.It_,p.DeptCode_,o.MakeNum_,p.Num_ as PlanNum_,p.LotNo_,");
        dataWK.add("p.TBNo_,p.TBDate_,p.Remark_,o.PartCode_,o.Desc_,o.Spec_,o.Unit_,o.TBNo_,");
        dataWK.add("p.QRCode_");
        dataWK.add("from %s p inner join %s o ", "WorkPlan", "OrdB");
        dataWK.add("on p.CorpNo_=o.CorpNo_ and p.OrdNo_=o.TBNo_ and p.OrdIt_=o.It_ and o.Final_=1 ");
        dataWK.add("where p.CorpNo_='%s'", handle.getCorpNo());
        dataWK.add("and p.TBNo_='%s'", wkNo);
        // Fields are read from the current row without iterating, so only one matching plan row is
        // used; the join keeps only order lines with Final_=1.
        dataWK.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        // The lookup result is discarded; it serves only as an existence check, so a missing part
        // aborts before any output is built.
        String partCode = dataWK.getString("PartCode_");
        EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));

        //  外箱码信息
        EntityOne.open(handle, MakePalletInfoEntity.class, palletCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 外箱码信息不存在"), palletCode)));

        // The links are made writable and sorted by UID_, so the output rows follow the link UID
        // order.
        DataSet dataLink = EntityMany.open(handle, MakePalletLinkEntity.class, palletCode).dataSet();
        dataLink.setReadonly(false);
        dataLink.setSort("UID_");

        // The head carries the label fields; the body gets one row per pallet link.
        DataSet dataOut = new DataSet();

        // 表头
        DataRow headOut = dataOut.head();
        headOut.setValue("TBNo_", wkNo); // TBNo 派工单号
        headOut.setValue("WPDate_", dataWK.getFastDate("TBDate_")); // 日期
        headOut.setValue("OrdNo_", dataWK.getString("OrdNo_")); // 订单号
        headOut.setValue("OrdIt_", dataWK.getInt("OrdIt_")); // OrdB 订单项次
        headOut.setValue("PartCode_", partCode); // 料号
        headOut.setValue("Desc_", dataWK.getString("Desc_")); // 品名
        headOut.setValue("Spec_", dataWK.getString("Spec_")); // 规格
        String desc = dataWK.getString("Desc_");
        String spec = dataWK.getString("Spec_");
        // Description and spec are joined with a comma, e.g. desc "Bolt" and spec "M6" give
        // "Bolt,M6"; with an empty spec the result is just "Bolt".
        String descSpec = desc; // 品名规格
        if (Utils.isNotEmpty(spec)) {
            descSpec = String.join(",", desc, spec);
        }
        headOut.setValue("DescSpec_", descSpec);
        headOut.setValue("Unit_", dataWK.getString("Unit_")); // 单位
        headOut.setValue("WPNum_", dataWK.getDouble("PlanNum_")); // 数量
        headOut.setValue("Remark_", dataWK.getString("Remark_")); // 备注
        // The department name comes from the batch cache, keyed by the plan's department code.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataWK.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName); // 部门
        headOut.setValue("MakeNum_", dataWK.getString("MakeNum_")); // 预计性数量
        headOut.setValue("PrintUser_", userList.getName(handle.getUserCode())); // 打印人员
        headOut.setValue("CorpNo_", handle.getCorpNo());
        headOut.setValue("CorpName_", ourList.getName(handle.getCorpNo()));
        headOut.setValue("Unit_", dataWK.getString("Unit_"));  // 单位
        headOut.setValue("LotNo_", dataWK.getString("LotNo_"));  // 生产批号
        headOut.setValue("pallet_code_", palletCode);  // 栈板码
        // Counts every link row, serial-code links included.
        headOut.setValue("box_size_", dataLink.size());  // 外箱数量

        // 抓取二维码 corp_no_， wk_no_， pallet_code_ ，pallet_url_
        String qrUrl = this.createQRCode(handle, wkNo, palletCode, "FrmPalletCode.detail");
        headOut.setValue("QRCode_", qrUrl);

        // Example: one serial link with num 5 and one box whose links hold 10 and 12 give 5 + 10 +
        // 12 = 27.
        double itemSum = 0; // 总数量 = 查询序列号数量，外箱码内的箱码
        dataLink.first();
        while (dataLink.fetch()) {
            // The row is appended before its code is checked.
            dataOut.append();

            String boxCode = dataLink.getString("box_code_");
            // A dot in the code marks a serial code; any other code is treated as a box code.
            if (boxCode.contains(".")) { // 子箱码
                // 判断是否存在
                EntityOne<MakeSerialInfoEntity> serialEntity = EntityOne.open(handle, MakeSerialInfoEntity.class, boxCode);
                if (serialEntity.isEmpty()) {
                    dataOut.setMessage(String.format(Lang.as("%s 序列号信息不存在"), boxCode));
                    // Returns without setOk and without item_sum_; the rows appended so far stay
                    // in the result.
                    return dataOut;
                }
                MakeSerialInfoEntity serialInfo = serialEntity.get();
                double num = serialInfo.getNum_();
                itemSum += num;
            } else {
                EntityOne<MakeBoxInfoEntity> boxInfoEntity = EntityOne.open(handle, MakeBoxInfoEntity.class, boxCode);
                if (boxInfoEntity.isEmpty()) {
                    dataOut.setMessage(String.format(Lang.as("%s 外箱码信息不存在"), boxCode));
                    return dataOut;
                }
                // Adds box_num_ over every link of the box, so a box with no links adds 0.
                double num = EntityMany.open(handle, MakeBoxLinkEntity.class, boxCode).stream()
                        .mapToDouble(MakeBoxLinkEntity::getBox_num_).sum();
                itemSum += num;
            }

            dataOut.setValue("box_code_", boxCode);
            // box_num_ is copied from the pallet link row, not from the sum computed above.
            dataOut.setValue("box_num_", dataLink.getDouble("box_num_"));
        }

        // Set only after every link has been found.
        headOut.setValue("item_sum_", itemSum);  // 总数量

        return dataOut.setOk();
    }

    /**
     * Registers a QR record through the ApiQRCode service and returns its external URL. The
     * record's JSON data holds the corp, work order, pallet and target page. The URL is the
     * configured external base plus "/i", joined to the returned code with a dot, e.g.
     * "<external>/i.<code>".
     */
    private String createQRCode(IHandle handle, String wkNo, String pallet, String tranUrl) {
        // 抓取二维码 corp_no_， wk_no_， pallet_code_ ，pallet_url_
        QRCodeEntity entity = new QRCodeEntity();

        entity.setCorpNo_(handle.getCorpNo());
        entity.setData_(DataRow.of("corp_no_", handle.getCorpNo(), "wk_no_", wkNo, "pallet_code_", pallet, "pallet_url_", tranUrl).json());
        entity.setName_(Lang.as("外箱二维码"));
        // The QR stays valid for one year from now.
        entity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        entity.setIsLong_(true);
        // The pallet code is stored as the QR record's order reference.
        entity.setOrder_(pallet);
        entity.setClass_("FrmPalletDecode");

        DataRow headIn = new DataRow().loadFromEntity(entity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, headIn).elseThrow();

        // A failure is only logged, together with the request JSON, and the method carries on.
        // With no code returned it yields an empty URL.
        if (svrQR.isFail()) {
            // 记录失败性日志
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
