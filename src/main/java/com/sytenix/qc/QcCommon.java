package com.sytenix.qc;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.IHandle;

/**
 * Switches of the quality-control module, read from the settings: qc.enabled (default on) turns
 * the generation of QC registers on, qc.autoSubmissionIPQC (default off) makes work plans submit
 * their in-process inspection (派工检验) by themselves.
 */
public class QcCommon {

    public static boolean isEnabled(IHandle handle) {
        return Boolean.parseBoolean(ConfigReader.instance().getProperty("qc.enabled", "true"));
    }

    public static boolean autoSubmissionIPQC(IHandle handle) {
        return Boolean.parseBoolean(ConfigReader.instance().getProperty("qc.autoSubmissionIPQC", "false"));
    }

}
