// Stand-in for the platform's font settings: the font file that PDF templates embed for Chinese text.
package site.diteng.common.my.forms.ui.config;

import java.io.File;

import cn.cerc.db.core.ConfigReader;

public class FontConfig {
    private static final String[] candidates = { "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0",
            "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc,0",
            "/usr/share/fonts/truetype/arphic/uming.ttc,0",
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" };

    /** The path given to BaseFont.createFont: setting pdf.font, else the first CJK font found here. */
    public static String Alibaba_PuHuiTi() {
        String font = ConfigReader.instance().getProperty("pdf.font", "");
        if (!font.isEmpty())
            return font;
        for (String item : candidates) {
            String file = item.contains(",") ? item.substring(0, item.lastIndexOf(',')) : item;
            if (new File(file).exists())
                return item;
        }
        return candidates[candidates.length - 1];
    }
}
