/*
 * Exercises four SDK helpers. The first spools a job's file into a private copy and deletes only
 * that copy. Others turn a mixed token string into bytes and format bytes as hex, and pick a
 * content type from a URI suffix or a MIME fallback. The last is a driver writing frames to a
 * memory transport and to a file transport, which then opens a viewer.
 */
package jalvivia.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;

import jalvivia.api.Constant;
import jalvivia.api.JalviviaMediaTypes;
import jalvivia.api.JalviviaPrintJob;
import jalvivia.api.command.CommandParcelable;
import jalvivia.api.command.JalviviaCommand;
import jalvivia.sdk.drivers.PaperangDriver;
import jalvivia.sdk.transport.PrintToFile;
import jalvivia.sdk.transport.PrintToMemory;
import ru.a402d.paperang.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void prepareJobSpoolsFilesAndDeleteTempFilesRemovesOnlyTheSpool() throws Exception {
        java.io.File original = new java.io.File(app.getFilesDir(), "note.txt");
        Files.write(original.toPath(), "hello".getBytes());
        CommandParcelable cmd = new CommandParcelable();
        cmd.setParcelable(Uri.fromFile(original).toString());
        JalviviaPrintJob job = new JalviviaPrintJob();
        ArrayList<JalviviaCommand> cmds = new ArrayList<>();
        cmds.add(cmd);
        job.setCommands(cmds);

        // prepareJob replaces the command's parcelable with the URI of the copy, so the test reads
        // the new value back through Uri.parse.
        JalviviaHelper.prepareJob(job, app);
        java.io.File spooled = new java.io.File(Uri.parse(cmd.getParcelable()).getPath());
        assertTrue(spooled.getName().startsWith("spool_job_"));
        assertEquals("hello", new String(Files.readAllBytes(spooled.toPath())));

        // The unqualified File here is the class of this package, jalvivia.sdk.utils.File. That is
        // why java.io.File is always written out in full.
        File.deleteTempFiles(job);
        assertFalse(spooled.exists());
        assertTrue(original.exists());
    }

    @Test
    public void getBytesMixesControlNamesHexAndText() {
        // Tokens are split on ';'. "ESC" is a control name, "@" passes as a character, "1d" is
        // read as hex and "Hi" as literal text.
        assertArrayEquals(new byte[]{0x1B, '@', 0x1D, 'H', 'i'}, JalviviaHelper.getBytes("ESC;@;1d;Hi"));
        // Each byte becomes two uppercase hex digits followed by a space, hence the trailing
        // space.
        assertEquals("1B 40 ", JalviviaHelper.bytesToHexFormatted(new byte[]{0x1B, 0x40}, 2));
    }

    @Test
    public void contentTypeFromSuffixOrFallback() {
        // A known suffix decides first: .prn with no MIME type, and .PNG in upper case even
        // against "text/plain". With no suffix the MIME type decides, and null gives unknown.
        assertEquals(Constant.JALVIVIA_CONTENT_TYPE.prn, JalviviaMediaTypes.detectContentType(app, Uri.parse("file:///x/job.prn"), null));
        assertEquals(Constant.JALVIVIA_CONTENT_TYPE.image, JalviviaMediaTypes.detectContentType(app, Uri.parse("file:///x/a.PNG"), "text/plain"));
        assertEquals(Constant.JALVIVIA_CONTENT_TYPE.txt, JalviviaMediaTypes.detectContentType(app, Uri.parse("file:///x/noext"), "text/plain"));
        assertEquals(Constant.JALVIVIA_CONTENT_TYPE.unknown, JalviviaMediaTypes.detectContentType(app, Uri.parse("file:///x/noext"), null));
    }

    @Test
    public void driverFramesGoToMemoryAndToAFileThatIsThenShown() throws Exception {
        PaperangDriver driver = new PaperangDriver(new AppSettings().defaultPaperangProfile(), app);
        PrintToMemory memory = new PrintToMemory();
        assertEquals("ok", driver.connectPrinter(memory));
        driver.testPage();
        driver.scrollPaper(1);
        byte[] frames = memory.getBuffer();
        // Each frame has a 10-byte envelope, and its command byte sits at offset 1. The feed's
        // command at offset 11 shows the test page frame carries no payload. So 22 bytes are the
        // two envelopes plus 2 payload bytes of the feed.
        assertEquals(2 * 10 + 2, frames.length);
        assertEquals(PaperangDriver.CMD_PRINT_TEST_PAGE, frames[1]);
        assertEquals(PaperangDriver.CMD_FEED_LINE, frames[11]);

        PrintToFile toFile = new PrintToFile();
        assertEquals("ok", driver.connectPrinter(toFile));
        driver.text("Hello", new jalvivia.api.attributes.AttributesString());
        driver.disconnectPrinter();
        // Disconnecting the file transport starts an ACTION_PRN_VIEW activity that carries the
        // written file in EXTRA_STREAM.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintToFile.ACTION_PRN_VIEW, shown.getAction());
        java.io.File prn = new java.io.File(((Uri) shown.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] data = Files.readAllBytes(prn.toPath());
        // The text reaches the file as a print-data frame, not as characters.
        assertEquals(PaperangDriver.FRAME_BEGIN, data[0]);
        assertEquals(PaperangDriver.CMD_PRINT_DATA, data[1]);
    }
}
