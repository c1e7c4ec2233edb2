package kd.bos.openapi.form.util.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;

/**
 * PDF段落：字体取配置项 OpenApi.PdfFont（字体文件，ttc 以 ",序号" 选字形，默认文泉驿微米黑），文件不存在时用 Helvetica（不能显示中文）
 */
public class PdfFontUtils {

    public static final String FONT_KEY = "OpenApi.PdfFont";

    private static BaseFont baseFont;

    private static synchronized BaseFont getBaseFont() throws Exception {
        if (baseFont == null) {
            String font = System.getProperty(FONT_KEY, "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0");
            baseFont = new File(font.replaceFirst(",\\d+$", "")).isFile()
                    ? BaseFont.createFont(font, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
                    : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        }
        return baseFont;
    }

    /**
     * 一段文字：字号、样式（Font.BOLD 等）、对齐（Element.ALIGN_*）、段前段后间距
     */
    public static Paragraph getFont(String text, float size, int style, int alignment, float spacingBefore, float spacingAfter) {
        Font font;
        try {
            font = new Font(getBaseFont(), size, style);
        } catch (Exception e) {
            throw new IllegalStateException("the pdf font cannot be loaded: " + e.getMessage(), e);
        }
        Paragraph paragraph = new Paragraph(text == null ? "" : text, font);
        paragraph.setAlignment(alignment);
        paragraph.setSpacingBefore(spacingBefore);
        paragraph.setSpacingAfter(spacingAfter);
        return paragraph;
    }
}
