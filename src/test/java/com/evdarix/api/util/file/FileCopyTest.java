/*
 * Robolectric tests of two copies. FileUtil.copy must replace the whole output rather than write
 * over its start. AssetReader.readAndSaveToPath must throw IOException for a missing asset and
 * leave no output file.
 */
package com.evdarix.api.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.evdarix.api.util.asset.AssetReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Copies onto files: a file over a longer one, an asset that cannot be opened. */
@RunWith(RobolectricTestRunner.class)
public class FileCopyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aCopyOverALongerFileLeavesOnlyTheCopy() throws IOException {
		File input = tmp.newFile();
		File output = tmp.newFile();
		Files.write(input.toPath(), "short".getBytes(StandardCharsets.UTF_8));
		// The old output is longer than the input, so any leftover bytes after "short" would show
		// in the result.
		Files.write(output.toPath(), "a much longer old content".getBytes(StandardCharsets.UTF_8));

		FileUtil.copy(input.getPath(), output.getPath());

		assertEquals("short", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anAssetThatCannotBeOpenedIsAnErrorAndWritesNoFile() {
		// The output path does not exist beforehand, so a file there afterwards could only come
		// from the failed copy.
		File output = new File(tmp.getRoot(), "copy.png");
		try {
			AssetReader.readAndSaveToPath(RuntimeEnvironment.getApplication(), "images/no-such-image.png", output.getPath());
			// Any exception other than IOException is not caught here and fails the test as well.
			fail("a missing asset must be an error");
		} catch (IOException e) {
			assertFalse(output.exists());
		}
	}
}
