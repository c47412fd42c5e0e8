// Stand-in for the platform's handle: anything that carries a session (forms, services, queues).
package cn.cerc.db.core;

public interface IHandle {
    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }

    default String getUserName() {
        return getSession().getUserName();
    }
}
