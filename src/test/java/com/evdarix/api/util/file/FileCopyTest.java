package com.evdarix.api.util.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copies onto files: a file over a longer one. */
@RunWith(RobolectricTestRunner.class)
public class FileCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aCopyOverALongerFileLeavesOnlyTheCopy() throws IOException {
		File input = tmp.newFile();
		File output = tmp.newFile();
		Files.write(input.toPath(), "short".getBytes(StandardCharsets.UTF_8));
		Files.write(output.toPath(), "a much longer old content".getBytes(StandardCharsets.UTF_8));

		FileUtil.copy(input.getPath(), output.getPath());

		assertEquals("short", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}
}
