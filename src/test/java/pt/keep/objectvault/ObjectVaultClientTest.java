/*
 * Exercises ObjectVaultClient against an in-process VaultServer on a free port, which every test
 * shares through static fields. The tests cover storing bytes, files and metadata, reading back as
 * an array or a stream, the 404 path and saving to disk. The vault starts once before the tests
 * and stops after them, so objects one test stores stay in its memory for the others.
 */
package pt.keep.objectvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.ws.http.HTTPException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.keep.objectvault.stub.VaultServer;

public class ObjectVaultClientTest {
	static VaultServer vault;
	static ObjectVaultClient client;

	@BeforeClass
	public static void startVault() throws Exception {
		// Port 0 lets the system pick a free port, and address() reads back the bound port for the
		// client's base URL.
		vault = new VaultServer(0);
		client = new ObjectVaultClient(vault.address());
	}

	@AfterClass
	public static void stopVault() {
		// A delay of zero stops the server without waiting for open exchanges.
		vault.server.stop(0);
	}

	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new Random().nextBytes(bytes);
		return bytes;
	}

	// the programs' file paths, relative to the tests' working directory target/
	public static byte[] writeProgramFile() throws Exception {
		// Writes 300000 random bytes to the path main is expected to upload from, and the test
		// later compares main's download in c:/temp/downloaded.file against them.
		byte[] bytes = randomBytes(300000);
		new File("c:/temp").mkdirs();
		Files.write(new File("c:/temp/AutoShutdown.exe").toPath(), bytes);
		return bytes;
	}

	@Test
	public void mainUploadsDownloadsAndSavesTheFile() throws Exception {
		byte[] bytes = writeProgramFile();
		ObjectVaultClient.main(new String[] {vault.address()});
		assertArrayEquals(bytes, Files.readAllBytes(new File("c:/temp/downloaded.file").toPath()));
	}

	@Test
	public void storesBytesWithMetadataAndRetrievesThem() throws Exception {
		byte[] bytes = randomBytes(100000);
		Map<String, String> metaData = new HashMap<String, String>();
		metaData.put("author", "keep");
		metaData.put("type", "test data");
		String ID = client.store(bytes, "data.bin", metaData);
		assertArrayEquals(bytes, client.retrieve(ID));
		// The vault keeps each multipart part after the first as a name-to-content entry, so the
		// map it recorded must equal the one sent.
		assertEquals(metaData, vault.metaData.get(ID));
	}

	@Test
	public void retrievesAsStreamToTheEnd() throws Exception {
		byte[] bytes = randomBytes(200000);
		InputStream stream = client.retrieveAsStream(client.store(bytes, "stream.bin"));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = stream.read(buffer)) != -1;) {
			read.write(buffer, 0, n);
		}
		stream.close();
		assertArrayEquals(bytes, read.toByteArray());
	}

	@Test
	public void storesFile() throws Exception {
		File file = File.createTempFile("vault", ".bin", new File("."));
		byte[] bytes = randomBytes(5000);
		Files.write(file.toPath(), bytes);
		assertArrayEquals(bytes, client.retrieve(client.store(file)));
	}

	@Test
	public void retrieveOfUnknownIDThrowsStatus() throws Exception {
		try {
			client.retrieve("no-such-object");
			fail();
		} catch (HTTPException e) {
			// An unknown ID makes the vault answer 404 with an empty body, which the client is
			// expected to raise as an HTTPException carrying that status.
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void savesFile() throws Exception {
		File file = new File("saved.file");
		byte[] bytes = randomBytes(1000);
		ObjectVaultClient.saveFile(file, bytes);
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}
}
