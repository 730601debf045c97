package fr.norvodor.cpcframework.cpchdkintrabet;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the terminal's framework (a device, not rebuilt): its GPIO lines, through Linux
 * sysfs.
 */
public class Gpio {

    /**
     * Writes the line's value to /sys/class/gpio/gpioN/value
     *
     * @return true when written
     */
    public static boolean setPin(int pin, boolean high) {
        try (FileOutputStream out = new FileOutputStream("/sys/class/gpio/gpio" + pin + "/value")) {
            out.write(high ? '1' : '0');
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
