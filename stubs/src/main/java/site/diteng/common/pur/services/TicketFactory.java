// Stand-in for the platform's document tickets: the ticket a user copied is kept as the user's option CredentialTicket ("TB,TBNo"); pasting calls the copy service with the ticket and the target document.
package site.diteng.common.pur.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LocalService;
import site.diteng.common.admin.services.options.UserOption;

public class TicketFactory {
    private static final String CODE = CredentialTicket.class.getSimpleName();

    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    /** The ticket the user copied, or null when there is none. */
    public static CredentialTicket load(IHandle handle) {
        String value = UserOption.read(handle, handle.getUserCode(), CODE, "");
        if (Utils.isEmpty(value) || !value.contains(","))
            return null;
        String[] items = value.split(",", 2);
        CredentialTicket ticket = new CredentialTicket(items[0]);
        ticket.setTBNo(items[1]);
        return ticket;
    }

    /** Copies the lines of the user's ticket into the target document through the service. */
    public static void copyTicket(IHandle handle, String corpNo, String service, String targetTB, String targetTBNo)
            throws Exception {
        CredentialTicket ticket = load(handle);
        if (ticket == null)
            throw new Exception("内存中没有可粘贴的单据");
        LocalService svr = new LocalService(handle, service);
        if (!svr.exec("corpNo", corpNo, "srcTB", ticket.getTB(), "srcTBNo", ticket.getTBNo(), "targetTB", targetTB,
                "targetTBNo", targetTBNo))
            throw new Exception(svr.message());
    }
}
