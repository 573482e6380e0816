/*
 * Builds a native-extension package from a SWC library, an extension descriptor and per-platform
 * files, or copies an unsigned intermediate package, then optionally signs it. Callers set the
 * SWC, the descriptor, the platform files and the output through setters, and then call
 * createPackage. createPackage unpacks the SWC into a temp directory and registers its contents as
 * sources. It validates them, writes the mimetype and descriptor, and then writes every source
 * entry. validate checks the descriptor's declared platforms against m_implementedPlatformNames,
 * which the addExtension methods fill, and its helper sets isIOSElevenAndAbove, which later checks
 * read. Literal strings come from decryptString, which the static initializer prepares.
 */
package com.adobe.air;

import com.adobe.air.apk.AndroidExtensionDescriptor;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.ipa.IosExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public final class ANEPackager extends ADTPackager {
	public static final String PATH_PLATFORM_OPTIONS;
	
	protected static final String PATH_CATALOG;
	
	protected static final String PATH_LIBRARY_SWF;
	
	
	/**
	 * Lower bound shared by the library swf check and each per-platform swf check; a version of 9
	 * is rejected and 10 passes.
	 */
	protected static final int MIN_SWF_VERSION = 10;
	
	/****** class fields ******/
	private boolean isIOSElevenAndAbove = false;
	
	/**
	 * The SWC library file
	 */
	private File m_swcFile;
	
	/**
	 * The extension descriptor file
	 */
	private File m_extensionDescriptorFile;
	
	/**
	 * The intermediate ANE file, if any
	 */
	private File m_unsignedAneFile;
	
	/**
	 * The names used for platform directories in the package.
	 */
	private HashSet<String> m_implementedPlatformNames = new HashSet<String>();
	
	
	/**
	 * Supported platforms (by this ANEPackager) 
	 */
	private LinkedList<String> m_supportedPlatforms = new LinkedList<String>( 
						Arrays.asList(decryptString( -31712, 11093), decryptString( -31713, 19390),
								decryptString( -31719, -18956), decryptString( -31642, 23629),
								decryptString( -31744, -17770), decryptString( -31714, 4974), decryptString( -31698, 31395),
								decryptString( -31681, -1585), decryptString( -31696, 12247), decryptString( -31691, -24384),
								decryptString( -31633, -24620), decryptString( -31708, -5987), decryptString( -31682, 1154),
								decryptString( -31739, -13263)));
	
	
	/**
	 * Holds 81 encoded slots filled once by the static initializer; decryptString maps an id to a
	 * slot and returns "" for a null slot.
	 */
	private static final String[] encodedStrings;
	/**
	 * Lazily filled parallel array of decoded, interned strings, so each slot is decoded at most
	 * once.
	 */
	private static final String[] stringCache;
	
	/**
	 * Key lookup for string decryption, indexed by the low byte of an encoded string's first character.
	 */
	private static final int[] DECRYPTION_KEYS = {
			65, 32, 69, 114, 16, 85, 70, 26, 166, 21,
			75, 170, 90, 168, 112, 237, 231, 106, 236, 184,
			123, 24, 132, 15, 124, 64, 77, 210, 41, 186,
			248, 159, 53, 208, 48, 233, 8, 160, 250, 121,
			226, 203, 59, 161, 199, 182, 178, 67, 179, 128,
			39, 57, 215, 103, 152, 2, 115, 245, 163, 28,
			31, 239, 222, 18, 240, 84, 46, 216, 176, 244,
			63, 147, 164, 137, 173, 45, 242, 54, 110, 12,
			188, 61, 126, 144, 102, 175, 196, 169, 83, 165,
			223, 97, 88, 158, 189, 104, 221, 92, 131, 197,
			9, 202, 56, 214, 51, 118, 224, 195, 156, 34,
			213, 44, 35, 209, 253, 185, 136, 252, 108, 174,
			4, 89, 38, 122, 50, 117, 125, 154, 135, 79,
			181, 29, 139, 127, 5, 20, 153, 183, 94, 6,
			23, 119, 42, 30, 62, 207, 235, 76, 145, 151,
			3, 219, 212, 74, 87, 47, 14, 40, 246, 58,
			232, 146, 113, 19, 52, 82, 247, 120, 192, 7,
			141, 13, 100, 150, 191, 228, 17, 198, 96, 71,
			98, 101, 241, 37, 187, 129, 149, 0, 25, 200,
			99, 11, 143, 116, 171, 43, 218, 60, 10, 80,
			111, 172, 27, 243, 134, 49, 55, 78, 109, 251,
			205, 249, 81, 204, 234, 211, 142, 230, 91, 206,
			193, 72, 133, 66, 73, 217, 86, 177, 157, 140,
			255, 1, 201, 68, 138, 33, 22, 36, 227, 130,
			105, 167, 190, 254, 93, 162, 220, 180, 148, 194,
			225, 229, 95, 238, 107, 155
	};
	
	
	/**
	 * Constructor.
	 */
	public ANEPackager() {
		// Installs an AIROutputStream before any other call, since every write in createPackage
		// and addSpecialFiles goes through getStream.
		super( decryptString( -31637, -1295) ); 
		setStream( new AIROutputStream() );
	}
	
	
	/**
	 * Reads getSources, so the unpacked SWC and the platform files must already be registered;
	 * createPackage calls addSourceFileOrDir before calling this. The first failed check throws
	 * InvalidInputException and stops the packaging.
	 */
	protected void validate( File libraryFile ) throws InvalidInputException, IOException {
		
		// Re-parses the descriptor file on every call, so it reflects the file as it is at
		// validation time.
		ExtensionDescriptor extensionDescriptor = new ExtensionDescriptor( m_extensionDescriptorFile, true );
		SortedMap<String, File> packageContents = getSources();
		
		
		// Check for required files
		if (!packageContents.containsKey( decryptString( -31741, -26041) ) || !packageContents.containsKey( decryptString( -31726, -12243))) {
			// Both required entries must be present, otherwise the error names the SWC path, which
			// relies on m_swcFile having been set.
			throw new InvalidInputException( decryptString( -31697, 19630) + m_swcFile.getCanonicalPath() );
		}
		
		// Check that library swf's version is at least the minimum supported
		int swfVersion = Utils.getSWFVersion( libraryFile );
		if( swfVersion < MIN_SWF_VERSION ) {
			throw new InvalidInputException( decryptString( -31710, -7491) );
		}
		
		// Check the library's swf version against the maximum version specified in extension descriptor. 
		int maxSWFVersion = extensionDescriptor.maxSWFVersion();
		// Together with the check above, this bounds the library swf to MIN_SWF_VERSION <= version
		// <= maxSWFVersion.
		if( swfVersion > maxSWFVersion )
		{
			throw new InvalidInputException(decryptString( -31728, -27310)  + maxSWFVersion + decryptString( -31686, 22564));
		}
		
		Map<String,ExtensionDescriptor.Platform> applicationDeployedPlatforms = extensionDescriptor.applicationDeployedPlatforms();
		// Descriptor namespaces older than version 24 must not deploy to this platform
		Set<String> keys = applicationDeployedPlatforms.keySet();
		String nameSpace = extensionDescriptor.getNamespaceURI();
		// The namespace URI must split into at least six tokens, or the next line throws
		// ArrayIndexOutOfBoundsException; a non-numeric sixth token throws NumberFormatException.
		String[] nameTokens = nameSpace.split(decryptString( -31685, 5055));
		// The sixth token is read as a float, so a token of "23.0" gives 23 and fails the check
		// below, while "24.0" passes.
		float version = Float.valueOf(nameTokens[5]);
		if ((version < 24) && keys.contains(decryptString( -31704, 25648)))
		{
				throw new InvalidInputException(decryptString( -31683, -30042));
		}
		
		
		// Check that all platforms that the extension descriptor declared to be deployed are implemented
		LinkedList<String> nonImplementedPlatforms
			= new LinkedList<String>( keys );
		// Computes declared minus implemented: declared {A, B} with implemented {A} leaves B. Only
		// the first leftover is reported.
		nonImplementedPlatforms.removeAll( m_implementedPlatformNames );
		if( nonImplementedPlatforms.size() > 0 )
		{
			throw new InvalidInputException(decryptString( -31688, -252)  + nonImplementedPlatforms.getFirst());
		}
		
		// Check that all the implemented platforms are declared to be deployed in the application
		LinkedList<String> unDeclaredPlatforms
			= new LinkedList<String>( m_implementedPlatformNames );
		// The reverse difference: a platform with packaged files that the descriptor does not
		// declare is rejected.
		unDeclaredPlatforms.removeAll( keys );
		if( unDeclaredPlatforms.size() > 0 )
		{
			throw new InvalidInputException(decryptString( -31692, -17003)  + unDeclaredPlatforms.getFirst());
		}
		
		for( ExtensionDescriptor.Platform platform : applicationDeployedPlatforms.values() )
		{
			String platformOptionsEntryName
				= decryptString( -31742, 16956)  + platform.name + decryptString( -31634, -23225);
			if( !packageContents.containsKey( platformOptionsEntryName ) )
			{
				throw new InvalidInputException(decryptString( -31703, -7835) + platform.name);
			}
			
			// Each platform swf gets the same bounds as the library swf, using the descriptor's
			// maxSWFVersion.
			int platformSWFVersion
				= Utils.getSWFVersion( packageContents.get( platformOptionsEntryName ) );
			if( platformSWFVersion < MIN_SWF_VERSION )
			{
				throw new InvalidInputException(
						decryptString( -31725, -17689) + platform.name + decryptString( -31687, 13931) + MIN_SWF_VERSION + decryptString( -31727, -9051));
			}else if( platformSWFVersion > maxSWFVersion )
			{
				throw new InvalidInputException( decryptString( -31690, -4676) + platform.name + decryptString( -31693, 5247) + maxSWFVersion + decryptString( -31684, -6707));
			}
			
			// Validate the platform's extension descriptor, if packaged
			final String platformDescriptorEntryName
				= decryptString( -31723, 20665)  + platform.name + "" + decryptString( -31707, -8986);
			// A platform descriptor is optional, but when present it is validated, and that call
			// can set isIOSElevenAndAbove before the native-library check below reads it.
			if( packageContents.containsKey( platformDescriptorEntryName ) )
			{
				validatePlatformExtensionDescriptor(
						packageContents.get( platformDescriptorEntryName ).getAbsoluteFile(),
						platform.name,
						extensionDescriptor );
			}
			
			// Check that the declared native library is packaged
			String libraryEntryName = decryptString( -31723, 20665)  + platform.name + "" + platform.nativeLibrary;			
			// Keeps the bare library name for error messages, while libraryEntryName holds the
			// full entry path inside the package.
			String libraryEntryNameToBeChecked = platform.nativeLibrary;
			
			if (platform.name.equals(decryptString( -31638, 3146)) && (null != platform.nativeLibrary)) {
				// The universal-binary requirement is skipped once any validated platform
				// descriptor has set the flag, because the flag is never reset to false.
				if (!isIOSElevenAndAbove && (null != getSources().get(libraryEntryName))) {					
					if (!IPAUtils.hasUniversalIOSBinary(getSources().get(libraryEntryName).getAbsolutePath())) {
						throw new InvalidInputException(
									decryptString( -31715, 20945)  + getSources().get(libraryEntryName).getName() 
									+ decryptString( -31702, 3292));
					}					
				}
			}
			
			if (decryptString( -31618, -29274).equalsIgnoreCase(platform.name) || decryptString( -31720, 18655).equalsIgnoreCase(platform.name)) {
				if (null != platform.nativeLibrary) {
					// The native library name for these two platforms must contain the separator;
					// if its last occurrence is at index 5, the first five characters become the
					// prefix appended to both names.
					int separatorIndex = platform.nativeLibrary.lastIndexOf(decryptString( -31743, 23875));
					if (separatorIndex == -1) {
						throw new InvalidInputException(decryptString( -31718, -29104) + libraryEntryNameToBeChecked + decryptString( -31646, -13008) + platform.name + decryptString( -31721, 8871));
					}
					String libraryPrefix = platform.nativeLibrary.substring(0, separatorIndex);
					libraryEntryName = libraryEntryName + "" + libraryPrefix;
					libraryEntryNameToBeChecked = libraryEntryNameToBeChecked + "" + libraryPrefix;
				}
			}
		
			// A platform without a nativeLibrary skips this check entirely.
			if ((null != platform.nativeLibrary) && !packageContents.containsKey(libraryEntryName)) {
				throw new InvalidInputException(decryptString( -31709, -28429) + libraryEntryNameToBeChecked + decryptString( -31717, 30958) + platform.name);
			}

		}
		
	}
	
	/**
	 * Picks a descriptor parser from the platform name, checks that its namespace matches the main
	 * descriptor, and confirms that every listed dependency is packaged under the platform's
	 * prefix.
	 */
	private void validatePlatformExtensionDescriptor( File platformOptionsFile, String platformName, ExtensionDescriptor extensionDescriptor )
			throws DescriptorValidationException, InvalidInputException, IOException
	{
		PlatformExtensionDescriptor platformExtensionDescriptor;
		
		if (!platformOptionsFile.exists())
		{
			throw new InvalidInputException(decryptString( -31701, 18301) + platformOptionsFile.getAbsolutePath());
		}
				
		if( platformName.equals(decryptString( -31638, 3146)) || platformName.equals(decryptString( -31730, 17106))
			|| platformName.equals( decryptString( -31704, 25648)) || platformName.equals( decryptString( -31706, 31921)) )
		{
			platformExtensionDescriptor = new IosExtensionDescriptor( platformOptionsFile );		
			
			String sdkVersion = ((IosExtensionDescriptor)platformExtensionDescriptor).sdkVersion();
			// An SDK version of "11" parses to 11 and sets the flag, and "10.3" gives 10.3 and
			// does not. A value with three or more parts leaves version at 0, so it never sets the
			// flag.
			String[] versionParts = null;
			float version = 0;
			if (sdkVersion != null)
				versionParts = sdkVersion.split(decryptString( -31732, -28607));
			if (versionParts != null)
			{
				switch (versionParts.length) {
					case 1:
						// A single part must be an integer, or Integer.parseInt throws
						// NumberFormatException.
						version = Integer.parseInt(versionParts[0]);
						break;
					case 2:
						version = Float.parseFloat(versionParts[0] + "." + versionParts[1]);
						break;
					default:
						break;
				}
				
				if (version >= 11 )
					isIOSElevenAndAbove = true;				
			}
		}else if( platformName.equals( decryptString( -31639, 8755)) || platformName.equals( decryptString( -31641, -19149))
			|| platformName.equals( decryptString( -31722, -17163)) || platformName.equals( decryptString( -31711, -1347)) )
		{
			platformExtensionDescriptor = new AndroidExtensionDescriptor( platformOptionsFile );

		}else
		{
			// Any platform outside the two groups of four names is rejected here, before any
			// parsing.
			throw new InvalidInputException(decryptString( -31636, -22060) + platformName );
		}
		
		// The namespace URIs must match exactly as strings; equivalent but differently spelled
		// URIs fail.
		if( !platformExtensionDescriptor.getNamespaceURI().equals(
				extensionDescriptor.getNamespaceURI() ) )
		{
			throw new InvalidInputException(
					decryptString( -31737, -29843) + platformOptionsFile.getName() + decryptString( -31724, 31271));
		}
		if( platformExtensionDescriptor instanceof IosExtensionDescriptor )
		{
			List<String> dependencies = ((IosExtensionDescriptor) platformExtensionDescriptor )
					.dependencies();
			// A null or empty dependency list skips the whole dependency check.
			if( dependencies != null && dependencies.size() > 0 )
			{
				SortedMap<String, File> packageContents = getSources();
				String prefix = decryptString( -31723, 20665)  + platformName + "";
				for( String dependency : dependencies )
				{
					String actualDependency = prefix + dependency;
					if (isFramework(dependency)) {					
						String frameworkName = new File(dependency).getName();
						// For a bundle dependency such as "a/B.ext", the checked entry is prefix +
						// "a/B.ext/B", the binary inside it. The bundle name must contain a '.',
						// or substring throws.
						actualDependency = prefix + dependency + '/' + frameworkName.substring(0, frameworkName.lastIndexOf('.'));
					}
					if( !packageContents.containsKey(  actualDependency ) )
					{
						throw new InvalidInputException(decryptString( -31705, -9366) + dependency
								+ decryptString( -31729, -29915)  + platformName);
					}					
					// Each dependency gets the same universal-binary requirement as the native
					// library, and it applies only while the flag is still false.
					if (platformName.equals(decryptString( -31638, 3146)) && (null != getSources().get(actualDependency))) {
						if (!isIOSElevenAndAbove) {							
							if (!IPAUtils.hasUniversalIOSBinary(getSources().get(actualDependency).getAbsolutePath())) {
								throw new InvalidInputException(decryptString( -31740, -13828) + getSources().get(actualDependency).getName() + decryptString( -31735, -26736));
							}
						}
					}

				}
			}
		}else if( platformExtensionDescriptor instanceof AndroidExtensionDescriptor )
		{
			SortedMap<String, File> packageContents = getSources();
			String prefix = decryptString( -31723, 20665)  + platformName + "";
			for( String dependency : ((AndroidExtensionDescriptor) platformExtensionDescriptor )
					.dependencies() )
			{
				String actualDependency = prefix + dependency;	
				// An Android-style dependency must match a package key exactly.
				if( !packageContents.containsKey( actualDependency ) )
				{
					throw new InvalidInputException(decryptString( -31640, 7400) + dependency
							+ decryptString( -31689, -24654)  + platformName );
				}
			}
			for( String resourceFolder : ((AndroidExtensionDescriptor) platformExtensionDescriptor )
					.resourceFolders() )
			{
				String actualResourceFolder = prefix + resourceFolder + "";
				boolean found = false;
				// A resource folder needs no entry of its own; any source key starting with prefix
				// + folder counts, found by a linear scan over all keys.
				for( String key : packageContents.keySet() )
				{
					if( key.startsWith( actualResourceFolder ) )
					{
						found = true;
						break;
					}
				}
				if( !found )
				{
					throw new InvalidInputException(decryptString( -31694, -4089) + resourceFolder
							+ decryptString( -31689, -24654)  + platformName );
				}
			}
		}
	}
	
	@Override
	public void createPackage() throws IOException, GeneralSecurityException
	{
		// An intermediate file bypasses SWC unpacking, validation and the special files, and its
		// entries are copied in through addANEFile.
		if( m_unsignedAneFile != null )
		{
			getStream().addANEFile( ANEFile.getZipFile( m_unsignedAneFile ), false );
		}else
		{
			String swcName = "";
			
			// The output must have been set with setOutput before packaging, because the temp
			// directory is created beside it.
			if( getOutput() == null )
			{
				throw new IllegalStateException(decryptString( -31736, -26489));
			}
			
			/* Unpack SWC file */
			File tempDir = Utils.createTempDirectory( getOutput().getAbsoluteFile().getParentFile() );
			// Registered for cleanup right away, so it is tracked even if extraction fails below.
			addFileForCleanup( tempDir );
			try
			{
				Utils.extractZipFile( m_swcFile, tempDir, "" );
			} catch (Exception e)
			{
				// The error message includes the SWC path only when a SWC was set.
				if( m_swcFile != null ) swcName = m_swcFile.getCanonicalPath();
				throw new InvalidInputException( decryptString( -31716, -25116) + swcName );
			}
			
			/* Construct the FileSource content for the library and resources */
			addSourceFileOrDir( tempDir, tempDir );
			// Validation runs after addSourceFileOrDir, since validate looks up entries in
			// getSources.
			if( m_validate )
			{
				validate( new File( tempDir, decryptString( -31635, 27459) ) );
			}
			
			/* Now, write out the actual ANE */
			addSpecialFiles();
			
			// Sources are written in the sorted key order of the map, after the mimetype and
			// descriptor.
			for( String path : getSources().keySet() )
			{
				File source = getSources().get( path );
				getStream().addFile( source, path, m_sign );
			}
		}
		
		// finish file and close streams
		if( m_sign )
		{
				// The signature is finalized only when signing. The stream is closed before
				// renameOutput, which runs last.
				getStream().finalizeSig();
		}
		getStream().close();
		renameOutput();
	}
	
	@Override
	public void createIntermediate() throws IOException
	{
		// Forces m_sign to false before delegating and does not restore it, so later calls on this
		// instance also skip signing.
		m_sign = false;
		try {
			createPackage();
		} catch (GeneralSecurityException e) {
			// Must not happen, since we are not signing
			throw new RuntimeException(decryptString( -31699, 4145) );
		}
	}
	
	@Override
	public void setOutput( File outputFileOrDirectory ) throws FileNotFoundException, IOException
	{
		super.setOutput( outputFileOrDirectory );
		// initTempFile runs after the base class has recorded the output, and createPackage's
		// renameOutput comes after it.
		initTempFile( decryptString( -31731, -6803) );
	}
	
	/**
	 * Called by createPackage after validation and before the source loop, so these entries come
	 * before all sources; both are signed only when m_sign is set.
	 */
	protected void addSpecialFiles() throws IOException {
		// Write out the mimetype file first
		getStream().addMimeTypeFile( decryptString( -31647, -7282) , m_sign );
		// Write out the extension descriptor
		getStream().addFile(	m_extensionDescriptorFile,
								decryptString( -31645, -4338) ,
								m_sign );
	}
	
	@Override
	public void setPrivateKey( PrivateKey key ) {
		super.setPrivateKey( key );
		// Setting a private key also sets a fixed timestamp URL, so a later setTimestampURL call
		// would override it.
		setTimestampURL( decryptString( -31643, -10979) );
	}
	
	@Override
	public void setCertificateChain(Certificate[] chain) throws CertificateException{
		// If validateSigningCertificate throws CertificateException, the chain never reaches the
		// base class.
		validateSigningCertificate(chain);
		super.setCertificateChain(chain);
	}
	
	/**
	 * Sets the SWC library file
	 */
	public void setSWC( File file )
	{
		m_swcFile = file;
	}
	
	@Override
	public void setIntermediateFile( File file )
	{
		// A non-null intermediate file makes createPackage copy that package instead of building
		// from the SWC.
		m_unsignedAneFile = file;
	}
	
	public void setExtensionDescriptor( File file )
	{
		m_extensionDescriptorFile = file;
	}
	
	
	public void setPlatformExtensionDescriptor( File file, String platformName )
	{
		// Registers the file at a fixed path under the platform, which also marks the platform as
		// implemented.
		addExtensionFileWithPath(file, platformName, decryptString( -31733, 4318) );
	}
	
	/**
	 * Maps a file or directory to an entry in the ANE, named after the platform,
	 * and records the platform as implemented.
	 *
	 * @param file File object representing the extension resource file or directory
	 * @param target File object representing target path in package
	 * @param platformName Platform containing the extension resources 
	 */
	public void addExtensionFileOrDir( File file,
			File target, String platformName )
	{		
		// The platform is recorded before the mapping, which validate then compares against the
		// declared platforms.
		m_implementedPlatformNames.add( platformName );
		addMetaFileOrDir( file, target, platformName );
	}
	
	/**
	 * Maps a file representing an extension resource to an entry in the ANE, named after the platform and path specified.
	 * 
	 * @param file File object representing the extension resource file or directory
	 * @param platformName Platform containing the extension resources
	 * @param path path inside of the intended target platform active directory in the package
	 */
	public void addExtensionFileWithPath( File file, String platformName, String path ) {
		String normalizedPath = Utils.performPlatformUnicodePathNormalization(path);
		// The normalized path must be non-empty and relative: "lib/x.so" for platform P becomes
		// entry "P/lib/x.so", while "/lib" and "" throw IllegalArgumentException.
		if (!normalizedPath.startsWith("/") && normalizedPath.length() != 0) {
			m_implementedPlatformNames.add( platformName );
			addMetaWithPath( file, platformName + "/" + normalizedPath);
		} else {
			throw new IllegalArgumentException( decryptString( -31695, 24668) + path + decryptString( -31648, -2367) + file.getPath());
		}
	}
	
	@Override
	protected AIROutputStream getStream() {
		return super.getStream();
	}
	
	public boolean isSupportedPlatform(String platformName) {
		// Exact, case-sensitive match, whereas validate compares two platform names ignoring case.
		return m_supportedPlatforms.contains(platformName);
	}
	
	public String supportedPlatforms() {
		// Returns the list's toString form, as in "[a, b]".
		return m_supportedPlatforms.toString();
	}
	
	private boolean isFramework(String path)
	{
		return path.endsWith(decryptString( -31644, 894) );
	}
	
	/**
	 * Decrypts and caches the string stored at the slot encoded in the first argument.
	 */
	private static String decryptString( int id, int seed )
	{
		// The id is XORed with a constant and masked to 16 bits; -31712 is 0xFFFF8420, which gives
		// slot 14, and -31744 gives slot 46.
		int index = ( id ^ 0xffff842e ) & 0xffff;
		if ( encodedStrings[ index ] == null ) return "";
		if ( stringCache[ index ] == null )
		{
			char[] chars = encodedStrings[ index ].toCharArray();
			// The first encoded character's low byte picks the base key from DECRYPTION_KEYS.
			int key = DECRYPTION_KEYS[ chars[ 0 ] & 0xff ];
			// The even key is the seed's low byte minus the base key, wrapped into 0..255. For
			// seed 11093 (0x2B55) and a key of 100, 85 - 100 wraps to 241.
			int evenKey = ( seed & 0xff ) - key;
			if ( evenKey < 0 )
			{
				evenKey += 256;
			}
			// The odd key comes from the seed's second byte; for the same seed and key, 43 - 100
			// wraps to 199.
			int oddKey = ( ( seed & 0xffff ) >>> 8 ) - key;
			if ( oddKey < 0 )
			{
				oddKey += 256;
			}
			// Even and odd positions use separate rolling keys. Each key is rotated right by 3
			// within 8 bits and XORed with the just-decoded character, so decoding must run left
			// to right.
			for ( int j = 0 ; j < chars.length ; ++j )
			{
				if ( j % 2 == 0 )
				{
					chars[ j ] ^= evenKey;
					evenKey = ( ( evenKey >>> 3 | evenKey << 5 ) ^ chars[ j ] ) & 0xff;
				}
				else
				{
					chars[ j ] ^= oddKey;
					oddKey = ( ( oddKey >>> 3 | oddKey << 5 ) ^ chars[ j ] ) & 0xff;
				}
			}
			// The decoded result is interned and cached, so repeated calls with the same id return
			// the same instance.
			stringCache[ index ] = new String( chars ).intern();
		}
		return stringCache[ index ];
	}

	static {
		// Sized to 81 to match stringCache, so every index decryptString computes must fall below
		// 81.
		final String[] strings = new String[ 81 ];
		final int[] mask = { 2, 119, 112, 44, 1, 6, 42 };
		int count = 0;
		// The encoded data is stored in two parts, each a sequence of length-prefixed chunks
		String data = "";
		// The first chunk's length is preset; after each chunk, the character that follows gives
		// the next chunk's length.
		int chunkLength = '\n';
		int key = 114;
		boolean lastPart = false;
		// The offset starts at -1 and is incremented at the top of the loop, which skips the
		// length character before each chunk.
		int offset = -1;
		while ( !data.isEmpty() )
		{
			offset++;
			final char[] chars = data.substring( offset, offset + chunkLength ).toCharArray();
			for ( int j = 0 ; j < chars.length ; ++j )
			{
				// Each character is XORed with the part key and with mask[j % 7], and the mask
				// cycle restarts with every chunk.
				chars[ j ] ^= key ^ mask[ j % 7 ];
			}
			strings[ count++ ] = new String( chars ).intern();
			offset += chunkLength;
			if ( offset < data.length() )
			{
				chunkLength = data.charAt( offset );
				continue;
			}
			// When the first part runs out, the loop switches to the second part with its own
			// first length and key; when that part ends, the loop stops.
			if ( lastPart )
			{
				break;
			}
			data = "";
			chunkLength = '6';
			key = 36;
			lastPart = true;
			offset = -1;
		}
		// These arrays must be assigned before the constants below, because decryptString reads
		// them.
		encodedStrings = strings;
		stringCache = new String[ 81 ];
		PATH_PLATFORM_OPTIONS = decryptString( -31700, -22771 );
		PATH_LIBRARY_SWF = decryptString( -31738, -4727 );
		PATH_CATALOG = decryptString( -31734, 23504 );
	}
}
