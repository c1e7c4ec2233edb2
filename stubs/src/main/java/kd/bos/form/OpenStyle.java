// Stand-in for the host platform: where and how a form opens.
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    /** The container control the form opens in (InContainer). */
    public void setTargetKey(String targetKey) {
    }
}
