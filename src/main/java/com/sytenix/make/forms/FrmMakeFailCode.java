/*
 * Shows one long-lived QR code for the current company, used to report production failures. It
 * fills a QR code entity whose data holds the company number, whose order key is the company
 * number plus "-fail" and whose class is FrmMakeFailDecode's simple name. It then asks the remote
 * QR code API to create the code. The returned code is appended to the configured external "/i"
 * address and rendered with the company name and a save-as-picture button. A failed or empty
 * response, or a response without a code, stops rendering and shows a message instead.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.qrcode.UIQrCode;
import site.diteng.common.my.forms.ui.qrcode.UISavePicture;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Webform(module = "it", name = "企业生产异常码", group = MenuGroupEnum.日常操作)
@Component
@Permission("users")
@Scope("prototype")
public class FrmMakeFailCode extends CustomForm {

	@Autowired
	private OurInfoList ourList;

	@Override
	public IPage execute() throws Exception {
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeFailCode")) {
			UICustomPage page = new UICustomPage(this);
			page.addCssFile("css/FrmCarQrCode.css");

			UIToolbar toolbar = page.getToolBar(this);
			UISheetHelp section = new UISheetHelp(toolbar);
			section.setCaption(Lang.as("操作说明"));
			section.addLine(Lang.as("企业生产异常码"));

			// 企业生产异常码
			String ngcode = String.join("-", this.getCorpNo(), "fail");
			// The short name labels the code on screen and also names the saved picture file.
			String name = ourList.getShortName(this.getCorpNo()) + Lang.as("-生产异常码");
			QRCodeEntity entity = new QRCodeEntity();
			entity.setCorpNo_(this.getCorpNo());
			// Only corp_no_ goes into the JSON payload; FrmMakeFailDecode reads this field back to
			// check the scanning user's company.
			entity.setData_(DataRow.of("corp_no_", this.getCorpNo()).json());
			entity.setName_(name);
			// The code is marked long-lived and expires 99 years after the moment the page is
			// built.
			entity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
			entity.setIsLong_(true);
			entity.setOrder_(ngcode);
			// The decoder form's simple class name is stored with the code, so renaming that class
			// changes the value stored here.
			entity.setClass_(FrmMakeFailDecode.class.getSimpleName());
			
			// The entity's fields are copied into a plain row because that is the form the remote
			// create call takes.
			DataRow headIn = new DataRow().loadFromEntity(entity);
			// 远程生成二维码
			DataSet dataSet = CspServer.target(ApiQRCode.class).create(this, headIn).elseThrow();
			if (dataSet.isFail()) {
				return page.setMessage(dataSet.message());
			}
			// A successful call can still return no rows, so the first record is only read after
			// this check.
			if (dataSet.eof()) {
				return page.setMessage(Lang.as("生产码记录为空"));
			}
			String qrcode = dataSet.getString("code_");
			if(Utils.isEmpty(qrcode)) {
				return page.setMessage(Lang.as("生产码信息为空"));
			}
			MyConfig config = SpringBean.get(MyConfig.class);
			// The external base plus "/i" is built first and the code is joined to it with a dot:
			// base "X" and code "abc" give "X/i.abc".
			String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
			String content = String.join(".",build,qrcode);
			
			// Nesting matters: the name span and the QR code both sit inside qrBox, and the save
			// button sits next to it in qrCodeBox.
			UIDiv freightShipBox = new UIDiv(page.getContent()).setCssClass("freightShipBox");
			UIDiv qrCodeBox = new UIDiv(freightShipBox).setCssClass("qrCodeBox");
			UIDiv qrBox = new UIDiv(qrCodeBox).setCssClass("qrBox");
			new UISpan(qrBox).setText(name);
			// 显示二维码
			UIQrCode qrCode = new UIQrCode(qrBox);
			qrCode.setCode(content);
			// 按钮 保存图片
			UISavePicture saveButton = new UISavePicture(qrCodeBox);
			// The selector targets qrBox, so the saved image contains both the company name and
			// the QR code.
			saveButton.setSelector(".qrBox");
			saveButton.setPictureName(name);

			return page;
		}
	}

	@Override
	public String _call(String funcId) throws Exception {
		return super.callDefault(funcId);
	}
}
