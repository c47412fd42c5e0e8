package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.ManufactureServices;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Adds a barcode scan to the report open in the user's buffer. A negative num is a return
     * scan, and any failure throws before the barcode file changes.
     */
    private void appendToOP(double num, String barcode, String procCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            // 取得打开的报工单号
            String opNo = buff.getString("tbNo");
            // 保留原始数量，用于之后更新条码档
            double oldNum = num;
            // 根据条码档查找传入的条码所对应的定单、项,验证条码是否有效
            LocalService svr1 = new LocalService(this, "SvrPartBarcode.searchBarcode");
            if (!svr1.exec("Barcode_", barcode))
                throw new WorkingException(svr1.message());
            // 取得对应单头编号及项次
            String ordNo = svr1.dataOut().getString("TBNo_");
            int ordIt = svr1.dataOut().getInt("It_");
            // 验证当前条码是否可用
            LocalService svr2 = new LocalService(this, "SvrPartBarcode.checkBarcode");
            // A zero quantity passes both checks. An unavailable barcode allows only returns, and
            // an available one allows no return.
            if (!svr2.exec("Barcode_", barcode)) {
                // 条码不可用时，仅允许退回扫描（数量不大于0）
                if (num > 0)
                    throw new WorkingException(svr2.message());
            } else if (num < 0) // 退回模式，但条码尚未扫描过
                throw new WorkingException(Lang.as("该条码还未扫描过，不允许做退回扫描！"));
            // 更新报工计划
            DataSet dsOP = obj.open(opNo);
            if (dsOP.head().getInt("Status_") == -1)
                throw new WorkingException(String.format(Lang.as("报工单 %s 已作废，请重新打开一张草稿单扫描！"), opNo));
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_", "Remark_"};
            ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
            // Each plugin gets the service chosen by the one before, so the last plugin wins; with
            // no plugins the default query runs.
            List<Plugin_TFrmBOMDayProduce_appendToOP> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_appendToOP.class);
            for (Plugin_TFrmBOMDayProduce_appendToOP plugins : pluginsList) {
                sign = plugins.appendToOP_getService(sign);
            }
            ServiceSign svr3 = sign.callLocal(this,
                    DataRow.of("TBNo_", ordNo, "It_", ordIt, "ProcCode_", procCode, "DeptCode_", buff.getString("deptCode")));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());
            DataSet data = svr3.dataOut();
            if (data.eof())
                throw new WorkingException(Lang.as("未找到该制程对应的订单记录，无法添加！"));
            //==============================检查报工单是否已有该数据
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {// 如果报工单里已存在该笔制令单及制程,则更新它
                dsOP.edit();
                // num now holds the running total and no longer the scanned amount, so the barcode
                // step below must use oldNum. Example: stored Num_ 10, scan 5, so OutNum_ is 15.
                num += dsOP.getDouble("Num_");
                dsOP.setValue("OutNum_", num);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
            } else { // 如果该笔记录不存在, 则新增
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", opNo);//报工单号
                dsOP.setValue("ProcCode_", procCode);//制程
                dsOP.setValue("TB_", TBType.OP.name());//单别
                // The line number is the row position right after append.
                dsOP.setValue("It_", dsOP.recNo());//项次
                dsOP.setValue("Final_", false);//是否已结束
                if (dsOP.isNull("ProcCode_"))
                    dsOP.setValue("ProcCode_", "");
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);//赋初始工价
                dsOP.setValue("OutNum_", num);//当前扫描数量
                dsOP.setValue("SrcapNum_", 0);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));//当前数量为扫描数量+废品
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
                if (dsOP.getDouble("Rate1_") == 0)//换算率为0时
                    dsOP.setValue("Rate1_", 1);//给换算率赋1
            }
            // Existing lines keep their stored Rate1_; only new lines get 0 replaced by 1.
            // Example: Num_ 12 with Rate1_ 4 gives Num1_ 3.
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // getInt truncates, so an OutNum_ of 0.5 also counts as 0. A return scan that brings
            // the quantity to zero or below drops the line and flags the head.
            if (dsOP.getInt("OutNum_") <= 0) {
                dsOP.head().setValue("ScanBarcode", true);
                dsOP.delete();
            }

            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            // 更新条码档 Barcode
            DataRow headIn = DataRow.of("TBNo_", ordNo, "It_", ordIt, "Barcode_", barcode, "ProcCode_", procCode, "OPNo_", opNo);
            // A positive scan records the barcode against the report; zero or negative removes
            // that record.
            if (oldNum > 0) {//保存条码
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
                if (svr4.isFail())
                    throw new WorkingException(svr4.message());
            } else {//删除条码记录
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
                if (svr4.isFail())
                    throw new WorkingException(svr4.message());
            }
            // 更新 ShoppingCar 里的进度
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The progress count is the line count after any deletion.
            shop.write(TBType.OP, opNo, dsOP.size());
        }
    }

    public interface Plugin_TFrmBOMDayProduce_appendToOP extends Plugin {
        ServiceSign appendToOP_getService(ServiceSign sender);
    }
}
