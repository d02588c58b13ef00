/*
 * Checks that a licence line whose signature does not verify is logged as invalid and grants
 * nothing.
 */
package Dranelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import java.io.File;

import org.junit.Test;

public class LicentieManagerTest {

    @Test
    public void licenceWithWrongSignatureIsRefused() throws Exception {
        UnitRig.load("", "", "");
        // counter.ini with its date line only (no test days), so that the signature is checked
        UnitRig.write("/teletask/counter.ini", "TDS15XXX=01-01-2026\n".getBytes());
        // The serial number comes from the loaded centrale, so the code names this unit.
        String code = "TDS10012/TDS15132/1/" + TDSMain.cu.mSerieNummer + "/3.2/1/01-01-2030";
        String bad = java.util.Base64.getEncoder().encodeToString(new byte[128]);
        // lics.ini holds the L line between two TTHIF markers; the second load reads it.
        UnitRig.write("lics.ini", ("TTHIF\nL;" + code + ";" + bad + "\nTTHIF\n").getBytes());
        try {
            UnitRig.load("", "", "");
            assertTrue(UnitRig.logged("Invalid Activation code for: " + code));
            assertEquals(0, TDSMain.cu.CheckOutLicentie("TDS15132"));
        } finally {
            // Deleted in finally so that the files do not reach later tests.
            new File("lics.ini").delete();
            new File("/teletask/counter.ini").delete();
        }
    }
}
