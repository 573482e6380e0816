/*
 * Checks application packaging through the command-line start. package-app writes a signed
 * package, prepare-app an unsigned intermediate, and package-from signs an intermediate or
 * re-signs a package; AIRPackager's own input checks are tested as well. The test reuses
 * ANEPackagerTest's helpers for files, key stores, runs and signature checks. One key store serves
 * the whole class, while each test gets a fresh folder with main.swf and assets/a.txt under src.
 * Results are compared as exit status with stderr, and as the ordered list of zip entry names.
 */
package com.adobe.air;

import static com.adobe.air.ANEPackagerTest.assertSigned;
import static com.adobe.air.ANEPackagerTest.certificate;
import static com.adobe.air.ANEPackagerTest.keystore;
import static com.adobe.air.ANEPackagerTest.run;
import static com.adobe.air.ANEPackagerTest.swf;
import static com.adobe.air.ANEPackagerTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationPackagerTest
{
	static
	{
		// Set in the static block, so headless mode is in force before any test in the class runs.
		System.setProperty("java.awt.headless", "true");
	}

	@TempDir
	File dir;
	File src;
	/**
	 * The key store folder is static, so it outlives single tests and holds the one key store made
	 * in identity.
	 */
	@TempDir
	static File keys;
	static File p12;

	static final String DESCRIPTOR = AIROutputStream.APPLICATION_DESCRIPTOR_PATH;

	@BeforeAll
	static void identity() throws Exception
	{
		p12 = keystore(new File(keys, "id.p12"));
	}

	@BeforeEach
	void inputs() throws Exception
	{
		// Rebuilt before each test inside that test's own folder.
		src = new File(dir, "src");
		write(new File(src, "main.swf"), swf(30));
		write(new File(src, "assets/a.txt"), "hello");
	}

	private File descriptor(String extensions) throws Exception
	{
		// extensions is placed just before the closing tag, so an empty string gives a descriptor
		// with no extensions.
		return write(new File(dir, "app.xml"), "<application xmlns='http://ns.example.org/application/33.0'><id>org.example.App</id>"
				+ "<filename>App</filename><versionNumber>1.0</versionNumber><initialWindow><content>main.swf</content></initialWindow>"
				+ extensions + "</application>");
	}

	private static List<String> entries(File file) throws Exception
	{
		try (ZipFile zip = new ZipFile(file))
		{
			List<String> names = new ArrayList<String>();
			Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
			return names;
		}
	}

	private String packageApp(String target, String out, String... sources) throws Exception
	{
		// The arguments run in this order: command, target, output, descriptor, the caller's
		// source options, then the signing options.
		List<String> args = new ArrayList<String>(List.of("package-app", "-target", target, new File(dir, out).getPath(),
				descriptor("").getPath()));
		Collections.addAll(args, sources);
		Collections.addAll(args, "-keystore", p12.getPath(), "-storepass", "secret");
		return run(args.toArray(new String[0]));
	}

	@Test
	void packageWritesTheDescriptorTheSourcesAndASignature() throws Exception
	{
		assertEquals("0 ", packageApp("air", "out.air", "-C", src.getPath(), "main.swf", "assets"));
		File out = new File(dir, "out.air");
		// The descriptor comes first and the signature last; assets/a.txt comes before main.swf,
		// although main.swf is named first on the command line.
		assertEquals(List.of(DESCRIPTOR, "assets/a.txt", "main.swf", AIROutputStream.SIGNATURE_PATH), entries(out));
		assertSigned(out, certificate(p12));
	}

	@Test
	void intermediateIsUnsignedAndIsSignedWhenPackagedFrom() throws Exception
	{
		File airi = new File(dir, "out.airi");
		assertEquals("0 ", run("prepare-app", "-target", "apk", airi.getPath(), descriptor("").getPath(), "-C", src.getPath(),
				"main.swf", "assets"));
		// The intermediate holds the same entries without a signature.
		assertEquals(List.of(DESCRIPTOR, "assets/a.txt", "main.swf"), entries(airi));
		File apk = new File(dir, "out.apk");
		assertEquals("0 ", run("package-from", "-target", "apk", apk.getPath(), "-airi", airi.getPath(), "-keystore", p12.getPath(),
				"-storepass", "secret"));
		// Packaging from it adds the signature as the last entry.
		assertEquals(List.of(DESCRIPTOR, "assets/a.txt", "main.swf", AIROutputStream.SIGNATURE_PATH), entries(apk));
		assertSigned(apk, certificate(p12));
		// from a signed package: its old signature is left out and a new one written
		File ipa = new File(dir, "out.ipa");
		assertEquals("0 ", run("package-from", "-target", "ipa", ipa.getPath(), "-air", apk.getPath(), "-keystore", p12.getPath(),
				"-storepass", "secret"));
		// The entry list matches the apk exactly, so there is one signature entry, and it
		// validates.
		assertEquals(entries(apk), entries(ipa));
		assertSigned(ipa, certificate(p12));
	}

	@Test
	void packagingWithoutAnOutputIsRefused()
	{
		// An AIRPackager with no output set refuses to create a package.
		assertThrows(IllegalStateException.class, () -> new AIRPackager().createPackage());
	}

	@Test
	void missingExtensionFolderIsRefused()
	{
		File missing = new File(dir, "none");
		// The message is the folder path exactly as passed.
		InvalidInputException e = assertThrows(InvalidInputException.class, () -> new AIRPackager().addExtensionDir(missing));
		assertEquals(missing.getPath(), e.getMessage());
	}

	@Test
	void missingRequiredExtensionIsRefused() throws Exception
	{
		new File(dir, "ext").mkdir();
		String result = run("package-app", "-target", "air", new File(dir, "out.air").getPath(),
				descriptor("<extensions><extensionID>org.example.Ext</extensionID></extensions>").getPath(), "-extdir",
				new File(dir, "ext").getPath(), "-C", src.getPath(), "main.swf", "-keystore", p12.getPath(), "-storepass", "secret");
		// The extension folder exists but is empty, so the required id is not found; the run gives
		// status 2 and an exception message holding the id.
		assertEquals("2 " + InvalidInputException.class.getName() + ": org.example.Ext", result.trim());
	}
}
