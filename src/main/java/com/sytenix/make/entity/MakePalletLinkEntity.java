/*
 * Maps one row of t_make_pallet_link, which links a box code to a pallet code in a company account
 * and records the box type and boxed quantity. The entity key and the uk_cop_pallet_box index
 * cover company, pallet and box, so a given box code can be linked to a given pallet only once.
 * The same box code under a different pallet still makes a distinct row. The insert hook runs the
 * base hook and then stamps the company, creator and creation time from the session. There is no
 * update hook and there are no update audit columns, so edits leave the creation stamp unchanged.
 */
package com.sytenix.make.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "pallet_code_", "box_code_" }, corpNo = true)
@Table(name = MakePalletLinkEntity.TABLE, indexes = {
		@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_cop_pallet_box", columnList = "corp_no_,pallet_code_,box_code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("栈板码关联表")
public class MakePalletLinkEntity extends CustomEntity {
	// The Table annotation reads this constant to name the table.
	public static final String TABLE = "t_make_pallet_link";

	@Id
	@GeneratedValue
	@Column(name = "主键UID", length = 10, nullable = false)
	private Integer UID_;

	@Column(name = "公司别", length = 10, nullable = false)
	private String corp_no_;

	@Column(name = "栈板码", length = 30, nullable = false)
	private String pallet_code_;

	// This is the only column declared nullable, so a link can be stored without a box type.
	@Column(name = "外箱类型", length = 11, nullable = true)
	private BoxTypeEnum box_type_;

	@Column(name = "外箱码", length = 30, nullable = false)
	private String box_code_;

	// The quantity is a Double column with 4 decimal places, unlike the Integer quantity_ in
	// MakePalletInfoEntity. It is the only field here carrying the framework's History annotation.
	@Column(name = "装箱量", precision = 18, scale = 4, nullable = false)
	@History
	private Double box_num_;

	@Column(name = "创建人员", length = 10, nullable = false)
	private String create_user_;

	@Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
	private Datetime create_time_;

	@Version
	@Column(name = "版本号", length = 11, nullable = false)
	private Integer version_;

	// The constants are Chinese identifiers used as values of box_type_. Any change to their names
	// or order should be checked against how existing rows store this column.
	public static enum BoxTypeEnum {
		外箱码, 内箱码
	}

	@Override
	public void onInsertPost(IHandle handle) {
		// The base hook runs first, and then corp_no_ is overwritten with the session's company
		// code, replacing any value the caller set.
		super.onInsertPost(handle);
		setCorp_no_(handle.getCorpNo());
		// Only the creation pair is stamped, because this entity has no update user or time
		// fields.
		setCreate_time_(new Datetime());
		setCreate_user_(handle.getUserCode());
	}

	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public void setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
	}

	public String getPallet_code_() {
		return pallet_code_;
	}

	public void setPallet_code_(String pallet_code_) {
		this.pallet_code_ = pallet_code_;
	}

	public BoxTypeEnum getBox_type_() {
		return box_type_;
	}

	public void setBox_type_(BoxTypeEnum box_type_) {
		this.box_type_ = box_type_;
	}

	public String getBox_code_() {
		return box_code_;
	}

	public void setBox_code_(String box_code_) {
		this.box_code_ = box_code_;
	}

	public Double getBox_num_() {
		return box_num_;
	}

	public void setBox_num_(Double box_num_) {
		this.box_num_ = box_num_;
	}

	public String getCreate_user_() {
		return create_user_;
	}

	public void setCreate_user_(String create_user_) {
		this.create_user_ = create_user_;
	}

	public Datetime getCreate_time_() {
		return create_time_;
	}

	public void setCreate_time_(Datetime create_time_) {
		this.create_time_ = create_time_;
	}

	public Integer getVersion_() {
		return version_;
	}

	public void setVersion_(Integer version_) {
		this.version_ = version_;
	}
}
