/*
 * Builds a platform package from an application descriptor plus loose source files, or copies the
 * contents of an existing AIR or AIRI archive. createPackage drives the work: it validates the
 * descriptor, resolves the required native extensions, checks their signatures with an external
 * tool, and writes the descriptor, extension entries and sources into the output stream from
 * getStream(). For four target platforms it also groups sources by framework folder and finalizes
 * one framework signature per folder. It then finalizes the package signature, closes and renames
 * the output, and may show a dialog. Every literal message, path and platform name is looked up
 * through decode from a static string table.
 */
package com.adobe.air;

import com.adobe.air.apk.APKOutputStream;
import com.adobe.air.ipa.IPAOutputStream;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.Utils.OutputEater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class handles the packaging and signing of the application, It takes as an input
 * an intermediate package, a descriptor file, etc, and creates a package for the
 * target platform.
 * 
 */
public abstract class ApplicationPackager extends ADTPackager
{
	protected static final boolean ALLOW_APP_BUNDLED_EXTENSIONS = true;
	protected static final boolean ALLOW_DEVICE_BUNDLED_EXTENSIONS = true;
	/**
	 * Set by validateApplicationDescriptor, or read back from the stream after an AIR or AIRI
	 * copy. processExtensions reads it without a null check, so the source path must have built it
	 * first.
	 */
	protected ApplicationDescriptor m_applicationDescriptor = null;
	protected File m_applicationDescriptorFile;
	/**
	 * The AIRI and AIR inputs are alternatives to loose sources; their setters refuse once any
	 * source has been added.
	 */
	protected File m_airiFile;
	protected File m_airFile;
	protected boolean m_debug = false;
	protected Listener m_listener;
	/**
	 * Becomes true when a source path equals one particular table entry; at the end it decides
	 * whether a message is printed for IPA streams with a given config type.
	 */
	protected boolean m_assetsCar = false;

        /**
         * These two flags start from the constructor and can be changed later by setters. Both are
         * passed to every ANEFile.supportsPlatform call, and if both are false, any required
         * extension is an error.
         */
        private boolean m_allowAppBundledExtensions;
        private boolean m_allowDeviceBundledExtensions;
        
	/**
	 * Replaced in the constructor; this initial value is seen only by code that runs before the
	 * constructor body.
	 */
	protected String m_targetPlatform = decode(5834, -17914);
	/**
	 * State carried across iterations of the source loop in createPackage: the framework binary
	 * held back for signing, and the framework folder whose files are currently being read.
	 */
	protected String m_frameworkBinaryPath = null;
	protected File m_frameworkBinaryFile = null;
	protected boolean m_isFrameworkDirectory = false;
	protected String m_currentFrameworkDirectory = null;
	protected File m_runtimeDir = null;

	// external extensions support
	private List<File>     m_availableExtensions = new LinkedList<File>();
	private List<ANEFile> m_extensions = new LinkedList<ANEFile>();

        /**
         * Filled for each plist found in a framework folder, then handed to the stream; it is
         * reset to null before each plist is read.
         */
        private String frameworkId = null;

	/**
	 * encodedStrings holds the raw table entries; decodedStrings caches each entry the first time
	 * decode turns it into text.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	static {
		// The table has 80 slots, indexed 0 to 79 by decode.
		String[] strings = new String[80];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = 4;
		int position = -1;
		int key = 74;
		boolean secondBlob = false;
		// Walks the blob chunk by chunk. Each chunk is transformed and stored in the next slot,
		// and the character that follows a chunk gives the length of the next one.
		while (blobLength > 0) {
			position++;
			char[] chars = blob.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0: mask = 74; break;
					case 1: mask = 45; break;
					case 2: mask = 27; break;
					case 3: mask = 123; break;
					case 4: mask = 109; break;
					case 5: mask = 42; break;
					default: mask = 62; break;
				}
				// Each character is XORed with the blob key combined with one of seven masks,
				// chosen by its position in the chunk modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < blobLength) {
				// The length of the next chunk is read from the separator character itself;
				// position is advanced past that character by the increment at the top of the
				// loop.
				chunkLength = blob.charAt(position);
				continue;
			}
			// A second blob is processed with its own starting chunk length of 3 and key 33. The
			// loop ends after the second blob, so there are never more than two passes.
			if (secondBlob) {
				break;
			}
			blob = "";
			blobLength = blob.length();
			chunkLength = 3;
			position = -1;
			key = 33;
			secondBlob = true;
		}
		encodedStrings = strings;
		// The decode cache is left empty here and filled lazily.
		decodedStrings = new String[80];
	}

	/**
	 * Creates an ApplicationPackager to create a package for the target platform
	 * 
	 * @param defaultPrefix passed on to ADTPackager
	 * @param targetPlatform target platform for the package
	 * @param allowAppBundledExtensions True if ADT can bundle ANEs in the Application
	 * @param allowDeviceBundledExtensions True if ADT can bundle ANEs in the Device
	 */
	protected ApplicationPackager(String defaultPrefix, String targetPlatform, boolean allowAppBundledExtensions, boolean allowDeviceBundledExtensions)
	{
		// The super call must come first; the constructor then stores the extension flags and the
		// platform that processExtensions and addExtensions use.
		super(defaultPrefix);
                
                m_allowAppBundledExtensions=allowAppBundledExtensions;
                m_allowDeviceBundledExtensions=allowDeviceBundledExtensions;
                m_targetPlatform = targetPlatform;

		// When IPAUtils reports one particular platform, that report takes precedence over the
		// targetPlatform argument.
		if(IPAUtils.getTargetPlatform().equals(decode(5760, -31207))) {
		 m_targetPlatform= decode(5799, 17532);
		}
	}

	/**
	 * Create the AIR package or target platform's bundle
	 */
        @Override
	public void createPackage() throws GeneralSecurityException, InvalidInputException, IOException
	{
		// The dialog state is reset up front because later steps write
		// PackagingDialog.applicationId.
		PackagingDialog.init();

		reportProgress(0);

		// An output target is required before any work starts.
		if (getOutput() == null) {
			throw new IllegalStateException(decode(5801, 17697));
		}

		// At least one input form must be present: an AIR file, an AIRI file, or a descriptor file
		// together with at least one source.
		if (m_airFile == null && m_airiFile == null && (m_applicationDescriptorFile == null || getSources().isEmpty())) {
			throw new IllegalStateException(decode(5805, 1714));
		}

		// Gives the stream a back-reference to this packager before anything is written to it.
		getStream().setPackager(this);

		// The order of the steps below matters. The descriptor must exist before processExtensions
		// reads its required extensions. Signatures are checked before addExtensions, so no entry
		// from an unverified extension reaches the stream.
		if (!getSources().isEmpty())
                {
			validateApplicationDescriptor();
                        if(getApplicationDescriptor() != null) {
                            PackagingDialog.applicationId = getApplicationDescriptor().id();
                        }

			processExtensions();	
			addSpecialFiles();
			validateExtensionSignatures();
			addExtensions();
			getStream().setApplicationXmlFile(m_applicationDescriptorFile);

                        // These four platforms take the framework-aware path. The comparisons are
                        // by reference against interned results from decode.
                        if(m_targetPlatform == decode(5773, -12692) || m_targetPlatform == decode(5779, 3611) || 
				m_targetPlatform == decode(5821, 14884) || m_targetPlatform == decode(5827, -28877)) {

				// Grouping depends on the order of the keys: all files of one framework folder
				// must come one after another, because the first path outside the current folder
				// finalizes that folder's signature.
				for(String endPath:getSources().keySet()){
					String[] pathParts = endPath.split("");
					int partCount = pathParts.length;

					File file = getSources().get(endPath);

					// m_assetsCar only moves from false to true; nothing in this method resets it.
					if(endPath.equals(decode(5837, 14249))) {
						m_assetsCar = true;
					}

					if(endPath.contains(decode(5795, -4431)) && !endPath.equals(decode(5795, -4431))) {
                                                // getStream() is cast to IPAOutputStream without a
                                                // type check, so any stream reaching this branch
                                                // must be one.
                                                if(((IPAOutputStream)getStream()).getConfigType().equals(decode(5785, 19268))) {
                                                        System.out.println(decode(5786, -7271));
                                                }
					}

					// A path containing both markers is handled as a standalone framework binary.
					// Any binary still pending is finalized first, then this one is finalized at
					// once, and the file is not added as an ordinary entry.
					if(endPath.contains(decode(5778, -20431)) && endPath.contains(decode(5767, 8194))) {
						if(m_frameworkBinaryFile!=null) {
							getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
							m_currentFrameworkDirectory = null;
							m_isFrameworkDirectory = false;
						}
						m_frameworkBinaryFile = file;
						m_frameworkBinaryPath = endPath;

						getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
						m_frameworkBinaryFile = null;
						m_frameworkBinaryPath = null;
						continue;
					}

					// Leaving the current framework folder finalizes it before the new path is
					// classified.
					if(m_currentFrameworkDirectory!=null)
					{
						if(!endPath.contains(m_currentFrameworkDirectory))
						{
							getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
							m_isFrameworkDirectory = false;
							m_currentFrameworkDirectory = null;
						}
					}

					// On entering a framework folder, the first path element containing the folder
					// marker becomes m_currentFrameworkDirectory. Every later path is tested for
					// membership by substring match against it.
					if (endPath.contains(decode(5832, -229)) && !m_isFrameworkDirectory) {
					m_isFrameworkDirectory = true;
					String[] folderPathElements = endPath.split("");
						for (String folderElement : folderPathElements) {
							if(folderElement.contains(decode(5762, 13444))){
								m_currentFrameworkDirectory = folderElement;
								break;
							}
						}
					}
	
					// The same membership test is repeated after a folder may have been chosen; at
					// this point a mismatch also skips the file instead of adding it.
					if(m_currentFrameworkDirectory!=null)
					{
						if(!endPath.contains(m_currentFrameworkDirectory))
						{
							getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
							m_isFrameworkDirectory = false;
							m_currentFrameworkDirectory = null;
							continue;
						}
					}

					// Inside a framework folder, the file whose parent element carries the folder
					// marker and contains the file's own name is kept as the binary. It is held
					// back, not added, so that finalizeFrameworkSig receives it when the folder
					// closes.
					if(m_isFrameworkDirectory) {
						if(partCount < 2) {
							throw new InvalidInputException(decode(5836, 5283));
						}
						// the binary of the framework is named after its folder
						if(pathParts[partCount - 2].contains(decode(5762, 13444)) && pathParts[partCount - 2].contains(pathParts[partCount - 1])) {
							m_frameworkBinaryFile = file;
							m_frameworkBinaryPath = endPath;
							continue;
						}
					}

					// Some entries inside the current framework folder are skipped here and never
					// added as ordinary files.
					if(m_currentFrameworkDirectory!=null && (endPath.contains(decode(5781, -12084)) || endPath.contains(decode(5812, 4053)) || endPath.contains(decode(5787, -13851)))) {
						if(endPath.contains(m_currentFrameworkDirectory) && m_isFrameworkDirectory) {
							continue;
						}
					}

					// Plist handling: the first 8 bytes are read as a signature, then the read
					// position is rewound and the whole file is read. PListParser runs only when
					// the signature has the expected prefix. Any failure in opening, reading or
					// parsing is turned into an InvalidInputException.
					if(endPath.contains(decode(5813, -15236)) && m_isFrameworkDirectory) {
						frameworkId = null;
						RandomAccessFile ras = null;
						try {
							ras = new RandomAccessFile(file, "");//read the plist
							byte[] magicBytes = new byte[8];
							ras.read(magicBytes);
							ras.seek(0);
							// The file length is cast to int, so the whole plist must fit in one
							// array.
							byte[] plistContents = new byte[(int)ras.length()];
							ras.readFully(plistContents);
							String plistVersion = new String(magicBytes);

							try {
								ras.close();
								if(plistVersion.startsWith(decode(5802, 16087))) {
									PListParser.parse(plistContents);
									frameworkId = PListParser.identifier;

								}
							} catch(Exception ex) {
								throw ex;
							}
						} catch(Exception ex) {
							throw new InvalidInputException(decode(5775, -31890));
						}

						// If parsing produced no identifier, the file is scanned as text. The line
						// after the first line containing the marker yields the identifier through
						// two splits, and the scan stops there.
						if(frameworkId == null) {
							int foundId=0;
							BufferedReader bufReader = new BufferedReader(new FileReader(file));
								    String line = "";
						    try {
						    	while((line=bufReader.readLine())!=null){
							    		if(foundId!=0){
									frameworkId = line.split("")[1].split("")[0];
									break;
			    					}

			    					if(line.contains(decode(5789, 927))){
			    						foundId = 1;
									continue;
			    					}
						    	}
						    } finally {
						bufReader.close();
						    }
						}

						// The identifier may still be null here; it is passed to the stream as it
						// is.
						getStream().setFrameworkIdentifier(frameworkId);
						
					}

						String path = endPath;

						// validateAssetFile returns true in this class; subclasses can refuse an
						// asset. Two specific paths are renamed before the file is written.
						if(validateAssetFile(getApplicationDescriptor(), path)) {
						if(path.equals(decode(5835, 27804)))
							path = decode(5830, -9023);
						if(path.equals(decode(5783, 5965)))
							path = decode(5784, 17835);

						getStream().addFile(file, path, m_sign);
					}
				}
			} else {
				// For other platforms, every accepted source is written under its own path, with
				// no framework grouping.
				for(Map.Entry<String, File> entry : getSources().entrySet()){

					String filePath = entry.getKey();
					File intermediateFile = entry.getValue();

					if(validateAssetFile(getApplicationDescriptor(), filePath)) {
					getStream().addFile(intermediateFile, filePath, m_sign);
					}
				}
			}

			// If the loop ended inside a framework folder, that folder's signature is finalized
			// here; otherwise its binary would never be handed over.
			if(m_currentFrameworkDirectory!=null)
			{
				getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile, m_currentFrameworkDirectory);
				m_isFrameworkDirectory = false;
				m_currentFrameworkDirectory = null;
			}
 		} else if (m_airiFile != null) {
			ZipFile zip = new ZipFile(m_airiFile);
			try {
			String sourcePlatform = decode(5816, 12001);
			getStream().addMimeTypeFile(getMimetype(), true);
			getStream().addAIRFile(zip, sourcePlatform, m_targetPlatform, null);
			m_applicationDescriptor = getStream().getApplicationDescriptor();
                        if(getApplicationDescriptor() != null) {
                            PackagingDialog.applicationId = getApplicationDescriptor().id();
                        }
			} finally {
			zip.close();
			}
		} else if (m_airFile != null) {
			ZipFile zip = new ZipFile(m_airFile);
			try {
			String sourcePlatform = decode(5790, -28967);
			getStream().addMimeTypeFile(getMimetype(), true);
			getStream().addAIRFile(zip, sourcePlatform, m_targetPlatform, null);
			m_applicationDescriptor = getStream().getApplicationDescriptor();
                        if(getApplicationDescriptor() != null) {
                            PackagingDialog.applicationId = getApplicationDescriptor().id();
                        }
			} finally {
			zip.close();
			}
		} else {
			throw new IllegalStateException(decode(5833, -6782));
		}

		// The check runs only for IPA streams with a particular config type when no source matched
		// the entry that sets m_assetsCar.
		if(getStream() instanceof IPAOutputStream && ((IPAOutputStream)getStream()).getConfigType().equals(decode(5796, 19928)) && !m_assetsCar) {
		System.out.println(decode(5792, -6974));
		}

		// The package signature must be finalized before close, and the output is renamed only
		// after the stream is closed.
		if(m_sign) {
			getStream().finalizeSig();
		}
		getStream().close();
	
		renameOutput();

		reportProgress(100);

		String appId =  "";
		String msg =  "";
		boolean showDialog = false;

		// For APK streams the dialog message is the output directory joined to the output file
		// name. For AIR streams it is one of two table messages, chosen by whether the package was
		// signed.
		if(getStream() instanceof APKOutputStream) {
            ApplicationDescriptor descriptor = getStream().getApplicationDescriptor();
	    if(descriptor != null)
		appId = descriptor.id();
	    String fileName = ((APKOutputStream)getStream()).getOutputDir();	
	    fileName += "" + ((APKOutputStream)getStream()).getOutputFileName();	

	    msg += fileName;

	    showDialog=true;
        } else if(getStream() instanceof AIROutputStream) {
       	    ApplicationDescriptor descriptor = getStream().getApplicationDescriptor();
	    if(descriptor != null)
		appId = descriptor.id();
            if(m_sign)
	    {
		msg =  decode(5793, -32114);
	    } 
	    else msg =  decode(5771, 26534);
       	    showDialog=true;
	} 

	// Any other stream type leaves showDialog false, so no dialog appears.
	if(showDialog && !PackagingDialog.isSuppressed()) {
	// Trigger the dialog
		PackagingDialog dialog = new PackagingDialog();
		dialog.show(appId, msg);
	}
	}


	/**
	 * Informs the listener of the current progress if/when available
	 * 
	 * @param percentDone
	 */
	private void reportProgress(int percentDone)
	{
		// Progress is reported against a fixed total of 100; with no listener set, the call does
		// nothing.
		if (m_listener != null) {
			m_listener.progress(percentDone, 100);
		}
	}


	/**
	 * @throws DescriptorValidationException 
	 * 
	 */
	protected void validateApplicationDescriptor() throws DescriptorValidationException
	{
		boolean isPlistBased;

		// The descriptor is parsed as plist-based when IPAUtils reports either of two platforms.
		if(IPAUtils.getTargetPlatform().equals(decode(5794, -15751)) || IPAUtils.getTargetPlatform().equals(decode(5782, 32473))) 
			isPlistBased = true;
		else
			isPlistBased = false;

		// A descriptor file, when set, always replaces any descriptor already held. Without a
		// file, an existing descriptor is only re-validated.
		if (m_applicationDescriptorFile != null)
		{
			m_applicationDescriptor = new ApplicationDescriptor(m_applicationDescriptorFile, m_validate, isPlistBased);
		}

		if (m_applicationDescriptor != null)
		{
			// Validation uses subclass-specific parameters and can inspect the source map.
			getApplicationDescriptor().validate(getValidationParams(m_applicationDescriptor), getSources());
		}
	}

	protected abstract ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor);

	/**
	 * Processes extension argument data and performs initial validation checks.
	 * Scanned ANEFiles matching those required in the app xml are added to the internal extension list.
	 * 
	 * @throws IOException
	 * @throws DescriptorValidationException
	 * @throws InvalidInputException
	 */
	protected void processExtensions() throws IOException, DescriptorValidationException, InvalidInputException {
		// Candidates from the environment path are appended to m_availableExtensions before
		// matching. For each required ID, the first candidate with that ID that passes the
		// platform test is accepted and the search for that ID stops. A candidate with the right
		// ID but unsupported platforms is passed over; if nothing is accepted, the ID is reported
		// as not found.
		processAirExtensionPath();

		Set<String> extIDs = m_applicationDescriptor.getRequiredExtensions();

		// early-out if xml does not use any extensions
		if( extIDs==null || extIDs.size() == 0 ) {
			return;
		}

		if (!m_allowAppBundledExtensions && !m_allowDeviceBundledExtensions)
		{
			throw new InvalidInputException(decode(5797, 14498));
		}

		// Fetch required SWF version for assessing against ANE version
		int xmlSwfVersion = m_applicationDescriptor.getApplicationRootSWFVersion(this.getSources());
		// These two versions are computed once and checked against every accepted extension.
		int apiVersion = ApplicationDescriptor.GetAPIVersionForNSURI(m_applicationDescriptor.getNamespaceURI());

		for( String extId : extIDs ) {
			boolean extensionFound = false;
			for( File file : m_availableExtensions ) {
				// A new ANEFile is opened for every pair of candidate and required ID, so cost
				// grows with both counts.
				ANEFile extension = new ANEFile(file);
				if( extId.equals(extension.id()) ) {
					// Check that the extension supports the target platform
					boolean targetSupported = extension.supportsPlatform(m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);
					boolean defaultSupported = extension.supportsPlatform(ANEFile.DEFAULT_PLATFORM, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);

                                        // One particular target platform skips the support test
                                        // and accepts any extension with a matching ID.
                                        if( m_targetPlatform == decode(5761, -13415) ||
						targetSupported || defaultSupported ) {

						// Falling back to the default platform is only logged, not treated as an
						// error.
						if(!targetSupported)
						{
							DebugFile.log(decode(5828, 3383) + extId + decode(5819, -12766));
						}

						// Ensure the supporting descriptor is compatible with the target's API
						if (apiVersion < extension.getDescriptor().getAPIVersionForExtensionNS())
						{
							throw new InvalidInputException(decode(5791, -13120) + extId + 
								decode(5800, -9496) + extension.getDescriptor().getNamespaceURI() + 
								decode(5772, 18132) + m_applicationDescriptor.getNamespaceURI());
						}

						// Check that the extension SWF version is compatible
                                                String platformString = targetSupported ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;
						int swfLimit = extension.getMaxSWFVersion(platformString);
						if(swfLimit > xmlSwfVersion) {
							throw new InvalidInputException(decode(5822, -23995) + extId + 
								decode(5817, 14305) + swfLimit + 
								decode(5815, 830) + xmlSwfVersion);
						}

						m_extensions.add(extension);
						extensionFound = true;
						break;
					}
				}
			}
			if( ! extensionFound ) {
				throw new InvalidInputException(decode(5839, 13413) + extId + decode(5764, 28221));
			}
		}
	}

	private void validateExtensionSignatures() throws IOException, InvalidInputException {
		// When validateExtensions() returns false, no signing or signature checks are done at all.
		if ( !validateExtensions() ) {
			return;
		}
		else {
			// Each accepted extension must be signed and must pass the external validator; the
			// first failure stops packaging.
			for( ANEFile extension : m_extensions ) {
				// Check that the file is signed
				if( !extension.isSigned() ) {
					throw new InvalidInputException( extension.getFile().getCanonicalPath() + decode(5769, 14612) );
				}
				// Check that extension signatures are valid
				invokeANESignatureValidation( extension.getFile().getCanonicalPath() );
			}
		}
	}

	/**
	 * Adds data from from all gathered extensions to the output stream.
	 * The ANEFiles must have already been included/excluded based on the xml values by processExtensions().
	 * 
	 * @throws IOException
	 * @throws DescriptorValidationException
	 * @throws InvalidInputException
	 */
	protected void addExtensions() throws IOException, DescriptorValidationException, InvalidInputException {
		for( ANEFile extension : m_extensions ) {
			// Add the contents of the extension to the package
			String targetPlatform = extension.supportsPlatform(m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions) ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;
			ANEFile.ZipEntryIterator iter = extension.getFilesForPlatform(targetPlatform);
			ZipFile src = iter.getZipFile();

			CentralDirectoryReader centralDirectoryReader = new CentralDirectoryReader(src);
			
			try {
			for(ZipEntry entry : iter) {
				String entryName = entry.getName();

				// Every entry must have a central directory header, because the header supplies
				// the permissions written to the package; a missing header is an IOException.
				if (!centralDirectoryReader.searchHeader(entryName))
				{
					throw new IOException(decode(5823, 20321) + entryName + decode(5806, -2396));
				}

				// Entries are stored under a table prefix, then the extension ID, then the entry
				// name, so files from different extensions stay apart.
				getStream().addFileFromZipEntry(entry, iter.getZipFile(), decode(5807, 29214) + extension.id() + "" + entry.getName(), centralDirectoryReader.getPermissions());
			}
			} finally
			{
				// The reader is closed even when an entry fails.
				if(centralDirectoryReader != null)
					centralDirectoryReader.close();
			}
		}
	}

	/**
	 * Builds list of ANE files found in the directories listed in an environment variable
	 */
	private void processAirExtensionPath() throws InvalidInputException {
		// The variable holds directories separated by the platform path separator. A missing
		// variable means no extra candidates.
		String envWithPlatformSep = System.getenv(decode(5829, 21555));

		if (envWithPlatformSep == null) { // Environment value does not exist
			return;
		}

		for (String path : envWithPlatformSep.split(File.pathSeparator)) {
			File dir = new File(path.trim());
			// Entries that do not exist or are not directories are skipped silently. Because of
			// this check, addExtensionDir never throws for entries from this list.
			if (!dir.exists() || !dir.isDirectory()) {
				continue;
			}
			addExtensionDir(dir);
		}
	}

	private void invokeANESignatureValidation(String aneFilePath) throws IOException, SDKDamagedException, InvalidInputException {
                // The validator path is built under the SDK lib directory, with a suffix added
                // only when a system property starts with a given prefix. A missing tool means a
                // damaged SDK.
                boolean propertyHasPrefix = System.getProperty(decode(5768, -17702)).startsWith(decode(5838, 22630));
		String signingExe =  Utils.getSDKLibDir() + File.separator + decode(5826, -24738) + File.separator + decode(5798, 20316)
					    + File.separator + decode(5814, -19643) + (propertyHasPrefix ? decode(5803, -31789) : "");
		File signer = new File(signingExe);

		if(!signer.exists()) {
                    throw new SDKDamagedException(signer.getPath());
               }

                List<String> args = new ArrayList<String>(6);

		args.add(signer.getAbsolutePath());
		// With a runtime directory, a flag and its path are added to the arguments, and the
		// directory must exist. Without one, a fixed directory beside the SDK lib directory must
		// exist instead.
		if(m_runtimeDir!=null) {
		
			args.add(decode(5811, -4510));
			args.add(m_runtimeDir.getAbsolutePath());			
			
			if (!m_runtimeDir.exists())
			{	
				throw new InvalidInputException(decode(5766, 22384) + m_runtimeDir.getAbsolutePath());
			}
			
		}
		else {
			File targetDirectory = new File(Utils.getSDKLibDir().getParent(), decode(5770, 15367));
			if(!targetDirectory.exists()){
			    throw new SDKDamagedException(decode(5776, -25876));
			}
		}
                // A final flag and the ANE path always end the argument list.
                args.add(decode(5820, -27189));
		args.add(aneFilePath);

                // The full command line is built only when debug logging is on.
                if (DebugFile.isLogging()) {
                StringBuilder commandLine = new StringBuilder();
                for(String arg : args) {
                    commandLine.append(" ").append(arg);
                }
		DebugFile.log(decode(5777, -30343) + commandLine.toString() + "\n");
		}

		try
		{
                        Process process = Utils.execSafely(null, args);

                        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
                        ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
                        // the error stream is read on its own thread so that neither pipe fills while the other is read
                        Thread stdErrEater = new Thread(new OutputEater(process.getErrorStream(), stdErr));
                        stdErrEater.start();
                        // Standard output is drained on the current thread. The join makes both
                        // buffers complete before the exit status is read.
                        new OutputEater(process.getInputStream(), stdOut).run();
                        stdErrEater.join();
                        process.waitFor();
                        String commandOutput = stdOut.toString(decode(5788, -20396)) + " " + stdErr.toString(decode(5818, 22405));
                        // Exit code 0 means valid. Codes 2 and 6 report the ANE path with the tool
                        // output. Any other code also includes the exit value.
                        switch (process.exitValue()) {
                            case 0:
                                return;

                            case 2:
                            case 6:
                                throw new InvalidInputException(aneFilePath + decode(5825, -19031) + commandOutput);
                                
                       default:
                             throw new InvalidInputException(decode(5831, 31531) + aneFilePath + decode(5804, -9834) + process.exitValue() + decode(5808, 301) + commandOutput);
		       }
		}
		catch(InterruptedException ie)
		{
                      // An interrupted wait is reported as an IOException.
                      throw new IOException(decode(5774, -14680));
		}
	}

	/**
	 * The next four hooks do nothing in this class; subclasses that support these options override
	 * them.
	 */
	protected void setPackageConfiguration(String configXmlPath)
	{
	}

	protected void setForOutgoingDebuggingConnection(String outgoingDebugHost, int controlPort) throws IOException
	{
	}

	protected void setForIncomingDebuggerConnection(int listenPort) throws IOException
	{
	}

	protected void setPreloadSWFPath(String preloadSwfPath) {
		// do nothing
	}

	/**
	 * Defaults to null; the value is passed to addMimeTypeFile in the AIR and AIRI copy branches.
	 */
	protected String getMimetype() {
		return null;
	}

	/**
	 * Add special files to the package, such as the application descriptor
	 * 
	 * @throws IOException 
	 * 
	 */
	protected void addSpecialFiles() throws IOException
	{
		// Writes the descriptor into the stream, signed when m_sign is set. createPackage calls
		// this before any extension entries or sources are added.
		getStream().addApplicationDescriptor(m_applicationDescriptor, m_sign);
	}

	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	protected void setRuntimeDir(File runtimeDir) {
		m_runtimeDir = runtimeDir;
	}


	/**
	 * Set the name of the intermediate package file
	 * 
	 * @param intermediateFile
	 */
        @Override
	public void setIntermediateFile(File intermediateFile)
	{
		// An intermediate file is always treated as an AIRI input.
		setAIRIFile(intermediateFile);
	}

	/**
	 * Set the name of the intermediate air package file
	 * 
	 * @param airiFile
	 */
	public void setAIRIFile(File airiFile)
	{
		// Must be called before any source is added, since the two input forms cannot be mixed.
		if (!getSources().isEmpty()) {
			throw new IllegalStateException(decode(5810, 18674));
		}
		m_airiFile = airiFile;
	}

	public void setAIRFile(File airFile)
	{
		// Same ordering rule as setAIRIFile, but for an AIR input.
		if (!getSources().isEmpty()) {
			throw new IllegalStateException(decode(5824, 14898));
		}
		m_airFile = airFile;
	}


	/**
	 * Add a source file from the disk, that will be added to the package
	 * at the specified path
	 * 
	 * @param file file on the disk to add to the package
	 * @param pathInExJar location of the file in the package
     */
        @Override
	public void addSourceWithPath(File file, String pathInExJar)
	{
		// Sources are refused once an AIRI input is set. Package paths must be relative, and they
		// are Unicode-normalized for the platform before being stored.
		if (m_airiFile != null) {
			throw new IllegalStateException(decode(5809, 8821));
		}
		
		if (pathInExJar.startsWith("/"))
		{
			throw new IllegalArgumentException(decode(5780, -21128));
		}
		
		super.addSourceWithPath(file, Utils.performPlatformUnicodePathNormalization(pathInExJar));
	}

	public void setApplicationDescriptor(File applicationDescriptor)
	{
		m_applicationDescriptorFile = applicationDescriptor;
	}

	public void setDescriptor(File applicationDescriptor)
	{
		// Another name for setApplicationDescriptor.
		setApplicationDescriptor(applicationDescriptor);
	}

	public ApplicationDescriptor getApplicationDescriptor()
	{
		return m_applicationDescriptor;
	}

	public void setListener(Listener listener)
	{
		m_listener = listener;
		// Also forwards the listener to the stream, so the stream must already exist when this is
		// called.
		getStream().setListener(listener);
	}

	public void addExtensionDir(File extensionDir) throws InvalidInputException
	{
		if (extensionDir.exists() && extensionDir.isDirectory())
		{
			// Only direct children with a matching file name suffix are collected, without
			// recursion. Because listFiles gives no order guarantee, the first match for a
			// duplicated ID depends on that order.
			for (File file : extensionDir.listFiles()) {
				if (file.getName().endsWith(decode(5765, 17278))) {
					m_availableExtensions.add(file);
				}
			}
		}
		else
		{
			// the extension folder must exist and be a directory
			throw new InvalidInputException(extensionDir.getPath() + decode(5763, 16878));
		}
	}

	/**
	 * The next three setters are no-ops in this class.
	 */
	public void setDeviceSDKDirectory(File airSDKDirectory) throws InvalidInputException {}

        public void setAIRDownloadURL(String airDownloadURL) {}

	public void setArch(String arch) {}

	public void setAllowAppBundledExtensions(boolean val) {
		m_allowAppBundledExtensions = val;
	}
	
	public void setAllowDeviceBundledExtensions(boolean val) {
		m_allowDeviceBundledExtensions = val;
	}

        /**
         * Returns the live internal list; it is filled only after processExtensions has run.
         */
        public List<ANEFile> getExtensions() {
            return m_extensions;
        }

	/**
	 * Every asset is accepted here; subclasses can override this to filter assets.
	 */
	protected boolean validateAssetFile(ApplicationDescriptor appdescriptor, String assetFile) throws InvalidInputException {
		return true;
	}

	// Decodes the string table entry for the given id, caching the result
	private static String decode(int id, int seed) {
		// Maps the ID to a table slot. For example, 5760 is 0x1680, giving slot 0, and 5839 is
		// 0x16CF, giving slot 79.
		int index = (id ^ 0x1680) & 0xffff;
		// A slot with no entry yields an empty string instead of an error.
		if (encodedStrings[index] == null) return "";
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int offset;
			// The low byte of the entry's first character selects an offset from a 256-way
			// substitution table.
			switch (chars[0] & 0xff) {
				case 0: offset = 1; break;
				case 1: offset = 155; break;
				case 2: offset = 182; break;
				case 3: offset = 92; break;
				case 4: offset = 119; break;
				case 5: offset = 11; break;
				case 6: offset = 253; break;
				case 7: offset = 154; break;
				case 8: offset = 237; break;
				case 9: offset = 0; break;
				case 10: offset = 225; break;
				case 11: offset = 84; break;
				case 12: offset = 252; break;
				case 13: offset = 51; break;
				case 14: offset = 112; break;
				case 15: offset = 204; break;
				case 16: offset = 174; break;
				case 17: offset = 83; break;
				case 18: offset = 48; break;
				case 19: offset = 105; break;
				case 20: offset = 202; break;
				case 21: offset = 255; break;
				case 22: offset = 98; break;
				case 23: offset = 14; break;
				case 24: offset = 177; break;
				case 25: offset = 5; break;
				case 26: offset = 234; break;
				case 27: offset = 79; break;
				case 28: offset = 169; break;
				case 29: offset = 100; break;
				case 30: offset = 90; break;
				case 31: offset = 27; break;
				case 32: offset = 45; break;
				case 33: offset = 26; break;
				case 34: offset = 161; break;
				case 35: offset = 96; break;
				case 36: offset = 28; break;
				case 37: offset = 91; break;
				case 38: offset = 19; break;
				case 39: offset = 172; break;
				case 40: offset = 186; break;
				case 41: offset = 126; break;
				case 42: offset = 21; break;
				case 43: offset = 149; break;
				case 44: offset = 178; break;
				case 45: offset = 222; break;
				case 46: offset = 181; break;
				case 47: offset = 107; break;
				case 48: offset = 211; break;
				case 49: offset = 240; break;
				case 50: offset = 135; break;
				case 51: offset = 198; break;
				case 52: offset = 229; break;
				case 53: offset = 224; break;
				case 54: offset = 139; break;
				case 55: offset = 72; break;
				case 56: offset = 192; break;
				case 57: offset = 4; break;
				case 58: offset = 29; break;
				case 59: offset = 34; break;
				case 60: offset = 223; break;
				case 61: offset = 226; break;
				case 62: offset = 187; break;
				case 63: offset = 249; break;
				case 64: offset = 230; break;
				case 65: offset = 18; break;
				case 66: offset = 60; break;
				case 67: offset = 103; break;
				case 68: offset = 228; break;
				case 69: offset = 68; break;
				case 70: offset = 85; break;
				case 71: offset = 12; break;
				case 72: offset = 250; break;
				case 73: offset = 131; break;
				case 74: offset = 69; break;
				case 75: offset = 238; break;
				case 76: offset = 93; break;
				case 77: offset = 142; break;
				case 78: offset = 153; break;
				case 79: offset = 97; break;
				case 80: offset = 78; break;
				case 81: offset = 108; break;
				case 82: offset = 9; break;
				case 83: offset = 217; break;
				case 84: offset = 188; break;
				case 85: offset = 209; break;
				case 86: offset = 95; break;
				case 87: offset = 148; break;
				case 88: offset = 31; break;
				case 89: offset = 208; break;
				case 90: offset = 150; break;
				case 91: offset = 133; break;
				case 92: offset = 164; break;
				case 93: offset = 82; break;
				case 94: offset = 183; break;
				case 95: offset = 42; break;
				case 96: offset = 102; break;
				case 97: offset = 124; break;
				case 98: offset = 118; break;
				case 99: offset = 87; break;
				case 100: offset = 158; break;
				case 101: offset = 199; break;
				case 102: offset = 3; break;
				case 103: offset = 156; break;
				case 104: offset = 221; break;
				case 105: offset = 171; break;
				case 106: offset = 59; break;
				case 107: offset = 70; break;
				case 108: offset = 86; break;
				case 109: offset = 44; break;
				case 110: offset = 190; break;
				case 111: offset = 61; break;
				case 112: offset = 147; break;
				case 113: offset = 195; break;
				case 114: offset = 162; break;
				case 115: offset = 247; break;
				case 116: offset = 231; break;
				case 117: offset = 101; break;
				case 118: offset = 6; break;
				case 119: offset = 74; break;
				case 120: offset = 151; break;
				case 121: offset = 212; break;
				case 122: offset = 53; break;
				case 123: offset = 180; break;
				case 124: offset = 114; break;
				case 125: offset = 175; break;
				case 126: offset = 201; break;
				case 127: offset = 49; break;
				case 128: offset = 63; break;
				case 129: offset = 189; break;
				case 130: offset = 152; break;
				case 131: offset = 113; break;
				case 132: offset = 244; break;
				case 133: offset = 40; break;
				case 134: offset = 55; break;
				case 135: offset = 227; break;
				case 136: offset = 57; break;
				case 137: offset = 30; break;
				case 138: offset = 56; break;
				case 139: offset = 122; break;
				case 140: offset = 185; break;
				case 141: offset = 62; break;
				case 142: offset = 179; break;
				case 143: offset = 206; break;
				case 144: offset = 200; break;
				case 145: offset = 8; break;
				case 146: offset = 32; break;
				case 147: offset = 160; break;
				case 148: offset = 191; break;
				case 149: offset = 243; break;
				case 150: offset = 145; break;
				case 151: offset = 140; break;
				case 152: offset = 241; break;
				case 153: offset = 67; break;
				case 154: offset = 104; break;
				case 155: offset = 10; break;
				case 156: offset = 134; break;
				case 157: offset = 138; break;
				case 158: offset = 52; break;
				case 159: offset = 89; break;
				case 160: offset = 65; break;
				case 161: offset = 184; break;
				case 162: offset = 143; break;
				case 163: offset = 22; break;
				case 164: offset = 64; break;
				case 165: offset = 99; break;
				case 166: offset = 207; break;
				case 167: offset = 77; break;
				case 168: offset = 210; break;
				case 169: offset = 71; break;
				case 170: offset = 197; break;
				case 171: offset = 123; break;
				case 172: offset = 20; break;
				case 173: offset = 129; break;
				case 174: offset = 130; break;
				case 175: offset = 213; break;
				case 176: offset = 110; break;
				case 177: offset = 157; break;
				case 178: offset = 88; break;
				case 179: offset = 132; break;
				case 180: offset = 219; break;
				case 181: offset = 81; break;
				case 182: offset = 43; break;
				case 183: offset = 216; break;
				case 184: offset = 220; break;
				case 185: offset = 16; break;
				case 186: offset = 39; break;
				case 187: offset = 58; break;
				case 188: offset = 166; break;
				case 189: offset = 146; break;
				case 190: offset = 38; break;
				case 191: offset = 214; break;
				case 192: offset = 117; break;
				case 193: offset = 196; break;
				case 194: offset = 54; break;
				case 195: offset = 111; break;
				case 196: offset = 23; break;
				case 197: offset = 24; break;
				case 198: offset = 251; break;
				case 199: offset = 50; break;
				case 200: offset = 232; break;
				case 201: offset = 242; break;
				case 202: offset = 128; break;
				case 203: offset = 233; break;
				case 204: offset = 76; break;
				case 205: offset = 194; break;
				case 206: offset = 235; break;
				case 207: offset = 246; break;
				case 208: offset = 75; break;
				case 209: offset = 13; break;
				case 210: offset = 115; break;
				case 211: offset = 7; break;
				case 212: offset = 35; break;
				case 213: offset = 170; break;
				case 214: offset = 248; break;
				case 215: offset = 127; break;
				case 216: offset = 159; break;
				case 217: offset = 141; break;
				case 218: offset = 25; break;
				case 219: offset = 137; break;
				case 220: offset = 46; break;
				case 221: offset = 80; break;
				case 222: offset = 203; break;
				case 223: offset = 215; break;
				case 224: offset = 239; break;
				case 225: offset = 218; break;
				case 226: offset = 36; break;
				case 227: offset = 94; break;
				case 228: offset = 33; break;
				case 229: offset = 121; break;
				case 230: offset = 163; break;
				case 231: offset = 109; break;
				case 232: offset = 47; break;
				case 233: offset = 236; break;
				case 234: offset = 17; break;
				case 235: offset = 254; break;
				case 236: offset = 144; break;
				case 237: offset = 106; break;
				case 238: offset = 2; break;
				case 239: offset = 120; break;
				case 240: offset = 168; break;
				case 241: offset = 125; break;
				case 242: offset = 245; break;
				case 243: offset = 173; break;
				case 244: offset = 136; break;
				case 245: offset = 37; break;
				case 246: offset = 116; break;
				case 247: offset = 66; break;
				case 248: offset = 205; break;
				case 249: offset = 15; break;
				case 250: offset = 41; break;
				case 251: offset = 193; break;
				case 252: offset = 176; break;
				case 253: offset = 165; break;
				case 254: offset = 73; break;
				default: offset = 167; break;
			}
			// Each key is one byte of the seed minus the offset, wrapped into 0 to 255. For
			// example, a low byte of 10 with an offset of 20 gives -10, which becomes 246.
			int evenKey = (seed & 0xff) - offset;
			if (evenKey < 0) {
				evenKey += 256;
			}
			// The second key comes from bits 8 to 15 of the seed; masking with 0xffff first keeps
			// negative seeds in range.
			int oddKey = ((seed & 0xffff) >>> 8) - offset;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Characters at even and odd positions use separate keys. After each character, its
			// key is rotated right by 3 within 8 bits and mixed with the character just produced,
			// so every output depends on the ones before it.
			for (int j = 0; j < chars.length; j++) {
				if (j % 2 == 0) {
					chars[j] = (char) (chars[j] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
				} else {
					chars[j] = (char) (chars[j] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
				}
			}
			// The result is cached and interned, so later calls with the same ID return the same
			// String instance.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}
