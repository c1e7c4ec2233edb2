/*
 * Builds com.lowagie PDF paragraphs that all share one lazily loaded base font. getFont applies
 * size, style, alignment and spacing to each new paragraph. getBaseFont loads the font once, under
 * the class lock, and caches it for every later call.
 */
package kd.bos.openapi.form.util.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * PDF 中的段落，字体须能显示中文：取系统属性 pdf.font（字体文件，ttc 文件在路径后加",序号"），
 * 默认为 Debian 包 fonts-wqy-microhei 的文泉驿微米黑
 */
public class PdfFontUtils {

    /**
     * Set only by a successful load; a failed load leaves it null, so the next call tries again.
     */
    private static BaseFont baseFont;

    public static Paragraph getFont(String text, float size, int style, int alignment, float spacingBefore, float spacingAfter) {
        Paragraph paragraph = new Paragraph(text, new Font(getBaseFont(), size, style));
        paragraph.setAlignment(alignment);
        paragraph.setSpacingBefore(spacingBefore);
        paragraph.setSpacingAfter(spacingAfter);
        return paragraph;
    }

    private static synchronized BaseFont getBaseFont() {
        if (baseFont == null) {
            // Read only until a load succeeds; later changes to pdf.font are ignored.
            String font = System.getProperty("pdf.font", "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0");
            try {
                // IDENTITY_H with embedding addresses glyphs by id and puts the font in the PDF,
                // so Chinese text renders without fonts on the reader's side.
                baseFont = BaseFont.createFont(font, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            } catch (Exception e) {
                throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("找不到PDF字体 %1$s：%2$s", "PdfFontUtils_0",
                        ResSystemType.FORM_PLUGIN.getType()), font, e.getMessage());
            }
        }
        return baseFont;
    }
}
