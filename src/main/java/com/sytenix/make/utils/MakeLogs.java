/*
 * Appends one serial-number event log row, using the enum constant's name as the event and the
 * serial number's prefix as the work number.
 */
package com.sytenix.make.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.make.entity.MakeSerialLogsEntity;

public enum MakeLogs {
    生成, 打印, 绑码, 解码, 复检, 维修;

    public void append(IHandle handle, String serialNo, String qrcode, String context) {
        // Example: serial "W1.3" gives work number "W1"; a serial with no dot is used whole.
        String wkNo = serialNo.split("\\.")[0];
        EntityOne.open(handle, MakeSerialLogsEntity.class, (w) -> {
            w.sqlText().setMaximum(0);
        }).orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setWk_no_(wkNo);
            item.setMake_sn_(serialNo);
            item.setEvent_(this.name());
            item.setQrcode_(qrcode);
            item.setContent_(context);
        });
    }
}
