/*
 * Measures upload and download throughput through the vault client. Each SpeedTest holds a byte
 * count and two timestamps, and start then finish must both run before getBandwidth is called.
 * main times one round trip with a local file and one with 1 MB of random bytes, then prints all
 * four rates.
 */
package pt.keep.speedtest;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.httpclient.HttpException;

import pt.keep.objectvault.ObjectVaultClient;

public class SpeedTest {
	private GregorianCalendar startTime;
	private GregorianCalendar finishTime;
	private long trafficLength;
	
	/**
	 * The constructor already records a start time, but main calls start again just before each
	 * transfer so setup is not counted.
	 */
	public SpeedTest(long trafficLength) {
		this.start();
		this.trafficLength = trafficLength;
	}
	public void start() {
		this.startTime = new GregorianCalendar();
	}
	public void finish() {
		this.finishTime = new GregorianCalendar();
	}
	/**
	 * For example, 1,048,576 bytes in 2 s gives 4,194,304 bits/s, which main divides by 1024 to
	 * print 4096. Equal timestamps make the division yield infinity.
	 */
	public double getBandwidth() {
		double timeSpan = (finishTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000.0;
		return trafficLength*8 / timeSpan; // bytes*8/s = bits/s 
	}

	public static void main(String[] args) throws HttpException, IOException {
		String serverAddress = "http://vaultserver.example/default.aspx";
		if(args.length > 0) serverAddress = args[0];
		ObjectVaultClient client = new ObjectVaultClient(serverAddress);
		File file = new File("c:/temp/AutoShutdown.exe");
		SpeedTest upload = new SpeedTest(file.length());
		SpeedTest download = new SpeedTest(file.length());
		System.out.print("Uploading file... ");
		upload.start();
		String ID = client.store(file);
		upload.finish();
		System.out.println("done. ID=" + ID);
		System.out.print("Downloading file... ");
		download.start();
		byte[] bytes = client.retrieve(ID);
		download.finish();
		System.out.println("done.");
		System.out.print("Saving file... ");
		ObjectVaultClient.saveFile(new File("c:/temp/downloaded.file"),bytes);
		System.out.println("done.");
		// Testing with random data
		byte[] memData = new byte[1*1024*1024]; //1 MB
		SpeedTest randomUpload = new SpeedTest(memData.length);
		// Seeding with the current time makes each run upload different bytes.
		Random rand = new Random(GregorianCalendar.getInstance().getTimeInMillis());
		rand.nextBytes(memData);
		System.out.print("Uploading random file... ");
		randomUpload.start();
		String rID = client.store(memData,"testFile");
		randomUpload.finish();
		System.out.println("done. ID=" + rID);
		SpeedTest randomDownload = new SpeedTest(memData.length);
		System.out.print("Downloading random file... ");
		randomDownload.start();
		client.retrieveAsStream(rID).close();
		randomDownload.finish();
		System.out.println("done.");
		System.out.println("Upstream bandwidth (Kb/s) = " + upload.getBandwidth()/1024);
		System.out.println("Downstream bandwidth (Kb/s) = " + download.getBandwidth()/1024);
		System.out.println("Random upload bandwidth (Kb/s) = " + randomUpload.getBandwidth()/1024);
		System.out.println("Random download bandwidth (Kb/s) = " + randomDownload.getBandwidth()/1024);
	}

}
