/*
 * Message payload naming a source document line (tbNo, it), a production line (MakeNo, MakeIt), a
 * part code and a multistage flag.
 */
package com.sytenix.make.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/**
 * 
 * 异步生产用料展开复制BOM数据
 *
 */
public class QueueMrp3Data extends CustomMessageData {
    private String tbNo;
    private int it;
    /**
     * MakeNo and MakeIt are capitalized fields, yet their accessors follow the usual getMakeNo and
     * getMakeIt form.
     */
    private String MakeNo;
    private int MakeIt;
    private String partCode;
    private boolean multistage;

    public QueueMrp3Data() {
    }

    /**
     * Arguments are taken in field order: document number, line, production number, production
     * line, part code, multistage; swapping the two int line numbers still compiles but sends the
     * wrong lines.
     */
    public QueueMrp3Data(String tbNo, int it, String makeNo, int makeIt, String partCode, boolean multistage) {
        super();
        this.tbNo = tbNo;
        this.it = it;
        MakeNo = makeNo;
        MakeIt = makeIt;
        this.partCode = partCode;
        this.multistage = multistage;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getMakeNo() {
        return MakeNo;
    }

    public void setMakeNo(String makeNo) {
        MakeNo = makeNo;
    }

    public int getMakeIt() {
        return MakeIt;
    }

    public void setMakeIt(int makeIt) {
        MakeIt = makeIt;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public boolean isMultistage() {
        return multistage;
    }

    public void setMultistage(boolean multistage) {
        this.multistage = multistage;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

}
