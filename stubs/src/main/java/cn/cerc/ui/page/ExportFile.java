// Stand-in for the framework's export reference: the service whose data a print or export link reads, and its export key.
package cn.cerc.ui.page;

public class ExportFile {
    private String service;
    private String exportKey;

    public ExportFile(String service, String exportKey) {
        this.service = service;
        this.exportKey = exportKey;
    }

    public String getService() {
        return service;
    }

    public ExportFile setService(String service) {
        this.service = service;
        return this;
    }

    public String getExportKey() {
        return exportKey;
    }

    public String getKey() {
        return exportKey;
    }

    public ExportFile setExportKey(String exportKey) {
        this.exportKey = exportKey;
        return this;
    }
}
