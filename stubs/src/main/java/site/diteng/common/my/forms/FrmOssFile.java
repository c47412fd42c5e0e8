// Stand-in for the platform's file download address: sends a stored file of the company (FrmOssFile.download?fileId=).
package site.diteng.common.my.forms;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.services.MyOss;

@Component
@Scope("prototype")
public class FrmOssFile extends CustomForm {

    public IPage download() throws Exception {
        HttpServletResponse response = getResponse();
        MyOss oss = new MyOss(this);
        String fileId = getRequest().getParameter("fileId");
        Optional<DataRow> file = oss.getFile(fileId);
        Optional<byte[]> content = oss.getContent(fileId);
        if (file.isEmpty() || content.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such file");
            return null;
        }
        DataRow row = file.get();
        String name = row.getString("name_");
        String type = getRequest().getServletContext() == null ? null
                : getRequest().getServletContext().getMimeType(name);
        response.setContentType(type == null ? "application/octet-stream" : type);
        response.setHeader("Content-Disposition",
                "inline; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        byte[] bytes = content.get();
        response.setContentLength(bytes.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
        }
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
