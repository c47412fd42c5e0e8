// Stand-in for the platform's QR code API: create stores the data of a code and returns the code; download and scanCodeNoJudgment read the data of a code back (download also rejects an expired code).
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiQRCode {

    /** headIn: the fields of QRCodeEntity (CorpNo_, Name_, Data_, Class_, Order_, IsLong_, ExpirationTime_). */
    DataSet create(IHandle handle, DataRow headIn);

    /** headIn: code_. Answers code_, corp_no_, name_, data_, class_, order_, is_long_, expiration_time_. */
    DataSet download(IHandle handle, DataRow headIn);

    /** As download, without rejecting an expired code. */
    DataSet scanCodeNoJudgment(IHandle handle, DataRow headIn);
}
