// Stand-in for the platform's remote token: a handle that acts for another company (the target of a remote call), keeping the user of the handle it is made from.
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class RemoteToken implements IHandle {
    private ISession session;

    public RemoteToken(IHandle handle, String corpNo) {
        ISession origin = handle.getSession();
        this.session = new ISession() {
            @Override
            public String getCorpNo() {
                return corpNo;
            }

            @Override
            public String getUserCode() {
                return origin.getUserCode();
            }

            @Override
            public String getUserName() {
                return origin.getUserName();
            }

            @Override
            public String getToken() {
                return origin.getToken();
            }

            @Override
            public Object getProperty(String key) {
                return origin.getProperty(key);
            }

            @Override
            public void setProperty(String key, Object value) {
                origin.setProperty(key, value);
            }
        };
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
