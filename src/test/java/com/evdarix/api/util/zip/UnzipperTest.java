/*
 * Exercises Unzipper and Untargzipper against small archives built during each test in a JUnit
 * temporary folder under Robolectric. Each test writes an archive, extracts it into an "out"
 * folder under the temporary root, and reads the written files back as UTF-8 text through read.
 * The zip tests check which entries are written, the order and totals of the progress calls, and
 * that an entry whose path climbs out of the target folder raises an IOException after the entries
 * before it were already written.
 */
package com.evdarix.api.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.evdarix.api.util.targz.Untargzipper;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A zip without folder entries extracted under a folder with progress; entries that would leave the folder are refused; a tar.gz without folder entries. */
@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {

	/**
	 * A fresh folder for each test, removed afterwards, so the "out" and "out2" paths never carry
	 * over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsUnderTheFolderAndReportsEachKeptEntry() throws IOException {
		// Four entries, two of which are Mac resource entries, so only the two doc files count
		// toward the total of 2.
		File zip = zip("doc/a.txt", "alpha", "doc/b.txt", "beta", "__MACOSX/doc/._a.txt", "mac", "doc/.DS_Store", "ds");
		File out = new File(tmp.getRoot(), "out");
		final List<String> progress = new ArrayList<String>();

		Unzipper.unzip(zip.getPath(), out.getPath(), new IUnzipListener() {
			public void onUnzipProgress(int currentFile, int totalFiles) {
				progress.add(currentFile + "/" + totalFiles);
			}
		});

		assertEquals("alpha", read(new File(out, "doc/a.txt")));
		assertEquals("beta", read(new File(out, "doc/b.txt")));
		// the Mac resource entries are neither written nor counted
		assertFalse(new File(out, "__MACOSX").exists());
		assertFalse(new File(out, "doc/.DS_Store").exists());
		// The listener is called once with 0 before any file, then once after each kept entry, so
		// two kept files give three calls ending at 2/2.
		assertEquals("[0/2, 1/2, 2/2]", progress.toString());
	}

	@Test
	public void anEntryLeavingTheFolderStopsTheExtraction() throws IOException {
		// The second entry resolves to a sibling of "out", and "out2" is created so that the write
		// could land there if the path were not checked.
		File zip = zip("a.txt", "alpha", "../out2/evil.txt", "evil");
		File out = new File(tmp.getRoot(), "out");
		new File(tmp.getRoot(), "out2").mkdirs();
		try {
			Unzipper.unzip(zip.getPath(), out.getPath());
			fail("an entry outside the folder must be refused");
		} catch (IOException e) {
			// The message must name the refused entry, and the assertion prints it when it fails.
			assertTrue(e.getMessage(), e.getMessage().contains("../out2/evil.txt"));
		}
		// The entry before the refused one stays on disk, so stopping does not undo files already
		// extracted.
		assertEquals("alpha", read(new File(out, "a.txt")));
		assertFalse(new File(tmp.getRoot(), "out2/evil.txt").exists());
	}

	/**
	 * Arguments alternate entry name and content, so an odd count indexes past the end. Only file
	 * entries are written, never folder entries.
	 */
	private File zip(String... namesAndContents) throws IOException {
		File file = tmp.newFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndContents[i]));
			zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aTarGzWithoutFolderEntriesIsExtractedWithItsFolders() throws IOException {
		File tarGz = tmp.newFile();
		TarArchiveOutputStream tos = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tarGz)));
		byte[] page = "page".getBytes(StandardCharsets.UTF_8);
		// Only the file entry is written, so release and release/pages have to be created by the
		// extractor from the entry's path.
		TarArchiveEntry entry = new TarArchiveEntry("release/pages/1.txt");
		// A tar entry's size must be set before its data is written, here the 4 bytes of "page".
		entry.setSize(page.length);
		tos.putArchiveEntry(entry);
		tos.write(page);
		tos.closeArchiveEntry();
		tos.close();
		File out = new File(tmp.getRoot(), "out");

		Untargzipper.inflate(tarGz.getPath(), out.getPath());

		assertEquals("page", read(new File(out, "release/pages/1.txt")));
	}
}
