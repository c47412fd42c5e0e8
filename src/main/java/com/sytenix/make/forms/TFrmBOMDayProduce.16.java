package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.OPDefaultMachineHead;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

   /**
    * 修改机台长、报工人员
    */
   public IPage modifyWorker() {
      UICustomPage jspPage = new UICustomPage(this);
      UIHeader header = jspPage.getHeader();
      header.setPageTitle(Lang.as("修改报工人员"));
      header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("返回上一级"));
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.modifyWorker")) {
         String tbNo = jspPage.getValue(buff, "tbNo");
         if (Utils.isEmpty(tbNo)) {
            return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
         }
         String it = jspPage.getValue(buff, "it");
         if (Utils.isEmpty(it)) {
            return jspPage.setMessage(Lang.as("缓存出错，找不到单序"));
         }

         ServiceSign svr = ManufactureServices.TAppODToTB.downloadBody.callLocal(this,
               DataRow.of("TBNo_", tbNo, "It_", it));
         if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
         }
         DataSet dataOut = svr.dataOut();

         UIFormHorizontal search = jspPage.createSearch();
         search.setRecord(dataOut.head());
         // These hidden fields keep the keys in search.current(), so the modifyWorker service
         // knows which row to update.
         new StringField(search, Lang.as("报工单号"), "TBNo_").setHidden(true);
         new StringField(search, Lang.as("报工单序"), "It_").setHidden(true);
         CodeNameField col1 = new CodeNameField(search, Lang.as("辅助人员"), "StaffCodes_");
         col1.setNameField("StaffCodesName_");
         col1.setDialog("showWorkers");

         CodeNameField col2 = new CodeNameField(search, Lang.as("机台长"), "MachineHead_");
         col2.setNameField("MachineHeadName_");
         col2.setDialog("showWorker");

         new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "search");
         // A null result means the form was not submitted, so the page is only displayed.
         ButtonField submit = search.readAll();
         if (submit == null) {
            return jspPage;
         }
         ServiceSign svr2 = ManufactureServices.TAppODToTB.modifyWorker.callLocal(this, search.current());
         return jspPage.setMessage(svr2.isFail() ? svr2.message() : Lang.as("修改成功"));
      }
   }

   /**
    * 追加单身 step1
    */
   public IPage appendBodyStep1() {
      String deptCode = getRequest().getParameter("deptCode");
      String deptName = getRequest().getParameter("deptName");
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
         // The department picker reads these keys and sends the selection on to copyBody.
         // modifyBody is the page to go back to.
         buff.setValue("selectTarget", "TFrmBOMDayProduce.copyBody");
         buff.setValue("proirPage", "TFrmBOMDayProduce.modifyBody");
         buff.setValue("selectTitle", Lang.as("选择部门"));
         buff.setValue("ACode_", deptCode);
         buff.setValue("ACode__name", deptName);
      }
      return new RedirectPage(this, "SelectDeptInfo");
   }

   /**
    * 追加单身
    */
   public IPage copyBody() {
      String deptCode = getRequest().getParameter("deptCode");
      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
            "TFrmBOMDayProduce.modify"); BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
         String tbNo = buff.getString("tbNo");
         int it = buff.getInt("it");

         DataSet dataIn = obj.open(tbNo);
         // If the source row has gone, the user returns to the head page, since there is nothing
         // to copy from.
         if (!dataIn.locate("It_", it)) {
            buff.setValue("msg", Lang.as("单身记录不存在"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
         }
         DataRow current = dataIn.current();
         // An existing row with the same WPNo_ and the chosen department as WatchStaff_ is reused
         // rather than duplicated, so the user is sent to that row instead. `current` was captured
         // beforehand because locate moves the cursor.
         if (dataIn.locate("WPNo_;WatchStaff_", current.getString("WPNo_"), deptCode)) {
            buff.setValue("msg", Lang.as("已为您自动跳转到线别相同的单身记录上"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
                  dataIn.getString("It_"));
         }

         // Only these fields are carried over from the source row. Quantities, amounts and the
         // final flag are reset below so the new row starts empty.
         String[] targetFields = new String[] { "OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
               "ProcCode_", "OriUP_", "Rate1_", "Remark_", "Num2_", "MachineNo_", "Technician_", "WPNo_", "OverDays_",
               "DeptCode_" };
         dataIn.append();
         dataIn.copyRecord(current, targetFields);
         dataIn.setValue("CorpNo_", getCorpNo());
         // The new row's line number is taken from its position in the data set.
         dataIn.setValue("It_", dataIn.recNo());
         dataIn.setValue("Final_", false);
         dataIn.setValue("Num_", 0);
         dataIn.setValue("SrcapNum_", 0);
         dataIn.setValue("OutNum_", 0);
         // Copied values may be null, so ProcCode_ and OriUP_ get empty defaults before saving.
         if (dataIn.isNull("ProcCode_")) {
            dataIn.setValue("ProcCode_", "");
         }
         if (dataIn.isNull("OriUP_")) {
            dataIn.setValue("OriUP_", 0);
         }
         dataIn.setValue("Amount_", 0);
         if (dataIn.getDouble("Rate1_") == 0) {
            dataIn.setValue("Rate1_", 1);
         }
         dataIn.setValue("WatchStaff_", deptCode);
         // Num_ is always 0 here, so Num1_ comes out as 0. Rate1_ was forced from 0 to 1 above,
         // because 0.0 / 0.0 would store NaN.
         dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
         dataIn.setValue("StaffCodes_", BomStaffCode.value(this));
         dataIn.setValue("MachineHead_", OPDefaultMachineHead.value(this));
         dataIn.setValue("TakeDept_", dataIn.head().getString("TakeDept_"));
         // If the save fails, the user goes back to the source row's It_, because the appended row
         // was not stored.
         if (!obj.modify()) {
            buff.setValue("msg", obj.getMessage());
            return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
                  String.valueOf(it));
         }

         buff.setValue("msg", Lang.as("添加成功"));
         return new RedirectPage(this, "TFrmBOMDayProduce.modifyBody").put("tbNo", tbNo).put("it",
               dataIn.getString("It_"));
      }
   }

   @Override
   public void photographUpload() {
      FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
      build.setFormId("TFrmBOMDayProduce");
      build.photographUpload();
   }

   @Override
   public String _call(String funcId) throws Exception {
      return super.callDefault(funcId);
   }

}
