/*
 * Ships a file's name and raw bytes in a probe message: the sender reads the file from disk while
 * serializing, and the receiver restores both and can write the bytes anywhere with saveTo.
 */
package app.cluster.probe;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import vpn.cluster.StreamUtils;

import org.jgroups.util.Util;

public class FileRequest extends ProbeRequest {

	private String fileName = "";

	private byte[] fileBytes = null;

	public FileRequest() {
		super();
		type = "file";
	}

	public FileRequest(String fileName) {
		this();
		this.fileName = fileName;
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		super.writeTo(out);

		out.writeUTF(fileName);

		File f = new File(fileName);
		// The name has already been written when this throws, so the stream is left holding a
		// partial record.
		if (f.exists() == false) {
			throw new Exception("The file can't be found. Please check the path:" + fileName);
		}

		fileBytes = StreamUtils.readFileBytes(f);

		Util.writeByteBuffer(fileBytes, out);
	}

	@Override
	public void readFrom(DataInput in) throws Exception {
		super.readFrom(in);

		fileName = in.readUTF();

		fileBytes = Util.readByteBuffer(in);
	}

	/**
	 * Writes the received bytes to the given path, which can differ from the name that was sent;
	 * an IOException is logged, not thrown.
	 */
	public void saveTo(String fileName) {

		File f = new File(fileName);

		try {
			StreamUtils.writeFile(fileBytes, f);
		} catch (IOException e) {
			log.error(e, e);
		}
	}
}
