// Stand-in for the platform's document ticket: which document (type and number) a user copied to memory.
package site.diteng.common.pur.services;

import java.util.Objects;

public class CredentialTicket {
    private final String tb;
    private String tbNo;

    public CredentialTicket(String tb) {
        this.tb = tb;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public void setTBNo(String tbNo) {
        this.tbNo = tbNo;
    }

    /** The page that pastes this ticket into the target document. */
    public String getPasteUrl(String site, String targetTbNo) {
        return String.format("%s?tbNo=%s&ticket=1", site, targetTbNo);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CredentialTicket other && Objects.equals(tb, other.tb)
                && Objects.equals(tbNo, other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}
