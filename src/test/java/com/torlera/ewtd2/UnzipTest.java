package com.torlera.ewtd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evriren.UnzipUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnzipTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Entries as name, content pairs; a null content makes a directory entry. */
	private File zip(String... entries) throws IOException
	{
		File file = tmp.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2)
		{
			out.putNextEntry(new ZipEntry(entries[i]));
			if (entries[i + 1] != null)
				out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private static byte[] read(File f) throws IOException
	{
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void unzipWritesEveryEntryAndExtractFileOnlyTheNamedOne() throws Exception
	{
		File archive = zip("data/", null, "data/level.bin", "level", "readme.txt", "hello", "lib/", null, "lib/x86/", null, "lib/x86/libgame.so", "code",
				"maps/north/map.bin", "north");
		File target = new File(tmp.getRoot(), "out");

		UnzipUtil.unzip(archive.getPath(), target.getPath());
		assertArrayEquals("level".getBytes("UTF-8"), read(new File(target, "data/level.bin")));
		assertArrayEquals("north".getBytes("UTF-8"), read(new File(target, "maps/north/map.bin")));
		assertArrayEquals("hello".getBytes("UTF-8"), read(new File(target, "readme.txt")));

		File libs = tmp.newFolder("libs");
		UnzipUtil.extractFile(archive.getPath(), "lib/x86/libgame.so", libs.getPath());
		assertArrayEquals("code".getBytes("UTF-8"), read(new File(libs, "libgame.so")));
		assertFalse(new File(libs, "readme.txt").exists());
	}

	@Test
	public void entryOutsideTheTargetIsRefused() throws Exception
	{
		File archive = zip("ok.txt", "fine", "../escaped.txt", "bad");
		File target = new File(tmp.getRoot(), "out");
		try
		{
			UnzipUtil.unzip(archive.getPath(), target.getPath());
			fail("an entry outside the target was written");
		}
		catch (IOException expected)
		{
		}
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}
}
