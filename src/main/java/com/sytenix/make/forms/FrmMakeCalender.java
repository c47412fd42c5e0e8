/*
 * Runs a web form for company calendar entries: dated rows with work hours, a cost coefficient and
 * a production coefficient, kept for the whole company, a department or a line. execute builds a
 * search whose default range runs from yesterday to 30 days ahead, calls SvrMakeCalender.search
 * and lists the rows; append, modify and delete call the matching service methods. The pages pass
 * results to each other through per-user MemoryBuffer entries named "FrmMakeCalender" and
 * "FrmMakeCalender.modify". A page that redirects writes a "msg" into the target page's buffer,
 * and the target page shows that message once and then clears it.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.sytenix.make.services.SvrMakeCalender;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

@Webform(module = "TMake", name = "企业行事历", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmMakeCalender extends CustomForm {

    /**
     * The service that does all reading and writing of calendar rows; this form only builds pages
     * and passes rows to it.
     */
    @Autowired
    private SvrMakeCalender svrMakeCalender;

    @Description("企业行事历")
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("增加"), "FrmMakeCalender.append");

        // This buffer is per user and named after the list page; delete writes its success message
        // here, and the message is shown at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());

            LinkedHashMap<String, String> depts = new LinkedHashMap<>();
            depts.put("1", Lang.as("全公司"));
            depts.put("2", Lang.as("按车间"));
            depts.put("3", Lang.as("按线别"));
            new OptionField(search, Lang.as("行事历类型"), "dept_type_").copyValues(depts);
            // The type defaults to 1 (whole company), and both dates are given defaults, before
            // search.readAll() runs.
            search.current().setValue("dept_type_", 1);
            new CodeNameField(search, Lang.as("当前部门"), "dept_code_").setDialog("showDepartmentDialog");
            AbstractField dateFrom = new DateField(search, Lang.as("起始日期"), "date_from_").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setRequired(true);
            // The default window runs from one day before today to 30 days after it, which is 32
            // calendar days counting both ends.
            search.current().setValue(dateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -1));

            AbstractField dateTo = new DateField(search, Lang.as("截止日期"), "date_to_").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setRequired(true);
            search.current().setValue(dateTo.getField(), new FastDate().inc(Datetime.DateType.Day, 30));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            DataRow headIn = search.current();
            DataSet dataOut;
            try {
                // A failure can arrive in two ways, as a failed DataSet or as a
                // DataValidateException. Either way only the message is shown and no grid is
                // built.
                dataOut = svrMakeCalender.search(this, headIn);
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
            } catch (DataValidateException e) {
                return page.setMessage(e.getMessage());
            }

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            // The same columns are added for every client, phone included.
            {
                new ItField(grid);
                // Rows that the service marks duplicate_ show their date on a yellow background,
                // so clashing dates stand out.
                new DateField(grid, Lang.as("标记日期"), "date_").createText((row, html) -> {
                    boolean duplicate = row.getBoolean("duplicate_");
                    String date = row.getFastDate("date_").getDate();
                    if (duplicate) {
                        html.print("<font style='background-color: yellow;'>%s</font>", date);
                    } else {
                        html.print(date);
                    }
                });
                // The columns follow the searched type. Types 1 and 2 get a single name column
                // with different titles, and any other value, 3 included, gets the parent and
                // current department.
                String dept_type_ = headIn.getString("dept_type_");
                if ("1".equals(dept_type_)) {
                    new StringField(grid, Lang.as("全公司"), "dept_name_", 6);
                } else if ("2".equals(dept_type_)) {
                    new StringField(grid, Lang.as("部门名称"), "dept_name_", 6);
                } else {
                    new StringField(grid, Lang.as("上级部门"), "parent_name_", 6);
                    new StringField(grid, Lang.as("当前部门"), "dept_name_", 6);
                }
                new DoubleField(grid, Lang.as("上班时数"), "work_times_", 4);
                new DoubleField(grid, Lang.as("成本系数"), "cost_rate_", 4);
                new DoubleField(grid, Lang.as("生产系数"), "coefficient_", 4);
                // Used and free hours are shown only when searching by line (type 3).
                if ("3".equals(dept_type_)) {
                    new DoubleField(grid, Lang.as("已排工时"), "used_times_", 4);
                    new DoubleField(grid, Lang.as("空闲工时"), "left_times_", 4);
                }
                new StringField(grid, Lang.as("备注"), "remark_", 12);
                // Each row links to the edit page and passes its UID_ as the uid parameter.
                new OperaField(grid).createUrl((record, url) -> {
                    url.setSite("FrmMakeCalender.modify");
                    url.putParam("uid", record.getString("UID_"));
                });
            }

            // Shows a message left by another page once and then blanks it, so it does not
            // reappear on the next visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    public IPage append() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("增加"));

        // The help lines explain which department to choose for each calendar type.
        UISheetHelp section = page.getToolBar().getSheetHelp();
        section.addLine(Lang.as("1、全公司 不需要选择部门"));
        section.addLine(Lang.as("2、按制程 选择制程部门，一般位于二级部门"));
        section.addLine(Lang.as("3、全公司 选择制程线别，一般位于三级部门"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender.append")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeCalender.append");

            LinkedHashMap<String, String> depts = new LinkedHashMap<>();
            depts.put("1", Lang.as("全公司"));
            depts.put("2", Lang.as("按制程"));
            depts.put("3", Lang.as("按线别"));
            new OptionField(form, Lang.as("事历类型"), "dept_type_").copyValues(depts).setRequired(true).setShowStar(true);
            new CodeNameField(form, Lang.as("所属部门"), "dept_code_").setNameField("dept_name_").setReadonly(true)
                    .setPlaceholder(Lang.as("请选择事历部门")).setRequired(true).setShowStar(true).setDialog("showDepartmentDialog");
            new DateField(form, Lang.as("事历日期"), "date_").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setPlaceholder("yyyy-MM-dd").setRequired(true).setShowStar(true);
            // A new entry starts with 8 work hours and both coefficients set to 1.
            new DoubleField(form, Lang.as("上班时数"), "work_times_").setValue("8");
            new DoubleField(form, Lang.as("成本系数"), "cost_rate_").setValue("1");
            new DoubleField(form, Lang.as("生产系数"), "coefficient_").setValue("1");
            new StringField(form, Lang.as("备注"), "remark_");

            form.readAll();
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

            // The opera parameter separates the first display from a save. Only the footer's
            // submitForm call sends "append"; any other value just returns the empty form.
            String submit = getRequest().getParameter("opera");
            if (!"append".equals(submit)) {
                return page;
            }

            DataRow headIn = form.current();
            // elseThrow turns a failed service result into an exception before the isFail check
            // that follows.
            DataSet dataOut = svrMakeCalender.append(this, headIn).elseThrow();
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }
            // The success message goes into the edit page's buffer, because the redirect below
            // lands on that page and it shows the message there.
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender.modify")) {
                modifyBuff.setValue("msg", Lang.as("增加成功"));
            }
            // The service returns the new row's UID_ in its head, and the redirect opens that row
            // for editing.
            String uid = dataOut.head().getString("UID_");
            return new RedirectPage(this, UrlRecord.builder("FrmMakeCalender.modify").put("uid", uid).build().getUrl());
        }
    }

    public IPage modify() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender.modify")) {
            // The uid is read through page.getValue with this page's buffer. The redirects back to
            // FrmMakeCalender.modify from save and delete carry no uid, so they rely on this
            // lookup to find the record again.
            String uid = page.getValue(buff, "uid");
            // Without a uid there is nothing to load, so only an error message is shown.
            if (Utils.isEmpty(uid)) {
                page.setMessage(Lang.as("uid 不允许为空"));
                return page;
            }

            // Loads the stored row by UID_; a failed download throws instead of returning.
            DataSet dataOut = svrMakeCalender.download(this, DataRow.of("UID_", uid)).elseThrow();

            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeCalender.modify");
            // The loaded values are copied into the form before the fields are declared and before
            // form.readAll().
            form.current().copyValues(dataOut.current());

            LinkedHashMap<String, String> depts = new LinkedHashMap<>();
            depts.put("1", Lang.as("全公司"));
            depts.put("2", Lang.as("按制程"));
            depts.put("3", Lang.as("按线别"));

            new OptionField(form, Lang.as("事历类型"), "dept_type_").copyValues(depts).setRequired(true).setShowStar(true);
            new CodeNameField(form, Lang.as("所属部门"), "dept_code_").setNameField("dept_name_").setReadonly(true)
                    .setPlaceholder(Lang.as("请选择事历部门")).setRequired(true).setShowStar(true).setDialog("showDepartmentDialog");
            new DateField(form, Lang.as("事历日期"), "date_").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setPlaceholder("yyyy-MM-dd").setRequired(true).setShowStar(true);
            new DoubleField(form, Lang.as("上班时数"), "work_times_");
            new DoubleField(form, Lang.as("成本系数"), "cost_rate_");
            new DoubleField(form, Lang.as("生产系数"), "coefficient_");
            new StringField(form, Lang.as("备注"), "remark_");

            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            // The delete link passes the same uid as a plain URL parameter.
            footer.addButton(Lang.as("删除"), String.format("FrmMakeCalender.delete?uid=%s", uid));

            // A save calls the service with the form's current row, stores the result message in
            // this buffer and redirects back to this page. The reloaded page then shows the
            // message once and reads the saved data again.
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                DataSet modifyOut = svrMakeCalender.modify(this, form.current());
                if (modifyOut.isFail()) {
                    buff.setValue("msg", modifyOut.message());
                } else {
                    buff.setValue("msg", Lang.as("修改成功"));
                }
                return new RedirectPage(this, "FrmMakeCalender.modify");
            }
            // Shows the save or delete message left in this buffer and then clears it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage delete() throws DataException {
        // Uses the edit page's buffer, so a failed delete's message appears on the edit page that
        // the user returns to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender.modify")) {
            String uid = getRequest().getParameter("uid");
            // An empty uid skips the service call and returns to the edit page with no message.
            if (Utils.isEmpty(uid)) {
                return new RedirectPage(this, "FrmMakeCalender.modify");
            }
            DataSet dataOut = svrMakeCalender.delete(this, DataRow.of("UID_", uid));
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "FrmMakeCalender.modify");
            }
            // After a successful delete the row no longer exists, so the message is written to the
            // list page's buffer and the user is sent to the list.
            try (MemoryBuffer listBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeCalender")) {
                listBuff.setValue("msg", Lang.as("删除成功"));
            }
            return new RedirectPage(this, "FrmMakeCalender");
        }
    }

    /**
     * Passes the requested function code to the default dispatch in the parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
