// Stand-in for taobe.tec.jcc.JChineseConvertor (JCC): traditional/simplified Chinese conversion, handed on to
// opencc4j (com.github.houbb:opencc4j).
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class JChineseConvertor {
    private static JChineseConvertor convertor;

    private JChineseConvertor() {
    }

    // declared as the real one, which reads its tables here
    public static synchronized JChineseConvertor getInstance() throws IOException {
        if (convertor == null)
            convertor = new JChineseConvertor();
        return convertor;
    }

    public String t2s(String text) {
        return ZhConverterUtil.toSimple(text);
    }

    public String s2t(String text) {
        return ZhConverterUtil.toTraditional(text);
    }
}
