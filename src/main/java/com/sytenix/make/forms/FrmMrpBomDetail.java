/*
 * Shows a searchable MRP planning detail grid and handles the actions posted back from it: copying
 * a row, saving edited quantities, setting the audit status, and generating orders. execute()
 * builds the search form, calls the SvrMrpBomDetail search service and renders the grid. The
 * request flag "choose" turns on selection, editing and the batch actions. copy(), createDAorMK()
 * and updatePurFlag() call their service, store a message under "msg" in the user's
 * FrmMrpBomDetail memory buffer, and redirect back with choose=true; execute() then shows that
 * message once and clears it. save() is the exception and answers the posted JSON with a
 * ResultMessage written straight to the response.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UISearchPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "MRP计划阶次明细表", group = MenuGroupEnum.日常操作)
@Description("MRP计划阶次明细表")
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmMrpBomDetail extends CustomForm {
  /**
   * Supplies the search icon URL used in the department picker markup.
   */
  @Autowired
  private ImageConfig imageConfig;

  @Override
  public IPage execute() {
    UISearchPage jspPage = new UISearchPage(this);
    UIHeader header = jspPage.getHeader();
    header.addLeftMenu("FrmMrpBomTotal", Lang.as("MRP制令阶次汇总表"));
    var toolbar = jspPage.getToolBar(this);
    var section1 = new UISheetHelp(toolbar);
    section1.addLine(Lang.as("MRP计划阶次明细表"));

    // Two buffers are opened: buff holds the search values remembered under FrmMrpBomTotal, and
    // buffd holds the one-shot "msg" left by the action handlers. Both are closed when the try
    // block ends, after all reads and writes below.
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomTotal"); MemoryBuffer buffd = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomDetail");) {
      jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
      // trCheck() is expected from the script file added above, so the file must be registered
      // before this call.
      jspPage.addScriptCode(html -> {
        html.println("trCheck();");
      });
      //生成调拨单或生产指令
      jspPage.appendContent(html -> {
        html.println("<div id='createDA' style='display: none;'>");
        html.println("<br/>");
        html.println("<div>");
        html.println("%s<input id='newDeptName' name='newDeptName'", Lang.as("部门名称："));
        html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择部门"));
        html.println("<span>");
        html.println("""
            <a href="javascript:showDepartmentDialog('deptCode,newDeptName')">""");
        html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
        html.println("</a>");
        html.println("</span>");
        html.println("</div>");
        html.println("<div style='margin: 0.5em;'>");
        html.println("<button onclick='submitDA(true)'>%s</button>", Lang.as("确认"));
        html.println("</div>");
        html.println("</div>");
      });

      // Any value other than a case-insensitive "true", including a missing parameter, gives
      // false, which is the read-only browsing mode.
      boolean choose = Boolean.parseBoolean(getRequest().getParameter("choose"));

      // 定义搜索框界面
      var search = new VuiForm(jspPage.getContent());
      search.buffer(buff).dataRow(new DataRow()).strict(false);
      // Keeps choose=true in the form action so that a search from selection mode stays in
      // selection mode.
      search.action(choose ? "FrmMrpBomDetail?choose=true" : "FrmMrpBomDetail");

      search.templateId(this.getClass().getSimpleName() + "_execute_search");
      var formStyle = search.defaultStyle();
      SsrFormStyleExtends formStyle1 = new SsrFormStyleExtends();

      // 行1
      var fdMrpNo = formStyle.getString(Lang.as("计划单号"), "mrpNo").readonly(choose);
      // Without choose the block is rebuilt with the MaxRecord_ field, and its default of 500 is
      // written into the search row. In choose mode no record limit is added to the search row.
      var block = formStyle1.getCustomSearchButton(fdMrpNo);
      if (!choose) {
        block = formStyle1.getCustomSearchButton(fdMrpNo, "MaxRecord_");
        search.dataRow().setValue("MaxRecord_", 500);
      }
      search.addBlock(block);
      // level and mrpNo are read from buff here and then carried into form2's hidden fields. The
      // batch handlers read them back as the request parameters "level" and "mrpNo".
      String level = jspPage.getValue(buff, "level");
      String mrpNo = jspPage.getValue(buff, "mrpNo");

      // 行2
      search.addBlock(formStyle.getString(Lang.as("阶次"), "level").readonly(choose));
      search.addBlock(formStyle.getString(Lang.as("审核状态"), "pur_status_")
          .toMap("", Lang.as("所有状态"))
          .toMap("0", Lang.as("待审核"))
          .toMap("1", Lang.as("已审核"))
          .toMap("2", Lang.as("不需审核")));

      // Cached values are loaded first and request values second, so anything the user submits
      // overrides what the buffer remembered.
      search.loadConfig(this);//加载缓存中的参数
      search.readAll(getRequest(), "submit");//加载前台用户输入的参数

      // The whole search row, with mrpNo, level, pur_status_ and in browse mode MaxRecord_, is
      // passed to the local search service. On failure the page returns with only the message and
      // no grid.
      ServiceSign svr = TradeServices.SvrMrpBomDetail.search.callLocal(this, search.dataRow());
      if (svr.isFail()) {
        jspPage.setMessage(svr.dataOut().message());
        return jspPage;
      }

      // 定义表单，然后 table 会用到
      var form2 = new UIForm(jspPage.getContent());
      // The grid's checkboxes and editable cells sit inside form2, which the batch actions submit
      // by its id.
      form2.setId("form2");
      form2.addHidden("level", level);
      form2.addHidden("mrpNo", mrpNo);
      // Starts empty and is filled only through the department dialog, which createDAorMK()
      // requires for the two corp numbers it checks.
      form2.addHidden("deptCode", "");

      // 定义 table
      DataSet dataOut = svr.dataOut();
      var grid = jspPage.createGrid(form2, dataOut);
      AbstractField fdSelect = null;

      // 选择
      if (choose) {
        // Each checkbox is named "items" with the row's UID_ as its value. createDAorMK() and
        // updatePurFlag() read the checked set through getParameterValues("items"). The footer's
        // check-all control also targets that name.
        fdSelect = new StringField(grid, Lang.as("选择"), "select", 2).setAlign("center").setReadonly(true).setShortName("");
        fdSelect.createText((DataRow record, HtmlWriter html) -> {
          html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("UID_"));
        });
      }
      // 行号
      var it = new ItField(grid);

      // 审核状态
      var col9 = new RadioField(grid, Lang.as("审核状态"), "pur_status_", 3);
      // The labels are added in the same 0, 1, 2 order as the pur_status_ options of the search
      // field, so a stored status of 2 shows as "不需审核".
      col9.add(Lang.as("待审核"), Lang.as("已审核"), Lang.as("不需审核"));

      // 生成单号
      var col8 = new TBLinkField(grid, Lang.as("生成的单据编号"), "create_no_");

      // 订单单号
      var col1 = new TBLinkField(grid, Lang.as("订单单号"), "make_no_", "make_it_");
      col1.setAlign("center");

      // 用于复制的明细 uid
      new StringField(grid, "UID_", "UID_");

      // 上阶料号
      var col2 = new StringField(grid, Lang.as("上阶料号"), "parent_code_", 12);
      col2.setShortName(Lang.as("上阶料号"));
      col2.setWidth(10);
      // Renders the parent part as a link to PartInfo in a new window, with PDesc as the link text
      // and PSpec after it. The spec is wrapped in a coloured font tag only when it is non-empty.
      // The URL, name and spec are each escaped before output.
      col2.createText((DataRow record, HtmlWriter html) -> {
        var url = new UrlRecord();
        url.setSite("PartInfo");
        url.putParam("code", record.getString("parent_code_"));
        url.setTarget("_blank");

        var Pdesc = record.getString("PDesc");
        var Pspec = record.getString("PSpec");
        if (!"".equals(Pspec)) {
          Pspec = String.format("<font style=\"color: #203346;\">%s</font>", escapeHtml(Pspec));
        }
        url.setName(Pdesc);
        html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", escapeHtml(url.getUrl()), url.getTarget(),
            escapeHtml(url.getName()), Pspec);
      });

      // 材料料号
      var col3 = new DescSpecField(grid, Lang.as("材料料号"), "part_code_");
      col3.setWidth(10);
      col3.setShortName("");

      // 阶次
      var col4 = new StringField(grid, Lang.as("阶次"), "level_", 3);

      // 库存
      var col6 = new DoubleField(grid, Lang.as("库存"), "Stock_", 3);

      var col7 = new DoubleField(grid, Lang.as("建议采购"), "ReqNum", 3);

      // 需求数量
      var col5 = new DoubleField(grid, Lang.as("需求数量"), "num_", 3);
      // The quantity columns can be edited only in choose mode; the save footer button sends these
      // edits to save().
      col5.setReadonly(!choose);

      var col10 = new DoubleField(grid, Lang.as("平衡量"), "balanceNum", 3);
      // Links the balance figure to PartInfoMRP for the material's part code.
      col10.createUrl((record, url) -> {
        url.setSite("PartInfoMRP");
        url.putParam("code", record.getString("part_code_"));
      });


      // 请购数量
      var col11 = new DoubleField(grid, Lang.as("请购数量"), "reqNum_", 3);
      col11.setReadonly(!choose);

      // 操作
      OperaField opera3 = null;
      // The operation column, footer buttons and batch toolbar exist only in choose mode. This is
      // why fdSelect and opera3 stay null otherwise and the phone layout below branches on choose.
      if (choose) {
        opera3 = new OperaField(grid);
        opera3.setField("opera3").setValue(Lang.as("复制"));
        opera3.setName(Lang.as("操作")).setShortName("");
        opera3.createUrl((record, url) -> {
          url.setSite("FrmMrpBomDetail.copy");
          url.putParam("uid", record.getString("UID_"));
        });
        // Footer buttons are added only when the search returned at least one row.
        if (!dataOut.eof()) {
          var foot = jspPage.getFooter();
          foot.setCheckAllTargetId("items");
          // For these two corp numbers, "generate order" first opens the department panel through
          // createDA(). Other corps submit directly with submitDA(true).
          if ("164003".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo())) {
            foot.addButton(getClient().isPhone() ? Lang.as("转单") : Lang.as("生成订单"), "javascript:createDA()");
          } else {
            foot.addButton(getClient().isPhone() ? Lang.as("转单") : Lang.as("生成订单"), "javascript:submitDA(true)");
          }
          foot.addButton(Lang.as("保存"), "javascript:updateData('FrmMrpBomDetail.save')");
        }

        var toolbar1 = new UISheetUrl(toolbar);
        toolbar1.setCaption(Lang.as("批次操作"));
        // The second argument of submitForm becomes the "opera" parameter, which updatePurFlag()
        // writes as pur_status_. So these two links set the status to 2 or 0.
        toolbar1.addUrl().setName(Lang.as("标识为不需审核"))
            .setSite("javascript:submitForm('form2','2','FrmMrpBomDetail.updatePurFlag')");
        toolbar1.addUrl().setName(Lang.as("标识为待审核"))
            .setSite("javascript:submitForm('form2','0','FrmMrpBomDetail.updatePurFlag')");
        toolbar1.addUrl().setName(Lang.as("建议采购->请购数量"))
            .setSite("javascript:copyReqNumToReqNum_()")
            .setTitle(Lang.as("将建议采购栏位的值赋到请购数量栏位的值"));
        toolbar1.addUrl().setName(Lang.as("需求数量->请购数量"))
            .setSite("javascript:copyNeedNumToReqNum_()")
            .setTitle(Lang.as("将需求数量栏位的值赋到请购数量栏位的值"));
        // submitDA(false) sends opera=false, and createDAorMK() then uses its purchase-order-only
        // prompt when nothing is selected.
        toolbar1.addUrl().setName(Lang.as("生成采购订单"))
            .setSite("javascript:submitDA(false)");
      }

      // The phone layout regroups the columns into stacked lines; the desktop layout keeps the
      // grid's column order as added above.
      if (getClient().isPhone()) {
        if (choose) {
          var line = grid.addLine();
          line.addItem(fdSelect, it, col3, opera3);
        } else {
          var line = grid.addLine();
          line.addItem(it, col3);
        }
        grid.addLine().addItem(col1).setTable(true);
        grid.addLine().addItem(col2, col9).setTable(true);
        grid.addLine().addItem(col8).setTable(true);
        grid.addLine().addItem(col4, col5).setTable(true);
        grid.addLine().addItem(col6, col7).setTable(true);
        grid.addLine().addItem(col10, col11).setTable(true);
      }

      // 方法的消息提示
      String msg = jspPage.getValue(buffd, "msg");
      if (!"".equals(msg)) {
        jspPage.setMessage(msg);
        buffd.setValue("msg", "");
      }
    }
    return jspPage;
  }

  public IPage copy() {
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
      String uid = getRequest().getParameter("uid");
      // An empty uid returns straight to choose mode with an error message, without calling the
      // service.
      if (Utils.isEmpty(uid)) {
        buff.setValue("msg", Lang.as("明细的UID不允许为空！"));
        var redirect = new RedirectPage(this, "FrmMrpBomDetail");
        return redirect.put("choose", "true");
      }
      // 调用方法 copy
      ServiceSign svr = TradeServices.SvrMrpBomDetail.copy.callLocal(this, DataRow.of("UID_", uid));
      if (svr.isFail()) {
        buff.setValue("msg", svr.message());
      } else {
        buff.setValue("msg", Lang.as("复制成功！"));
      }
    }
    var redirect = new RedirectPage(this, "FrmMrpBomDetail");
    return redirect.put("choose", "true");
  }

  public void save() throws IOException {
    ResultMessage result = new ResultMessage();
    var val = getRequest().getParameter("data");
    DataSet dataSet = new DataSet();
    // The "data" parameter is parsed as JSON into a DataSet. If the result has no rows, the
    // service is not called and the rejection message is written as the response.
    dataSet.setJson(val);
    if (dataSet.eof()) {
      result.setMessage(Lang.as("未做任何改动，拒绝处理"));
      this.getResponse().getWriter().print(result);
      return;
    }
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomDetail")) {
      //调用保存方法
      ServiceSign svr = TradeServices.SvrMrpBomDetail.save.callLocal(this, dataSet);
      if (svr.isFail()) {
        result.setMessage(svr.message());
      } else {
        // result stays false unless the service succeeds, so the client can tell success apart
        // from the message text alone.
        result.setResult(true);
        result.setMessage(Lang.as("保存成功！"));
      }
    }
    this.getResponse().getWriter().print(result);
  }

  /**
   * 生成调拨单或生产指令
   */
  public IPage createDAorMK() {
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
      // A missing or empty "items" array means no checkbox was ticked. The prompt wording then
      // depends on whether opera is "true" (purchase or production orders) or anything else
      // (purchase orders only).
      String[] items = getRequest().getParameterValues("items");
      String choose = getRequest().getParameter("opera");
      if (items == null || items.length == 0) {
        if ("true".equals(choose)) {
          buff.setValue("msg", Lang.as("请选择要生成采购订单或制令订单的商品！"));
        } else {
          buff.setValue("msg", Lang.as("请选择要生成采购订单的商品！"));
        }
        var redirect = new RedirectPage(this, "FrmMrpBomDetail");
        return redirect.put("choose", "true");
      }
      var deptCode = this.getRequest().getParameter("deptCode");
      //部门不允许为空
      if ("true".equals(choose) && ("164003".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo())) && Utils.isEmpty(deptCode)) {
        buff.setValue("msg", Lang.as("部门不允许为空！"));
        var redirect = new RedirectPage(this, "FrmMrpBomDetail");
        return redirect.put("choose", "true");
      }
      var mrpNo = this.getRequest().getParameter("mrpNo");
      var level = this.getRequest().getParameter("level");
      DataSet dataIn = new DataSet();
      dataIn.head().setValue("mrpNo", mrpNo);
      dataIn.head().setValue("level", level);
      dataIn.head().setValue("choose", choose);
      dataIn.head().setValue("DeptCode_", deptCode);
      // Each selected UID_ becomes one row of dataIn, and the head carries mrpNo, level, opera and
      // the department for the whole batch.
      for (var item : items) {
        dataIn.append();
        dataIn.setValue("UID_", item);
      }
      ServiceSign svr = TradeServices.SvrMrpBomDetail.createDAorMK.callLocal(this, dataIn);
      if (svr.isFail()) {
        buff.setValue("msg", svr.dataOut().message());
      } else {
        StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，单号为："));
        DataSet dataOut = svr.dataOut();
        // Builds one link per generated document. A number starting with the DA type name opens
        // the TFrmTranDA editor, and any other number opens the TFrmTranMK editor. The links are
        // stored as HTML in "msg" and shown by execute() after the redirect.
        for (DataRow rs : dataOut) {
          var tbNo = rs.getString("TBNo_");
          //生成的是调拨单
          if (tbNo.startsWith(TBType.DA.name())) {
            msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
          } else {
            msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
          }
        }
        buff.setValue("msg", msg.toString());
      }

      var redirect = new RedirectPage(this, "FrmMrpBomDetail");
      return redirect.put("choose", "true");
    }
  }

  /**
   * 审核状态
   */
  public IPage updatePurFlag() {
    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
      String[] items = getRequest().getParameterValues("items");
      if (items == null || items.length == 0) {
        buff.setValue("msg", Lang.as("请选择要审核的商品！"));
        var redirect = new RedirectPage(this, "FrmMrpBomDetail");
        return redirect.put("choose", "true");
      }

      // "opera" holds the target status code, taken from the submitForm argument of the batch
      // link.
      var status = this.getRequest().getParameter("opera");
      var mrpNo = this.getRequest().getParameter("mrpNo");
      var level = this.getRequest().getParameter("level");
      DataSet dataIn = new DataSet();
      dataIn.head().setValue("mrpNo", mrpNo);
      dataIn.head().setValue("level", level);
      // Every selected row gets the same pur_status_, so one request moves the whole selection to
      // a single status.
      for (var item : items) {
        dataIn.append();
        dataIn.setValue("UID_", item);
        dataIn.setValue("pur_status_", status);
      }
      ServiceSign svr = TradeServices.SvrMrpBomDetail.updatePurStatus.callLocal(this, dataIn);
      if (svr.isFail()) {
        buff.setValue("msg", svr.dataOut().message());
      } else {
        buff.setValue("msg", Lang.as("操作成功！"));
      }
      var redirect = new RedirectPage(this, "FrmMrpBomDetail");
      return redirect.put("choose", "true");
    }
  }

  @Override
  public String _call(String funcId) throws Exception {
    // Leaves function dispatch entirely to the base class's default handling.
    return super.callDefault(funcId);
  }

  /**
   * Returns "" for null and replaces & < > " ' with entities. For example, a<b becomes a&lt;b.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    StringBuilder sb = new StringBuilder(text.length());
    // Each character is examined once and mapped to at most one entity, so a source "&lt;" becomes
    // "&amp;lt;" and is never collapsed back.
    for (char c : text.toCharArray()) {
      switch (c) {
      case '&' -> sb.append("&amp;");
      case '<' -> sb.append("&lt;");
      case '>' -> sb.append("&gt;");
      case '"' -> sb.append("&quot;");
      case '\'' -> sb.append("&#39;");
      default -> sb.append(c);
      }
    }
    return sb.toString();
  }
}
