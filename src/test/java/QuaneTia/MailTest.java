/*
 * Loads a centrale whose two keys switch EMAIL functions, then reads the mail that the SMTP server
 * on port 2525 stored in its Maildir. A second test starts another aiosmtpd on port 2526 with the
 * Refusing handler and points the G line at it. It then checks that the refused recipient is
 * logged and that nothing is kept. Its finally block restores port 2525 and reloads, so later
 * tests use the normal server again.
 */
package QuaneTia;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.UnitRig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EMAIL messages switched on by keys, sent through SMTPMailExchanger to aiosmtpd (Debian's
 * python3-aiosmtpd) that stubs/unit.sh starts on 127.0.0.1:2525, keeping the mails in a Maildir.
 */
public class MailTest {

    /**
     * The Maildir sits beside the faketime timestamp file, and delivered mails land in its new
     * folder.
     */
    static final File MAILDIR = new File(new File(System.getenv("FAKETIME_TIMESTAMP_FILE")).getParentFile(), "mail/new");
    /**
     * Key 1 on address 1 triggers function 5 (two recipients, accented subject and body, '#' in
     * the body), and key 2 triggers function 6 with a single recipient.
     */
    static final String LOCAL = "I;2;Keys;1;1;1\n"
            + "+;0;52;1;Two" + KEY + "-;k;54;0;5;5;-1;0;0\n"
            + "+;1;52;2;Refused" + KEY + "-;k;54;0;6;5;-1;0;0\n\n"
            + "F;54;5;Leak;2;1\no;Water leak \u00e9;Basement#pump \u00e0 on;one@example.org;two@example.org\n\n"
            + "F;54;6;Nobody;2;1\no;Test;Body;nobody@example.org\n\n";

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load(LOCAL, "", "");
    }

    /**
     * Returns the first mail whose text contains the recipient, or null while the folder is
     * missing or holds no match.
     */
    static String mailTo(String recipient) throws Exception {
        File[] mails = MAILDIR.listFiles();
        for (File f : mails == null ? new File[0] : mails) {
            String mail = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (mail.contains(recipient)) {
                return mail;
            }
        }
        return null;
    }

    @Test
    public void keySendsTheMailToBothRecipients() throws Exception {
        UnitRig.key(1, 1);
        UnitRig.waitFor(() -> mailTo("two@example.org") != null, 10000);
        String mail = mailTo("two@example.org");
        assertTrue(mail.contains("X-RcptTo: one@example.org, two@example.org"));
        assertTrue(mail.contains("From: \"Centrale\" <centrale@example.org>"));
        assertTrue(mail.contains("To: one@example.org, two@example.org"));
        assertTrue(mail.contains("Subject: Water leak \u00e9"));
        assertTrue(mail.contains("Content-Type: text/plain; charset=\"utf-8\""));
        // The body's '#' becomes a line break, and either CR LF or LF is accepted.
        assertTrue(mail.contains("\n\nBasement\r\npump \u00e0 on") || mail.contains("\n\nBasement\npump \u00e0 on"));
    }

    @Test
    public void refusedSingleRecipientIsLogged() throws Exception {
        File box = new File(MAILDIR.getParentFile().getParentFile(), "refusing");
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:2526",
                "-c", "refusing_handler.Refusing", box.getPath());
        // The server process is started without the preload the test JVM's environment carries.
        pb.environment().remove("LD_PRELOAD");
        // Python finds the refusing_handler module in the compiled test classes folder.
        pb.environment().put("PYTHONPATH", new File("../test-classes").getCanonicalPath());
        Process refusing = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        UnitRig.G_LINE = UnitRig.G_LINE.replace(";2525;", ";2526;");
        try {
            UnitRig.load(LOCAL, "", "");
            Thread.sleep(1000);
            UnitRig.key(1, 2);
            assertTrue(UnitRig.logged("Mail error, recipient (nobody@example.org) not accepted, Expected code 250, Received code 550"));
            File[] kept = new File(box, "new").listFiles();
            // The refusing server's box must stay empty.
            assertEquals(0, kept == null ? 0 : kept.length);
        } finally {
            refusing.destroy();
            UnitRig.G_LINE = UnitRig.G_LINE.replace(";2526;", ";2525;");
            UnitRig.load(LOCAL, "", "");
        }
    }
}
