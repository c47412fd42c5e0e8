// Stand-in for the platform's QR code: the code's text drawn as a PNG image in the page.
package site.diteng.common.my.forms.ui.qrcode;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.qrcode.EncodeHintType;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIQrCode extends UIComponent {
    private String code = "";
    private int size = 200;

    public UIQrCode(UIComponent owner) {
        super(owner);
    }

    public UIQrCode setCode(String code) {
        this.code = code == null ? "" : code;
        return this;
    }

    public UIQrCode setSize(int size) {
        this.size = size;
        return this;
    }

    /** The code as a data URL of a PNG picture. */
    public String getImageUrl() throws IOException {
        BarcodeQRCode qr = new BarcodeQRCode(code, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Image awt = qr.createAwtImage(Color.BLACK, Color.WHITE);
        BufferedImage image = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(awt, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        try {
            html.print("<img class=\"qrcode\" id=\"" + escape(getId()) + "\" alt=\"" + escape(code) + "\" src=\""
                    + getImageUrl() + "\">");
        } catch (IOException e) {
            html.print("<span>" + escape(code) + "</span>");
        }
    }
}
