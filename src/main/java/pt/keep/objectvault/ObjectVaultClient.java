/*
 * Uploads byte content, with optional string metadata, to a configured server as a multipart POST,
 * and fetches it back by the identifier the server returns. The File overloads and the no-metadata
 * overloads all pass through to the byte-array store. retrieve and retrieveAsStream each send a
 * GET that carries the identifier in a query parameter named "GET". Each call builds its own
 * HttpClient, and the server address is the only state shared between calls. A status other than
 * 200 is thrown as an HTTPException carrying that status.
 */
package pt.keep.objectvault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.http.HTTPException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;

public class ObjectVaultClient {
	private String serverAddress;
	
	public ObjectVaultClient(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	/**
	 * Sends one file part plus one string part per metadata entry, and returns the 200 response
	 * body as the stored object's identifier.
	 */
	public String store(byte[] fileBytes, String fileName, Map<String, String> metaData) throws HttpException, IOException {
		PostMethod filePost = new PostMethod(serverAddress);
	        //set the Request Body using a MultiPartRequestEntity representing the file and the metadata map
		if(metaData == null) metaData = new HashMap<String, String>();
		int i = 0;
		// The count is entries plus one, so two metadata keys give three parts, with the file
		// always at index 0.
		Part[] parts = new Part[metaData.keySet().size()+1];
		parts[i++] = new FilePart(fileName, new ByteArrayPartSource(fileName, fileBytes)); //the file contents as the first part
		for(String key : metaData.keySet()) {
			parts[i++] = new StringPart(key, metaData.get(key));
		}
		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
		HttpClient client = new HttpClient();
		HttpClientParams params = new HttpClientParams();
		params.setSoTimeout(1200000); //20 Minutes
		client.setParams(params);
		int statusCode = client.executeMethod(filePost);
		if(statusCode == HttpStatus.SC_OK) {
			String ID = filePost.getResponseBodyAsString();
			// The body is read before the connection is released, because the body is read from
			// that connection.
			filePost.releaseConnection();
			return ID;
		}
		else {
			filePost.releaseConnection();
			throw new HTTPException(statusCode);
		}
	}
	
	public String store(byte[] fileBytes, String fileName) throws HttpException, IOException {
		return this.store(fileBytes, fileName, null);
	}

	public String store(File file, Map<String, String> metaData) throws HttpException, IOException {
		// The buffer is sized from the file length cast to int, so the whole file is held in
		// memory at once.
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = new FileInputStream(file);
	    ios.read(buffer);
	    ios.close();
	    return this.store(buffer,file.getName(),metaData);
	}

	public String store(File file) throws HttpException, IOException {
		return this.store(file, null);
	}
	
	/**
	 * Reads the whole response body into memory before releasing the connection.
	 */
	public byte[] retrieve(String ID) throws HttpException, IOException {
		HttpClient client = new HttpClient();
		HttpMethod method = new GetMethod(serverAddress);
		method.setQueryString(new NameValuePair[] {new NameValuePair("GET", ID)});
		int statusCode = client.executeMethod(method);
		if(statusCode == HttpStatus.SC_OK) {
			byte[] file = method.getResponseBody();
			method.releaseConnection();
			return file;
		}
		else {
			method.releaseConnection();
			throw new HTTPException(statusCode);
		}
	}

	/**
	 * On 200 the connection is not released here, so the caller must read and close the returned
	 * stream; on any other status it is released before throwing.
	 */
	public InputStream retrieveAsStream(String ID) throws HttpException, IOException {
		HttpClient client = new HttpClient();
		HttpMethod method = new GetMethod(serverAddress);
		method.setQueryString(new NameValuePair[] {new NameValuePair("GET", ID)});
		int statusCode = client.executeMethod(method);
		if(statusCode == HttpStatus.SC_OK) {
			return method.getResponseBodyAsStream();
		}
		else {
			method.releaseConnection();
			throw new HTTPException(statusCode);
		}
	}
	
	/**
	 * Creates or overwrites the target file and writes every byte in one call.
	 */
	public static void saveFile(File fileToCreate, byte[] bytesToSave) throws IOException {
		FileOutputStream fos = new FileOutputStream(fileToCreate);
		fos.write(bytesToSave);
		fos.close();
	}

	/**
	 * Runs a round trip: it uploads a fixed local file, downloads it by the returned ID and saves
	 * it under another local path, and the first argument replaces the default server address.
	 */
	public static void main(String[] args) throws HttpException, IOException {
		String serverAddress = "http://vaultserver.example/";
		if(args.length > 0) serverAddress = args[0];
		ObjectVaultClient client = new ObjectVaultClient(serverAddress);
		System.out.print("Uploading file... ");
		String ID = client.store(new File("c:/temp/AutoShutdown.exe"));
		System.out.println("done. ID=" + ID);
		System.out.print("Downloading file... ");
		byte[] bytes = client.retrieve(ID);
		System.out.println("done.");
		System.out.print("Saving file... ");
		saveFile(new File("c:/temp/downloaded.file"),bytes);
		System.out.println("done.");
		
	}

}
