// Stand-in for the platform's actions a user may take under one permission; the stand-in sign-in may take all.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final boolean signedIn;

    public PassportRecord(IHandle handle, String permission) {
        this.signedIn = handle != null && handle.getSession() != null;
    }

    public boolean isAppend() {
        return signedIn;
    }

    public boolean isModify() {
        return signedIn;
    }

    public boolean isCancel() {
        return signedIn;
    }

    public boolean isFinish() {
        return signedIn;
    }

    public boolean isRecycle() {
        return signedIn;
    }

    public boolean isExecute() {
        return signedIn;
    }

    public boolean isOutput() {
        return signedIn;
    }
}
