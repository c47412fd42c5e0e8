package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

/**
 * Production progress pages: order tracking, dispatch progress and merging MK detail lines.
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class TFrmProProcess extends CustomForm {

  // 订单跟踪表
  public IPage orderTrack() {
    // Builds the order tracking grid. Fixed columns come first, then one column per department
    // listed by the service.
    UICustomPage jspPage = new UICustomPage(this);
    // 顶部菜单标题及返回按钮
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
    header.setPageTitle(Lang.as("订单追踪表"));

    // 底部返回按钮
    UIToolbar toolbar = jspPage.getToolBar(this);
    // 帮助提示信息
    UISheetHelp section1 = new UISheetHelp(toolbar);
    section1.addLine(Lang.as("查询订单交期排产追踪"));

    // The buffer is keyed by user and method name, so each user's last search on this page is kept
    // separately.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmProProcess.orderTrack")) {
      VuiForm search = new VuiForm(jspPage.getContent());
      DataRow dataIn = new DataRow();
      // Default range runs from the first day of the current month to today. The buffer and
      // request may override it in readAll.
      dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To",
          new FastDate());
      search.action("TFrmProProcess.orderTrack").buffer(buff).dataRow(dataIn).strict(false);

      // Phones start with the optional search blocks hidden and use their own template id. Other
      // clients let the user choose which blocks show.
      int display = ViewDisplay.默认隐藏.ordinal();
      search.templateId(this.getClass().getSimpleName() + "_orderTrack_search");
      if (!isPhone()) {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_orderTrack_search_pc");
      }

      SsrFormStyleDefault formStyle = search.defaultStyle();
      search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
          formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
      search.addBlock(formStyle
          .getDateRange(
              Lang.as("单据日期"), "TBDate_From", "TBDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
          .display(0);
      search.addBlock(formStyle.
          getCodeName(Lang.as("搜索客户"), "CusCode_", new String[]{DialogConfig.showCusDialog()})
          .placeholder(Lang.as("请点击选择获取客户"))).display(display);
      search.addBlock(formStyle
          .getDateRange(
              Lang.as("交期范围"), "OutDate_From", "OutDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
      search.addBlock(formStyle.getString(Lang.as("商品类别"), "partClass")
          .dialog("showProductClassDialog").placeholder(Lang.as("请点击选择大类")).readonly(true)).display(display);
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));

      search.loadConfig(this);
      search.readAll(getRequest(), "submit");

      // The class path is stored as "big->mid->small" and split into up to three levels, so
      // "A->B->C" sets Class1_=A, Class2_=B, Class3_=C. An empty path splits to one empty element,
      // so Class1_ is then set to an empty string.
      String[] partClass = search.dataRow().getString("partClass").split("->");

      DataRow headIn = new DataRow();
      headIn.copyValues(search.dataRow());
      if (partClass.length > 0) {
        headIn.setValue("Class1_", partClass[0]);
      }
      if (partClass.length > 1) {
        headIn.setValue("Class2_", partClass[1]);
      }
      if (partClass.length > 2) {
        headIn.setValue("Class3_", partClass[2]);
      }

      // 调用服务查询订单追踪表
      ServiceSign svr =
          ManufactureServices.TAppODToTB.searchODTrack.callLocal(this, headIn);
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }

      DataSet dataOut = svr.dataOut();
      DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
      ItField it = new ItField(grid);
      StringField col1 = new StringField(grid, Lang.as("订单"), "ManageNo_", 5);
      StringField col2 = new StringField(grid, Lang.as("成品编码"), "PartCode_", 5);
      DateField col3 = new DateField(grid, Lang.as("交期"), "OutDate_");
      CusField col4 = new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
      col4.setWidth(3);
      // 品名与描述的合并
      DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
      col5.setShortName("");
      DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "MakeNum_", 3);
      DoubleField col7 = new DoubleField(grid, Lang.as("入库"), "InNum_", 3);
      DoubleField col8 = new DoubleField(grid, Lang.as("尾数"), "NotFNum", 3);
      DateField col9 = new DateField(grid, Lang.as("下单"), "TBDate_");
      DateField col10 = new DateField(grid, Lang.as("完成时间"), "FinishDate");
      DateField col11 = new DateField(grid, Lang.as("入库时间"), "InDate");
      RadioField col12 = new RadioField(grid, Lang.as("装配"), "MKFinish_", 3);
      // Option order maps to MKFinish_ values 0, 1 and 2.
      col12.add(Lang.as("未完成"), Lang.as("已完成"), Lang.as("已结案")).setAlign("center");
      BooleanField col13 = new BooleanField(grid, "BOM", "HasBOM", 3);
      col13.setBooleanText(Lang.as("是"), Lang.as("否"));

      RadioField col14 = new RadioField(grid, Lang.as("采购"), "ToDA_", 4);
      col14.add(Lang.as("待采购"), Lang.as("已采购"), Lang.as("不需采购")).setAlign("center");
      col14.createUrl((record, url) -> {
        url.setSite("TFrmPurPlan.modifyPur");
        url.putParam("tbNo", record.getString("TBNo_"));
      });
      RadioField col15 = new RadioField(grid, Lang.as("派工"), "ToWK_", 4);
      col15.add(Lang.as("待派工"), Lang.as("已派工"), Lang.as("不需派工")).setAlign("center");
      col15.createUrl((record, url) -> {
        url.setSite("TFrmWorkPlan.modifyWork");
        url.putParam("tbNo", record.getString("TBNo_"));
      });

      //将数据组合在一起
      List<StringField> cols = new ArrayList<>();
      // The head value "set" lists department columns as "[code`name, code`name]". The brackets
      // are stripped and the rest is split on commas, so "[D01`X, D02`Y]" yields "D01`X" and "
      // D02`Y". The trim below removes the leading space.
      String str = dataOut.head().getString("set");
      str = str.replace("[", "");
      str = str.replace("]", "");
      String[] set = str.split(",");
      //部门编码`部门名称` 形式
      for (String item : set) {
        if (Utils.isEmpty(item)) {
          continue;
        }
        // Each entry must contain a backtick; arr[0] becomes the column code and arr[1] the header
        // text.
        String[] arr = item.trim().split("`");
        String deptCode = arr[0];
        String deptName = arr[1];
        // Departments without a name get no column.
        if (Utils.isEmpty(deptName)) {
          continue;
        }
        StringField col = new StringField(
            grid, deptName, deptCode, 4);
        col.setAlign("center").createText((record, html) -> {
          String manageNo = record.getString("ManageNo_");
          // Per-department cells live in a column named "<ManageNo_>`<deptCode>", e.g. "MN01`D01",
          // not in the field code itself.
          String filed = manageNo + "`" + deptCode;
          html.print(record.getString(filed));
        });
        cols.add(col);
      }

      // 其他
      StringField col16 = new StringField(grid, Lang.as("采购"), "Pur", 3);
      col16.setAlign("center");

      // Lines are only arranged here for phone clients; on other clients no line layout is added.
      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col5);
        grid.addLine().addItem(col1, col2).setTable(true);
        grid.addLine().addItem(col3, col4).setTable(true);
        grid.addLine().addItem(col6, col7).setTable(true);
        grid.addLine().addItem(col8, col9).setTable(true);
        grid.addLine().addItem(col10, col11).setTable(true);
        grid.addLine().addItem(col12, col13).setTable(true);
        grid.addLine().addItem(col14, col15, col16).setTable(true);
        // Two department columns go on each phone line. i is advanced a second time inside the
        // loop, so five columns give lines (0,1), (2,3) and (4); the last one stands alone when
        // the count is odd.
        for (int i = 0; i < cols.size(); i++) {
          StringField col = cols.get(i);
          i++;
          if (i == cols.size()) {
            grid.addLine().addItem(col).setTable(true);
          } else {
            grid.addLine().addItem(col, cols.get(i)).setTable(true);
          }
        }
      }
    }
    return jspPage;
  }

  // 派工进度查询
  public IPage searchWorkPlan() {
    // Lists dispatch records in a date range and offers an Excel export of the same query.
    UICustomPage jspPage = new UICustomPage(this);
    // 顶部菜单标题及返回按钮
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
    header.setPageTitle(Lang.as("派工进度查询"));
    // 底部返回按钮
    UIToolbar toolbar = jspPage.getToolBar(this);
    // 帮助提示信息
    UISheetHelp section1 = new UISheetHelp(toolbar);
    section1.addLine(Lang.as("查询派工进度"));

    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmProProcess.searchWorkPlan")) {
      jspPage.addScriptCode((html) -> html.print("clearNearHidden();"));

      VuiForm search = new VuiForm(jspPage.getContent());
      DataRow dataIn = new DataRow();
      dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To",
          new FastDate());
      search.action("TFrmProProcess.searchWorkPlan").buffer(buff).dataRow(dataIn).strict(false);

      search.templateId(this.getClass().getSimpleName() + "_searchWorkPlan_search");
      SsrFormStyleDefault formStyle = search.defaultStyle();
      search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("生产部门"), "DeptCode_",
          new String[]{"showDepartmentDialog"})));
      search.addBlock(formStyle
          .getDateRange(Lang.as("派工日期"), "TBDate_From",
              "TBDate_To")
          .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true)).display(0);
      search.addBlock(formStyle.getString(Lang.as("品名查询"), "Desc_"));
      search.addBlock(formStyle.getString(Lang.as("规格查询"), "Spec_"));
      // Codes 0/1/2 follow the same order as the 装配 radio options in the order track grid.
      search.addBlock(
          formStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("", Lang.as("全部状态")).toMap("0",
              Lang.as("未完成")).toMap("1",
              Lang.as("已完成")).toMap("2", Lang.as("已结案")));

      search.loadConfig(this);
      search.readAll(getRequest(), "submit");

      ServiceSign svr =
          ManufactureServices.TAppODToTB.searchWorkPlan.callLocal(this, search.dataRow());
      if (svr.isFail()) {
        jspPage.setMessage(svr.message());
        return jspPage;
      }

      DataSet dataSet = svr.dataOut();
      DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

      ItField it = new ItField(grid);
      TBLinkField col1 = new TBLinkField(grid, Lang.as("生产订单"), "OrdNo_", "OrdIt_");
      StringField col2 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);

      DateField col3 = new DateField(grid, Lang.as("派工时间"), "TBDate_");

      StringField col4 = new StringField(grid, Lang.as("派工单号"), "TBNo_", 5);

      DescSpecField col5 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
      col5.setShortName("");

      DoubleField col6 = new DoubleField(grid, Lang.as("派工数量"), "Num_");
      DoubleField col7 = new DoubleField(grid, Lang.as("退料数量"), "BackNum_");
      DoubleField col8 = new DoubleField(grid, Lang.as("完工数量"), "OutNum_");
      DoubleField col9 = new DoubleField(grid, Lang.as("报废数量"), "SrcapNum_");

      DateField col12 = new DateField(grid, Lang.as("完工日期"), "OPDate");
      // 未结案时，按交期与完工数量（派工数量的80%）判断是否标红显示交期
      DateField col10 = new DateField(grid, Lang.as("交期"), "ReceiveDate");
      col10.createText((record, html) -> {
        // Only unfinished rows (MKFinish_ 0) can be flagged. The date turns red when today is past
        // ReceiveDate and OutNum_ is at most 80% of Num_. With Num_ 100, an OutNum_ of 80 is red
        // and 81 is not.
        if (record.getInt("MKFinish_") == 0) {
          if ((new FastDate().subtract(Datetime.DateType.Day, record.getFastDate("ReceiveDate")) > 0
              ? true : false) && record.getDouble("OutNum_") <= record.getDouble("Num_") * 0.8) {
            // The red branch formats the FastDate itself through %s, while the other branches
            // print getDate().
            html.println("<span style=\"color:red;padding-right:0em\">%s</span>",
                record.getFastDate("ReceiveDate"));
          } else {
            html.print(record.getFastDate("ReceiveDate").getDate());
          }
        } else {
          html.print(record.getFastDate("ReceiveDate").getDate());
        }
      });

      DoubleField col11 = new DoubleField(grid, Lang.as("逾期天数"), "OverDays_");

      if (getClient().isPhone()) {
        grid.addLine().addItem(it, col5);
        grid.addLine().addItem(col1, col2).setTable(true);
        grid.addLine().addItem(col3, col4).setTable(true);
        grid.addLine().addItem(col6, col7).setTable(true);
        grid.addLine().addItem(col8, col9).setTable(true);
        grid.addLine().addItem(col10, col11).setTable(true);
        grid.addLine().addItem(col12).setTable(true);
      }

      UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
      UrlRecord url = section2.addUrl();
      url.setName(Lang.as("导出Excel"));
      url.setSite("TFrmProProcess.exportWorkPlan");
      // Service id and export key let the export page reuse this query's result.
      url.putParam("service", svr.id());
      url.putParam("exportKey", svr.getExportKey());

      // A pending message is shown once, then cleared so a reload does not show it again.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
    }

    return jspPage;
  }

  // 合并生产记录
  public IPage mergeDetail() {
    // This buffer is keyed by the bare class name, not by a method name.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        TFrmProProcess.class.getSimpleName())) {
      // Each selected value has the form "TBNo`It". A missing or empty selection stops before any
      // service call.
      String[] items = getRequest().getParameterValues("tbNos");
      if (items == null || items.length == 0) {
        buff.setValue("msg", Lang.as("请选择要合并的生产记录！"));
        return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
      }
      DataSet dataIn = new DataSet();
      for (String item : items) {
        String[] args = item.split("`");
        // A single non-MK document aborts the whole merge; nothing is sent to the service.
        if (!args[0].startsWith(TBType.MK.name())) {
          buff.setValue("msg", Lang.as("只可以勾选MK单进行合并操作！"));
          return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
        }
        dataIn.append();
        dataIn.setValue("TBNo_", args[0]);
        // args[1] is only present when the value contains a backtick.
        dataIn.setValue("It_", args[1]);
      }
      ServiceSign svr = TradeServices.TAppTranOD.mergeDetail.callLocal(this, dataIn);
      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
      } else {
        StringBuilder msg = new StringBuilder(Lang.as("合并明细成功，合并后单号：")) ;
        DataSet dataOut = svr.dataOut();
        // One link is added for each order returned by the merge.
        for (var rs : dataOut) {
          String tbNo = rs.getString("TBNo_");
          msg.append(String.format("<a href='TFrmTranMK.modify?tbNo=%s'>%s</a> ", tbNo, tbNo)) ;
        }
        buff.setValue("msg", msg.toString());
      }
      // Success or failure, the result travels only through the buffered "msg" and the user lands
      // on the default page.
      return new RedirectPage(this, TFrmProProcess.class.getSimpleName());
    }
  }

}
