/*
 * Builds the print data for an outer-box label. It reads a work order joined to its final order
 * line and checks that the part and the box record exist. It then copies the work-order fields
 * into the output head and lists each serial number linked to the box as a body row with its
 * quantity, totalling those quantities in the head. getReportData calls createQRCode once for the
 * box, and the short URL it returns is stored in the head as QRCode_.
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
import cn.cerc.db.other.SumRecord;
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
public class SvrOuterBoxCode implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrOuterBoxCode.class);

    @Autowired
    private UserList userList;
    @Autowired
    private OurInfoList ourList;

    @DataValidates({
            @DataValidate(value = "wk_no_", name = "派工单")
            , @DataValidate(value = "box_code_", name = "外箱条")
    })
    @WebMethod("获取外箱条码打印数据")
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException, PartNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String wkNo = headIn.getString("wk_no_");
        String boxCode = headIn.getString("box_code_");
        //读取派工单
        MysqlQuery dataWK = new MysqlQuery(handle);
        // The join keeps only order lines with Final_=1, so a work order whose order line is not
        // final matches no row; the reads below use the first row only.
        dataWK.add("select p.OrdNo_,p.OrdIt_,p.It_,p.DeptCode_,o.MakeNum_,p.Num_ as PlanNum_,p.LotNo_,");
        dataWK.add("p.TBNo_,p.TBDate_,p.Remark_,o.PartCode_,o.Desc_,o.Spec_,o.Unit_,o.TBNo_,");
        dataWK.add("p.QRCode_");
        dataWK.add("from %s p inner join %s o ", "WorkPlan", "OrdB");
        dataWK.add("on p.CorpNo_=o.CorpNo_ and p.OrdNo_=o.TBNo_ and p.OrdIt_=o.It_ and o.Final_=1 ");
        dataWK.add("where p.CorpNo_='%s'", handle.getCorpNo());
        dataWK.add("and p.TBNo_='%s'", wkNo);
        dataWK.openReadonly();

        // The batch cache resolves the work order's DeptCode_ to a department name when the head
        // is filled below.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        String partCode = dataWK.getString("PartCode_");
        // The part of the work order must exist, otherwise PartNotFindException names the missing
        // part code.
        EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));

        // The box record must exist, otherwise WorkingException reports the box code.
        EntityOne.open(handle, MakeBoxInfoEntity.class, boxCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("%s 外箱码信息不存在"), boxCode)));

        // Link rows are the serial numbers packed in this box; sorting by UID_ fixes the order in
        // which they appear on the label.
        DataSet dataLink = EntityMany.open(handle, MakeBoxLinkEntity.class, boxCode).dataSet();
        dataLink.setReadonly(false);
        dataLink.setSort(new String[]{"UID_"});

        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        headOut.setValue("TBNo_", wkNo);
        headOut.setValue("WPDate_", dataWK.getFastDate("TBDate_"));
        headOut.setValue("OrdNo_", dataWK.getString("OrdNo_"));
        headOut.setValue("OrdIt_", dataWK.getInt("OrdIt_"));
        headOut.setValue("PartCode_", partCode);
        headOut.setValue("Desc_", dataWK.getString("Desc_"));
        headOut.setValue("Spec_", dataWK.getString("Spec_"));
        //品名规格
        String desc = dataWK.getString("Desc_");
        String spec = dataWK.getString("Spec_");
        // Description and spec are joined with a comma when spec is present, so "Bolt" and "M6"
        // give "Bolt,M6", while an empty spec leaves "Bolt".
        String descSpec = desc;
        if (Utils.isNotEmpty(spec)) {
            descSpec = String.join(",", desc, spec);
        }
        headOut.setValue("DescSpec_", descSpec);
        headOut.setValue("Unit_", dataWK.getString("Unit_"));
        headOut.setValue("WPNum_", dataWK.getDouble("PlanNum_"));
        headOut.setValue("Remark_", dataWK.getString("Remark_"));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataWK.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        headOut.setValue("MakeNum_", dataWK.getString("MakeNum_"));
        headOut.setValue("PrintUser_", userList.getName(handle.getUserCode()));
        headOut.setValue("CorpNo_", handle.getCorpNo());
        headOut.setValue("CorpName_", ourList.getName(handle.getCorpNo()));
        headOut.setValue("Unit_", dataWK.getString("Unit_"));
        headOut.setValue("LotNo_", dataWK.getString("LotNo_"));
        headOut.setValue("box_code_", boxCode);
        // box_size_ is the number of link rows, that is, how many serials the box holds.
        headOut.setValue("box_size_", dataLink.size());
        //生成外箱二维码
        String qrUrl = createQRCode(handle, wkNo, boxCode, "FrmOuterBoxCode.detail");
        headOut.setValue("QRCode_", qrUrl);

        //loop make_sn
        dataLink.first();
        while (dataLink.fetch()) {
            dataOut.append();
            dataOut.setValue("make_sn_", dataLink.getString("make_sn_"));
            dataOut.setValue("box_num_", dataLink.getDouble("box_num_"));
        }
        // SumRecord totals box_num_ over all link rows; quantities 10, 10 and 5 give a box_sum_ of
        // 25.
        SumRecord sum = new SumRecord(dataLink);
        sum.addField("box_num_");
        sum.run();
        double boxSum = sum.getDouble("box_num_");
        headOut.setValue("box_sum_", boxSum);

        return dataOut.setOk();
    }

    /**
     * Builds a QR code request for the box, sends it to the QR code service and turns the returned
     * code into a URL, or returns an empty string when no code comes back.
     */
    private String createQRCode(IHandle handle, String wkNo, String boxCode, String tranUrl) {
        //准备生成二维码
        QRCodeEntity entity = new QRCodeEntity();
        entity.setCorpNo_(handle.getCorpNo());
        // The JSON payload carries the corporation, work order, box code and target page, so
        // scanning leads back to this box.
        entity.setData_(DataRow.of(
                "corp_no_", handle.getCorpNo()
                , "wk_no_", wkNo
                , "box_code_", boxCode
                , "box_url_", tranUrl
        ).json());
        entity.setName_(Lang.as("外箱二维码"));
        // The code is marked long-lived and expires one year from the time it is created.
        entity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        entity.setIsLong_(true);
        entity.setOrder_(boxCode);
        entity.setClass_("FrmOuterBoxDecode");
        DataRow headIn = new DataRow().loadFromEntity(entity);
        DataSet svrQR = CspServer.target(ApiQRCode.class)
                .create(handle, headIn)
                .elseThrow();
        // A failed result is only logged together with the request JSON; the method still goes on
        // to read code_ from it.
        if (svrQR.isFail()) {
            log.error("派工单序列号二维码生成失败 {}", svrQR.message(), new KnowallException()
                    .add("headIn", headIn.json()));
        }
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        // The URL is the external base joined with "/i", then "." and the code, so code abc gives
        // base/i.abc; with no code, the empty string is returned and the label gets no QR link.
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }
}
