/*
 * Starts one DeviceServiceStub before a subclass's tests and stops it after them all; the static
 * field lets every test in that class reach its printers.
 */
package jp.co.dradania.vx.framework.device;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.DeviceServiceStub;

/**
 * Starts the stand-in device service and printer in-process for a test class.
 */
public abstract class WithStandIns {
    protected static DeviceServiceStub stub;

    @BeforeClass
    public static void startStub() throws IOException {
        stub = DeviceServiceStub.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }
}
