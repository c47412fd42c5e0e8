// Stand-in for the platform's attachment screens of a form: uploadFile, upload, deleteFile and photographUpload by FrmUploadAnnex.
package site.diteng.common.my.forms.ui;

import java.io.IOException;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.FrmUploadAnnex;

public interface IFilesUpload extends IForm {

    private FrmUploadAnnex annex() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId(getId());
        return annex;
    }

    default IPage uploadFile() throws Exception {
        return annex().execute();
    }

    default IPage upload() throws IOException {
        return annex().upload();
    }

    default IPage deleteFile() {
        return annex().deleteFile();
    }

    default void photographUpload() {
        annex().photographUpload();
    }
}
