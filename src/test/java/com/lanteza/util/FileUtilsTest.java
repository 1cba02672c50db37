package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

public class FileUtilsTest
{
	// the files this process holds open, by path, as the system lists them
	private static List<Path> openFiles() throws Exception
	{
		List<Path> paths = new ArrayList<Path>();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			for (Path fd : (Iterable<Path>)fds::iterator)
			{
				try
				{
					paths.add(Files.readSymbolicLink(fd));
				}
				catch (Exception e)
				{
				}
			}
		}
		return paths;
	}

	// a copied file has the source's bytes, and neither file is left open once the copy returns
	@Test
	public void copyFileClosesBothFiles() throws Exception
	{
		assumeTrue(new File("/proc/self/fd").isDirectory());
		File dir = Files.createTempDirectory("copy").toFile();
		File source = new File(dir, "source.bin");
		File target = new File(dir, "target.bin");
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		Files.write(source.toPath(), data);

		FileUtils.copyFile(source, target);

		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		List<Path> open = openFiles();
		open.retainAll(List.of(source.toPath().toRealPath(), target.toPath().toRealPath()));
		assertEquals(List.of(), open);
		target.delete();
		source.delete();
		dir.delete();
	}
}
