/*
 * Runs an Agrident tag reader from the command line. main passes its arguments through the
 * example.args system property and hands this class to JUnitCore, so that run() executes under
 * Robolectric with an Android application. run() gets the reader from ReaderFactory, attaches
 * Printer, opens the port at 9600 bauds, sends three queries 500 ms apart, waits while tags come
 * in, then closes. Answers to the queries and the tags are printed only by Printer's callbacks.
 */
package fr.norvodor.sdk.example;

import fr.norvodor.sdk.agrident.AgridentMessage;
import fr.norvodor.sdk.agrident.Commands;
import fr.norvodor.sdk.agrident.MessageType;
import fr.norvodor.sdk.agrident.OnDataReceivedListener;
import fr.norvodor.sdk.agrident.Parameters;
import fr.norvodor.sdk.agrident.Reader;
import fr.norvodor.sdk.agrident.ReaderFactory;
import fr.norvodor.sdk.agrident.ReaderInformation;
import fr.norvodor.sdk.utils.core.CpcBytes;
import fr.norvodor.sdk.utils.core.CpcResult;
import fr.norvodor.sdk.utils.io.InstanceListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Agrident reader example: AgridentExample &lt;serial port&gt; [seconds of tag reading]. It asks for
 * the firmware, the serial number and all settings, prints the tags read, then closes. Robolectric
 * is the Android host: main hands this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class AgridentExample {

    public static void main(String[] args) {
        // run() splits this on spaces again, so an argument that holds a space comes back as two.
        System.setProperty("example.args", String.join(" ", args));
        // A test that returns normally passes, so a failed open still exits 0; exit 1 needs an
        // exception, such as a seconds argument that is not a number.
        System.exit(JUnitCore.runClasses(AgridentExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Only main sets this property. With no arguments it is "", whose split gives one empty
        // string, so args[0] is "" and not out of bounds.
        String[] args = System.getProperty("example.args").split(" ");
        // An array cell lets the anonymous listener pass the instance out, since a captured local
        // can't be assigned.
        final Reader[] created = new Reader[1];
        ReaderFactory.getInstance(RuntimeEnvironment.getApplication(), new InstanceListener<Reader>() {
            @Override
            public void onCreated(Reader instance) {
                created[0] = instance;
            }

            @Override
            public void onDisposed(Reader instance) {
            }
        });
        // This is read right after getInstance returns, so onCreated must already have run;
        // otherwise reader is null here.
        Reader reader = created[0];
        reader.setOnDataReceivedListener(new Printer());
        CpcResult.RESULT res = reader.open(args[0], 9600);
        System.out.println("open " + args[0] + ": " + res);
        if (res != CpcResult.RESULT.OK) {
            return;
        }
        // one command at a time: the reader tells its answers apart by the silence between them
        for (byte[] command : new byte[][]{Commands.FIRMWARE_CMD, Commands.SNR_CMD, Commands.GET_ALL_SETTINGS}) {
            reader.sendCommand(command);
            Thread.sleep(500);
        }
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        System.out.println("reading tags for " + seconds + " s");
        // The long literal keeps a large value such as 3000000 s as 3,000,000,000 ms, which is
        // past int's maximum of 2,147,483,647.
        Thread.sleep(seconds * 1000L);
        reader.close();
        System.out.println("closed");
    }

    private static class Printer implements OnDataReceivedListener {
        @Override
        public void onTagIdReceived(AgridentMessage message, CpcResult.RESULT res) {
            if (message.getTag() == null) {
                System.out.println("tag: " + res);
            } else {
                byte[] data = message.getTag().getTagData();
                byte[] type = message.getTag().getTagType();
                System.out.println("tag: " + res + ", data " + CpcBytes.byteArrayToString(data, data.length)
                        + ", type " + CpcBytes.byteArrayToString(type, type.length));
            }
        }

        @Override
        public void onFirmwareReceived(String firmware, CpcResult.RESULT res) {
            System.out.println("firmware: " + firmware + " (" + res + ")");
        }

        @Override
        public void onSerialNumberReceived(String sn, CpcResult.RESULT res) {
            System.out.println("serial number: " + sn + " (" + res + ")");
        }

        @Override
        public void onCommandAckReceived(MessageType name, boolean ack) {
            System.out.println("command " + name + (ack ? " acknowledged" : " refused"));
        }

        @Override
        public void onGetConfigReceived(byte value, CpcResult.RESULT res) {
            // A byte prints as signed decimal, so a setting of 0xC8 shows as -56.
            System.out.println("setting: " + value + " (" + res + ")");
        }

        @Override
        public void onGetConfigAllReceived(Parameters[] params, CpcResult.RESULT res) {
            for (Parameters p : params) {
                System.out.println("setting " + p.getAddress() + ": " + p.getValue());
            }
        }

        @Override
        public void onReaderInformationReceived(ReaderInformation name, int value) {
            System.out.println(name + ": " + value);
        }
    }
}
