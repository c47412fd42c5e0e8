/*
 * Handles a scanned failure code by marking the production serial number most recently entered on
 * the step-scan form as defective. It downloads the code's data from the remote QR code API and
 * checks that the company stored in it equals the user's company and exists in the company list.
 * The serial number is read from the "FrmScanStepInfo" user buffer. Results are passed back as
 * "msg" and "warn" values in a user buffer, followed by a redirect to FrmQRDedecode or
 * FrmScanStepInfo. The step code comes from the latest scan row for that serial and falls back to
 * the user's default step.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.make.entity.MakeSerialScanEntity;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
@Description("生产异常码解析器")
public class FrmMakeFailDecode extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmMakeFailDecode.class);

    @Autowired
    private OurInfoList ourList;

    @Override
    public IPage execute() {
	UICustomPage page = new UICustomPage(this);
	String code = this.getRequest().getParameter("code");
	// 远程解析二维码
	DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
	// On failure the API message is placed on the page by the callback and also logged, and the
	// page is returned without redirecting.
	if (dataQR.isFail(page::setMessage)) {
	    log.error(dataQR.message());
	    return page;
	}
	// data_ is the JSON written by FrmMakeFailCode, so corp_no_ is the company the code was
	// created for.
	DataRow data = new DataRow().setJson(dataQR.getString("data_"));
	
	String corpNo = data.getString("corp_no_");
	// A code created for another company is rejected, so one company's failure code cannot flag
	// another company's serial numbers.
	if (!corpNo.equals(getCorpNo())) {
	    page.setMessage(Lang.as("异常码绑定的公司与当前用户公司不一致"));
	    return page;
	}

	// 检测二维码
	Optional<OurInfoEntity> optional = ourList.get(corpNo);
	if (optional.isEmpty()) {
	    page.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
	    return page;
	}

	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo")) {
	    String serialNo = page.getValue(buff, "tbNo");
	    if (Utils.isEmpty(serialNo)) {
		// With no serial number scanned yet, the warning goes into FrmQRDedecode's buffer, because
		// that is the page being redirected to.
		try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmQRDedecode")) {
		    buff2.setValue("warn", true);
		    buff2.setValue("msg", Lang.as("请先扫描生产序列号"));
		}
		return new RedirectPage(this, "FrmQRDedecode");
	    }

	    String userStep = PieceDefaultStepCode.value(this);
	    if (Utils.isEmpty(userStep)) {
		buff.setValue("msg", Lang.as("请先设置录入工序代码"));
		buff.setValue("warn", true);
		// Redirecting with tbNo keeps the scanned serial number on the step page while the user
		// fixes the setting.
		return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
	    }
	    String staffCode = BomStaffCode.value(this);
	    if (Utils.isEmpty(staffCode)) {
		buff.setValue("msg", Lang.as("请先设置用户员工工号"));
		buff.setValue("warn", true);
		return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
	    }

	    // The work order is the part before the first dot: "WK01.0005" gives "WK01", and a serial
	    // without a dot is used whole.
	    String wkNo = serialNo.split("\\.")[0];
	    MysqlQuery query = new MysqlQuery(this);
	    // Only the latest scan of this serial in the user's company is read. Its step code
	    // replaces the user's default, so the defect is recorded against the step where the serial
	    // was last scanned.
	    query.add("select * from %s", "t_serialno_scan");
	    query.addWhere().eq("corp_no_", getCorpNo()).eq("serial_no_", serialNo).build();
	    query.add("order by create_time_ desc");
	    query.setMaximum(1);
	    query.openReadonly();

	    if (!query.eof()) {
		userStep = query.getString("step_code_");
	    }

	    // A final copy is needed because the lambdas below cannot capture userStep, which is
	    // reassigned.
	    final String stepCode = userStep;
	    // The scan record is keyed by step code and serial number. An existing record only gets
	    // its defect flag set. Otherwise a new one is inserted with the staff code and work order
	    // filled in as well.
	    EntityOne.open(this, MakeSerialScanEntity.class, stepCode, serialNo)
		    .update(item -> item.setDefect_(true))
		    .orElseInsert(item -> {
			item.setStep_code_(stepCode);
			item.setSerial_no_(serialNo);
			item.setStaff_code_(staffCode);
			item.setWk_no_(wkNo);
			item.setDefect_(true);
		    });

	    // The result message stays in the FrmScanStepInfo buffer for the page reached by the
	    // redirect.
	    buff.setValue("warn", true);
	    buff.setValue("msg", "生产序列号标记为 FAIL");
	    return new RedirectPage(this, "FrmScanStepInfo");
	}
    }

    @Override
    public String _call(String funcId) throws Exception {
	return super.callDefault(funcId);
    }
}
