package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

  /**
   * This record pairs a process code with its display name.
   */
  public record Proc(String code, String name) {

  }

  /**
   * 导入上部门记录到OP
   */
  public IPage importFromDept() throws ServiceExecuteException {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
    header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
    header.setPageTitle(Lang.as("从上部门导入"));

    UIFooter footer = jspPage.getFooter();
    footer.setCheckAllTargetId("chkPartCode");
    footer.addButton(Lang.as("加入"), "javascript:shop_addTBNo(getParams('" + TBType.OD.name() + "', '"
      + TBType.OP.name() + "', 'chkPartCode'))");

    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine(Lang.as("选中上一个部门报工的产品明细加入报工单，报工部门与制程查询条件必须选择！"));

    // There are two buffers. The first keeps this search's own state. The second is the document
    // page's buffer, which holds the department of the open document.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.importFromDept");
         MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
             "TFrmBOMDayProduce.modify")) {
      jspPage.addScriptCode((html) -> {
        html.println("trCheck();");
        html.println("trPosition();");
        html.println("clearNearHidden();");
      });
      // 获取单据头中的报工部门
      String deptCode = jspPage.getValue(modifyBuff, "deptCode");
      // 部门名称
      var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
      // 86400 seconds keeps the search conditions for one day.
      buff.setExpires(86400);

      VuiForm search = new VuiForm(jspPage.getContent());
      //  加载参数
      DataRow dataIn = new DataRow();
      // 默认为前一周
      dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
      dataIn.setValue("TBDate_To", new FastDate());
      //  设置基本属性
      search.action("TFrmBOMDayProduce.importFromDept").buffer(buff).dataRow(dataIn).strict(false);
      // On phones the optional blocks start hidden. On other clients they can be chosen, and the
      // two clients keep separate template ids and layouts.
      int display = ViewDisplay.默认隐藏.ordinal();
      search.templateId(this.getClass().getSimpleName() + "_importFromDept_search");
      if (!isPhone()) {
        display = ViewDisplay.选择显示.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_importFromDept_search_pc");
      }
      // 增加内容
      SsrFormStyleDefault formStyle = search.defaultStyle();
      // 产品代码
      search.addBlock(formStyle.getSearchTextButton().field("SearchText_")
                               .title(Lang.as("请输入商品搜索")));
      search.addBlock(formStyle.getDateRange(Lang.as("报工日期"), "TBDate_From", "TBDate_To")
                               .pattern("\\d{4}-\\d{2}-\\d{2}")
                               .placeholder("yyyy-MM-dd")
                               .required(true));
      if (!"18402016".equals(getUserCode()))
        search
            .addBlock(formStyle.getCodeName(Lang.as("报工部门"), "DeptCode_", "showDepartmentDialog")
                               .placeholder(Lang.as("请点击获取部门")));
      else {
        search.addBlock(formStyle.getString(Lang.as("报工部门"), "DeptCode__name")
                                 .readonly(true));
        search.addBlock(formStyle.getHiddenField(Lang.as("报工部门_"), "DeptCode_"));
      }
      
      // The document's department is written to both the form row and its buffer. For this user
      // code the department is a read-only name plus a hidden code, so this is the only source of
      // the value.
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
      dataIn.setValue("DeptCode_", deptCode);
      dataIn.setValue("DeptCode__name", deptName);
      search.buffer().setValue("DeptCode_", deptCode);
      search.buffer().setValue("DeptCode__name", deptName);
      
      search.addBlock(formStyle.getString(Lang.as("订单单号"), "OrdNo_"))
            .display(display);
      // 制程名称
      search
          .addBlock(formStyle
              .getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog")
              .field("ProcCode_,ProcName_")
              .placeholder(Lang.as("请点击获取制程")))
          .display(0);
      // The preselected process fills both halves of the code/name field pair.
      Proc proc = getProcCode();
      dataIn.setValue("ProcCode_", proc.code);
      dataIn.setValue("ProcName_", proc.name);
      
      search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_")
                               .autofocus(true));
      // 只查未完成单据
      search.addBlock(formStyle.getBoolean(Lang.as("只查未完成单据"), "MKFinish_"))
            .display(display);

      search.loadConfig(this);
      // 判断提交按钮是否有按下
      boolean button = search.readAll(getRequest(), "submit");
      // 判断是否有翻页
      if (button || getRequest().getParameter("pageno") != null) {
        // 查询上部门报工记录
        var svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, search.dataRow());
        if (svr.isFail()) {
          jspPage.setMessage(svr.message());
          return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 显示数据
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        // 选择
        AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
        select.createText((items, h) -> {
          String ordNo = items.getString("OrdNo_");
          String it = items.getString("OrdIt_");
          h.print(
              "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
              ordNo, it, items.getString("ProcCode_"), svr.dataIn().head().getString("DeptCode_"));
        });
        // 序号
        ItField it = new ItField(grid);
        // 订单单号
        TBLinkField col1 = new TBLinkField(grid, Lang.as("订单单号"), "OrdNo_", "OrdIt_");
        if ("18402016".equals(getUserCode()))
          col1.createText((items, html) -> {
            html.println(items.getString("OrdNo_") + "-" + items.getString("OrdIt_"));
          });
        // 订单日期
        DateField col3 = new DateField(grid, Lang.as("订单日期"), "TBDate_");
        // 品名规格
        DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col4.setShortName("");
        // 单位
        StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        // 制程
        StringField col7 = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
        // 生产数量
        DoubleField col8 = new DoubleField(grid, Lang.as("生产数量"), "MakeNum_", 4);
        // 转入数量
        DoubleField col6 = new DoubleField(grid, Lang.as("转入数量"), "InNum_", 4);
        // 合格数量
        DoubleField col10 = new DoubleField(grid, Lang.as("合格数量"), "OutNum_", 4);
        // 加工单价
        DoubleField col9 = new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
        // 第二部分
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, Lang.as("备注"), "Remark_");
        // Cell 0 holds the blank placeholder, so the remark cell spans the rest. For example, 11
        // master fields gives a span of 10.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        // The phone layout regroups fields into stacked lines instead of one wide row.
        if (getClient().isPhone()) {
          grid.addLine().addItem(select, it, col4);
          grid.addLine().addItem(col1, col3).setTable(true);
          grid.addLine().addItem(col5, col7).setTable(true);
          grid.addLine().addItem(col6, col10).setTable(true);
          grid.addLine().addItem(col8, col9).setTable(true);
        } else {
          // 有备注时才显示备注行
          grid.setBeforeOutput(line -> {
            // The remark line is hidden only when Remark_ is an empty string. On phones the layout
            // above replaces this rule.
            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
          });
        }

      }
    }
    return jspPage;
  }

  /**
   * This method answers with JSON written straight to the response instead of returning a page.
   * Every exit path prints a map with at least msg.
   */
  public void importLastDept() throws IOException {
    JspPageDialog jspPage = new JspPageDialog(this);
    Map<String, Object> map = new HashMap<>();
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.modify")) {
      try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
        String tbNo = jspPage.getValue(buff, "tbNo");
        StringBuilder msg = new StringBuilder();
        // 打开报工单
        DataSet dsOP = obj.open(tbNo);
        // 获取商品
        String[] products = getRequest().getParameterValues("products");
        String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
            "ProcCode_", "ProcUP_", "Rate1_", "Remark_"};
        String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
            "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
        // This is null when no checkbox was submitted.
        if (products == null) {
          map.put("msg", Lang.as("提交的数据为空！"));
          getResponse().getWriter().print(JsonTool.toJson(map));
          return;
        }
        for (String item : products) {
          // 订单单号`订单项次`制程编号`报工部门
          String[] items = item.split("`");
          String ordNo = items[0];
          String ordIt = items[1];
          String procCode = items[2];
          String deptCode = items[3];
          // 如果明细中已存在数据，则不在导入
          if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)
              && !CorpConfig.enableOPFields(this)) {
            msg.append(
                String.format(Lang.as("%s 单序 %s 制程 %s 已经存在，不允许添加！"), ordNo, ordIt, procCode)
                    + "<br/>");
          } else {
            // 根据订单单号、单序、制程与报工部门，从上部门获取报工产品信息
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", ordNo).setValue("OrdIt_", ordIt).setValue("ProcCode_", procCode)
                .setValue("DeptCode_", deptCode);
            var svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, headIn);
            if (svr.isFail()) {
              map.put("msg", svr.message());
              getResponse().getWriter().print(JsonTool.toJson(map));
              return;
            }
            DataSet data = svr.dataOut();
            dsOP.append();
            // sourceFields and targetFields pair by position, so ProcUP_ from the earlier
            // department lands in OriUP_. Both arrays must keep the same length and order.
            dsOP.copyRecord(data.current(), sourceFields, targetFields);
            dsOP.setValue("CorpNo_", getCorpNo());
            dsOP.setValue("TBNo_", tbNo);
            dsOP.setValue("TB_", TBType.OP.name());
            // After append, recNo is the new row's 1-based position, so a third line gets It_ 3.
            dsOP.setValue("It_", dsOP.recNo());
            dsOP.setValue("Final_", false);
            dsOP.setValue("Num_", 0);
            dsOP.setValue("SrcapNum_", 0);
            if (dsOP.isNull("ProcCode_"))
              dsOP.setValue("ProcCode_", "");
            if (dsOP.isNull("OriUP_"))
              dsOP.setValue("OriUP_", 0);
            // Num_ was just set to 0, so OutNum_ starts at 0. Only the two account codes below
            // replace both with the earlier department's MakeNum_.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            // 指定帐套以上部门生产数量作报工数量
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
              dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
              dsOP.setValue("Num_", data.getDouble("MakeNum_"));
            }

            // This must run after the account override and after the OriUP_ null default. For
            // example, OriUP_ 2.5 × OutNum_ 40 gives Amount_ 100.
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            // A zero rate becomes 1 so the division below never divides by zero. For example, Num_
            // 120 with Rate1_ 12 gives Num1_ 10.
            if (dsOP.getDouble("Rate1_") == 0)
              dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // 仅指定用户记录上部门OP单号
            if ("18402016".equals(getUserCode())) {
              // 增加上部门OP单号
              dsOP.setValue("OPNo_", data.getString("TBNo_"));
              dsOP.setValue("OPIt_", data.getInt("It_"));
            }
            // 增加NUM2的产量系数
            dsOP.setValue("Num2_", data.getDouble("Num2_"));
            dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
            dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
            dsOP.setValue("Technician_", data.getString("Technician_"));
          }
        }
        // The count sync and menu rebuild happen only after the document saves. Skipped duplicates
        // are listed ahead of the success text.
        if (obj.modify()) {
          if (!"".equals(msg.toString()))
            map.put("msg", msg + Lang.as("添加成功！"));
          else
            map.put("msg", Lang.as("添加成功！"));
          /* 同步关联数量 */
          Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo,
              dsOP.size());
          map.put("num", dsOP.size());
          map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
        } else
          map.put("msg", obj.getMessage());
        getResponse().getWriter().print(JsonTool.toJson(map));
      }
    }
  }
  
  public IPage scanBarcode() {
    UICustomPage jspPage = new UICustomPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("TFrmBOMDayProduce", Lang.as("生产报工单"));
    header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("单据内容"));
    header.setPageTitle(Lang.as("条码扫描"));
    
    UIToolbar toolbar = jspPage.getToolBar(this);
    UISheetHelp section = new UISheetHelp(toolbar);
    section.addLine(Lang.as("通过条码扫描添加报工产品"));
    
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.scanBarcode")) {
      jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
      
      String num = jspPage.getValue(buff, "num");
      jspPage.addScriptCode((html) -> {
        html.println("asyncSacn('content #form1');");
        // The value is placed inside single quotes in script, so it is escaped first.
        html.println("page_main('%s');", escapeJsString(num));
        html.println("clearNearHidden();");
      });
      // 表单
      UIFormVertical form = jspPage.createForm();
      form.setAction("TFrmBOMDayProduce.scanGoods");
      form.setId("form1");
      // 制程
      CodeNameField col1 = new CodeNameField(form, Lang.as("制程名称"), "ProcCode_");
      col1.setNameField("ProcName_").setDialog("showBOMProcessDialogDialog");
      col1.setReadonly(true)
          .setPlaceholder(Lang.as("请点击选择制程"));
      form.current().setValue(col1.getField(), jspPage.getValue(buff, "ProcCode_"));
      form.current().setValue(col1.getNameField(), jspPage.getValue(buff, "ProcName_"));
      // 条码
      StringField col2 = new StringField(form, Lang.as("条码"), "Barcode_");
      col2.setAutofocus(true).setOnclick("this.select()");
      form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
      // 入库/退回
      StringField col3 = new StringField(form, Lang.as("入库"), "num1");
      col3.setHtmType("radio").setValue("1");
      StringField col4 = new StringField(form, Lang.as("退回"), "num2");
      col4.setHtmType("radio").setValue("-1");
      
      // The message is cleared after it is shown, so a reload does not repeat it.
      String msg = jspPage.getValue(buff, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buff.setValue("msg", "");
      }
      
      // 处理错误
      if (buff.getBoolean("warn")) {
        jspPage.addScriptCode((html) -> {
          html.print("playWarnVoice();");
        });
        
        buff.setValue("warn", false);
      }
      // 处理成功
      if (buff.getBoolean("success")) {
        jspPage.addScriptCode((html) -> {
          html.print("playSuccessVoice();");
        });
        
        buff.setValue("success", false);
      }
    }
    
    return jspPage;
  }
  
  public IPage scanGoods() {
    JspPageDialog jspPage = new JspPageDialog(this);
    // This uses the same buffer key as scanBarcode, so the message and flags set here are read by
    // the page after the redirect.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
        "TFrmBOMDayProduce.scanBarcode")) {
      // The quantity falls back to 1 when the value is missing or not numeric.
      double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
      
      try {
        String barcode = jspPage.getValue(buff, "Barcode_");
        if ("".equals(barcode))
          throw new DataValidateException(Lang.as("条码不允许为空！"));
        
        jspPage.getValue(buff, "ProcName_");
        String procCode = jspPage.getValue(buff, "ProcCode_");
        if (procCode == null || "".equals(procCode))
          throw new DataValidateException(Lang.as("制程不允许为空！"));
        
        appendToOP(num, barcode, procCode);
        
        buff.setValue("msg", Lang.as("扫描成功！"));
        buff.setValue("success", true);
        
      } catch (Exception e) {
        buff.setValue("msg", e.getMessage());
        buff.setValue("warn", true);
      }
    }
    
    // Redirecting back lets scanBarcode rebuild the form from the buffer and consume the one-shot
    // flags.
    return new RedirectPage(this, "TFrmBOMDayProduce.scanBarcode");
  }

  private static String escapeJsString(String value) {
    if (value == null)
      return "";
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')
        sb.append(c);
      else
        sb.append(String.format("\\u%04x", (int) c));
    }
    return sb.toString();
  }

  
}
