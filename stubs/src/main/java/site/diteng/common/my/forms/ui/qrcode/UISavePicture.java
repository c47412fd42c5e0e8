// Stand-in for the platform's save-picture button: downloads the picture shown in the selected element.
package site.diteng.common.my.forms.ui.qrcode;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISavePicture extends UIComponent {
    private String selector = "body";
    private String pictureName = "picture";

    public UISavePicture(UIComponent owner) {
        super(owner);
    }

    public UISavePicture setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    public UISavePicture setPictureName(String pictureName) {
        this.pictureName = pictureName;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String script = String.format("var box = document.querySelector(%s); var img = box && box.querySelector('img');"
                + " if (img) { var a = document.createElement('a'); a.href = img.src; a.download = %s;"
                + " document.body.appendChild(a); a.click(); a.remove(); }", jsText(selector), jsText(pictureName + ".png"));
        html.print("<button type=\"button\" id=\"" + escape(getId()) + "\" onclick=\"" + escape(script) + "\">保存图片</button>");
    }

    private static String jsText(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
