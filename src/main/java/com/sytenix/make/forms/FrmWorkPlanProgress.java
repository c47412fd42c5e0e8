/*
 * Builds a production progress page for one dispatch order, identified by the tbNo request
 * parameter or, failing that, by the user's saved MyWorkPlanNo option. The order head is
 * downloaded through TAppMakePlan, and the page stops with a message when the number is blank or
 * no record is found. A kanban client gets a header with company, department and device id, plus
 * three data cards. Any other client gets a search form, saves the order number back as the user's
 * option, and gets a read-only info panel. It also gets a per-step grid with derived pass rate,
 * hours, efficiency and start/end times, and a totals label.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.ssr.other.VuiDataCardRuntime;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.make.services.TAppMakePlan;
import com.sytenix.qc.service.SvrWorkStepProgress;
import com.sytenix.qc.service.SvrWorkStepTime;
import com.sytenix.stock.entity.WPProcDetailEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.options.corp.CustomCorpNoShowName;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.MyWorkPlanNo;
import site.diteng.common.my.forms.IKanban;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.utils.DataCardTemplateBuilder;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes the container hand out a new form instance on every lookup.
 */
@Component
@Webform(module = "TMake", name = "生产线看板", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmWorkPlanProgress extends CustomForm implements IKanban {
    /**
     * Supplies the dispatch order head through download(); it is called once per execute.
     */
    @Autowired
    private TAppMakePlan makeplan;
    /**
     * Supplies one row per work step with finish_num_, fail_num_ and finish_prev_, which feed the
     * pass-rate and timing calculations.
     */
    @Autowired
    private SvrWorkStepProgress progress;

    @Override
    public IPage execute() throws Exception {
        // 创建界面
        UICustomPage page = new UICustomPage(this);

        // 创建传入的参数
        DataRow headIn = new DataRow();
        // An explicit tbNo in the query string wins over the saved option.
        String tbNo = getRequest().getParameter("tbNo");

        if (Utils.isEmpty(tbNo)) {
            // Falls back to the number saved for this user, which the PC branch writes at the line
            // that calls SaveUserOptions.
            tbNo = MyWorkPlanNo.value(this);
        }

        headIn.setValue("TBNo_", tbNo);

        headIn.setValue("isWorkPlanInfo", true);

        // Checked after the fallback, so the prompt appears only when neither the request nor the
        // saved option gives a number; no service is called in that case.
        if (Utils.isEmpty(tbNo)) {
            page.setMessage(Lang.as("请输入派工单号"));
            return page;
        }

        // 获取派工单信息
        DataSet dataOut = this.makeplan.download(this, headIn.toDataSet()).elseThrow();
        // eof() on the result means the order number matched no record.
        if (dataOut.eof()) {
            page.setMessage(Lang.as("未找到派工单相关记录！"));
            return page;
        }

        // 根据显示类型切换界面
        if (this.getClient().isKanban()) {

            page.addScriptCode((html) -> {
                html.print("initKanbanFontSize();");
                html.print("initKanbanTime();");
            });

            // Supplies the background, header and PC-toggle image sources used by the kanban
            // layout.
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);

            // 背景图
            new UIImage(page.getContent()).setSrc(imageConfig.Kanban_Bg()).setCssClass("kanbanBg");

            // 头部
            String corpName = CustomCorpNoShowName.getShortName(this);

            UIDiv header = new UIDiv(page.getContent()).setCssClass("kanbanHeader");
            // header背景
            UIDiv headerBg = new UIDiv(header);

            // 左侧部分
            new UIDiv(headerBg);
            // 中间背景图
            new UIImage(headerBg).setSrc(imageConfig.Kanban_Header_Bg());
            // 右侧部分
            new UIDiv(headerBg);

            // header内容
            UIDiv headerContent = new UIDiv(header);
            // 企业名称
            new UIDiv(headerContent)
                    .setText(corpName);
            // header标题
            UIDiv headerTitle = new UIDiv(headerContent);
            new UISpan(headerTitle)
                    .setText(dataOut.getString("DeptName") + Lang.as("看板"));
            // header图标
            UIDiv headerIcon = new UIDiv(headerContent);
            //时间
            new UISpan(headerIcon).setText("").setCssClass("currentTime");
            // 设备ID (取后6位)
            String deviceId = getClient().getId();
            // Keeps only the last six characters, upper-cased: "ab12cd34ef56" becomes "CD34EF56"
            // trimmed to "34EF56". Ids of six characters or fewer are shown unchanged, without
            // upper-casing.
            if (!Utils.isEmpty(deviceId) && deviceId.length() > 6) {
                deviceId = deviceId.substring(deviceId.length() - 6).toUpperCase();
            }
            new UISpan(headerIcon).setText(deviceId);

            // 切换到电脑模式
            UIA deviceToggle = new UIA(headerIcon);
            // Links back to this same form with device=pc, so the next request is rendered by the
            // non-kanban branch.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite(this.getClass().getSimpleName());
            urlRecord.putParam("device", "pc");
            deviceToggle.setHref(urlRecord.getUrl());
            new UIImage(deviceToggle).setSrc(imageConfig.Kanban_Icon_Pc());
            // Two images are added to the toggle, the normal icon and its hover variant.
            new UIImage(deviceToggle).setSrc(imageConfig.Kanban_Icon_Pc_Hover());

            // 数据卡片定制
            //模板ID
            String templateId = DataCardTemplateBuilder.buildTemplateId(this.getClass().getSimpleName());
            //数据卡片容器
            UIDiv dataCardList = new UIDiv(page.getContent());
            dataCardList.setId("dataCardList");

            //数据卡片
            String[] cardArray = new String[]{"CardSendWorkInfo", "CardSendWorkData", "CardSendWorkTotal"};
            // Each card code becomes a page code such as "CardSendWorkInfo.execute". All three
            // cards share the class-based template id and render into the dataCardList container.
            for (String code : cardArray) {
                VuiDataCardRuntime cardEnv = new VuiDataCardRuntime(this, page);
                cardEnv.templateId(templateId).setPageCode(String.format("%s.execute", code));
                cardEnv.getCanvas().setOwner(dataCardList);
            }
        } else {

            // Non-kanban branch: search form, user option save, info panel and step grid.
            page.addScriptFile("js/make/FrmWorkPlanProgress.js");
            page.addScriptCode((html) -> {
                html.print("removeSearchAsync();");
            });

            // 查询条件
            VuiForm search = new VuiForm(page.getContent());
            search.dataRow(headIn);
            search.action("FrmWorkPlanProgress").dataRow(headIn).strict(false);
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Phones keep the "execute_search" template; every other client is switched to the
            // "_pc" template on the next line.
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            if (!this.isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "execute_search_pc");
            }
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("派工单号"), "tbNo").autofocus(true)));
            search.loadConfig(this);

            // Fills the bound row from the request when it carries the submit flag.
            search.readAll(getRequest(), "submit");

            // 保存用户最近打开的工单号
            DataSet optionData = new DataSet();
            // Stores the order number under the MyWorkPlanNo option code, so a later visit without
            // tbNo reopens this order. A failed save returns the page with only the server
            // message, before any grid is built.
            optionData.head().setValue("UserCode", getUserCode());
            optionData.append().setValue("Code_", MyWorkPlanNo.class.getSimpleName()).setValue("Value_",
                    headIn.getString("TBNo_"));
            DataSet svr = CspServer.target(ApiUserOption.class).SaveUserOptions(this, optionData);
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }

            // 获取排产人员 (取第一个)
            String staffCode = BomStaffCode.value(this);
            // Person names are read through a batch cache of PhrEntity rather than one query per
            // code.
            BatchCache<PhrEntity> ph = EntityQuery.findBatch(this, PhrEntity.class);
            String staffName = "";
            if (!Utils.isEmpty(staffCode)) {
                // Only the first code of a comma list is used: "S01,S02" looks up "S01".
                String[] staffCodes = staffCode.split(",");
                staffCode = staffCodes[0];
                staffName = ph.getOrDefault(PhrEntity::getName_, staffCode);
            }

            // 获取单据当前工序通过数量
            DataSet stepDataIn = new DataSet();
            String partCode = dataOut.getString("PartCode_");
            // The part code goes in the head and the order number in a single body row.
            stepDataIn.head().setValue("part_code_", partCode);
            stepDataIn.append().setValue("tb_no_", tbNo);
            DataSet stepPassDs = progress.getStepProgress(this, stepDataIn);
            // The first step's finished count is taken as input and the last step's as output. For
            // example, 200 in and 190 out gives 0.95, shown as "95%". If either count is zero the
            // rate is 0, shown as "0%".
            double firstStep = stepPassDs.setRecNo(1).getDouble("finish_num_");
            double lastStep = stepPassDs.setRecNo(stepPassDs.size()).getDouble("finish_num_");
            double passRate = (firstStep == 0 || lastStep == 0) ? 0 : lastStep / firstStep;
            String totalRate = String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(passRate * 100, -1)));

            // 总界面
            UIFormHorizontal search2 = new UIFormHorizontal(page.getContent());
            search2.setSearchTitle(Lang.as("派工信息"));
            StringField accNo = new StringField(search2, Lang.as("派工单号"), "WKNo_");
            accNo.setReadonly(true);
            StringField tbDate = new StringField(search2, Lang.as("派工日期"), "TBDate_");
            tbDate.setReadonly(true);
            StringField deptName = new StringField(search2, Lang.as("派工部门"), "DeptName");
            deptName.setReadonly(true);
            StringField wkStatusName = new StringField(search2, Lang.as("生产状态"), "WKStatusName");
            wkStatusName.setReadonly(true);
            StringField ordNo = new StringField(search2, Lang.as("订单号"), "OrdNo_");
            ordNo.setReadonly(true);
            StringField ordIt = new StringField(search2, Lang.as("订序"), "OrdIt_");
            ordIt.setReadonly(true);
            StringField procName = new StringField(search2, Lang.as("派工制程"), "ProcName_");
            procName.setReadonly(true);
            StringField staff = new StringField(search2, Lang.as("管理者"), "StaffName");
            staff.setReadonly(true);
            StringField partName = new StringField(search2, Lang.as("品名"), "Desc_");
            partName.setReadonly(true);
            StringField partSpec = new StringField(search2, Lang.as("规格"), "Spec_");
            partSpec.setReadonly(true);
            StringField pass_rate_ = new StringField(search2, Lang.as("合格率"), "pass_rate_");
            pass_rate_.setValue(totalRate).setReadonly(true);
            // Copies the order head into the panel, then sets StaffName and WKStatusName, which
            // are not taken from the head row as-is.
            search2.current().copyValues(dataOut.current());
            search2.current().setValue("StaffName", staffName);
            // Shows the enum constant name of the numeric WKStatus value.
            search2.current().setValue("WKStatusName",
                    dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class).name());

            SvrWorkStepTime svrWorkStepTime = new SvrWorkStepTime(this, tbNo);
            Datetime beginTime = svrWorkStepTime.getBeginTime();
            int sleepTime = svrWorkStepTime.getSleepTime();
            // Running offset in seconds from the begin time. Compound assignment at the end of the
            // loop casts each double product to int, dropping fractions.
            int total = 0;
            // 计算各工序的工时与起止时间
            stepPassDs.first();
            while (stepPassDs.fetch()) {
                // Rows without a step code get no hours or dates, but still add their ActuralHour_
                // times finish_num_ to the offset.
                if (!Utils.isEmpty(stepPassDs.getString("StepCode_"))) {
                    stepPassDs.setValue("StdHour_",
                            svrWorkStepTime.getStdHour(dataOut.getString("PartCode_"),
                                    stepPassDs.getString("StepCode_")));
                    // Actual hours depend on the step, the offset so far and the step's finished
                    // count.
                    stepPassDs.setValue("ActuralHour_", svrWorkStepTime.getActuralHour(
                            stepPassDs.getString("StepCode_"), total,
                            stepPassDs.getInt("finish_num_")));
                    // A step whose actual hours read as int 0 gets no computed dates; only the
                    // first row may still show the begin time.
                    if (stepPassDs.getInt("ActuralHour_") != 0) {
                        if (beginTime == null) {
                            beginTime = svrWorkStepTime.getBeginTime();
                        }
                        // A step starts total seconds after the begin time; with total 3600 it
                        // starts one hour later.
                        stepPassDs.setValue("BeginDate_", beginTime.inc(Datetime.DateType.Second, total));
                        // Duration is the service's sleep time plus the order quantity times the
                        // actual hours, rounded up. For example, sleep 60, Num_ 10 and 2.5 give 60
                        // + 25 = 85 seconds.
                        int time = sleepTime + Utils
                                .ceil(dataOut.getDouble("Num_") * stepPassDs.getDouble("ActuralHour_"));
                        // A zero duration leaves EndDate_ empty rather than equal to the start.
                        if (time != 0) {
                            stepPassDs.setValue("EndDate_",
                                    stepPassDs.getDatetime("BeginDate_").inc(Datetime.DateType.Second, time));
                        }
                    } else if (stepPassDs.recNo() == 1 && beginTime != null) {
                        stepPassDs.setValue("BeginDate_", beginTime);
                    }
                }
                // Advances the offset by this step's work, so each later step is scheduled after
                // all earlier ones.
                total += stepPassDs.getDouble("ActuralHour_") * stepPassDs.getInt("finish_num_");
            }
            // 数据表格
            VuiGrid grid2 = new VuiGrid(page.getContent());
            grid2.templateId(this.getId() + "work_step_grid");
            grid2.dataSet(stepPassDs);
            SsrGridStyleDefault style2 = grid2.defaultStyle();
            grid2.addBlock(style2.getIt());
            grid2.addBlock(style2.getString(Lang.as("工序"), "StepName_", 6));
            grid2.addBlock(style2.getNumber(Lang.as("完成数"), "finish_num_", 4).align(AlginEnum.right));
            grid2.addBlock(style2.getNumber(Lang.as("不良品"), "fail_num_", 4).align(AlginEnum.right));
            grid2.addBlock(new SsrGridStyleCommon().getCustomString(Lang.as("合格率"), "pass_rate_",
                    () -> {
                        // Evaluated per rendered row, reading the row the grid is currently on.
                        double failNum = stepPassDs.getDouble("fail_num_");
                        double previous = stepPassDs.getDouble("finish_prev_");
                        double current = stepPassDs.getDouble("finish_num_");
                        double efficiency = 1d;
                        if (previous != 0 && current != 0) {
                            if (failNum == 0) {
                                // With no recorded failures, the rate comes from the drop versus
                                // the previous step, allowing one unit. For example, 100 before
                                // and 90 now gives 1 - 9/100 = 91%.
                                efficiency = 1d - (previous - current - 1) / previous;
                                // A drop of a whole step's worth or more yields zero or less and
                                // is shown blank.
                                if (efficiency <= 0) {
                                    return "";
                                } else if (previous == current) {
                                    efficiency = 1;
                                }
                            } else {
                                // With failures, the rate is good over good plus failed: 90
                                // finished and 10 failed gives 90%.
                                efficiency = 1d - failNum / (current + failNum);
                            }
                            return String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(efficiency * 100, -1)));
                        } else {
                            // Blank when either the previous or the current count is zero.
                            return "";
                        }
                    }, 4));
            grid2.addBlock(style2.getNumber(Lang.as("标准工时"), "StdHour_", 4).align(AlginEnum.right));
            grid2.addBlock(style2.getNumber(Lang.as("实际工时"), "ActuralHour_", 4).align(AlginEnum.right));
            // Translated once, outside the per-row lambda.
            String more = Lang.as("大于200%");
            grid2.addBlock(new SsrGridStyleCommon().getCustomString(Lang.as("生产效率"), "Efficiency_", () -> {
                double sh = stepPassDs.getDouble("StdHour_");
                double ah = stepPassDs.getDouble("ActuralHour_");
                if (sh != 0 && ah != 0) {
                    // Standard over actual hours: 3 over 2 gives "150%". Anything above 2 shows
                    // the fixed label instead of a number.
                    double efficiency = (sh / ah);
                    if (efficiency > 2) {
                        return more;
                    } else {
                        return String.format("%s%%", Utils.formatFloat("#.#", Utils.roundTo(efficiency * 100, -1)));
                    }
                } else {
                    return "";
                }
            }, 4));

            grid2.addBlock(style2.getString(Lang.as("开始时间"), "BeginDate_", 8));
            grid2.addBlock(style2.getString(Lang.as("预计完成时间"), "EndDate_", 8));
            grid2.addBlock(style2.getString(Lang.as("备注"), "Remark_", 10));
            grid2.loadConfig(this);

            UILabel lb1 = new UILabel(page.getContent());
            // The four quantities come straight from the order head, each shown with up to four
            // decimals.
            String totalInfo = String.format(Lang.as("派工数量：%s；已报数量：%s；已退数量：%s；签收数量：%s"),
                    Utils.formatFloat("#.####", dataOut.getDouble("Num_")),
                    Utils.formatFloat("#.####", dataOut.getDouble("ProdayNum_")),
                    Utils.formatFloat("#.####", dataOut.getDouble("BackNum_")),
                    Utils.formatFloat("#.####", dataOut.getDouble("ReceiveNum_")));
            lb1.setText(Lang.as("数据合计：") + totalInfo);

            // 如果不是看板则创建看板模式切换按钮
            if (!this.getClient().isKanban()) {
                // Points back to this form with device=kanban, so the next request takes the
                // kanban branch.
                UrlRecord kanbanUrl = new UrlRecord()
                        .setSite(this.getClass().getSimpleName())
                        .putParam("device", "kanban");
                page.getFooter().addButton(Lang.as("切换到看板模式"), kanbanUrl.getUrl());
            }
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left entirely to the base form's default handling.
        return super.callDefault(funcId);
    }

    @Override
    public String getKanbanName() {
        // Display name this form reports through IKanban.
        return Lang.as("派工进度看板");
    }
}
