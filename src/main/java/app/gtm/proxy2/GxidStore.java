package app.gtm.proxy2;

import app.control.GtmControlOptions;
import app.control.XidStreamHandler;
import app.io.ByteCodec;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fields are static, so each constructor call resets the shared defaults.
 */
public final class GxidStore extends GtmControlOptions
{
	private String controlFileName = "gtm_control.xml";
	private static int initialGxid;
	private static String clusterFile;
	private static short gid;
	private static boolean clusterFileSet;
	private static boolean gidSet;
	private static String instanceName;

	public GxidStore() {
		initialGxid = 1;
		clusterFileSet = false;
		gidSet = false;
		instanceName = "cow";
	}

	/**
	 * parseShort throws for non-numeric text or values outside -32768..32767.
	 */
	public final void setGid(String value) { if (value == null) return; gid = Short.parseShort(value); gidSet = true; }
	public final Short getGid(){ return gid; }
	public final void setClusterFile(String file) { if (file == null) return; clusterFile = file; clusterFileSet = true; }
	public final String getClusterFile(){ return clusterFile; }
	// 설정한 클러스터 파일, gid로 GTM 생성 가능 여부
	@Override
	public final boolean isReady() { if (gxidSet && directorySet && clusterFileSet && gidSet) return true; return false; }

	private int readGxidFile(XidStreamHandler handler, String controlData)
	{
		File file;

		int gxid = this.gxid;
		// A missing file yields the -x gxid, and the handler is not called.
		if (!(file = new File(controlData)).exists())
			return gxid;
		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buf = new byte[4];
			ByteBuffer bb = ByteBuffer.wrap(buf);
			if (fis.read(buf, 0, 4) != 4) {
				System.err.println("Error: can not read gxid from gtm.control");
				// A file shorter than 4 bytes ends the process.
				System.exit(-1);
			}
			// The first 4 bytes are little-endian; for example, 01 00 00 00 reads as 1. The
			// remaining bytes go to the handler.
			bb.order(ByteOrder.LITTLE_ENDIAN);
			gxid = bb.getInt();
			bb.order(ByteOrder.BIG_ENDIAN);
			handler.readFrom(fis);
		} catch (IOException e1) {
			e1.printStackTrace();
			// A control file that can not be read ends the process, as a short one does.
			System.exit(-1);
		}

		return gxid;
	}

	@Override
	public final int readGxid(XidStreamHandler handler)
	{
		// The path uses the inherited working directory, not the cluster file.
		return readGxidFile(handler, directory + "/" + controlFileName);
	}

	// 강제로 가용한 GXID값 설정
	@Override
	public final void writeGxid(int backup_gxid, XidStreamHandler handler)
	{
		File file;
		String controlData = directory + "/" + controlFileName;

		file = new File(controlData);
		File temp = new File(controlData + ".tmp");
		// The values go to a temporary file first, which replaces the existing one only once it is
		// written whole.
		try (FileOutputStream fos = new FileOutputStream(temp)) {
			byte[] buf = new byte[128];
			ByteCodec.writeIntLittleEndian(buf, backup_gxid, 0);
			// Only 4 of the 128 buffer bytes are written. This matches the layout readGxidFile
			// expects.
			fos.write(buf, 0, 4);
			fos.flush(); /* push it from buffer to file */
			XidStreamHandler.writeTo(fos);

			fos.flush();
			fos.close();
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e1) {
			e1.printStackTrace();
			// The caller learns that nothing was saved.
			throw new UncheckedIOException(e1);
		}
	}

}
