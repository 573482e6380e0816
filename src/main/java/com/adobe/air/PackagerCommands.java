/*
 * Turns a command line into calls on the packagers. run picks the command from the first argument,
 * and the constructor drops that word and keeps the rest in m_args. Every other method consumes
 * m_args from the front with next and expect, so the order in which the methods read arguments is
 * the order the user must give them. Each command sets its output and inputs, then either reads a
 * PKCS#12 signing identity last and creates a package, or creates an unsigned intermediate.
 * Argument errors travel as UsageException and become exit status 1.
 */
package com.adobe.air;

import com.adobe.air.apk.APKPackager;
import com.adobe.air.ipa.IPAOutputStream;
import com.adobe.air.ipa.IPAPackager;
import com.adobe.air.ipa.IPAUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The packaging commands of the program's start: each parses its arguments and calls the packagers.
 */
final class PackagerCommands
{
	/**
	 * Help text; its argument order matches the order in which the command methods consume m_args.
	 */
	static final String USAGE =
			"  package-ane <output> <extension.xml> -swc <library.swc> [<platform>]... -keystore <file.p12> -storepass <password>\n"
			+ "  prepare-ane <output> <extension.xml> -swc <library.swc> [<platform>]...   (unsigned intermediate)\n"
			+ "      <platform>: -platform <name> [-platformoptions <file>] [-C <dir>] [<file or dir>]... [-e <file> <path>]...\n"
			+ "  sign-ane <intermediate> <output> -keystore <file.p12> -storepass <password>\n"
			+ "  package-app -target <air|apk|ipa> <output> <app.xml> <sources> -keystore <file.p12> -storepass <password>\n"
			+ "  prepare-app -target <air|apk|ipa> <output> <app.xml> <sources>   (unsigned intermediate)\n"
			+ "      <sources>: [-extdir <dir>]... [-debug] [-progress] [-C <dir>] [<file or dir>]...\n"
			+ "      ipa: [-codesign <executable> <entitlements.plist> <Info.plist> <CodeResources>]\n"
			+ "  package-from -target <air|apk|ipa> <output> (-airi <intermediate> | -air <package>) -keystore <file.p12> -storepass <password>\n";

	/** Arguments the command cannot take. */
	private static final class UsageException extends RuntimeException
	{
		UsageException(String message)
		{
			super(message);
		}
	}

	/**
	 * Arguments still to read; each reading method removes what it uses from the front.
	 */
	private final LinkedList<String> m_args;

	private PackagerCommands(String[] args)
	{
		m_args = new LinkedList<String>(Arrays.asList(args));
		// Drops the command word, which run reads from args[0] instead.
		m_args.removeFirst();
	}

	/** Runs one packaging command; returns the exit status (1: bad arguments, 2: the packager failed). */
	static int run(String[] args)
	{
		try
		{
			PackagerCommands command = new PackagerCommands(args);
			switch (args[0])
			{
				case "package-ane":
					command.packageANE(true);
					break;
				case "prepare-ane":
					command.packageANE(false);
					break;
				case "package-app":
					command.packageApplication(true);
					break;
				case "prepare-app":
					command.packageApplication(false);
					break;
				case "package-from":
					command.packageFrom();
					break;
				// Any word not listed above, sign-ane among them, runs signANE.
				default:
					command.signANE();
					break;
			}
			return 0;
		} catch (UsageException e)
		{
			// Usage errors print only their message; any other failure prints the exception
			// itself, type included.
			System.err.println(e.getMessage());
			return 1;
		} catch (Exception e)
		{
			System.err.println(e);
			return 2;
		}
	}

	private String next(String what)
	{
		// A token starting with "-" is an option, not a value: for "-swc -platform ios" this fails
		// with "missing SWC file" instead of taking "-platform" as the file name.
		if (m_args.isEmpty() || m_args.getFirst().startsWith("-"))
		{
			throw new UsageException("missing " + what);
		}
		return m_args.removeFirst();
	}

	private void expect(String option)
	{
		// The token is removed even when it does not match, but the exception ends the command
		// anyway.
		if (m_args.isEmpty() || !m_args.removeFirst().equals(option))
		{
			throw new UsageException("expected " + option);
		}
	}

	void packageANE(boolean sign) throws IOException, GeneralSecurityException
	{
		ANEPackager packager = new ANEPackager();
		packager.setOutput(new File(next("output")));
		packager.setExtensionDescriptor(new File(next("extension descriptor")));
		expect("-swc");
		packager.setSWC(new File(next("SWC file")));
		// Each "-platform" starts a group that addPlatform consumes up to the next "-platform" or
		// "-keystore".
		while (!m_args.isEmpty() && m_args.getFirst().equals("-platform"))
		{
			m_args.removeFirst();
			addPlatform(packager, next("platform name"));
		}
		// For prepare-ane no signing options are read, and anything left in m_args stays unread.
		if (sign)
		{
			setSigningIdentity(packager);
			packager.createPackage();
		} else
		{
			packager.createIntermediate();
		}
	}

	private void addPlatform(ANEPackager packager, String name)
	{
		if (!packager.isSupportedPlatform(name))
		{
			throw new UsageException("unsupported platform " + name + "; supported: " + packager.supportedPlatforms());
		}
		// Files resolve against the current directory until a "-C" in this group changes the base;
		// each call starts again here, so a base does not carry over to the next platform.
		File base = new File(".");
		while (!m_args.isEmpty() && !m_args.getFirst().equals("-platform") && !m_args.getFirst().equals("-keystore"))
		{
			String arg = m_args.removeFirst();
			if (arg.equals("-platformoptions"))
			{
				packager.setPlatformExtensionDescriptor(new File(next("platform descriptor")), name);
			} else if (arg.equals("-C"))
			{
				base = new File(next("directory"));
			} else if (arg.equals("-e"))
			{
				File file = new File(next("file"));
				packager.addExtensionFileWithPath(file, name, next("path in package"));
			} else
			{
				// A plain argument names a file or folder relative to base; with "-C lib a.so",
				// lib/a.so is added.
				packager.addExtensionFileOrDir(new File(base, arg), base, name);
			}
		}
	}

	void signANE() throws IOException, GeneralSecurityException
	{
		ANEPackager packager = new ANEPackager();
		packager.setIntermediateFile(new File(next("intermediate")));
		packager.setOutput(new File(next("output")));
		setSigningIdentity(packager);
		packager.createPackage();
	}

	/** Creates the packager of the target the user names after "-target". */
	private ApplicationPackager applicationPackager()
	{
		expect("-target");
		String target = next("target");
		// The target name is handed to IPAUtils.setTargetPlatform before the switch checks it,
		// unknown names included.
		IPAUtils.setTargetPlatform(target);
		switch (target)
		{
			case "air":
				return new AIRPackager();
			case "apk":
				return new APKPackager();
			case "ipa":
				return new IPAPackager();
			default:
				throw new UsageException("unknown target " + target + "; targets: air, apk, ipa");
		}
	}

	void packageApplication(boolean sign) throws IOException, GeneralSecurityException
	{
		ApplicationPackager packager = applicationPackager();
		packager.setOutput(new File(next("output")));
		packager.setApplicationDescriptor(new File(next("application descriptor")));
		File base = new File(".");
		// Sources and options run up to "-keystore" or, for prepare-app, to the end of the
		// arguments.
		while (!m_args.isEmpty() && !m_args.getFirst().equals("-keystore"))
		{
			String arg = m_args.removeFirst();
			if (arg.equals("-extdir"))
			{
				packager.addExtensionDir(new File(next("extension folder")));
			} else if (arg.equals("-debug"))
			{
				packager.setDebug(true);
			} else if (arg.equals("-progress"))
			{
				packager.setListener((done, total) -> System.out.println("progress " + done + "/" + total));
			} else if (arg.equals("-codesign") && packager.getStream() instanceof IPAOutputStream)
			{
				((IPAOutputStream) packager.getStream()).setCodeSigning(new File(next("executable")),
						new File(next("entitlements plist")), new File(next("Info.plist")), new File(next("CodeResources")));
			} else if (arg.equals("-C"))
			{
				base = new File(next("directory"));
			} else
			{
				// The path inside the package is the argument as typed, while the file is read
				// from base: with "-C bin app.swf", bin/app.swf goes in as app.swf.
				packager.addSourceWithPath(new File(base, arg), arg);
			}
		}
		if (sign)
		{
			setSigningIdentity(packager);
			packager.createPackage();
		} else
		{
			packager.createIntermediate();
		}
	}

	void packageFrom() throws IOException, GeneralSecurityException
	{
		ApplicationPackager packager = applicationPackager();
		packager.setOutput(new File(next("output")));
		// A missing option becomes the empty string, so it reaches the usage error below instead
		// of failing on an empty list.
		String option = m_args.isEmpty() ? "" : m_args.removeFirst();
		if (option.equals("-airi"))
		{
			packager.setIntermediateFile(new File(next("intermediate")));
		} else if (option.equals("-air"))
		{
			packager.setAIRFile(new File(next("package")));
		} else
		{
			throw new UsageException("expected -airi or -air");
		}
		setSigningIdentity(packager);
		packager.createPackage();
	}

	/** Loads the signer's key and certificate chain from a PKCS#12 key store (its first key entry). */
	private void setSigningIdentity(ADTPackager packager) throws IOException, GeneralSecurityException
	{
		expect("-keystore");
		File file = new File(next("key store"));
		expect("-storepass");
		char[] password = next("password").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file))
		{
			store.load(in, password);
		}
		// The first alias holding a key wins, and the store password is also used as that key's
		// password.
		for (String alias : Collections.list(store.aliases()))
		{
			if (store.isKeyEntry(alias))
			{
				packager.setPrivateKey((PrivateKey) store.getKey(alias, password));
				packager.setCertificateChain(store.getCertificateChain(alias));
				return;
			}
		}
		// Reached when the store is empty or every alias is a certificate entry.
		throw new GeneralSecurityException(file + " holds no private key");
	}
}
