/*
 * Drives extension packaging both through the command-line start ADT.run and through ANEPackager
 * directly, using inputs built in a per-test temporary folder. Static helpers write files, zip
 * name/content pairs, make an EC key store with the JDK's keytool, capture stderr around a run and
 * check a package's XML signature. ApplicationPackagerTest reuses these helpers. The keystore and
 * certificate helpers use the same store password and alias, so a certificate read back belongs to
 * the key the packager signed with. Failures are checked by exit status, exception class and
 * message.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ANEPackagerTest
{
	@TempDir
	File dir;

	/** A SWF header of the version, then the file length. */
	static byte[] swf(int version)
	{
		// The last four bytes are the length in little-endian order, 8, which is the length of
		// this array itself.
		return new byte[] {'F', 'W', 'S', (byte) version, 8, 0, 0, 0};
	}

	static File write(File file, byte[] data) throws IOException
	{
		// Parent folders are made first, so nested names such as assets/a.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	static File write(File file, String text) throws IOException
	{
		return write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Zips name/content pairs into the file. */
	static File zip(File file, Object... entries) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Entries alternate name and content, so i steps by two; content is either a String,
			// stored as UTF-8, or a byte array, and an odd count fails at the last name, which has
			// no content.
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/** A PKCS#12 key store made with the JDK's keytool; the extra arguments go to -genkeypair. */
	static File keystore(File file, String... extra) throws Exception
	{
		// keytool is taken from the running JDK's java.home; the fixed options come first and the
		// caller's extras are appended, so options such as -startdate and -validity reach
		// -genkeypair.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "me", "-keyalg", "EC",
				"-dname", "CN=me"));
		Collections.addAll(command, extra);
		// Standard error is merged into standard output, but only the exit status is checked:
		// anything other than 0 fails the test.
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
		return file;
	}

	/** Runs the program's start; returns its exit status and what it printed on stderr. */
	static String run(String... args)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// stderr is swapped for a buffer for the length of the call and restored in finally, even
		// if run throws; the result is the status, a space and the captured text, so a quiet
		// success reads "0 ".
		System.setErr(new PrintStream(text, true));
		try
		{
			return ADT.run(args) + " " + text;
		} finally
		{
			System.setErr(err);
		}
	}

	static String descriptor()
	{
		// A minimal descriptor with an id and a single platform named default, shared by the
		// packaging and signing tests.
		return "<extension xmlns='http://ns.example.org/extension/33.0'><id>org.example.Ext</id>"
				+ "<platforms><platform name='default'><applicationDeployment/></platform></platforms></extension>";
	}

	/** Checks the package's signature with the signer's certificate over the package's entries. */
	static void assertSigned(File pkg, Certificate signer) throws Exception
	{
		try (ZipFile zip = new ZipFile(pkg))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS to find the Signature
			// element.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(AIROutputStream.SIGNATURE_PATH)));
			DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(signer.getPublicKey()),
					doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
			// Each reference URI in the signature is looked up as an entry name in the same zip,
			// so validation digests the package's own entries; the dereferencer cannot throw
			// IOException, so read failures are rethrown unchecked.
			context.setURIDereferencer((uri, ctx) -> {
				try
				{
					return new OctetStreamData(zip.getInputStream(zip.getEntry(uri.getURI())));
				} catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			});
			// validate returns false if the signature value does not match the signer's public key
			// or if any referenced entry's digest differs.
			assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		}
	}

	static Certificate certificate(File p12) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12))
		{
			store.load(in, "secret".toCharArray());
		}
		// The alias and password match those used by keystore.
		return store.getCertificate("me");
	}

	@Test
	void packageAndPrepareStopAtTheHiddenNamesOfTheRequiredLibraryFiles() throws Exception
	{
		File swc = zip(new File(dir, "lib.swc"), "catalog.xml", "<swc/>", "library.swf", swf(30));
		File xml = write(new File(dir, "extension.xml"), descriptor());
		File p12 = keystore(new File(dir, "id.p12"));
		String out = new File(dir, "out.ane").getPath();
		// Status 2 comes with the exception class and the SWC's canonical path on stderr; trim
		// drops the trailing line break.
		String expected = "2 " + InvalidInputException.class.getName() + ": " + swc.getCanonicalPath();
		assertEquals(expected, run("package-ane", out, xml.getPath(), "-swc", swc.getPath(), "-keystore", p12.getPath(),
				"-storepass", "secret").trim());
		// prepare-ane stops the same way without any signing options, and neither command leaves
		// out.ane behind.
		assertEquals(expected, run("prepare-ane", out, xml.getPath(), "-swc", swc.getPath()).trim());
		assertFalse(new File(out).exists());
		// the supported platform names are hidden strings too, so the start refuses every named platform
		String refused = run("package-ane", out, xml.getPath(), "-swc", swc.getPath(), "-platform", "default", "x.so");
		// A refused platform gives status 1 rather than the 2 of a failed package.
		assertTrue(refused.startsWith("1 unsupported platform default; supported: [, , "), refused);
	}

	@Test
	void signIntermediateWritesASignedCopy() throws Exception
	{
		// The intermediate already holds a signature entry with placeholder content.
		File intermediate = zip(new File(dir, "x.anei"), "mimetype", "m", ANEFile.DESCRIPTOR_PATH, descriptor(),
				"library.swf", swf(30), AIROutputStream.SIGNATURE_PATH, "<old/>");
		File p12 = keystore(new File(dir, "id.p12"));
		File out = new File(dir, "x.ane");
		assertEquals("0 ", run("sign-ane", intermediate.getPath(), out.getPath(), "-keystore", p12.getPath(), "-storepass", "secret"));
		try (ZipFile zip = new ZipFile(out))
		{
			List<String> names = new ArrayList<String>();
			Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
			// The copy keeps the entry order with a single signature entry, still last; it
			// validates against the key store's certificate, so the placeholder did not survive.
			assertEquals(List.of("mimetype", ANEFile.DESCRIPTOR_PATH, "library.swf", AIROutputStream.SIGNATURE_PATH), names);
		}
		assertSigned(out, certificate(p12));
		// No x.ane.tmp is left beside the output after a successful run.
		assertFalse(new File(dir, "x.ane.tmp").exists());
	}

	private ANEPackager packager(File swc, File descriptor) throws IOException
	{
		// Output, SWC and descriptor are set before createPackage; the descriptor may name a file
		// that does not exist.
		ANEPackager packager = new ANEPackager();
		packager.setOutput(new File(dir, "out.ane"));
		packager.setSWC(swc);
		packager.setExtensionDescriptor(descriptor);
		return packager;
	}

	@Test
	void swcThatIsNotAZipIsRefusedBeforeTheDescriptorIsRead() throws Exception
	{
		File swc = write(new File(dir, "lib.swc"), "not a zip");
		// none.xml does not exist, yet the error names the SWC, so the SWC is checked first; the
		// exact class thrown is InvalidInputException, an IOException.
		IOException e = assertThrows(IOException.class, () -> packager(swc, new File(dir, "none.xml")).createPackage());
		assertEquals(InvalidInputException.class, e.getClass());
		assertEquals(swc.getCanonicalPath(), e.getMessage());
	}

	@Test
	void missingDescriptorFileIsRefused() throws Exception
	{
		File swc = zip(new File(dir, "lib.swc"), "library.swf", swf(30));
		File missing = new File(dir, "none.xml");
		DescriptorValidationException e = assertThrows(DescriptorValidationException.class,
				() -> packager(swc, missing).createPackage());
		// The message begins with the descriptor path exactly as it was passed.
		assertTrue(e.getMessage().startsWith(missing.getPath()), e.getMessage());
	}

	@Test
	void keystoreWithTheWrongPasswordIsRefused() throws Exception
	{
		File p12 = keystore(new File(dir, "id.p12"));
		File intermediate = zip(new File(dir, "x.anei"), "mimetype", "m");
		String result = run("sign-ane", intermediate.getPath(), new File(dir, "x.ane").getPath(), "-keystore", p12.getPath(),
				"-storepass", "wrong");
		// A wrong store password ends with status 2 and an IOException whose message mentions the
		// password.
		assertTrue(result.startsWith("2 java.io.IOException") && result.contains("password"), result);
	}

	@Test
	void expiredCertificateIsRefused() throws Exception
	{
		// The certificate starts three days ago and is valid for one day, so it expired two days
		// before the test runs.
		Certificate expired = certificate(keystore(new File(dir, "old.p12"), "-startdate", "-3d", "-validity", "1"));
		assertThrows(CertificateExpiredException.class, () -> new ANEPackager().setCertificateChain(new Certificate[] {expired}));
		// A fresh certificate is accepted without an exception.
		new ANEPackager().setCertificateChain(new Certificate[] {certificate(keystore(new File(dir, "new.p12")))});
	}
}
