/*
 * Checks that SpeedTest.main round-trips the program file through the vault and stores a block of
 * random data. It also checks that getBandwidth reports bits per second over the span between
 * start and finish.
 */
package pt.keep.speedtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import pt.keep.objectvault.ObjectVaultClientTest;
import pt.keep.objectvault.stub.VaultServer;

public class SpeedTestTest {
	@Test
	public void mainTimesTheFileAndRandomData() throws Exception {
		byte[] bytes = ObjectVaultClientTest.writeProgramFile();
		VaultServer vault = new VaultServer(0);
		try {
			// The vault handles every path under /, so the appended page name does not change
			// routing.
			SpeedTest.main(new String[] {vault.address() + "default.aspx"});
		} finally {
			vault.server.stop(0);
		}
		assertArrayEquals(bytes, Files.readAllBytes(new File("c:/temp/downloaded.file").toPath()));
		boolean randomStored = false;
		for (byte[] object : vault.objects.values()) {
			randomStored |= object.length == 1024 * 1024;
		}
		assertTrue(randomStored);
	}

	@Test
	public void bandwidthIsBitsPerSecondOfTheMeasuredSpan() throws Exception {
		SpeedTest test = new SpeedTest(1000);
		long before = System.currentTimeMillis();
		test.start();
		Thread.sleep(200);
		test.finish();
		long after = System.currentTimeMillis();
		double bandwidth = test.getBandwidth();
		// 1000 bytes are 8000 bits. The span lasts at least the 200 ms sleep, giving at most 40000
		// bits/s, and at most after - before ms, which gives the lower bound.
		assertTrue(bandwidth <= 8000 / 0.2);
		assertTrue(bandwidth >= 8000 * 1000.0 / (after - before));
	}
}
