package pt.keep.speedtest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedTestTest {
	@Test
	public void bandwidthIsBitsPerSecondOfTheMeasuredSpan() throws Exception {
		SpeedTest test = new SpeedTest(1000);
		long before = System.currentTimeMillis();
		test.start();
		Thread.sleep(200);
		test.finish();
		long after = System.currentTimeMillis();
		double bandwidth = test.getBandwidth();
		assertTrue(bandwidth <= 8000 / 0.2);
		assertTrue(bandwidth >= 8000 * 1000.0 / (after - before));
	}
}
