package IxsaZa;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertEquals;

import Main.UnitRig;

import org.junit.Test;

public class LCDTest {

    @Test
    public void chineseLineGoesOutAsGb2312Pairs() throws Exception {
        UnitRig.load("I;20;Display;1;1;4\n+;0;52;1;Key" + KEY + "-;k;54;0;1;5;-1;0;0\n"
                + "+;1;30;260;Lcd\n\nF;54;1;Warm;0;1\no;\u6e29\u5ea6 ok;second;4356;0\n\n", "", "");
        long mark = UnitRig.mark();
        UnitRig.input(255, 4, 1, 1, 1);
        // a minute of the clock can come first, so the line is looked for
        assertEquals("\u00ce\u00c2\u00b6\u00c8 ok", PanelTest.lineText(mark, 1, "\u00ce.*"));
    }
}
