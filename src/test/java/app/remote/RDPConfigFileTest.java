package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RDPConfigFileTest {

	@Test
	public void writesAndReadsBackAnRdpFileWithColonsInValues(@TempDir Path dir) {
		File f = new File(dir.toFile(), "sub/host.rdp");
		RDPConfigFile rdp = new RDPConfigFile(f.getPath());
		rdp.setString("full address", "127.0.0.1:3389");
		rdp.setInt("screen mode id", "2");
		rdp.save();

		RDPConfigFile again = new RDPConfigFile(f.getPath());
		assertEquals("127.0.0.1:3389", again.getValue("full address"));
		assertEquals("2", again.getValue("screen mode id"));
		assertEquals(null, again.getValue("username"));
	}
}
