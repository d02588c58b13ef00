package IxsaZa;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import Main.UnitRig;

import java.util.Arrays;

import org.junit.Test;

public class LCDTest {

    @Test
    public void chineseLineGoesOutAsGb2312Pairs() throws Exception {
        UnitRig.load("I;20;Display;1;1;4\n+;0;52;1;Key" + KEY + "-;k;54;0;1;5;-1;0;0\n"
                + "+;1;30;260;Lcd\n\nF;54;1;Warm;0;1\no;\u6e29\u5ea6 ok;second;4356;0\n\n", "", "");
        long mark = UnitRig.mark();
        UnitRig.input(255, 4, 1, 1, 1);
        byte[] f = UnitRig.await(mark, 4, 15);
        assertNotNull(f);
        byte[] d = UnitRig.data(f);
        assertArrayEquals(new byte[]{1, (byte) 0xCE, (byte) 0xC2, (byte) 0xB6, (byte) 0xC8, ' ', 'o', 'k', ' '}, Arrays.copyOf(d, 9));
    }
}
